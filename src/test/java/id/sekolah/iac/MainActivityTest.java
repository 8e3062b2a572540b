/*
 * Tests the activity as host of the page in its WebView: settings and bridges at start, state kept
 * over recreation, refresh and back, which URLs may load in and out of exam mode, blocked
 * downloads and windows, and the shape of reports. It also covers JavaScript dialogs, camera and
 * microphone requests, file upload and the login cookie. Most tests start from launch, which
 * leaves the app's login page started, and switch exam mode through the IACNativeExam bridge. The
 * shadow WebView records loads, reloads, history moves and evaluated scripts, which the assertions
 * read.
 */
package id.sekolah.iac;

import static id.sekolah.iac.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import id.sekolah.iac.stubs.WebViewStatics;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page in the WebView: start, refresh, back, navigation, dialogs, media, upload, login cookie. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensLoginPageWithBridgesAndRestoresState() {
        // Built directly rather than through launch, since only the first load, the settings and
        // the bridges are checked here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = webView(controller.get());
        assertEquals(MainActivity.APP_URL + "auth/login.php", shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getUserAgentString().endsWith(" IACNative/2.1"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(shadowOf(webView).getJavascriptInterface("IACNativeScreen") instanceof ScreenBridge);
        assertTrue(shadowOf(webView).getJavascriptInterface("IACNativeExam") instanceof ExamBridge);

        // A history entry pushed before recreate is what the new WebView shows afterwards, so the
        // WebView state is saved and restored with the activity.
        shadowOf(webView).pushEntryToHistory(MainActivity.APP_URL + "ujian.php");
        controller.recreate();
        WebView restored = webView(controller.get());
        assertNotSame(webView, restored);
        assertEquals(MainActivity.APP_URL + "ujian.php", shadowOf(restored).getLastLoadedUrl());
    }

    @Test
    public void refreshButtonReloads() {
        MainActivity activity = launch();
        activity.findViewById(R.id.tombol_segarkan).performClick();
        assertEquals(1, web(activity).getReloadInvocations());
    }

    @Test
    public void backGoesBackInHistoryElseLeavesAndIsLockedDuringExam() {
        MainActivity activity = launch();
        web(activity).pushEntryToHistory(MainActivity.APP_URL + "a.php");
        web(activity).pushEntryToHistory(MainActivity.APP_URL + "b.php");
        exam(activity).enterExamMode(false);
        // In exam mode back neither goes back in history nor finishes the activity.
        activity.onBackPressed();
        assertEquals(0, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        exam(activity).exitExamMode();
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // The second press no longer goes back but finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigationDuringExamOpensOnlyTheAppsHostAndPath() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        WebViewClient client = web(activity).getWebViewClient();
        exam(activity).enterExamMode(false);
        // The host is compared without regard to letter case, and the path matches only at a
        // segment boundary: the directory itself, with or without a trailing slash, passes while
        // dashboardx does not.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://UJIAN-SEKOLAH.example/dashboard/soal.php")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://ujian-sekolah.example/dashboard")));
        // A foreign host is blocked and reported with its origin only, without the path, and 0 as
        // last argument.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://lain.example/dashboard/")));
        assertTrue(lastJs(activity).contains("'tautan_luar_diblokir','Tautan luar diblokir: https://lain.example',0)"));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://ujian-sekolah.example/dashboardx/")));
        // Non-web schemes such as intent are blocked as well, and nothing is started outside the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://ujian-sekolah.example/dashboard/")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        exam(activity).exitExamMode();
        // Outside exam mode any https URL loads in the WebView, while mailto is handed to the
        // system as ACTION_VIEW with the same data.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://lain.example/")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:guru@sekolah.example")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mailto:guru@sekolah.example", view.getDataString());
    }

    @Test
    public void downloadsAndNewWindowsAreReportedOnlyDuringExam() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        WebChromeClient chrome = web(activity).getWebChromeClient();
        // Outside exam mode a download and a new-window request produce no report; onCreateWindow
        // returns false in both modes, so no window opens.
        web(activity).getDownloadListener().onDownloadStart("https://berkas.example/soal.pdf", "", "", "application/pdf", 1);
        assertFalse(chrome.onCreateWindow(webView, false, true, null));
        assertNull(lastJs(activity));

        exam(activity).enterExamMode(false);
        web(activity).getDownloadListener().onDownloadStart("https://berkas.example/soal.pdf", "", "", "application/pdf", 1);
        // The download report names the host only, not the file path.
        assertTrue(lastJs(activity).contains("'unduh_diblokir','Unduhan diblokir selama ujian: berkas.example',0)"));
        assertFalse(chrome.onCreateWindow(webView, false, true, null));
        assertTrue(lastJs(activity).contains("'jendela_baru_diblokir'"));
    }

    @Test
    public void reportsAreCleanedAndCapped() {
        MainActivity activity = launch();
        exam(activity).enterExamMode(false);
        // The host is a quote, 200 letters and .example, 211 characters. The detail drops the
        // quote, which would end the JavaScript string, and is cut at 120 characters: the
        // 30-character prefix plus 210 host characters make 240, of which the first 120 are kept.
        String host = "x'y" + "a".repeat(200) + ".example";
        web(activity).getWebViewClient().shouldOverrideUrlLoading(webView(activity), request("https://" + host + "/"));
        String detail = ("Tautan luar diblokir: https://" + host.replace("'", "")).substring(0, 120);
        assertEquals("window.__iacNativePerilaku&&window.__iacNativePerilaku('tautan_luar_diblokir','"
                + detail + "',0)", lastJs(activity));
    }

    @Test
    public void jsDialogsAnswerThePage() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        WebChromeClient chrome = web(activity).getWebChromeClient();
        List<JsResult> confirmed = new ArrayList<>();

        // Each JsResult reports its completion to confirmed::add, so the list records which
        // results were confirmed; the cancelled confirm is checked through its shadow instead and
        // stays out of the list.
        JsResult alert = new JsResult(confirmed::add);
        assertTrue(chrome.onJsAlert(webView, MainActivity.APP_URL, "Waktu habis", alert));
        assertEquals("Waktu habis", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);

        JsResult confirm = new JsResult(confirmed::add);
        assertTrue(chrome.onJsConfirm(webView, MainActivity.APP_URL, "Kumpulkan?", confirm));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(confirmed::add);
        // Confirming the prompt answers the page with its default value, Budi.
        assertTrue(chrome.onJsPrompt(webView, MainActivity.APP_URL, "Nama?", "Budi", prompt));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Budi", prompt.getStringResult());

        JsResult unload = new JsResult(confirmed::add);
        // onJsBeforeUnload also shows a dialog, and confirming it lets the page leave.
        assertTrue(chrome.onJsBeforeUnload(webView, MainActivity.APP_URL, "Tinggalkan?", unload));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(alert, prompt, unload), confirmed);
    }

    @Test
    public void cameraAndMicrophoneAreAskedThenGrantedOrDenied() {
        MainActivity activity = launch();
        WebChromeClient chrome = web(activity).getWebChromeClient();
        String[] both = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};

        // The first request asks the system for CAMERA and RECORD_AUDIO, one per resource, and
        // grants both resources once both permissions come back granted.
        PageRequest granted = new PageRequest(both);
        chrome.onPermissionRequest(granted);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(both, granted.granted);

        PageRequest denied = new PageRequest(both);
        chrome.onPermissionRequest(denied);
        // The earlier request code is reused; one denied permission denies the whole page request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(denied.denied);
        assertNull(denied.granted);

        // With the camera already held, a video request is granted at once without asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PageRequest camera = new PageRequest(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        chrome.onPermissionRequest(camera);
        assertArrayEquals(camera.getResources(), camera.granted);

        // A request from another origin is denied whatever permissions are held.
        PageRequest foreign = new PageRequest(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        foreign.origin = Uri.parse("https://lain.example/");
        chrome.onPermissionRequest(foreign);
        assertTrue(foreign.denied);
        assertNull(foreign.granted);
    }

    /**
     * Fake request that records grant and deny; its origin defaults to APP_URL, the app's own.
     */
    private static class PageRequest extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;
        Uri origin = Uri.parse(MainActivity.APP_URL);

        PageRequest(String[] resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void fileChooserResultGoesBackToThePage() throws Exception {
        WebViewStatics.install();
        MainActivity activity = launch();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        WebChromeClient chrome = web(activity).getWebChromeClient();

        // A chooser with null params starts ACTION_GET_CONTENT for request code 4102 and returns
        // true, telling the WebView its callback will be answered.
        assertTrue(chrome.onShowFileChooser(webView(activity), callback, null));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4102, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri picked = Uri.parse("content://berkas/jawaban.pdf");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        // A second chooser while one is pending answers the earlier callback with null at once;
        // the cancelled pick then answers the remaining one with null too.
        assertTrue(chrome.onShowFileChooser(webView(activity), callback, null));
        assertTrue(chrome.onShowFileChooser(webView(activity), callback, null));
        assertNull(answers.get(1));
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    @Test
    public void loginCookieIsSetAgainOnlyUnderAppUrl() {
        MainActivity activity = launch();
        CookieManager cookies = CookieManager.getInstance();
        // The session cookie is set for the https APP_URL without further attributes, and before
        // any page finishes it is also returned for the http form of the URL.
        cookies.setCookie(MainActivity.APP_URL, "PHPSESSID=abc123");
        String overHttp = MainActivity.APP_URL.replace("https:", "http:");
        WebViewClient client = web(activity).getWebViewClient();

        // A foreign page finishing leaves the cookie as it was.
        client.onPageFinished(webView(activity), "https://lain.example/dashboard/");
        assertEquals("PHPSESSID=abc123", cookies.getCookie(overHttp));

        // A page under APP_URL finishing sets the cookie again: afterwards it is no longer
        // returned over http but still is over https.
        client.onPageFinished(webView(activity), MainActivity.APP_URL + "beranda.php");
        assertNull(cookies.getCookie(overHttp));
        assertEquals("PHPSESSID=abc123", cookies.getCookie(MainActivity.APP_URL));
    }
}
