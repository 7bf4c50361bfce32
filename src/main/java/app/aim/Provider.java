package app.aim;

/**
 * A Holder whose held value is read through getValue.
 */
public interface Provider extends Holder {
    Object getValue();
}
