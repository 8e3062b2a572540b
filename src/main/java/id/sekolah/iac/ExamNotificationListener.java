/*
 * Cancels notifications posted by other packages while the static examActive flag is set, and lets
 * callers check whether this listener has been granted notification access. examActive is
 * volatile, so a change made on another thread is seen by the thread delivering notifications.
 * Notifications from this app's own package are always left alone.
 */
package id.sekolah.iac;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

/**
 * Menghapus notifikasi sistem dari aplikasi lain selama sesi ujian berjalan.
 * Notifikasi shell sendiri (package yang sama) dikecualikan.
 */
public class ExamNotificationListener extends NotificationListenerService {
    static volatile boolean examActive = false;

    static boolean aksesAktif(Context context) {
        String flat = Settings.Secure.getString(
                context.getContentResolver(), "enabled_notification_listeners");
        if (TextUtils.isEmpty(flat)) return false;
        ComponentName self = new ComponentName(context, ExamNotificationListener.class);
        // The setting holds colon-separated flattened component names. An entry that fails to
        // parse is skipped rather than matched, and an empty or missing setting returns false
        // earlier.
        for (String entry : flat.split(":")) {
            ComponentName cn = ComponentName.unflattenFromString(entry);
            if (cn != null && cn.equals(self)) return true;
        }
        return false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (!examActive || sbn == null) return;
        if (getPackageName().equals(sbn.getPackageName())) return;
        try {
            cancelNotification(sbn.getKey());
        } catch (SecurityException ignored) {
            // Listener tidak lagi berwenang; abaikan.
        }
    }
}
