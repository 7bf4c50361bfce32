/*
 * Checks OverlayService's windows and its licence checks under Robolectric. windows() reads the
 * views currently added through the WindowManager from Robolectric's shadow, and panel() picks the
 * FloatingControlView out of them. ScreenCaptureServiceTest reuses windows().
 */
package com.quatelin.aimtools.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import app.aim.FloatingControlView;
import app.aim.LicenseCheckCallback;
import app.aim.LicenseStatus;

import com.quatelin.aimtools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {

    /**
     * Lists only the views that are still added; removed windows drop out, which is what the check
     * after destroy relies on.
     */
    static List<View> windows(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    static FloatingControlView panel(Context context) {
        for (View view : windows(context)) {
            if (view instanceof FloatingControlView) return (FloatingControlView) view;
        }
        return null;
    }

    @Test
    public void startAddsOverlayAndPanelWindowsAndDestroyRemovesThem() {
        // create() alone is enough here, because the two windows are added in onCreate with no
        // start command.
        ServiceController<OverlayService> controller = Robolectric.buildService(OverlayService.class).create();
        OverlayService service = controller.get();

        List<View> views = windows(service);
        assertEquals(2, views.size());
        assertTrue(views.contains(service.getOverlayView()));
        assertTrue(panel(service) != null);
        // The overlay lets touches through to the game; the panel takes them.
        WindowManager.LayoutParams overlayParams =
                (WindowManager.LayoutParams) service.getOverlayView().getLayoutParams();
        assertTrue((overlayParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        controller.destroy();
        assertTrue(windows(service).isEmpty());
    }

    @Test
    public void licenceLoopStopsTheAssistantWithoutAValidLicence() {
        ServiceController<OverlayService> controller = Robolectric.buildService(OverlayService.class).create();
        OverlayService service = controller.get();
        // Running the main looper lets the check the service posted at create run. With no licence
        // stored, that check stops the service and shows the expiry toast.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(service.getString(R.string.license_expired_terminated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverVerdictOtherThanValidEndsTheAssistant() {
        OverlayService service = Robolectric.buildService(OverlayService.class).get();
        service.onCreate(); // the looper is not run, so the local check does not stop it first
        // The verdict decides the outcome: VALID leaves the service running, while BLOCKED stops
        // it with the same toast the expired-licence path shows.
        new LicenseCheckCallback(service, 0).invoke(LicenseStatus.VALID);
        assertFalse(shadowOf(service).isStoppedBySelf());
        new LicenseCheckCallback(service, 1).invoke(LicenseStatus.BLOCKED);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(service.getString(R.string.license_expired_terminated), ShadowToast.getTextOfLatestToast());
    }
}
