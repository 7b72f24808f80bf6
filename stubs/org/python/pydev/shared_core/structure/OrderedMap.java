// Small stand-in for the outside shared_core library: only what this plug-in calls.
package org.python.pydev.shared_core.structure;

import java.util.LinkedHashMap;

/**
 * A map that keeps the order in which its keys were put.
 */
public class OrderedMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;
}
