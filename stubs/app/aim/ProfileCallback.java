// Stand-in for androidx.profileinstaller's ProfileInstaller.DiagnosticsCallback.
package app.aim;

import java.io.Serializable;

public interface ProfileCallback {
    void logResult(int resultCode, Serializable data);

    /**
     * Forwards to logResult, unlike the library's abstract method.
     */
    default void onResultReceived(int resultCode, Object data) {
        logResult(resultCode, (Serializable) data);
    }
}
