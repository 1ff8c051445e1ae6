package mx.oblenex.player.hd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import media.MediaStoreStandIn;
import mx.oblenex.player.hd.activity.MainActivity;
import mx.oblenex.player.hd.service.OsmFloatNotification;

/**
 * The app's start under Robolectric, its host: opens MainActivity as the launcher does, runs the
 * service it starts and prints the notification that shows. Not a test: the README's start command
 * runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Launched " + activity.getLocalClassName() + " (" + activity.getTitle() + ")");

        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("It started " + started.getComponent().getShortClassName() + " with " + started.getAction());
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        OsmFloatNotification service = Robolectric.buildService(OsmFloatNotification.class, started).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        TextView text = shown.findViewById(R.id.start_stop_text);
        System.out.println("Foreground notification " + shadowOf(service).getLastForegroundNotificationId()
                + ", layout " + app.getResources().getResourceEntryName(notification.contentView.getLayoutId())
                + ", icon " + app.getResources().getResourceEntryName(notification.icon)
                + ": \"" + text.getText() + "\"");
    }
}
