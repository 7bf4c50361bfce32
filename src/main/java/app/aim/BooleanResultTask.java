package app.aim;

/**
 * Delivers a fixed outcome to the callback. Kind 0 reports TRUE and any other kind reports FALSE,
 * always with the stored message.
 */
public final class BooleanResultTask implements Runnable {
    public final int kind;
    public final ResultCallback callback;
    public final String message;

    public BooleanResultTask(ResultSource source, String message, int kind) {
        this.kind = kind;
        this.callback = source;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ResultCallback callback = this.callback;
                // Both branches stop with an error if the callback or message is null, before the
                // callback is invoked.
                CoreHelpersKt.checkParameterNotNull(callback, "$onResult");
                Boolean result = Boolean.TRUE;
                String message = this.message;
                CoreHelpersKt.requireNonNull(message);
                callback.onResult(result, message);
                return;
            }
            default: {
                ResultCallback callback = this.callback;
                CoreHelpersKt.checkParameterNotNull(callback, "$onResult");
                Boolean result = Boolean.FALSE;
                String message = this.message;
                CoreHelpersKt.requireNonNull(message);
                callback.onResult(result, message);
                return;
            }
        }
    }
}
