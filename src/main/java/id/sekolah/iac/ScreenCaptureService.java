/*
 * Foreground service that mirrors the screen into a VirtualDisplay on an ImageReader at a reduced
 * size, from the projection that the system's consent (result_code, result_data) grants, and hands
 * about one JPEG frame a second, Base64-encoded, to the page through MainActivity.pushFrame. When
 * the projection is missing, stops or the service is destroyed, the page is told through
 * MainActivity.pushStopped.
 */
package id.sekolah.iac;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Layanan latar depan yang membagikan layar ujian ke halaman (pengawas).
 */
public class ScreenCaptureService extends Service {
    /**
     * KANAL and ID_NOTIFIKASI identify the ongoing notification; LEBAR_MAKS caps the mirrored
     * width in pixels and JEDA_BINGKAI_MS is the least time between two frames sent to the page.
     */
    private static final String KANAL = "iac_rekam_layar";
    private static final int ID_NOTIFIKASI = 4101;
    private static final int LEBAR_MAKS = 640;
    private static final long JEDA_BINGKAI_MS = 1000;

    /**
     * Set in onStartCommand and cleared in onDestroy; a non-null projection marks sharing as
     * running, which the early return on a repeat start and the final pushStopped both rely on.
     */
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private HandlerThread thread;
    /**
     * uptimeMillis of the last frame sent; read and written only by ambilBingkai on the capture
     * thread.
     */
    private long bingkaiTerakhir = 0L;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can be started but not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes to the foreground first, also on the paths that stop at once, because
        // getMediaProjection needs the service already in the foreground with the media-projection
        // type on recent Android versions.
        mulaiLatarDepan();
        // A repeated start while sharing keeps the existing projection, display and reader rather
        // than building a second set.
        if (projection != null) return START_NOT_STICKY;
        MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // The consent comes as extras: result_data is the Intent the consent screen returned and
        // result_code its result code, 0 when absent.
        Intent data = intent == null ? null : intent.getParcelableExtra("result_data");
        // Any failure from getMediaProjection, such as data that is not a real consent result,
        // leaves projection null and falls into the branch below.
        try {
            if (mgr != null && data != null) {
                projection = mgr.getMediaProjection(intent.getIntExtra("result_code", 0), data);
            }
        } catch (Throwable ignored) {}
        // The page gets a reason and the service stops; onDestroy then sends no second message
        // because projection is still null.
        if (projection == null) {
            MainActivity.pushStopped("Rekam layar tidak dapat dimulai di perangkat ini.");
            stopSelf();
            return START_NOT_STICKY;
        }

        // One background thread carries the projection callback, the reader's image callback and
        // the display's events, so ambilBingkai runs off the main thread and handles frames one at
        // a time.
        thread = new HandlerThread("iac-rekam-layar");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // Android 14 menolak rekam layar tanpa callback; proyeksi dihentikan sistem -> layanan berhenti.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // stopSelf leads to onDestroy, which releases everything and tells the page
                // sharing has stopped.
                stopSelf();
            }
        }, handler);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The scale keeps the width at most LEBAR_MAKS and never enlarges; Math.max guards a zero
        // width. E.g. 1080 x 2340 gives scale 640/1080 ≈ 0.593 and a 640 x 1387 image, while a
        // 480-wide screen keeps scale 1.
        float skala = Math.min(1f, (float) LEBAR_MAKS / Math.max(1, dm.widthPixels));
        int lebar = Math.max(1, Math.round(dm.widthPixels * skala));
        int tinggi = Math.max(1, Math.round(dm.heightPixels * skala));
        // RGBA_8888 gives the single plane that keJpegBase64 reads; with at most two images held
        // the reader stalls unless each acquired image is closed, which ambilBingkai does in
        // finally.
        reader = ImageReader.newInstance(lebar, tinggi, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::ambilBingkai, handler);
        // AUTO_MIRROR makes the virtual display show the device's screen, drawn into the reader's
        // surface at the reduced size with the real density.
        display = projection.createVirtualDisplay("iac-layar", lebar, tinggi, dm.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
        return START_NOT_STICKY;
    }

    private void mulaiLatarDepan() {
        // The channel, needed from API 26, is created with low importance; on API 29 and later
        // startForeground also declares the media-projection type.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(
                    KANAL, "Rekam layar ujian", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, KANAL);
        } else {
            b = new Notification.Builder(this);
        }
        // Ongoing, so the notice cannot be swiped away while the screen is shared.
        Notification n = b.setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("IAC")
                .setContentText("Layar sedang dibagikan ke pengawas ujian.")
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(ID_NOTIFIKASI, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(ID_NOTIFIKASI, n);
        }
    }

    /** Setiap gambar ditutup; sekitar satu per detik dikirim ke halaman sebagai JPEG Base64. */
    private void ambilBingkai(ImageReader r) {
        // Every image is acquired and closed, skipped ones too, to free the reader's buffers. E.g.
        // after a send at t=5000, an image at 5400 is dropped (400 < 1000) and one at 6100 is
        // sent.
        Image img = null;
        try {
            img = r.acquireNextImage();
            if (img == null) return;
            long sekarang = SystemClock.uptimeMillis();
            if (sekarang - bingkaiTerakhir < JEDA_BINGKAI_MS) return;
            bingkaiTerakhir = sekarang;
            // Encoding runs only for frames that pass the gap check, on the capture thread.
            MainActivity.pushFrame(keJpegBase64(img));
        } catch (Throwable ignored) {
        } finally {
            if (img != null) img.close();
        }
    }

    private static String keJpegBase64(Image img) {
        // An RGBA_8888 image has one plane with four bytes per pixel.
        Image.Plane plane = img.getPlanes()[0];
        ByteBuffer buf = plane.getBuffer();
        int lebar = img.getWidth();
        int tinggi = img.getHeight();
        // Baris bisa lebih panjang dari lebar gambar (row stride): salin penuh lalu potong.
        Bitmap penuh = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), tinggi,
                Bitmap.Config.ARGB_8888);
        // The plane is copied as it is, so a row stride of, say, 2688 bytes gives 672 pixels per
        // row for a 640-wide image, and the crop on the next line drops the 32 padding pixels.
        penuh.copyPixelsFromBuffer(buf);
        Bitmap bingkai = Bitmap.createBitmap(penuh, 0, 0, lebar, tinggi);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 60 keeps each frame small; NO_WRAP below yields a single line with no line
        // breaks, fit to embed in a JavaScript call.
        bingkai.compress(Bitmap.CompressFormat.JPEG, 60, out);
        // Guards against recycling the same bitmap twice should createBitmap hand back the source
        // itself.
        if (bingkai != penuh) bingkai.recycle();
        penuh.recycle();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Override
    public void onDestroy() {
        // Read before the fields are cleared: only a service that obtained a projection reports a
        // plain stop, since the failure path in onStartCommand has already sent its own message.
        boolean berbagi = projection != null;
        // Display and reader go first so no more images arrive, then the projection, then the
        // thread that delivered their callbacks.
        if (display != null) { display.release(); display = null; }
        if (reader != null) { reader.close(); reader = null; }
        if (projection != null) {
            try { projection.stop(); } catch (Throwable ignored) {}
            projection = null;
        }
        // quitSafely lets messages already queued finish before the looper ends.
        if (thread != null) { thread.quitSafely(); thread = null; }
        if (berbagi) MainActivity.pushStopped(null);
        super.onDestroy();
    }
}
