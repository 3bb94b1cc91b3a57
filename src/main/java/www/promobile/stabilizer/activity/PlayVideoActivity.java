/*
 * Shows a full-screen pager of video thumbnails and plays the selected video in a VideoView, with
 * share and delete actions. onCreate runs initViews, then setListeners, then initData: initData
 * builds one Glide-loaded ImageView per path in MediaFiles.videoPaths and opens the page whose
 * path matches the "path" extra. Swiping a page stops playback and resets the controls, and
 * selecting a page loads its path into the VideoView. togglePlay starts, pauses and resumes
 * playback, while a Timer posts message 100 every 100 ms to the main-thread handler, which
 * refreshes the seek bar and the clock. videoPaths and imageViews are index-aligned and must be
 * changed together, as the delete dialog does.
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

public class PlayVideoActivity extends AppCompatActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private ImageView deleteView, shareView;
    private VideoView videoView;
    private Button playButton;
    private TextView timeText;
    private FrameLayout controlLayout;
    private LinearLayout timeLayout, handlerLayout;
    private SeekBar seekBar;
    private List<ImageView> imageViews;
    private List<String> videoPaths;
    /**
     * Whole seconds of the video's length, rounded half up by the handler and shown by the
     * completion listener.
     */
    private int duration;
    /**
     * Current playback position in whole seconds, used for the clock text.
     */
    private int position;
    private Timer timer;
    /**
     * Index of the page whose path equals the launch path; it stays 0 when nothing matches.
     */
    private int startIndex;
    private PagerAdapter pagerAdapter;
    /**
     * Last page reported by onPageSelected, read again after a deletion to pick the next path.
     */
    private int currentIndex;
    /**
     * True means the next play tap starts from zero and installs the prepare and completion
     * listeners. It is cleared on that start and set again on completion.
     */
    private boolean firstPlay = true;
    private String currentPath;
    private File file;
    /**
     * Pending task that hides the play button, kept so that a newer tap can cancel it.
     */
    private TimerTask hideTask;

    private void initViews() {
        this.viewPager = (ViewPager) findViewById(R.id.vp_preview);
        this.videoView = (VideoView) findViewById(R.id.videoView_show);
        this.deleteView = (ImageView) findViewById(R.id.delete_item);
        this.shareView = (ImageView) findViewById(R.id.share_item);
        this.playButton = (Button) findViewById(R.id.button_play);
        this.timeText = (TextView) findViewById(R.id.textView_count_down);
        this.controlLayout = (FrameLayout) findViewById(R.id.fl_control);
        this.timeLayout = (LinearLayout) findViewById(R.id.ll_video_time);
        this.handlerLayout = (LinearLayout) findViewById(R.id.ll_handler);
        this.seekBar = (SeekBar) findViewById(R.id.progressBar_loading);
    }

    /**
     * Play-button handler with three states. If playing, it pauses and stops the progress timer.
     * If paused mid-video (firstPlay false), it resumes. Otherwise it starts from zero and
     * installs the prepare and complete listeners.
     */
    private void togglePlay() {
        // The player views are shown first. The pause branch below then hides the controls again
        // and brings back the play button.
        this.playButton.setVisibility(View.GONE);
        this.handlerLayout.setVisibility(View.GONE);
        this.controlLayout.setVisibility(View.VISIBLE);
        this.videoView.setVisibility(View.VISIBLE);
        this.timeLayout.setVisibility(View.VISIBLE);
        this.seekBar.setVisibility(View.VISIBLE);
        if (this.videoView.isPlaying()) {
            this.videoView.pause();
            this.stopTimer();
            this.playButton.setBackground(getResources().getDrawable(R.drawable.review_video_play));
            this.playButton.setVisibility(View.VISIBLE);
            this.handlerLayout.setVisibility(View.VISIBLE);
            this.controlLayout.setVisibility(View.GONE);
        } else if (!this.firstPlay) {
            this.videoView.start();
            startTimer();
        } else {
            // Fresh start: the clock and bar are reset to zero before playback so that no values
            // from a finished run stay on screen.
            this.timeText.setText("00:00");
            this.seekBar.setProgress(0);
            this.videoView.start();
            this.videoView.requestFocus();
            this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // setLooping(false) makes playback end, so the completion listener below runs
                    // instead of the video repeating.
                    mp.start();
                    mp.setLooping(false);
                }
            });
            this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion restores the idle layout, pins the bar to the end and shows the
                    // full length on the clock. It sets firstPlay again so the next tap replays
                    // from zero, and stops the polling timer.
                    if (!PlayVideoActivity.this.videoView.isPlaying()) {
                        PlayVideoActivity.this.handlerLayout.setVisibility(View.VISIBLE);
                        PlayVideoActivity.this.controlLayout.setVisibility(View.GONE);
                        PlayVideoActivity.this.videoView.setVisibility(View.GONE);
                        PlayVideoActivity.this.timeLayout.setVisibility(View.GONE);
                        PlayVideoActivity.this.seekBar.setVisibility(View.GONE);
                        PlayVideoActivity.this.playButton.setBackground(PlayVideoActivity.this.getResources().getDrawable(R.drawable.review_video_play));
                        PlayVideoActivity.this.playButton.setVisibility(View.VISIBLE);
                        PlayVideoActivity.this.seekBar.setProgress(PlayVideoActivity.this.videoView.getDuration());
                        PlayVideoActivity.this.firstPlay = true;
                        PlayVideoActivity.this.timeText.setText(DateFormats.formatClock(PlayVideoActivity.this.duration));
                        PlayVideoActivity.this.stopTimer();
                    }
                }
            });
            // position is reset and polling starts at once; the first message fills in duration
            // and the seek bar maximum.
            this.firstPlay = false;
            this.position = 0;
            startTimer();
        }
    }

    // Posts a progress update to the handler every 100 ms.
    private void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Any previous timer is cancelled first, so only one polling timer runs at a time. The task
     * runs on the Timer's own thread, so it only posts message 100; all view updates happen in the
     * handler on the main thread. The first post is at delay 0 and then one every 100 ms.
     */
    private void startTimer() {
        this.stopTimer();
        this.timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                PlayVideoActivity.this.handler.sendEmptyMessage(100);
            }
        };
        this.timer.schedule(task, 0L, 100L);
    }

    // Hides the play button after one second if the video is still playing.
    private void scheduleHide() {
        // Only one hide can be pending; an earlier one is cancelled so repeated taps restart the
        // one-second wait.
        if (this.hideTask != null) {
            this.hideTask.cancel();
            this.hideTask = null;
        }
        this.hideTask = new TimerTask() {
            @Override
            public void run() {
                PlayVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ((PlayVideoActivity.this.playButton.getVisibility() == View.VISIBLE) && (PlayVideoActivity.this.videoView.isPlaying())) {
                            PlayVideoActivity.this.playButton.setVisibility(View.GONE);
                        }
                    }
                });
            }
        };
        // The hide task runs on the progress timer, so when no timer exists (paused or stopped)
        // nothing is scheduled and the button stays visible.
        if (this.timer != null) {
            this.timer.schedule(hideTask, 1000L);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen flag set before setContentView so the layout is measured without the status
        // bar.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_play_video);
        this.initViews();
        this.setListeners();
        // This order is needed: setListeners and initData both use the view fields that initViews
        // fills.
        this.initData();
    }

    @Override
    protected void onDestroy() {
        // The progress timer's thread would otherwise go on posting to the closed screen.
        this.stopTimer();
        super.onDestroy();
    }

    /**
     * A Handler made without a Looper binds to the thread that builds the activity, the main
     * thread, so messages sent from the Timer thread are handled where views may be touched.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    // Milliseconds to whole seconds, rounding half up: 2499 ms gives 2,
                    // 2500 ms gives 3.
                    PlayVideoActivity.this.duration = new BigDecimal(PlayVideoActivity.this.videoView.getDuration() / 1000.0D).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                    PlayVideoActivity.this.position = new BigDecimal(PlayVideoActivity.this.videoView.getCurrentPosition() / 1000.0D).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                    // The bar's max and progress are in milliseconds, while the clock uses the
                    // rounded seconds in position.
                    PlayVideoActivity.this.seekBar.setMax(PlayVideoActivity.this.videoView.getDuration());
                    LogUtils.error("video_time", PlayVideoActivity.this.duration + "..time：" + PlayVideoActivity.this.position);
                    PlayVideoActivity.this.seekBar.setProgress(PlayVideoActivity.this.videoView.getCurrentPosition());
                    PlayVideoActivity.this.timeText.setText(DateFormats.formatClock(PlayVideoActivity.this.position));
                    // Once playback has stopped and a length is known, the bar is pinned to the
                    // end and polling ends. With duration still 0 (not yet prepared) the timer
                    // keeps running.
                    if ((!PlayVideoActivity.this.videoView.isPlaying()) && (PlayVideoActivity.this.duration > 0)) {
                        PlayVideoActivity.this.seekBar.setProgress(PlayVideoActivity.this.videoView.getDuration());
                        if (PlayVideoActivity.this.timer != null) {
                            PlayVideoActivity.this.timer.cancel();
                        }
                    }
                    break;
            }
        }
    };

    public void setListeners() {
        this.playButton.setOnClickListener(this);
        this.deleteView.setOnClickListener(this);
        this.shareView.setOnClickListener(this);
        // The clock starts at 00:00 before any video is prepared.
        this.timeText.setText("00:00");
        this.controlLayout.setOnClickListener(this);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A tap or drag ends here, once the bar has its last position: the video goes there.
                PlayVideoActivity.this.videoView.seekTo(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // When not playing, every progress change seeks the video and refreshes the clock;
                // this includes changes set by code such as the handler or setProgress(0), not
                // only drags. Example: progress 2500 seeks to 2500 ms, and a reported position of
                // 2500 ms rounds to 3 s on the clock.
                if (!PlayVideoActivity.this.videoView.isPlaying()) {
                    PlayVideoActivity.this.videoView.seekTo(progress);
                    PlayVideoActivity.this.position = new BigDecimal(PlayVideoActivity.this.videoView.getCurrentPosition() / 1000.0D).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                    PlayVideoActivity.this.timeText.setText(DateFormats.formatClock(PlayVideoActivity.this.position));
                } else {
                    // While playing, seeking goes through a touch listener. MOVE stops polling so
                    // the handler cannot overwrite the drag, then seeks. UP resumes polling.
                    // Returning false keeps the SeekBar's own touch handling.
                    PlayVideoActivity.this.seekBar.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_UP:
                                    PlayVideoActivity.this.startTimer();
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    PlayVideoActivity.this.stopTimer();
                                    PlayVideoActivity.this.videoView.seekTo(progress);
                                    break;
                            }
                            return false;
                        }
                    });
                }
            }
        });
    }

    public void initData() {
        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // The launch path falls back to "" when the extra is missing. It is both the start
            // video and the key that sets startIndex.
            this.currentPath = bundle.getString("path", "");
            this.file = new File(this.currentPath);
        }
        this.imageViews = new ArrayList<ImageView>();
        // The same list object as MediaFiles.videoPaths, so removals made by the delete dialog
        // also change that shared list.
        this.videoPaths = MediaFiles.videoPaths;
        // One thumbnail view per path, in the same order, so a page index is also an index into
        // videoPaths. If several paths match, the last match wins.
        for (int i = 0; i < this.videoPaths.size(); i++) {
            ImageView imageView = new ImageView(this);
            Glide.with(this).load(this.videoPaths.get(i)).into(imageView);
            String path = this.videoPaths.get(i);
            if (path.equals(this.currentPath)) {
                this.startIndex = i;
            }
            this.imageViews.add(imageView);
        }
        this.pagerAdapter = new PagerAdapter() {
            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager drop and rebuild every page on
                // notifyDataSetChanged, which is how a deleted page disappears.
                return POSITION_NONE;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page object is the ImageView kept in imageViews, so isViewFromObject can
                // compare the two by identity.
                container.addView(PlayVideoActivity.this.imageViews.get(position));
                return PlayVideoActivity.this.imageViews.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // After a deletion the pager passes the old position, which may be past the end of
                // imageViews, so the page object itself is removed.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return PlayVideoActivity.this.imageViews.size();
            }
        };
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs repeatedly while a page moves. Playback is released and the controls go
                // back to the idle layout as soon as a swipe starts.
                PlayVideoActivity.this.videoView.stopPlayback();
                PlayVideoActivity.this.stopTimer();
                PlayVideoActivity.this.playButton.setBackground(PlayVideoActivity.this.getResources().getDrawable(R.drawable.review_video_play));
                PlayVideoActivity.this.playButton.setVisibility(View.VISIBLE);
                PlayVideoActivity.this.handlerLayout.setVisibility(View.VISIBLE);
                PlayVideoActivity.this.videoView.setVisibility(View.GONE);
                PlayVideoActivity.this.timeLayout.setVisibility(View.GONE);
                PlayVideoActivity.this.seekBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Selection sets the index, the path used by share and delete, and the video that
                // the next play tap will use.
                PlayVideoActivity.this.currentIndex = position;
                PlayVideoActivity.this.currentPath = PlayVideoActivity.this.videoPaths.get(position);
                PlayVideoActivity.this.videoView.setVideoPath(PlayVideoActivity.this.videoPaths.get(position));
            }
        });
        // Loaded directly because setCurrentItem to the page already shown (startIndex 0) does not
        // fire onPageSelected.
        this.videoView.setVideoPath(this.currentPath);
        this.viewPager.setCurrentItem(this.startIndex);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_play:
                this.togglePlay();
                break;
            case R.id.fl_control:
                // A tap on the video area shows the pause icon and hides it again after one second
                // if playback goes on.
                this.playButton.setBackground(this.getResources().getDrawable(R.drawable.review_video_pause));
                this.playButton.setVisibility(View.VISIBLE);
                this.scheduleHide();
                break;
            case R.id.share_item:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(this.currentPath)));
                intent.setType("video/*");
                Intent shareIntent = Intent.createChooser(intent, "Vidora");
                // The chooser starts only if some activity can handle the send intent; otherwise
                // the tap does nothing.
                if (intent.resolveActivity(this.getPackageManager()) != null) {
                    this.startActivity(shareIntent);
                }
                break;
            case R.id.delete_item:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.delete_this_video)
                        .setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                File file = new File(PlayVideoActivity.this.currentPath);
                                // The file is deleted only if it exists, but its entries are
                                // removed from the lists in either case.
                                if (file.exists()) {
                                    MediaFileHelper.getInstance(PlayVideoActivity.this).deleteFile(PlayVideoActivity.this.currentPath);
                                    Toast.makeText(PlayVideoActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
                                }
                                // Both removals use getCurrentItem before the adapter is told of
                                // the change, so the same index is removed from both lists.
                                PlayVideoActivity.this.videoPaths.remove(PlayVideoActivity.this.viewPager.getCurrentItem());
                                PlayVideoActivity.this.imageViews.remove(PlayVideoActivity.this.viewPager.getCurrentItem());
                                if (PlayVideoActivity.this.imageViews.size() > 0) {
                                    PlayVideoActivity.this.pagerAdapter.notifyDataSetChanged();
                                    // currentIndex now points at the entry that followed the
                                    // deleted one. Example: with 4 videos and index 1 deleted,
                                    // index 1 now holds the path that was at index 2.
                                    PlayVideoActivity.this.currentPath = PlayVideoActivity.this.videoPaths.get(PlayVideoActivity.this.currentIndex);
                                    PlayVideoActivity.this.videoView.setVideoPath(PlayVideoActivity.this.currentPath);
                                } else {
                                    // With no videos left the screen closes.
                                    PlayVideoActivity.this.finish();
                                }
                            }
                        }).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                break;
        }
    }
}
