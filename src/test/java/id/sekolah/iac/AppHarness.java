/* What the tests share: the app launched as Robolectric hosts it, its WebView and its bridges. */
package id.sekolah.iac;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

final class AppHarness {
    private AppHarness() {}

    /**
     * setup() takes the activity through create, start and resume; the shadow WebView only records
     * loadUrl, so launch then reports the start of the loaded login page to the client, after
     * which the page counts as the app's.
     */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return pageStarts(activity, web(activity).getLastLoadedUrl());
    }

    /** The WebView's client hears a page start, as a device's WebView tells it once the page commits. */
    static MainActivity pageStarts(MainActivity activity, String url) {
        // Tests pass another origin here to make the bridges and checks treat the page as foreign.
        web(activity).getWebViewClient().onPageStarted(webView(activity), url, null);
        return activity;
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    static ExamBridge exam(MainActivity activity) {
        // The object registered under IACNativeExam, so tests call its methods directly as the
        // page's script would.
        return (ExamBridge) web(activity).getJavascriptInterface("IACNativeExam");
    }

    /**
     * Null until the activity evaluates any script; tests also inject a marker to show that
     * nothing new ran.
     */
    static String lastJs(MainActivity activity) {
        return web(activity).getLastEvaluatedJavascript();
    }

    static void grantNotificationAccess() {
        Context context = RuntimeEnvironment.getApplication();
        // Lists the listener component in the secure setting that the app reads to tell whether
        // notification access is on.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context, ExamNotificationListener.class).flattenToString());
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due, so delays and
        // time away can be simulated.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Clicks a button of the latest dialog; its click runs through a Handler. */
    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static WebResourceRequest request(String url) {
        // The proxy answers getUrl with the parsed URL and every other method with null, so the
        // client under test may rely only on getUrl.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> "getUrl".equals(method.getName()) ? Uri.parse(url) : null);
    }
}
