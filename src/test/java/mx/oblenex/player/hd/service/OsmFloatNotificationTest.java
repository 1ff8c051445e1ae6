package mx.oblenex.player.hd.service;

import static mx.oblenex.player.hd.TestApp.addVideo;
import static mx.oblenex.player.hd.TestApp.launch;
import static mx.oblenex.player.hd.TestApp.notification;
import static mx.oblenex.player.hd.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;

import mx.oblenex.player.hd.R;

@RunWith(RobolectricTestRunner.class)
public class OsmFloatNotificationTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Test
    public void noteTapsShowAndHideTheNote() {
        ServiceController<OsmFloatNotification> controller = launch();

        tap(controller, notification(controller).contentView, R.id.start_stop_text);
        assertEquals(R.layout.osm_float_note_content, notification(controller).contentView.getLayoutId());
        assertEquals(R.layout.osm_float_notification_expanded, notification(controller).bigContentView.getLayoutId());

        tap(controller, notification(controller).bigContentView, R.id.cancel_btn);
        assertEquals(R.layout.osm_float_notification, notification(controller).contentView.getLayoutId());
        assertNull(notification(controller).bigContentView);
    }

    @Test
    public void closeStopsTheServiceAndLaterVideosOpenNothing() throws Exception {
        ServiceController<OsmFloatNotification> controller = launch();
        tap(controller, notification(controller).contentView, R.id.start_stop_text);

        // bigContentView is null until the note is opened, so the tap before this one is needed to
        // reach close_btn.
        tap(controller, notification(controller).bigContentView, R.id.close_btn);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The assertion after the insert holds only if destroying the service also stops its
        // reaction to MediaStore changes.
        controller.destroy();

        addVideo(dir.getRoot(), "WhatsApp Video", "late.mp4", System.currentTimeMillis());
        assertNull(app.getNextStartedService());
    }

    @Test
    public void newVideosStartTheOverlay() throws Exception {
        launch();

        // Dated one second back so that it counts as new; repeatedPathOrOldFileStartsNothing shows
        // that a file six seconds old starts nothing.
        addVideo(dir.getRoot(), "WhatsApp Video", "a.mp4", System.currentTimeMillis() - 1000);
        Intent whatsApp = app.getNextStartedService();
        assertEquals(OsmFloatViewService.class.getName(), whatsApp.getComponent().getClassName());
        assertEquals("action.osmfloatstart", whatsApp.getAction());
        assertNull(whatsApp.getExtras());
        assertNull(app.getNextStartedService());

        // Robolectric's ActivityManager lists no running services unless told to. Once
        // OsmFloatViewService is listed, the next video is sent as action.osmnewvideoaded2 with
        // its VideoPath instead of a fresh start.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), OsmFloatViewService.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        String other = addVideo(dir.getRoot(), "Camera", "b.mp4", System.currentTimeMillis() - 500);
        Intent camera = app.getNextStartedService();
        assertEquals("action.osmnewvideoaded2", camera.getAction());
        assertEquals(other, camera.getStringExtra("VideoPath"));
    }

    @Test
    public void repeatedPathOrOldFileStartsNothing() throws Exception {
        launch();
        addVideo(dir.getRoot(), "Camera", "c.mp4", System.currentTimeMillis() - 1000);
        // Outside the WhatsApp Video bucket, the start action is action.osmfloatstart2 rather than
        // action.osmfloatstart.
        assertEquals("action.osmfloatstart2", app.getNextStartedService().getAction());

        addVideo(dir.getRoot(), "Camera", "c.mp4", System.currentTimeMillis());
        addVideo(dir.getRoot(), "Camera", "old.mp4", System.currentTimeMillis() - 6000);
        assertNull(app.getNextStartedService());
    }

    @Test
    public void deletingTheLastVideoLeavesTheWatcherRunning() throws Exception {
        launch();
        addVideo(dir.getRoot(), "Camera", "d.mp4", System.currentTimeMillis() - 1000);
        app.getNextStartedService();

        // Deleting every row also notifies observers, so the service runs its check on an empty
        // table; the next insert proves it keeps watching afterwards.
        RuntimeEnvironment.getApplication().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getNextStartedService());

        addVideo(dir.getRoot(), "Camera", "e.mp4", System.currentTimeMillis() - 1000);
        assertEquals("action.osmfloatstart2", app.getNextStartedService().getAction());
    }
}
