/*
 * Helpers shared by the service tests. launch builds the app as a launcher would and returns the
 * controller of the notification service it starts. tap and notification drive and read that
 * service's foreground notification, and addVideo creates a real file and inserts its MediaStore
 * row. All of them use Robolectric's one application and its queue of recorded service starts, so
 * a caller must consume each started intent with getNextStartedService in start order.
 */
package mx.oblenex.player.hd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;

import media.MediaStoreStandIn;
import mx.oblenex.player.hd.activity.MainActivity;
import mx.oblenex.player.hd.service.OsmFloatNotification;

/** Drives the app as a user would: launches it, taps notification views, saves videos. */
public final class TestApp {

    private TestApp() {
    }

    /** Launches MainActivity with the MediaStore stand-in registered and runs the service it starts. */
    public static ServiceController<OsmFloatNotification> launch() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Start id 1 stands for the first start; tap uses id 2 for every later command.
        return Robolectric.buildService(OsmFloatNotification.class, started).create().startCommand(0, 1);
    }

    /** Taps a view of a RemoteViews and hands the intent it starts to the running service. */
    public static void tap(ServiceController<OsmFloatNotification> controller, RemoteViews views, int id) {
        // The RemoteViews are inflated afresh on every tap, so performClick fires whatever intent
        // is bound to that view; the service start it records is taken next.
        views.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication())).findViewById(id).performClick();
        // The tap's intent goes to the same service instance, as a repeated startService would
        // deliver it.
        controller.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
    }

    public static Notification notification(ServiceController<OsmFloatNotification> controller) {
        // Gives the notification passed most recently to startForeground, so each call sees the
        // state after the last tap.
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    /** Saves a video file modified at the given time and adds it to MediaStore; returns its path. */
    public static String addVideo(File dir, String bucket, String name, long modified) throws IOException {
        File file = new File(new File(dir, bucket), name);
        // createNewFile leaves an existing file alone, so saving the same name twice reuses the
        // file and only changes its time and row.
        file.getParentFile().mkdirs();
        file.createNewFile();
        file.setLastModified(modified);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, file.getPath());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // Rises with each insert, so the newest video sorts first under "date_added DESC".
        values.put(MediaStore.Video.Media.DATE_ADDED, System.nanoTime());
        // MediaStore keeps DATE_MODIFIED in seconds, so milliseconds are divided; for example,
        // 5500 ms is stored as 5.
        values.put(MediaStore.Video.Media.DATE_MODIFIED, modified / 1000);
        values.put(MediaStore.Video.Media.SIZE, 1024);
        values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, bucket);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // Change notifications reach observers through the main looper, so idling it runs them
        // before the caller checks which services were started.
        shadowOf(Looper.getMainLooper()).idle();
        return file.getPath();
    }
}
