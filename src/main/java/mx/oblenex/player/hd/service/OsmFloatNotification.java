/*
 * Runs as a foreground service that watches the device's video media collection and starts a
 * floating view service when a freshly written video appears. Each start intent carries an action
 * that either rebuilds the ongoing notification in its collapsed or note form, or stops the
 * service, and every start re-registers the content observer. On each media change the observer
 * reads the newest video, skips a path it has already handled, and passes the file to showPopup.
 * showPopup checks the modification time and sends an action to OsmFloatViewService that depends
 * on whether that service is already running. previousPath and prevModifiedTime are the shared
 * state, and a delayed runnable clears previousPath after 30 seconds.
 */
package mx.oblenex.player.hd.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Date;

import mx.oblenex.player.hd.R;

public class OsmFloatNotification extends Service {

    private ContentObserver contentObserver;
    private final Handler handler = new Handler();
    /**
     * Created at the end of onStartCommand and posted by the observer after each popup.
     */
    private Runnable setDefaultPath;
    /**
     * One intent is reused for every popup, and its action is overwritten each time a popup is
     * sent.
     */
    private Intent osmFloatNotif;
    /**
     * Modification time in milliseconds of the last file that triggered a popup, and 0 before the
     * first popup.
     */
    private long prevModifiedTime = 0;
    /**
     * The "_" marker means no path has been handled yet, and ResetPreviousPathRunnable restores
     * it.
     */
    private String previousPath = "_";
    private Notification status;
    /**
     * Selects which layouts showNotification uses, and the show-note and hide-note actions set it.
     */
    private boolean showNote = false;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no binder.
        return null;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(contentObserver);
        // Removes the pending reset of previousPath so it does not run after the service has
        // ended.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Created once here and shared with showPopup, which also creates it if it is missing.
        if (osmFloatNotif == null) {
            osmFloatNotif = new Intent(OsmFloatNotification.this, OsmFloatViewService.class);
        }
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                // Shows the notification using whatever note state was last set.
                case "action.osmstartforeground":
                    showNotification();
                    break;
                case "action.osmshownote":
                    showNote = true;
                    showNotification();
                    break;
                case "action.osmhidenote":
                    showNote = false;
                    showNotification();
                    break;
                case "action.osmstopforeground":
                    // Removes the notification and ends the service.
                    stopForeground(true);
                    stopSelf();
                    break;
                default:
                    break;
            }
        }
        Uri uri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Each start replaces the observer, so onDestroy's unregister leaves none behind.
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
        }
        // The handler is bound to the thread running onStartCommand, which is the main thread, so
        // onChange runs there.
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                Media lastImage = readFromMediaStore(getApplicationContext());
                // Reacts only when the newest video's path differs from the last one handled, so
                // repeated change events for one file open a single popup. No video left: nothing.
                if (lastImage != null && !previousPath.equals(lastImage.getFile().getPath())) {
                    previousPath = lastImage.getFile().getPath();
                    showPopup(lastImage);
                    // Forget the last seen path after 30 seconds
                    handler.removeCallbacks(setDefaultPath);
                    handler.postDelayed(setDefaultPath, 30000);
                }
            }
        };
        // Passing true also reports changes to individual item URIs under the video collection.
        getContentResolver().registerContentObserver(uri, true, contentObserver);
        setDefaultPath = new ResetPreviousPathRunnable();
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so that intent's action is applied again.
        return START_REDELIVER_INTENT;
    }

    private void showNotification() {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.osm_float_notification);
        RemoteViews showNoteView = new RemoteViews(getPackageName(), R.layout.osm_float_note_content);
        RemoteViews bigContentView = new RemoteViews(getPackageName(), R.layout.osm_float_notification_expanded);
        // In note mode the expanded view gets a close button that stops the service and a cancel
        // button that returns to collapsed mode. Otherwise, tapping start_stop_text switches to
        // note mode.
        if (showNote) {
            Intent closeButtonIntent = new Intent(this, OsmFloatNotification.class);
            closeButtonIntent.setAction("action.osmstopforeground");
            // All three PendingIntents use request code 0 but carry different actions, so they
            // stay separate.
            PendingIntent pcloseButtonIntent = PendingIntent.getService(this, 0, closeButtonIntent, 0);
            bigContentView.setOnClickPendingIntent(R.id.close_btn, pcloseButtonIntent);

            Intent cancelButtonIntent = new Intent(this, OsmFloatNotification.class);
            cancelButtonIntent.setAction("action.osmhidenote");
            PendingIntent pcancelButtonIntent = PendingIntent.getService(this, 0, cancelButtonIntent, 0);
            bigContentView.setOnClickPendingIntent(R.id.cancel_btn, pcancelButtonIntent);
        } else {
            Intent startButtonIntent = new Intent(this, OsmFloatNotification.class);
            startButtonIntent.setAction("action.osmshownote");
            PendingIntent pstartButtonIntent = PendingIntent.getService(this, 0, startButtonIntent, 0);
            contentView.setOnClickPendingIntent(R.id.start_stop_text, pstartButtonIntent);
        }
        // Android 8 and later require a channel. Creating an existing channel id again only
        // updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelId = "103";
            CharSequence channelName = "WhatsApp Play";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription("Needed to show recently added video popup");
            // The channel has no sound or vibration, so rebuilding the notification on each action
            // stays silent.
            notificationChannel.setSound(null, null);
            notificationChannel.setVibrationPattern(null);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            Notification.Builder builder = new Notification.Builder(this, channelId);
            status = builder.build();
        } else {
            status = new Notification.Builder(this).build();
        }
        if (showNote) {
            status.contentView = showNoteView;
            status.bigContentView = bigContentView;
        } else
            status.contentView = contentView;
        // The ongoing flag keeps the user from swiping the notification away.
        status.flags = Notification.FLAG_ONGOING_EVENT;
        status.icon = R.drawable.half_moon;
        // The fixed id 103 means each call replaces the same notification instead of adding a new
        // one.
        startForeground(103, status);
    }

    /**
     * Matches running services against the fully qualified class name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private Media readFromMediaStore(Context context) {
        Media media = null;
        // With the null projection every column is returned. Rows are sorted by date_added
        // descending, so the first row is the most recently added video.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, "date_added DESC");
        if (cursor != null) {
            // An empty collection leaves media null, which the observer ignores.
            if (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                String type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                media = new Media(new File(path), type);
            }
            cursor.close();
        }
        return media;
    }

    private void showPopup(Media lastImage) {
        File file = new File(lastImage.getFile().getPath());
        Date lastModDate = new Date(file.lastModified());
        if (osmFloatNotif == null) {
            osmFloatNotif = new Intent(OsmFloatNotification.this, OsmFloatViewService.class);
        }
        // Both branches require a modification time that differs from the last popup's and is less
        // than 5000 ms old. For example, a file modified at 10,000 with the clock at 13,000 passes
        // because 3000 < 5000, but a later event for the same file fails because prevModifiedTime
        // is already 10,000. Paths containing the fixed folder string get the first pair of
        // actions, while any other fresh video goes to the other branch.
        if (lastImage.getFile().getPath().contains("WhatsApp Video") && prevModifiedTime != lastModDate.getTime() && (System.currentTimeMillis() - lastModDate.getTime()) < 5000) {
            prevModifiedTime = lastModDate.getTime();
            // If the floating view is already running it is told a new video arrived; otherwise it
            // is started.
            if (isMyServiceRunning(OsmFloatViewService.class)) {
                osmFloatNotif.setAction("action.osmnewvideoaded");
            } else {
                osmFloatNotif.setAction("action.osmfloatstart");
            }
            startService(osmFloatNotif);
        } else if (prevModifiedTime != lastModDate.getTime() && (System.currentTimeMillis() - lastModDate.getTime()) < 5000) {
            prevModifiedTime = lastModDate.getTime();
            if (isMyServiceRunning(OsmFloatViewService.class)) {
                osmFloatNotif.setAction("action.osmnewvideoaded2");
            } else {
                osmFloatNotif.setAction("action.osmfloatstart2");
            }
            // Only this branch sends the path, under the VideoPath extra.
            osmFloatNotif.putExtra("VideoPath", file.toString());
            startService(osmFloatNotif);
        }
    }

    /**
     * Pairs a file with the MIME type read from the same media row.
     */
    private class Media {

        private String type;
        private File file;

        Media(File _file, String _type) {
            this.file = _file;
            this.type = _type;
        }

        public String getType() {
            return type;
        }

        public File getFile() {
            return file;
        }

    }

    /**
     * Runs 30 seconds after the last popup, after which the same path can trigger a popup again.
     */
    class ResetPreviousPathRunnable implements Runnable {
        @Override
        public void run() {
            previousPath = "_";
        }
    }
}
