/*
 * Runs a floating bubble that the window manager draws over other apps. From the bubble, the user
 * can open a grid of videos from the media store's "WhatsApp Video" bucket and send a chosen file
 * to MainActivity. The two start actions call init, which adds the view and wires its handlers;
 * later actions update the new-video badge or show the overlay again after playback. All timers
 * share one main-thread Handler: a 300 ms long press unlocks dragging and expanding, a bounce
 * nudges the bubble, and a 60 s idle timer stops the service, whose onDestroy removes the view.
 * Expanding runs LoadAlbumImages, which queries in the background and then binds a
 * SingleAlbumAdapter to the grid.
 */
package mx.oblenex.player.hd.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import mx.oblenex.player.hd.R;
import mx.oblenex.player.hd.activity.MainActivity;
import mx.oblenex.player.hd.util.Function;

public class OsmFloatViewService extends Service {

    public WindowManager mWindowManager;
    public View mFloatingView;
    /**
     * Holds every delayed callback here (long press, bounce, idle close), so onDestroy can clear
     * them all at once.
     */
    private final Handler handler = new Handler();
    /**
     * Rows the grid shows; the SingleAlbumAdapter constructor assigns it, so each new adapter
     * replaces it.
     */
    private ArrayList<HashMap<String, String>> data;
    /**
     * Context the adapter inflates cells and loads images with; it is also assigned in the adapter
     * constructor.
     */
    private Service service;
    private GridView galleryGridView;
    private ArrayList<HashMap<String, String>> imageList = new ArrayList<>();
    private LoadAlbumImages loadAlbumTask;
    private View collapsedView, expandedView, outSideView, longPressView;
    private Runnable longPressRunnable, floatCloseRunnable, jumpAnimRunnable;
    private ImageView floatCloseBtn;
    private TextView newVideoCount;
    /**
     * Wall-clock milliseconds stamped when the grid opens; every cell's age label is measured from
     * this moment, not from when the cell is drawn.
     */
    private long currentTime;
    /**
     * True while the grid is open, and also after a cell is tapped until the visible action resets
     * it; it blocks expanding, dragging and the new-video bounce.
     */
    private boolean isExpandedView = false;
    private boolean isFromWhatsApp = true;
    /**
     * Set by LongPressRunnable and cleared by the close button or a cell tap; dragging and
     * expanding both require it.
     */
    private boolean isLongPressed = false;
    private boolean isVideoPlaying = false;
    /**
     * Count shown on the badge; a long press or opening the grid resets it to 0.
     */
    private int newlyAddedVideos = 1;
    private ArrayList<HashMap<String, String>> newlyDownloaded = new ArrayList<>();
    /**
     * Bounce step counter running from 1 to 12; it is reset to 1 after the last step so the next
     * bounce starts over.
     */
    private int numberOfJumps = 1;
    private String videoPath;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action; an action not listed does nothing.
        switch (intent.getAction()) {
            case "action.osmfloatstart":
                isFromWhatsApp = false;
                videoPath = intent.getStringExtra("VideoPath");

                if (null != videoPath) {
                    // lastModified is in milliseconds, so dividing by 1000 gives the seconds the
                    // grid's age labels use; for example, 5,250,000 ms becomes "5250".
                    Date lastModDate = new Date(new File(videoPath).lastModified());
                    String timestamp = String.valueOf(lastModDate.getTime() / 1000);

                    // Inserting at index 0 keeps the latest path first.
                    newlyDownloaded.add(0, Function.mappingInbox(null, videoPath, timestamp, null, null));
                }
                init();
                break;
            case "action.osmfloatstart2":
                isFromWhatsApp = false;
                videoPath = intent.getStringExtra("VideoPath");

                if (null != videoPath) {
                    Date lastModDate = new Date(new File(videoPath).lastModified());
                    String timestamp = String.valueOf(lastModDate.getTime() / 1000);

                    newlyDownloaded.add(0, Function.mappingInbox(null, videoPath, timestamp, null, null));
                }
                // Sent only while the overlay is not running, so it brings the overlay up.
                init();
                break;
            case "action.osmnewvideoaded":
                onNewVideoAdded();
                break;
            case "action.osmnewvideoaded2":
                // Recognised but ignored, so it neither starts nor changes the overlay.
                break;
            case "action.osmfloatvissible":
                // Showing the overlay again after playback restarts the idle countdown, and the
                // bubble can open the grid again.
                handler.postDelayed(floatCloseRunnable, 60000);
                isVideoPlaying = false;
                isExpandedView = false;
                collapsedView.setVisibility(View.VISIBLE);
                mFloatingView.setVisibility(View.VISIBLE);

                break;
        }
        // START_NOT_STICKY: after killing the process, the system does not restart the service
        // unless start intents are pending.
        return START_NOT_STICKY;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void init() {
        // Inflated with a null parent because addView below makes the window manager its host.
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.layout_osm_float, null);

        final int LAYOUT_FLAG;
        // TYPE_PHONE is the overlay type before Android O; from O on, apps must use
        // TYPE_APPLICATION_OVERLAY.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        // Not focusable, so key input and touches outside the bubble still reach the app beneath;
        // the screen stays on while the overlay is attached.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.TRANSLUCENT);

        //Specify the view position
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        // With TOP|RIGHT gravity, y is pixels down from the top edge; the bounce and the drag both
        // rewrite this same params object.
        params.y = 160;

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (mWindowManager != null) {
            mWindowManager.addView(mFloatingView, params);
        }

        collapsedView = mFloatingView.findViewById(R.id.collapse_view);
        expandedView = mFloatingView.findViewById(R.id.expanded_container);
        outSideView = mFloatingView.findViewById(R.id.outside_view);
        longPressView = mFloatingView.findViewById(R.id.long_press_view);

        Button hideBtn = mFloatingView.findViewById(R.id.hide);
        floatCloseBtn = mFloatingView.findViewById(R.id.close_btn);
        galleryGridView = mFloatingView.findViewById(R.id.galleryGridView);
        ImageView gridCloseBtn = mFloatingView.findViewById(R.id.grid_close_btn);
        newVideoCount = mFloatingView.findViewById(R.id.new_video_count);

        hideBtn.setOnClickListener(new HideButtonClickListener());
        floatCloseBtn.setOnClickListener(new CloseButtonClickListener());
        gridCloseBtn.setOnClickListener(new GridCloseClickListener());
        outSideView.setOnClickListener(new OutsideViewClickListener());


        longPressRunnable = new LongPressRunnable();

        // Steps 1 to 12 run 50 ms apart: odd steps set y to 170 and even steps to 160, so six
        // cycles take about 600 ms and end at 160. The 13th call resets the counter and stops.
        // Because y is set absolutely, a bounce moves a dragged bubble back to 160.
        jumpAnimRunnable = new Runnable() {
            @Override
            public void run() {
                if (numberOfJumps <= 12) {
                    if (numberOfJumps % 2 == 0) {
                        params.y = 160;
                    } else {
                        params.y = 170;
                    }
                    mWindowManager.updateViewLayout(mFloatingView, params);
                    numberOfJumps++;
                    handler.postDelayed(this, 50);
                } else {
                    numberOfJumps = 1;
                    handler.removeCallbacks(jumpAnimRunnable);
                }
            }
        };
        handler.postDelayed(jumpAnimRunnable, 0);

        floatCloseRunnable = new FloatCloseRunnable();
        // Unless it is removed or restarted, stopSelf runs 60 s after the overlay appears.
        handler.postDelayed(floatCloseRunnable, 60000);

        // Until long-press mode is on, a touch only arms it; once it is on, moves drag the bubble
        // and a release opens the grid.
        mFloatingView.findViewById(R.id.collapse_view).setOnTouchListener(new View.OnTouchListener() {
            private int initialY;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialY = params.y;
                        initialTouchY = event.getRawY();

                        // Holding for 300 ms enters long-press mode, unless it is on already.
                        if (!isLongPressed) {
                            handler.postDelayed(longPressRunnable, 300);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:

                        // Expanding needs long-press mode and a closed grid. It also stamps
                        // currentTime, which the grid uses for its "ago" labels, and cancels
                        // auto-close while the grid is open.
                        if (!isExpandedView && isLongPressed) {
                            collapsedView.setVisibility(View.GONE);
                            loadAlbumTask = new LoadAlbumImages();
                            loadAlbumTask.execute();
                            outSideView.setVisibility(View.VISIBLE);
                            expandedView.setVisibility(View.VISIBLE);

                            newVideoCount.setVisibility(View.GONE);
                            newlyAddedVideos = 0;
                            isExpandedView = true;

                            currentTime = System.currentTimeMillis();

                            handler.removeCallbacks(longPressRunnable);
                            handler.removeCallbacks(floatCloseRunnable);
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (!isExpandedView && isLongPressed) {
                            // Drags vertically only: with initialY 160 and the finger moving from
                            // raw y 500 to 620, y becomes 280.
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);
                            mWindowManager.updateViewLayout(mFloatingView, params);
                        }
                        return true;
                }
                // Other actions, such as cancel, are not consumed.
                return false;
            }
        });
    }

    /**
     * The badge always updates, but the idle-timer restart and the bounce happen only when nothing
     * is playing and the grid is closed.
     */
    public void onNewVideoAdded(){
        newlyAddedVideos++;
        newVideoCount.setText(String.valueOf(newlyAddedVideos));
        newVideoCount.setVisibility(View.VISIBLE);
        if(!isVideoPlaying && !isExpandedView){
            // Removing first leaves one pending close, so the 60 s countdown restarts instead of a
            // second one being queued.
            handler.removeCallbacks(floatCloseRunnable);
            handler.postDelayed(floatCloseRunnable, 60000);
            handler.postDelayed(jumpAnimRunnable, 0);
        }
    }

    /**
     * Fires 300 ms after a touch down and cancels the idle close, so the bubble stays until the
     * close button or another action restarts the timer.
     */
    class LongPressRunnable implements Runnable {
        @Override
        public void run() {
            handler.removeCallbacks(floatCloseRunnable);
            longPressView.setVisibility(View.VISIBLE);
            floatCloseBtn.setVisibility(View.VISIBLE);
            newVideoCount.setVisibility(View.GONE);
            newlyAddedVideos = 0;

            //Vibrate on tap
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(100);
            }

            isLongPressed = true;
        }
    }

    /**
     * Collapses the grid back to the bubble and restarts the 60 s idle close; long-press mode
     * stays on, so the next release opens the grid again.
     */
    class OutsideViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            handler.removeCallbacks(floatCloseRunnable);
            handler.postDelayed(floatCloseRunnable, 60000);

            expandedView.setVisibility(View.GONE);
            outSideView.setVisibility(View.GONE);
            collapsedView.setVisibility(View.VISIBLE);
            isExpandedView = false;
            // Scrolls the grid back to the first cell for the next opening.
            galleryGridView.setSelection(0);
        }
    }

    /**
     * Performs the same collapse as tapping outside, from the grid's own close button.
     */
    class GridCloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            handler.removeCallbacks(floatCloseRunnable);
            handler.postDelayed(floatCloseRunnable, 60000);
            expandedView.setVisibility(View.GONE);
            outSideView.setVisibility(View.GONE);
            collapsedView.setVisibility(View.VISIBLE);
            isExpandedView = false;
            galleryGridView.setSelection(0);
        }
    }

    /**
     * Leaves long-press mode and hides its controls; dragging and expanding stay disabled until
     * the next long press.
     */
    class CloseButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            handler.removeCallbacks(floatCloseRunnable);
            handler.postDelayed(floatCloseRunnable, 60000);
            longPressView.setVisibility(View.GONE);
            floatCloseBtn.setVisibility(View.GONE);
            isLongPressed = false;
        }
    }

    /**
     * stopSelf ends the service, and onDestroy then removes the overlay.
     */
    class HideButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            stopSelf();
        }
    }

    class FloatCloseRunnable implements Runnable {
        @Override
        public void run() {
            stopSelf();
        }
    }

    /**
     * Grid adapter over row maps with "path" and "timestamp" keys; each cell shows an age label
     * and an image from the file, and a tap opens the video.
     */
    private class SingleAlbumAdapter extends BaseAdapter {

        /**
         * Assigns the outer fields rather than its own, so the click handlers read the same list.
         */
        SingleAlbumAdapter(Service owner, ArrayList<HashMap<String, String>> arrayList) {
            service = owner;
            data = arrayList;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position; getView reads rows from data directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            SingleAlbumViewHolder holder;

            // Recycles views through the holder tag, so findViewById runs only when a cell is
            // first inflated.
            if (null == view) {
                holder = new SingleAlbumViewHolder();
                view = LayoutInflater.from(service).inflate(R.layout.osm_float_grid, viewGroup, false);

                holder.viewPlace = view.findViewById(R.id.view_place);
                holder.galleryImage = view.findViewById(R.id.galleryImage);
                holder.mintsAgo = view.findViewById(R.id.mints_ago);

                view.setTag(holder);
            } else {
                holder = (SingleAlbumViewHolder) view.getTag();
            }

            holder.galleryImage.setId(i);

            try {
                // currentTime is in milliseconds and the timestamp in seconds. A missing or empty
                // timestamp makes parseLong throw, which skips both the label and the image for
                // this cell.
                long sinceCreation = (currentTime / 1000) - Long.parseLong(data.get(i).get("timestamp"));

                String sinceCreationInWords;
                // Buckets use integer division: 7,200 s is over 3,600 but within 86,400, so it
                // shows 2 hours, while 119 s truncates to 1 minute.
                if (sinceCreation <= 60) {
                    sinceCreationInWords = sinceCreation + " sec's ago";
                    holder.mintsAgo.setText(sinceCreationInWords);
                } else if (sinceCreation <= 3600) {
                    sinceCreation = sinceCreation / 60;
                    sinceCreationInWords = sinceCreation + " mints ago";
                    holder.mintsAgo.setText(sinceCreationInWords);
                } else if (sinceCreation <= 3600 * 24) {
                    sinceCreation = sinceCreation / 3600;
                    sinceCreationInWords = sinceCreation + " hours ago";
                    holder.mintsAgo.setText(sinceCreationInWords);
                } else {
                    sinceCreation = sinceCreation / (3600 * 24);
                    sinceCreationInWords = sinceCreation + " days ago";
                    holder.mintsAgo.setText(sinceCreationInWords);
                }

                // Paths containing "videoplayback" load with disk and memory caching off, so Glide
                // decodes the file again each time; other files use Glide's default caching.
                if (data.get(i).get("path").contains("videoplayback")) {
                    RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true);
                    Glide.with(service)
                            .load(new File(data.get(i).get("path")))
                            .apply(options)
                            .into(holder.galleryImage);
                } else {
                    Glide.with(service)
                            .load(new File(data.get(i).get("path")))
                            .into(holder.galleryImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            final int position = i;

            // A new listener is set on every bind, so a recycled cell opens the row it currently
            // shows.
            holder.viewPlace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hides the whole overlay and stops the idle close while MainActivity plays;
                    // isExpandedView stays true until the visible action, so new-video bounces are
                    // skipped meanwhile.
                    expandedView.setVisibility(View.GONE);
                    outSideView.setVisibility(View.GONE);
                    mFloatingView.setVisibility(View.GONE);
                    handler.removeCallbacks(floatCloseRunnable);
                    isExpandedView = true;
                    isLongPressed = false;

                    Intent intent = new Intent(OsmFloatViewService.this, MainActivity.class);
                    intent.putExtra("FloatVidPath", data.get(position).get("path"));

                    // A service context needs NEW_TASK to start an activity; CLEAR_TASK replaces
                    // the activities of any existing task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });


            return view;
        }

        class SingleAlbumViewHolder {
            RelativeLayout viewPlace;
            ImageView galleryImage;
            TextView mintsAgo;
        }
    }

    /**
     * Runs the media query off the main thread; onPreExecute and onPostExecute run on the UI
     * thread.
     */
    private class LoadAlbumImages extends AsyncTask<String, Void, String> {
        @SuppressLint("SetTextI18n")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the query, so each load starts from a new empty list and
            // the adapter already bound keeps its own until onPostExecute rebinds the grid.
            imageList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(String... strings) {
            String absolutePathOfImage = "";
            String timeStamp = "";
            String size = "";
            try {

                String[] projection = {
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DATE_MODIFIED,
                        MediaStore.Video.Media.SIZE
                };
                // Selects only videos whose bucket is named exactly "WhatsApp Video".
                String selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = \"WhatsApp Video\"";
                String sortOrder = null;
                Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);

                if (cursor != null) {
                    // Every row is read, in the provider's order since sortOrder is null; each
                    // one whose size is a number is listed once.
                    while (cursor.moveToNext()) {
                        absolutePathOfImage = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                        try {
                            // MediaStore's DATE_MODIFIED is in seconds since the epoch, matching
                            // the adapter's currentTime / 1000.
                            timeStamp = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED));
                            try {
                                size = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                            } catch (Exception e) {
                                size = "";
                            }
                        } catch (Exception e) {
                            timeStamp = "";
                        }

                        try {
                            // The parse only checks size: rows with an empty or non-numeric size
                            // are dropped.
                            Long.parseLong(size);
                            imageList.add(Function.mappingInbox(null, absolutePathOfImage, timeStamp, null, size));
                        } catch (Exception ignored) {

                        }
                    }
                    cursor.close();
                }
            } catch (Exception ignored) {

            }

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread, so the grid is rebound with the finished list.
            galleryGridView.setAdapter(new SingleAlbumAdapter(OsmFloatViewService.this, imageList));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every pending callback on the shared handler, so the bounce or the idle close
        // cannot reach the removed view.
        handler.removeCallbacksAndMessages(null);
        // The view is null only when init never ran.
        if (mFloatingView != null) {
            mWindowManager.removeView(mFloatingView);
        }
    }
}
