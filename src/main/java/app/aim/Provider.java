package app.aim;

/**
 * A value that is read through getValue.
 */
public interface Provider extends kotlin.Function<Object> {
    Object getValue();
}
