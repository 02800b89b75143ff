package com.garletia.tcat.sync;

import java.io.FilterInputStream;
import java.util.zip.ZipInputStream;

/**
 * Reads the current entry of a zip stream. Closing it leaves the zip stream open for its next entries.
 */
public class ZipDelegateInputStream extends FilterInputStream {

    public ZipDelegateInputStream(ZipInputStream in) {
        super(in);
    }

    @Override
    public void close() {
    }
}
