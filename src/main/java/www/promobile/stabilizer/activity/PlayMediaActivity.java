/*
 * Shows saved media in a full-screen pager and plays the video items in place over the still
 * preview. initData builds one Glide-loaded ImageView per path, and the adapter hands those views
 * out. Page changes stop any playback and point the VideoView at the new path. The play button
 * runs togglePlayback, which starts a Timer that sends message 100 to the main-thread handler
 * every 100 ms to refresh the seek bar and clock. notStarted, progressTimer and the two parallel
 * lists are shared by these paths, and onCreate must find the views before it wires listeners or
 * loads data.
 */
package www.promobile.stabilizer.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.bumptech.glide.Glide;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import utils.common.MediaFileHelper;
import utils.date.DateFormats;
import utils.log.LogUtils;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.version.MediaFiles;

/**
 * Pages over every item from MediaFiles, starting at the newest one. Paths ending in mp4 play
 * inline in the VideoView, with a seek bar in milliseconds and an MM:SS label in whole seconds.
 */
public class PlayMediaActivity extends AppCompatActivity
        implements View.OnClickListener {
    /**
     * Kept as a field so the delete confirmation can call notifyDataSetChanged after shrinking the
     * lists.
     */
    private PagerAdapter pagerAdapter;

    private File videoFile;
    private ViewPager viewPager;
    /**
     * One view per entry of mediaPaths, in the same order; both lists are indexed by pager
     * position and must always be removed from together.
     */
    private List<ImageView> pageViews;
    private VideoView videoView;
    private SeekBar progressBar;
    /**
     * Video length in whole seconds, rounded half up by the handler; the completion listener
     * prints it as the final clock value.
     */
    private int duration;
    /**
     * Playback position in whole seconds, using the same rounding as duration.
     */
    private int position;
    /**
     * The running tick timer, or null once stopped; it also carries hideButtonTask, so that task
     * is only queued while ticking is active.
     */
    private Timer progressTimer;
    private TimerTask hideButtonTask;
    private LinearLayout videoTimeLayout;
    private LinearLayout handlerLayout;
    private ImageView shareItem;
    private ImageView deleteItem;
    private TextView countDownText;


    /**
     * Path of the item on screen; the mp4 check, sharing and deletion all read it.
     */
    private String currentPath;


    /**
     * Index in mediaPaths whose path equals the newest item; it stays 0 when no entry matches.
     */
    private int startIndex;
    /**
     * Last page reported by onPageSelected; deletion uses it to pick the next item.
     */
    private int currentIndex;
    private List<String> mediaPaths;
    private Button playButton;

    private FrameLayout controlLayout;

    /**
     * True until togglePlayback makes the first start for a file; completion sets it back, so the
     * next press restarts from zero and installs the listeners again.
     */
    private boolean notStarted = true;

    /**
     * Must run before initListeners and initData, since both dereference these fields.
     */
    private void initViews(){
        viewPager = (ViewPager) findViewById(R.id.vp_preview);
        videoView = (VideoView) findViewById(R.id.videoView_show);
        deleteItem = (ImageView) findViewById(R.id.delete_item);
        shareItem = (ImageView) findViewById(R.id.share_item);
        playButton = (Button) findViewById(R.id.button_play);
        countDownText = (TextView) findViewById(R.id.textView_count_down);
        controlLayout = (FrameLayout) findViewById(R.id.fl_control);
        videoTimeLayout = (LinearLayout) findViewById(R.id.ll_video_time);
        handlerLayout = (LinearLayout) findViewById(R.id.ll_handler);
        progressBar = (SeekBar) findViewById(R.id.progressBar_loading);
    }

    /**
     * Shows the video controls first and then branches: a playing video is paused, otherwise it
     * resumes or starts fresh depending on notStarted.
     */
    private void togglePlayback(){

        playButton.setVisibility(View.GONE);
        handlerLayout.setVisibility(View.GONE);
        controlLayout.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        videoTimeLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // The pause branch takes back part of the visibility changes above, restoring the play
        // button and handler bar and hiding the tap area.
        if (videoView.isPlaying()) {
            videoView.pause();
            stopProgressTimer();
            playButton.setBackground(getResources().getDrawable(R.drawable.review_video_play));
            playButton.setVisibility(View.VISIBLE);
            handlerLayout.setVisibility(View.VISIBLE);
            controlLayout.setVisibility(View.GONE);
        } else{
            // Resuming only restarts the player and the ticker; the VideoView keeps its own
            // position.
            if (!notStarted){
                videoView.start();
                startProgressTimer();
            } else{
                // A fresh start clears the clock and bar so values from the last run don't show
                // while the player prepares.
                countDownText.setText("00:00");
                progressBar.setProgress(0);
                videoView.start();
                videoView.requestFocus();
                // The player is started again once prepared, and looping is switched off so the
                // completion callback can fire.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                        player.setLooping(false);
                    }
                });
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        // Completion returns to the still-image layout, fills the bar to full
                        // length and re-arms the next press as a fresh start.
                        if (!videoView.isPlaying()) {
                            handlerLayout.setVisibility(View.VISIBLE);
                            controlLayout.setVisibility(View.GONE);
                            videoView.setVisibility(View.GONE);
                            videoTimeLayout.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            playButton.setBackground(getResources().getDrawable(R.drawable.review_video_play));
                            playButton.setVisibility(View.VISIBLE);
                            progressBar.setProgress(videoView.getDuration());
                            notStarted = true;
                            // The value comes from the handler's last rounding: 7 prints as
                            // 00:07 and 75 as 01:15.
                            countDownText.setText(DateFormats.formatClock(duration));
                            stopProgressTimer();
                        }
                    }
                });
                // From here on, presses pause and resume instead of installing the listeners
                // again.
                notStarted = false;
                position = 0;
                startProgressTimer();
            }
        }
    }

    /**
     * Does nothing when no timer exists; nulling the field tells startProgressTimer and
     * scheduleHidePlayButton that ticking has stopped.
     */
    private void stopProgressTimer(){
        if (progressTimer != null){
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    // Posts a progress update to the handler every 100 ms
    private void startProgressTimer(){
        // Clearing any earlier timer first keeps a single ticker posting; the zero delay makes the
        // first update arrive at once.
        stopProgressTimer();
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the timer's own thread, so only a message is sent and all view work
                // happens in the handler.
                handler.sendEmptyMessage(100);
            }
        }, 0, 100);
    }

    // Hides the play button after one second while the video is playing
    private void scheduleHidePlayButton(){
        // Dropping the pending task lets repeated taps restart the one-second wait.
        if (hideButtonTask != null){
            hideButtonTask.cancel();
            hideButtonTask = null;
        }
        hideButtonTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer thread, so the visibility check and change are moved
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playButton.getVisibility() == View.VISIBLE && videoView.isPlaying())
                            playButton.setVisibility(View.GONE);
                    }
                });
            }
        };
        // With no ticker running, as when paused, no task is queued and the button stays visible.
        if (progressTimer!= null)
            progressTimer.schedule(hideButtonTask,1000);
    }

    /**
     * Builds a one-key share sheet with fixed title, text and site fields and the current path as
     * the image.
     */
    private void shareImage(){
        final OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle("SAMPLECAM");
        oks.setTitleUrl("http://www.samplecam.example");
        oks.setText("SAMPLECAM: make your life more wonderful!");
        oks.setImagePath(currentPath);
        oks.setUrl("http://www.samplecam.example");
        oks.setSite("SAMPLECAM");
        oks.setSiteUrl("http://www.samplecam.example");
        oks.show(this);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 100:
                    // The bar works in raw milliseconds and the label in whole seconds: a duration
                    // of 7499 ms gives 7.499 and rounds to 7, while 7500 ms rounds to 8.
                    duration = new BigDecimal((double)videoView.getDuration() / 1000).
                            setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                    position = new BigDecimal((double)videoView.getCurrentPosition() / 1000).
                            setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                    progressBar.setMax(videoView.getDuration());
                    LogUtils.error("video_time", duration + "..time：" + position);
                    progressBar.setProgress(videoView.getCurrentPosition());
                    countDownText.setText(DateFormats.formatClock(position));
                    // Stops ticking once the player has halted with a known length. The duration
                    // check keeps ticks going while the player prepares: getDuration can report -1
                    // then, and -0.001 rounds to 0.
                    if(!videoView.isPlaying() && duration > 0){
                        progressBar.setProgress(videoView.getDuration());
                        if (progressTimer != null){
                            progressTimer.cancel();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Routes the four clickable views to onClick and ties seek bar moves to the video position.
     */
    public void initListeners(){
        playButton.setOnClickListener(this);
        deleteItem.setOnClickListener(this);
        shareItem.setOnClickListener(this);
        countDownText.setText("00:00");
        controlLayout.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                // While playing, each progress change installs a fresh touch listener. A drag move
                // pauses the ticker and seeks to the progress captured when that listener was
                // made, and lifting the finger restarts the ticker. Returning false lets the
                // SeekBar still handle the touch.
                if (videoView.isPlaying()) {
                    progressBar.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()){
                                case MotionEvent.ACTION_MOVE:
                                    stopProgressTimer();
                                    videoView.seekTo(progress);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    startProgressTimer();
                                    break;
                                default:
                                    break;
                            }
                            return false;
                        }
                    });
                } else{
                    // When not playing, the video seeks at once and the clock is recomputed from
                    // the player's new position.
                    videoView.seekTo(progress);
                    position = new BigDecimal((double)videoView.getCurrentPosition() / 1000).
                            setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                    countDownText.setText(DateFormats.formatClock(position));

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A tap or drag ends here, once the bar has its last position: the video goes there.
                videoView.seekTo(seekBar.getProgress());
            }
        });
    }

    /**
     * The newest item becomes the starting page. Its path is looked up among all items to find
     * startIndex.
     */
    public void initData() {
        if (getIntent() != null) {
            currentPath = MediaFiles.getNewestMedia(0);
            videoFile = new File(currentPath);
        }
        pageViews = new ArrayList<>();
        mediaPaths = MediaFiles.getAllMedia();
        // Each path gets its own ImageView loaded by Glide; with duplicate paths, the last
        // matching index becomes startIndex.
        for (int i = 0; i < mediaPaths.size(); i++) {
            ImageView imageView = new ImageView(this);
            Glide.with(this)
                    .load(mediaPaths.get(i))
                    .into(imageView);
            if (mediaPaths.get(i).equals(currentPath)){
                startIndex = i;
            }
            pageViews.add(imageView);
        }
        pagerAdapter = new PagerAdapter() {
            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager drop and recreate every page on
                // notifyDataSetChanged, which the delete handler relies on after shrinking the
                // lists.
                return POSITION_NONE;
            }

            @Override
            public int getCount() {
                // Counts mediaPaths, so it only matches pageViews while deletions remove from both
                // lists.
                return mediaPaths.size();
            }

            @Override
            public Object instantiateItem(ViewGroup view, int position) {
                // The prebuilt view for the position is attached and also serves as the page key.
                view.addView(pageViews.get(position));

                return pageViews.get(position);
            }

            @Override
            public void destroyItem(ViewGroup view, int position, Object object) {
                // After a deletion the pager passes the old position, which may be past the end of
                // pageViews, so the page object itself is removed.
                view.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are keyed by the view itself, matching what instantiateItem returns.
                return view == object;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called repeatedly during any swipe, even a small drag. Each call stops playback
                // and the ticker and restores the still-image layout, which is why onPageSelected
                // sets the video path again.
                videoView.stopPlayback();
                stopProgressTimer();
                playButton.setBackground(getResources().getDrawable(R.drawable.review_video_play));
                handlerLayout.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                videoTimeLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                currentPath = mediaPaths.get(position);
                // Only paths ending in "mp4" count as video. The path is loaded here so a later
                // press on the play button starts the right file.
                if (currentPath.endsWith("mp4")){
                    videoView.setVideoPath(mediaPaths.get(position));
                    playButton.setVisibility(View.VISIBLE);
                } else{
                    playButton.setVisibility(View.GONE);
                }
            }
        });
        // The starting item is handled here as well as in the listener, because for a start index
        // of 0 the pager is already on that page and reports no selection change.
        videoView.setVideoPath(currentPath);
        viewPager.setCurrentItem(startIndex);
        if (!currentPath.endsWith("mp4")){
            playButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full-screen flags are set before the content view is inflated.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play_video);
        // The view lookups come first, since the listener and data setup both use the fields they
        // fill.
        initViews();
        initListeners();
        initData();
    }

    @Override
    protected void onDestroy() {
        // The progress timer's thread would otherwise go on posting to the closed screen.
        stopProgressTimer();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_play:
                togglePlayback();
                break;
            case R.id.delete_item:
                // The file is deleted only if it still exists, but its list entries are removed in
                // every case once the user confirms.
                new AlertDialog.Builder(PlayMediaActivity.this)
                        .setMessage(R.string.delete_this_file)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (new File(currentPath).exists()) {
                                    MediaFileHelper.getInstance(PlayMediaActivity.this).deleteFile(currentPath);
                                    Toast.makeText(PlayMediaActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
                                }
                                // Both lists lose the entry at the pager's current index before
                                // the adapter is notified, so they stay aligned with each other
                                // and with getCount.
                                mediaPaths.remove(viewPager.getCurrentItem());
                                pageViews.remove(viewPager.getCurrentItem());
                                // Removing the last item closes the screen instead of showing an
                                // empty pager.
                                if (pageViews.size() > 0) {
                                    pagerAdapter.notifyDataSetChanged();
                                    // Takes the item now at the last selected index and reloads
                                    // the video path when that item is an mp4.
                                    currentPath = mediaPaths.get(currentIndex);
                                    if (currentPath.endsWith("mp4")) {
                                        videoView.setVideoPath(mediaPaths.get(currentIndex));
                                        playButton.setVisibility(View.VISIBLE);
                                    } else {
                                        playButton.setVisibility(View.GONE);
                                    }
                                } else{
                                    finish();
                                    return;
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                break;
            case R.id.share_item:
                // Videos go to a system chooser as a file Uri with a video MIME type, and only
                // when some app can handle the send; other items use the one-key share sheet.
                if (currentPath.endsWith("mp4")){
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(currentPath)));
                    sendIntent.setType("video/*");
                    Intent chooser = Intent.createChooser(sendIntent,"samplecam");
                    if(sendIntent.resolveActivity(getPackageManager())!= null)
                    {
                        startActivity(chooser);
                    }
                } else{
                    shareImage();
                }
                break;
            case R.id.fl_control:
                // A tap on the video area shows the button with pause artwork;
                // scheduleHidePlayButton hides it again after a second if playback continues.
                playButton.setBackground(getResources().getDrawable(R.drawable.review_video_pause));
                playButton.setVisibility(View.VISIBLE);
                scheduleHidePlayButton();
                break;
            default:
                break;
        }
    }
}
