/*
 * Drives exam mode through the IACNativeExam bridge on an activity launched at the app's login
 * page, and checks what it changes: lock-task pinning, FLAG_SECURE and the hide-overlay window
 * flag in strict mode, cancelling other apps' notifications, and blocking long press and selection
 * menus. It also checks the reports sent to the page as calls on window.__iacNativePerilaku. Each
 * test gets a fresh activity controller from launchApp and destroys it in closeApp. Time is
 * simulated by idling the main looper, and lastJs or an injected marker script shows whether a
 * report was sent.
 */
package id.sekolah.iac;

import static id.sekolah.iac.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.service.notification.StatusBarNotification;
import android.view.ActionMode;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationListenerService;

/** Exam mode as the page turns it on through IACNativeExam: what it locks down and what it reports. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "id.sekolah.iac")
public class ExamModeTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launchApp() {
        // Granted before the activity is built so strict mode may set the hide-overlay window
        // flag, which needs this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The start of a page from the app's URL is what lets the bridge act; the first test shows
        // a foreign page start turning it off.
        activity = pageStarts(controller.get(), MainActivity.APP_URL + "auth/login.php");
    }

    @After
    public void closeApp() {
        controller.destroy();
    }

    private boolean secure() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /**
     * Leaves a known last script, so a later check can show that no report replaced it.
     */
    private void mark() {
        webView(activity).evaluateJavascript("penanda", null);
    }

    @Test
    public void examBridgeAnswersAndSwitchesExamMode() {
        ExamBridge bridge = exam(activity);
        assertTrue(bridge.isAvailable());
        assertFalse(bridge.notificationAccessEnabled());
        grantNotificationAccess();
        assertTrue(bridge.notificationAccessEnabled());

        // Non-strict mode pins the screen but leaves FLAG_SECURE unset.
        bridge.enterExamMode(false);
        assertTrue(shadowOf(activity).isLockTask());
        assertFalse(secure());
        bridge.exitExamMode();
        assertFalse(shadowOf(activity).isLockTask());

        // After a page from another origin starts, the same bridge ignores enterExamMode, even in
        // strict form.
        pageStarts(activity, "https://lain.example/");
        bridge.enterExamMode(true);
        assertFalse(shadowOf(activity).isLockTask());
        assertFalse(secure());
    }

    @Test
    public void strictExamModeLocksDownReportsAndExitUndoesIt() throws Exception {
        exam(activity).enterExamMode(true);
        assertTrue(secure());
        int hideOverlays = WindowManager.LayoutParams.SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS;
        assertNotEquals(0, activity.getWindow().getAttributes().privateFlags & hideOverlays);
        assertTrue(shadowOf(activity).isLockTask());
        // Notification access was never granted in this test, so strict mode reports that and
        // offers a dialog whose positive button opens the settings.
        assertTrue(lastJs(activity).contains("'akses_notifikasi_nonaktif'"));
        assertEquals("Buka Pengaturan",
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());

        // Reaches the platform's screen-capture callback machinery through reflection and fires
        // onScreenCaptured, as the system would on a screenshot; the report is dispatched through
        // the main looper, hence the idle before the check.
        Object handler = field(Activity.class, "mScreenCaptureCallbackHandler").get(activity);
        Object observer = field(handler.getClass(), "mObserver").get(handler);
        Method captured = observer.getClass().getMethod("onScreenCaptured");
        captured.setAccessible(true);
        captured.invoke(observer);
        ShadowLooper.idleMainLooper();
        assertTrue(lastJs(activity).contains("'screenshot_terdeteksi'"));

        exam(activity).exitExamMode();
        assertFalse(secure());
        assertEquals(0, activity.getWindow().getAttributes().privateFlags & hideOverlays);
        assertFalse(shadowOf(activity).isLockTask());
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void listenerCancelsOtherAppsNotificationsOnlyDuringExam() {
        ExamNotificationListener listener = Robolectric.buildService(ExamNotificationListener.class).create().get();
        ShadowNotificationListenerService shadow = shadowOf(listener);
        shadow.addActiveNotification("com.obrolan", 1, new Notification());
        shadow.addActiveNotification(activity.getPackageName(), 2, new Notification());
        // Re-posting the active notifications drives the listener as the system would; outside
        // exam mode both notifications stay.
        for (StatusBarNotification sbn : listener.getActiveNotifications()) listener.onNotificationPosted(sbn);
        assertEquals(2, listener.getActiveNotifications().length);

        exam(activity).enterExamMode(false);
        // In exam mode the other app's notification is cancelled and the app's own survives.
        for (StatusBarNotification sbn : listener.getActiveNotifications()) listener.onNotificationPosted(sbn);
        StatusBarNotification[] left = listener.getActiveNotifications();
        assertEquals(1, left.length);
        assertEquals(activity.getPackageName(), left[0].getPackageName());
    }

    @Test
    public void notificationAccessIsOfferedOncePerRunAndOpensSettings() {
        // The prompt shows on launch because notification access is not granted; after pause and
        // resume the latest dialog is still the same one, so it is not offered again during this
        // run.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
        controller.pause().resume();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backFromNotificationSettingsDuringExamIsNoLeaveAndPinsAgain() {
        exam(activity).enterExamMode(false);
        // Waits 13 seconds after entering exam mode, as the leave-reporting tests do; opening the
        // settings from the dialog releases the pin.
        idle(13000);
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(shadowOf(activity).isLockTask());
        controller.pause();
        idle(30000);
        // A 30-second stay in the settings is not reported as leaving: the marker remains the last
        // script and pinning is restored on resume.
        mark();
        controller.resume();
        assertEquals("penanda", lastJs(activity));
        assertTrue(shadowOf(activity).isLockTask());
    }

    @Test
    public void leavingDuringExamIsReportedWithSecondsAway() {
        grantNotificationAccess();
        exam(activity).enterExamMode(false);
        idle(13000);
        controller.pause();
        idle(7000);
        controller.resume();
        // The seconds away, 7 here from the 7000 ms idle between pause and resume, come as the
        // report's last argument.
        assertEquals("window.__iacNativePerilaku&&window.__iacNativePerilaku('aplikasi_ditinggalkan',"
                + "'Kembali ke aplikasi ujian setelah meninggalkannya',7)", lastJs(activity));
    }

    @Test
    public void unpinnedScreenIsReportedAndPinnedAgain() {
        grantNotificationAccess();
        exam(activity).enterExamMode(false);
        idle(3000);
        // Unpinning while in exam mode is found on resume, reported and undone.
        activity.stopLockTask();
        controller.pause().resume();
        assertTrue(lastJs(activity).contains("'pin_layar_dilepas'"));
        assertTrue(shadowOf(activity).isLockTask());
    }

    @Test
    public void mutingHidesLeavesForAtMostSixtySecondsAndAbsenceIsCappedAtOneDay() {
        grantNotificationAccess();
        exam(activity).enterExamMode(false);
        // A leave made right after entering exam mode, without the 13-second wait of the tests
        // above, produces no report.
        controller.pause();
        idle(5000);
        controller.resume();
        assertNull(lastJs(activity));

        // A requested mute of 600000 ms is held to 60 s: a leave 59 s in is silent, while at 61 s
        // the mute has run out.
        exam(activity).muteDetection(600000);
        idle(59000);
        controller.pause().resume();
        assertNull(lastJs(activity));

        idle(2000);
        controller.pause();
        // A mute started while the app is away still covers that same leave.
        exam(activity).muteDetection(1000);
        controller.resume();
        assertNull(lastJs(activity));

        idle(2000);
        controller.pause();
        // Two days away are reported as 86400 seconds, that is one day.
        idle(2L * 86400 * 1000);
        controller.resume();
        assertTrue(lastJs(activity).endsWith(",86400)"));
    }

    @Test
    public void obscuredTouchesAreSwallowedAndReportedAtMostEveryFourSeconds() {
        // A touch carrying FLAG_WINDOW_IS_OBSCURED, as when another window draws over the app.
        MotionEvent obscured = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, new int[]{0},
                new MotionEvent.PointerCoords[]{new MotionEvent.PointerCoords()}, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.FLAG_WINDOW_IS_OBSCURED);
        exam(activity).enterExamMode(false);
        idle(5000);
        // Consumed and reported; 3 s later another is consumed silently, and 4 s after the first
        // report the next one is reported again.
        assertTrue(activity.dispatchTouchEvent(obscured));
        assertTrue(lastJs(activity).contains("'overlay_terdeteksi'"));
        mark();
        idle(3000);
        assertTrue(activity.dispatchTouchEvent(obscured));
        assertEquals("penanda", lastJs(activity));
        idle(1000);
        assertTrue(activity.dispatchTouchEvent(obscured));
        assertTrue(lastJs(activity).contains("'overlay_terdeteksi'"));
    }

    @Test
    public void noSelectionMenuOrLongPressDuringExam() {
        // A callback that accepts every action mode, so a null from startActionMode means the
        // activity itself refused it.
        ActionMode.Callback selection = (ActionMode.Callback) Proxy.newProxyInstance(
                ActionMode.Callback.class.getClassLoader(), new Class<?>[]{ActionMode.Callback.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? true : null);
        // Outside exam mode long press is not consumed and a selection action mode starts.
        assertFalse(shadowOf(webView(activity)).getOnLongClickListener().onLongClick(webView(activity)));
        assertNotNull(activity.startActionMode(selection));

        exam(activity).enterExamMode(false);
        // During exam mode the long press is consumed and both startActionMode overloads return
        // null.
        assertTrue(shadowOf(webView(activity)).getOnLongClickListener().onLongClick(webView(activity)));
        assertNull(activity.startActionMode(selection));
        assertNull(activity.startActionMode(selection, ActionMode.TYPE_FLOATING));
    }
}
