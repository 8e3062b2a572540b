/*
 * Follows screen sharing from the page's call on the IACNativeScreen bridge through the system
 * consent to ScreenCaptureService and back to the page. askConsent calls startCapture and expects
 * the consent screen started for result with request code 4101. A granted result starts the
 * service, which the tests build and run by hand. Stops and failures reach the page as calls on
 * window.__iacLayarNativeBerhenti, whose expected prefix STOPPED holds.
 */
package id.sekolah.iac;

import static id.sekolah.iac.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;

import id.sekolah.iac.stubs.ScreenCaptureConsent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** Screen sharing: the page's call on IACNativeScreen, the consent, ScreenCaptureService. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSharingTest {
    private static final String STOPPED = "window.__iacLayarNativeBerhenti&&window.__iacLayarNativeBerhenti('";

    private static ShadowActivity.IntentForResult askConsent(MainActivity activity) {
        ((ScreenBridge) web(activity).getJavascriptInterface("IACNativeScreen")).startCapture();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4101, consent.requestCode);
        return consent;
    }

    @Test
    public void pageStartsSharingThroughConsentAndHearsWhenItStops() throws Exception {
        MainActivity activity = launch();
        ShadowActivity.IntentForResult consent = askConsent(activity);
        // Asking for consent also requests POST_NOTIFICATIONS.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, ScreenCaptureConsent.granted());

        // A granted consent starts ScreenCaptureService; the test builds the service from that
        // same intent, so the consent extras reach onStartCommand.
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(ScreenCaptureService.class.getName(), start.getComponent().getClassName());
        DisplayManager displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        int before = displays.getDisplays().length;
        ServiceController<ScreenCaptureService> service =
                Robolectric.buildService(ScreenCaptureService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // While sharing, one more display exists: the virtual mirror display.
        assertEquals(before + 1, displays.getDisplays().length);
        // Starting the service has sent the page no script yet.
        assertNull(lastJs(activity));

        ((ScreenBridge) web(activity).getJavascriptInterface("IACNativeScreen")).stopCapture();
        assertEquals(ScreenCaptureService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // stopCapture only asks for the service to stop; destroying it removes the virtual
        // display, and onDestroy's pushStopped(null) reaches the page as the default stop text.
        service.destroy();
        assertEquals(before, displays.getDisplays().length);
        assertEquals(STOPPED + "Pembagian layar dihentikan.')", lastJs(activity));
    }

    @Test
    public void foreignPageRefusedConsentOrMissingProjectionTellsThePage() {
        MainActivity activity = pageStarts(launch(), "https://lain.example/");
        ((ScreenBridge) web(activity).getJavascriptInterface("IACNativeScreen")).startCapture();
        // On a foreign page startCapture asks for nothing, and pushFrame evaluates no script.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        MainActivity.pushFrame("AAAA");
        assertNull(lastJs(activity));

        pageStarts(activity, MainActivity.APP_URL);
        ShadowActivity.IntentForResult consent = askConsent(activity);
        // A refused consent tells the page why and starts no service.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(STOPPED + "Izin rekam layar ditolak peserta.')", lastJs(activity));
        assertNull(shadowOf(activity).getNextStartedService());

        // An empty Intent as result_data yields no projection, so the service stops itself and
        // reports that sharing cannot start on this device.
        Intent start = new Intent(activity, ScreenCaptureService.class)
                .putExtra("result_code", Activity.RESULT_OK).putExtra("result_data", new Intent());
        ScreenCaptureService service = Robolectric.buildService(ScreenCaptureService.class, start)
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(STOPPED + "Rekam layar tidak dapat dimulai di perangkat ini.')", lastJs(activity));
    }
}
