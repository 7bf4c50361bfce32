/*
 * Delivers a stored message to a result callback when run. Kind 0 reports true and any other kind
 * reports false, and both paths first check that the callback and the message are not null.
 */
package app.aim;

public final class BooleanResultTask implements Runnable {
    public final int kind;
    public final ResultCallback callback;
    public final String message;

    /**
     * The source serves as the callback that receives the result.
     */
    public BooleanResultTask(ResultSource source, String message, int kind) {
        this.kind = kind;
        this.callback = source;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                CoreHelpersKt.checkParameterNotNull(callback, "$onResult");
                CoreHelpersKt.requireNonNull(message);
                callback.onResult(true, message);
                return;
            }
            default: {
                CoreHelpersKt.checkParameterNotNull(callback, "$onResult");
                CoreHelpersKt.requireNonNull(message);
                callback.onResult(false, message);
                return;
            }
        }
    }
}
