/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.artifact;

import java.io.IOException;
import java.io.InputStream;

/** The content of an artifact version: the value of its "artifact" property. */
public interface Artifact {

    String getContentType();

    InputStream getInputStream() throws IOException;
}
