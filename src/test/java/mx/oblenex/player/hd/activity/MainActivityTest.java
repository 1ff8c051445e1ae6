/*
 * Checks MainActivity's two service starts. A launcher start must lead to OsmFloatNotification,
 * which, once built and started by hand, posts foreground notification 103 with the
 * osm_float_notification layout and the half_moon icon. An activity opened with FloatVidPath must,
 * once stopped, start OsmFloatViewService with the visible action. Robolectric only records
 * started services, and they are read back in start order.
 */
package mx.oblenex.player.hd.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mx.oblenex.player.hd.R;
import mx.oblenex.player.hd.service.OsmFloatNotification;
import mx.oblenex.player.hd.service.OsmFloatViewService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStartsTheForegroundNotification() {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OsmFloatNotification.class.getName(), started.getComponent().getClassName());
        OsmFloatNotification service = Robolectric.buildService(OsmFloatNotification.class, started).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(103, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(R.layout.osm_float_notification, notification.contentView.getLayoutId());
        assertEquals(R.drawable.half_moon, notification.icon);
    }

    @Test
    public void leavingThePlayerShowsTheOverlayAgain() {
        Intent play = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("FloatVidPath", "/sdcard/WhatsApp Video/a.mp4");
        // No playback completion is triggered here, so the overlay request can only come from
        // onStop.
        Robolectric.buildActivity(MainActivity.class, play).setup().pause().stop();

        // The first recorded start is the notification service from onCreate; it is discarded so
        // that the next one read is the overlay request.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OsmFloatViewService.class.getName(), started.getComponent().getClassName());
        assertEquals("action.osmfloatvissible", started.getAction());
    }
}
