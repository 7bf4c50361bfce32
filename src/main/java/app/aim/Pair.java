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
        if (false == (obj instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) obj;
        Object otherFirst = pair.first;
        if (false == CoreHelpersKt.orOne(this.first, otherFirst)) {
            return false;
        }
        Object otherSecond = pair.second;
        if (false == CoreHelpersKt.orOne(this.second, otherSecond)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int firstHash;
        int secondHash = 0;
        Object firstValue = this.first;
        if (firstValue == null) {
            firstHash = 0;
        } else {
            firstHash = firstValue.hashCode();
        }
        // The hash is 31 * hash(first) + hash(second), with null counting as 0 and int overflow
        // wrapping. For example, (null, x) hashes to x.hashCode().
        int i = firstHash * 31;
        Object secondValue = this.second;
        if (secondValue != null) {
            secondHash = secondValue.hashCode();
        }
        return i + secondHash;
    }

    @Override
    public final String toString() {
        // Nulls print as text, e.g. "(a, null)".
        return "(" + this.first + ", " + this.second + ")";
    }
}
