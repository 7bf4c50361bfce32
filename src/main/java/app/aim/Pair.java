package app.aim;

import java.io.Serializable;

/**
 * Holds two values, either of which may be null. Equality and hash both use both values.
 */
public final class Pair implements Serializable {

    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) obj;
        if (!CoreHelpersKt.areEqual(this.first, pair.first)) {
            return false;
        }
        if (!CoreHelpersKt.areEqual(this.second, pair.second)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int firstHash;
        int secondHash = 0;
        if (this.first == null) {
            firstHash = 0;
        } else {
            firstHash = this.first.hashCode();
        }
        if (this.second != null) {
            secondHash = this.second.hashCode();
        }
        // The hash is 31 * hash(first) + hash(second), with null counting as 0 and int overflow
        // wrapping. For example, (null, x) hashes to x.hashCode().
        return firstHash * 31 + secondHash;
    }

    @Override
    public final String toString() {
        // Nulls print as text, e.g. "(a, null)".
        return "(" + this.first + ", " + this.second + ")";
    }
}
