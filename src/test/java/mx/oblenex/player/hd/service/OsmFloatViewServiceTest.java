/*
 * Checks the overlay through its window view: the bubble's place and bounce, the idle close after
 * about a minute and what holds it off, long-press drag mode, the grid of recent videos with age
 * labels, and the round trip through MainActivity. Each test reaches the overlay as the app does,
 * from a launch and a saved video, and reads the package-visible mFloatingView and mWindowManager
 * fields directly. Time moves only when the main looper is idled, so the service's delayed work
 * runs when a test idles past it.
 */
package mx.oblenex.player.hd.service;

import static mx.oblenex.player.hd.TestApp.addVideo;
import static mx.oblenex.player.hd.TestApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mx.oblenex.player.hd.R;
import mx.oblenex.player.hd.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class OsmFloatViewServiceTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /**
     * One reference time per test, so file ages such as now - 120_000 are exact offsets. The
     * service reads the clock later, which is why the label test accepts one second of drift.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void runGridLoadsInline() {
        // Any AsyncTask the service starts then does its background work synchronously on the
        // calling thread, so its results are in place once the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Launches the app and saves a video in the given folder; runs the overlay service it starts. */
    private ServiceController<OsmFloatViewService> overlayFor(String bucket) throws IOException {
        // launch consumes the notification service's own start. The insert then makes that service
        // start the overlay, and its intent is built into a real OsmFloatViewService here. The
        // final idle runs whatever was posted while it started.
        launch();
        addVideo(dir.getRoot(), bucket, "first.mp4", now - 1000);
        ServiceController<OsmFloatViewService> controller = Robolectric.buildService(OsmFloatViewService.class, app.getNextStartedService()).create().startCommand(0, 1);
        looper.idle();
        return controller;
    }

    private static WindowManager.LayoutParams params(OsmFloatViewService service) {
        return (WindowManager.LayoutParams) service.mFloatingView.getLayoutParams();
    }

    private static List<View> windowViews(OsmFloatViewService service) {
        // Robolectric's window manager shadow records added views, so membership shows whether the
        // bubble is currently in a window.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.mWindowManager)).getViews();
    }

    private static void touch(View bubble, int action, float rawY) {
        // An event dispatched straight to the target view has no offset, so getY and getRawY give
        // the same value, whichever one the drag code reads.
        bubble.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, rawY, 0));
    }

    /** Holds the bubble 300 ms and releases it: long-press mode, then the grid. */
    private GridView openGrid(OsmFloatViewService service) {
        // The 300 ms hold is the one the long-press test shows entering drag mode; releasing
        // without a move then opens the grid.
        View bubble = service.mFloatingView.findViewById(R.id.collapse_view);
        touch(bubble, MotionEvent.ACTION_DOWN, 500);
        looper.idleFor(Duration.ofMillis(300));
        touch(bubble, MotionEvent.ACTION_UP, 500);
        looper.idle();
        return service.mFloatingView.findViewById(R.id.galleryGridView);
    }

    private static String label(GridView grid, int position) {
        // Inflates a fresh item view from the adapter, so the label can be read without the grid
        // being laid out.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.mints_ago)).getText().toString();
    }

    private static int visibility(OsmFloatViewService service, int id) {
        return service.mFloatingView.findViewById(id).getVisibility();
    }

    @Test
    public void whatsAppVideoShowsBouncingBubbleThatClosesWhenIdle() throws Exception {
        OsmFloatViewService service = overlayFor("WhatsApp Video").get();

        assertTrue(windowViews(service).contains(service.mFloatingView));
        assertEquals(Gravity.TOP | Gravity.RIGHT, params(service).gravity);
        assertEquals(170, params(service).y);
        // The bounce is one step: 170 becomes 160 within 50 ms, then holds for the next second.
        looper.idleFor(Duration.ofMillis(50));
        assertEquals(160, params(service).y);
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals(160, params(service).y);

        // The total idle time is 50 ms + 1 s + 59 s, just past a minute since showing, and by then
        // the service has stopped itself without any input.
        looper.idleFor(Duration.ofSeconds(59));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void otherVideoShowsBubbleAndHideRemovesIt() throws Exception {
        ServiceController<OsmFloatViewService> controller = overlayFor("Camera");
        OsmFloatViewService service = controller.get();
        assertTrue(windowViews(service).contains(service.mFloatingView));

        // Robolectric's stopSelf only records the stop and does not run onDestroy, so the
        // controller destroys the service before the window is checked.
        service.mFloatingView.findViewById(R.id.hide).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(windowViews(service).contains(service.mFloatingView));
    }

    @Test
    public void newVideosRaiseTheBadgeAndKeepTheBubbleOpen() throws Exception {
        ServiceController<OsmFloatViewService> controller = overlayFor("WhatsApp Video");
        OsmFloatViewService service = controller.get();
        TextView badge = service.mFloatingView.findViewById(R.id.new_video_count);
        Intent newVideo = new Intent(RuntimeEnvironment.getApplication(), OsmFloatViewService.class).setAction("action.osmnewvideoaded");

        looper.idleFor(Duration.ofSeconds(50));
        // The badge counts from the video that opened the overlay, so the first new-video command
        // shows 2 and the second shows 3.
        controller.withIntent(newVideo).startCommand(0, 2);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        controller.withIntent(newVideo).startCommand(0, 3);
        assertEquals("3", badge.getText().toString());
        // Running what the commands posted puts the bubble back at 170, its height when first
        // shown.
        looper.idle();
        assertEquals(170, params(service).y);

        // Fifty more seconds is 100 s after opening, past the one-minute close seen in the first
        // test, so each new video must restart that countdown.
        looper.idleFor(Duration.ofSeconds(50));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void longPressEntersDragModeUntilClose() throws Exception {
        OsmFloatViewService service = overlayFor("WhatsApp Video").get();
        looper.idleFor(Duration.ofSeconds(1));
        View bubble = service.mFloatingView.findViewById(R.id.collapse_view);

        touch(bubble, MotionEvent.ACTION_DOWN, 500);
        looper.idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, visibility(service, R.id.long_press_view));
        assertEquals(View.VISIBLE, visibility(service, R.id.close_btn));
        assertEquals(View.GONE, visibility(service, R.id.new_video_count));
        assertEquals(100, shadowOf((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The bubble follows the finger's travel: 620 - 500 = 120 is added to the settled 160,
        // giving 280.
        touch(bubble, MotionEvent.ACTION_MOVE, 620);
        assertEquals(280, params(service).y);

        // After close_btn the same bubble ignores moves, so drag mode lasts only until it is
        // closed, and y stays at 280.
        service.mFloatingView.findViewById(R.id.close_btn).performClick();
        assertEquals(View.GONE, visibility(service, R.id.long_press_view));
        touch(bubble, MotionEvent.ACTION_MOVE, 700);
        assertEquals(280, params(service).y);
    }

    @Test
    public void gridListsEachWhatsAppVideoOnceWhileAutoCloseWaits() throws Exception {
        OsmFloatViewService service = overlayFor("WhatsApp Video").get();
        // second.mp4 is two minutes old, which gives the "2 mints ago" label. The Camera file is
        // recent but in another bucket, so the grid lists only first.mp4 and second.mp4.
        addVideo(dir.getRoot(), "WhatsApp Video", "second.mp4", now - 120_000);
        addVideo(dir.getRoot(), "Camera", "elsewhere.mp4", now - 1000);

        GridView grid = openGrid(service);
        assertEquals(View.VISIBLE, visibility(service, R.id.expanded_container));
        assertEquals(2, grid.getAdapter().getCount());
        Set<String> labels = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            assertNotNull(item.findViewById(i).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
            labels.add(((TextView) item.findViewById(R.id.mints_ago)).getText().toString());
        }
        assertTrue(labels.contains("2 mints ago"));
        assertEquals(2, labels.size());

        // Sixty-one seconds with the grid open does not close the overlay. Tapping outside_view
        // collapses it, and the next 60 s then ends it.
        looper.idleFor(Duration.ofSeconds(61));
        assertFalse(shadowOf(service).isStoppedBySelf());
        service.mFloatingView.findViewById(R.id.outside_view).performClick();
        assertEquals(View.GONE, visibility(service, R.id.expanded_container));
        assertEquals(View.VISIBLE, visibility(service, R.id.collapse_view));
        looper.idleFor(Duration.ofSeconds(60));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void agoLabelsUseSecondsMinutesHoursAndDays() throws Exception {
        OsmFloatViewService service = overlayFor("WhatsApp Video").get();
        // Together with first.mp4 at about one second, these ages of 5 minutes, 3 hours and 2 days
        // cover every unit the label uses.
        addVideo(dir.getRoot(), "WhatsApp Video", "minutes.mp4", now - 5 * 60_000);
        addVideo(dir.getRoot(), "WhatsApp Video", "hours.mp4", now - 3 * 3_600_000);
        addVideo(dir.getRoot(), "WhatsApp Video", "days.mp4", now - 2 * 86_400_000);

        GridView grid = openGrid(service);
        Set<String> labels = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // first.mp4 was one second old when saved, but the label is computed later, so "2
            // sec's" is accepted and mapped to the expected text.
            labels.add(label(grid, i).replaceFirst("^[12] sec's", "1 sec's"));
        }
        assertEquals(Set.of("1 sec's ago", "5 mints ago", "3 hours ago", "2 days ago"), labels);
    }

    @Test
    public void gridItemPlaysInMainActivityThenBubbleReturns() throws Exception {
        ServiceController<OsmFloatViewService> controller = overlayFor("WhatsApp Video");
        OsmFloatViewService service = controller.get();
        GridView grid = openGrid(service);
        String path = dir.getRoot() + "/WhatsApp Video/first.mp4";

        grid.getAdapter().getView(0, null, grid).findViewById(R.id.view_place).performClick();
        assertEquals(View.GONE, service.mFloatingView.getVisibility());
        Intent play = app.getNextStartedActivity();
        assertEquals(path, play.getStringExtra("FloatVidPath"));

        // Built from the exact intent the overlay started; the activity's only content child is
        // the VideoView that MainActivity set.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, play).setup();
        VideoView player = (VideoView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(path, shadowOf(player).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());

        // MainActivity's onCreate always starts the notification service first, so that start is
        // consumed before the overlay request.
        assertEquals("action.osmstartforeground", app.getNextStartedService().getAction());
        // Calling the registered completion listener by hand acts as the end of the video.
        // MainActivity then asks for action.osmfloatvissible, and that intent is delivered to the
        // running service as start id 2.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        controller.withIntent(app.getNextStartedService()).startCommand(0, 2);
        assertEquals(View.VISIBLE, service.mFloatingView.getVisibility());
        assertEquals(View.VISIBLE, visibility(service, R.id.collapse_view));
        openGrid(service);
        assertEquals(View.VISIBLE, visibility(service, R.id.expanded_container));
    }
}
