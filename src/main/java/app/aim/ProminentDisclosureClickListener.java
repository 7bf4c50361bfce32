/*
 * Handles a dialog button click in one of two ways, chosen by the constructor, whichever button
 * was pressed. Kind 0 records in the license manager's preferences that the prominent disclosure
 * was accepted, then calls the payload's getValue. Kind 1 opens the activation status URL in
 * whatever app handles viewing it.
 */
package app.aim;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.quatelin.aimtools.ui.activation.MainActivity;

public final class ProminentDisclosureClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;

    public ProminentDisclosureClickListener(MainActivity activity, MainActivityAction payload) {
        this.kind = 0;
        this.activity = activity;
        this.payload = payload;
    }

    public ProminentDisclosureClickListener(ActivationStatus payload, MainActivity activity) {
        this.kind = 1;
        this.payload = payload;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                CoreHelpersKt.checkParameterNotNull(activity, "this$0");
                // Kind 0 always holds the action passed to the first constructor, and it is read
                // here as a Provider.
                Provider onAccepted = (Provider) payload;
                CoreHelpersKt.checkParameterNotNull(onAccepted, "$onAccepted");
                LicenseManager licenseManager = activity.licenseRepository;
                if (licenseManager != null) {
                    // apply writes the flag asynchronously, and the callback runs right after
                    // without waiting for the write.
                    licenseManager.prefs.edit().putBoolean("prominent_disclosure_accepted_v1", true).apply();
                    onAccepted.getValue();
                    return;
                } else {
                    // This branch is reached when licenseRepository was never set, so acceptance
                    // is not recorded and the callback does not run.
                    CoreHelpersKt.throwUninitializedPropertyAccessException("licenseRepository");
                    throw null;
                }
            default:
                ActivationStatus status = (ActivationStatus) payload;
                CoreHelpersKt.checkParameterNotNull(status, "$status");
                CoreHelpersKt.checkParameterNotNull(activity, "this$0");
                String url = status.url;
                // An empty URL does nothing.
                if (url.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                }
        }
    }
}
