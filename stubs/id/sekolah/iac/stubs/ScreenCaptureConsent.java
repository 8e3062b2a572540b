/*
 * Stand-in for the system's screen-capture consent screen, which Robolectric does not have (its
 * MediaProjectionManager.getMediaProjection returns null for any plain Intent). It builds the
 * RESULT_OK data Intent that the consent screen hands back: a projection binder under
 * EXTRA_MEDIA_PROJECTION, whose hidden IMediaProjection is a proxy that accepts what is asked of it.
 */
package id.sekolah.iac.stubs;

import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;

import java.lang.reflect.Proxy;

public final class ScreenCaptureConsent {
    private ScreenCaptureConsent() {}

    /** The data Intent of a granted consent. */
    public static Intent granted() throws ClassNotFoundException {
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        Binder binder = new Binder();
        Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "isValid":
                        case "canProjectVideo": return true;
                        default:
                            Class<?> r = method.getReturnType();
                            if (r == boolean.class) return false;
                            if (r == int.class) return 0;
                            return null;
                    }
                });
        binder.attachInterface((IInterface) projection, type.getName());
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return data;
    }
}
