package app.aim;

/**
 * A Holder whose held value is read through getValue.
 */
public interface Provider extends kotlin.Function<Object> {
    Object getValue();
}
