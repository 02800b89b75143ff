/*
 * Declares a generic contract for listing discovered items, looking them up by string id, and
 * clearing a cache.
 */
package com.garletia.discovery;

import java.util.List;

public interface DiscoveryEngine<T> {
    List<T> getDiscovered();

    T getDiscovered(String id);

    String getId();

    void clearCache();
}
