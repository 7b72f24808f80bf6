/*
 * Holds two public, mutable values that compare by value. equals and hashCode both use o1 and o2
 * through null-safe Objects calls, so tuples with equal parts match as map keys.
 */
package org.norretro.liclipsetext.shared_core.structure;

import java.util.Objects;

/**
 * A pair of values.
 */
public class Tuple<X, Y> {

    public X o1;
    public Y o2;

    public Tuple(X o1, Y o2) {
        this.o1 = o1;
        this.o2 = o2;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the raw type is checked, so tuples with different type arguments but equal values
        // are equal.
        if (!(obj instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> t2 = (Tuple<?, ?>) obj;
        return Objects.equals(o1, t2.o1) && Objects.equals(o2, t2.o2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(o1, o2);
    }

    @Override
    public String toString() {
        return "Tuple [" + o1 + " -- " + o2 + "]";
    }
}
