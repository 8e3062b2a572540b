/*
 * Stand-in for the system WebView's statics, which Robolectric does not have (no provider behind
 * android.webkit.WebViewFactory). It installs a provider whose getStatics() answers
 * parseFileChooserResult as the system WebView does: RESULT_OK with a data Uri gives that Uri, with
 * clip data each item's Uri, anything else null. Only that call.
 */
package id.sekolah.iac.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

public final class WebViewStatics {
    private WebViewStatics() {}

    public static void install() throws Exception {
        Class<?> providerType = Class.forName("android.webkit.WebViewFactoryProvider");
        Class<?> staticsType = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        Object statics = Proxy.newProxyInstance(staticsType.getClassLoader(), new Class<?>[]{staticsType},
                (proxy, method, args) -> "parseFileChooserResult".equals(method.getName())
                        ? parse((int) args[0], (Intent) args[1]) : null);
        Object provider = Proxy.newProxyInstance(providerType.getClassLoader(), new Class<?>[]{providerType},
                (proxy, method, args) -> "getStatics".equals(method.getName()) ? statics : null);
        Field field = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
        field.setAccessible(true);
        field.set(null, provider);
    }

    private static Uri[] parse(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        if (data.getData() != null) return new Uri[]{data.getData()};
        ClipData clip = data.getClipData();
        if (clip == null) return null;
        Uri[] uris = new Uri[clip.getItemCount()];
        for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
        return uris;
    }
}
