/*
 * The start: Robolectric is IAC's host here (there is no device). Launches the real MainActivity
 * and prints the URL that its WebView opened. Run by the README's start command.
 */
package id.sekolah.iac;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("IAC membuka " + shadowOf(webView).getLastLoadedUrl());
    }
}
