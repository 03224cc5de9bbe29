/*
 * Plays a list of YouTube videos in an embedded player and drives it from its own controls:
 * play/pause, previous and next with wrap-around, shuffle, repeat, a seek bar, a music-volume bar
 * and a playlist view that can be shown or hidden. The list and start position arrive only through
 * the SET_LIST broadcast, which taps on playlist rows also go through; currentIndex then names the
 * video handed to the player. initViews sets up views, database and broadcast receiver while the
 * player fragment initializes, and onInitializationSuccess attaches the player callbacks that
 * update title, buttons, the one-second progress updater and the watch history. onDestroy removes
 * the updater, the player and the receiver again.
 */
package com.valberia.bak.c.search;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.valberia.bak.LyricsActivity;
import com.valberia.bak.MainActivityNoStream;
import com.valberia.bak.R;
import com.valberia.bak.adapter.PlaylistAdapter;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.fragment.AddToPlaylistFragment;
import com.valberia.bak.fragment.BaseFragment;
import com.valberia.bak.fragment.FragmentTransactionHelper;
import com.valberia.bak.util.CryptoUtil;
import com.valberia.bak.util.Settings;
import com.valberia.bak.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Random;

public class NoStreamPlayingFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        SeekBar.OnSeekBarChangeListener, YouTubePlayer.OnInitializedListener, YouTubePlayer.PlaylistEventListener,
        YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener {

    /**
     * Portrait lock requested on the activity once the player is ready. Before Gingerbread only
     * the fixed portrait constant is used; later the sensor variant lets the screen follow the
     * device between upright and upside-down portrait.
     */
    private static final int ORIENTATION_MODE = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

    /**
     * Created on each btnRingtone tap. Back handling and HIDE_FRAGMENT_ADD_TO_FAVORITE check it so
     * that the open one can be popped.
     */
    private AddToPlaylistFragment addToPlaylistFragment;

    /**
     * Adds fragments into R.id.framePlaying and pops them again.
     */
    private FragmentTransactionHelper fragmentFrame;

    /**
     * Found in the activity's fragment manager, not this fragment's own; applyPlayerMode resizes
     * it.
     */
    private YouTubePlayerSupportFragment youTubeFragment;

    /**
     * Position in playlist of the video handed to the player. Next, previous, shuffle, video end
     * and SET_LIST move it, and the click handlers read playlist.get(currentIndex), so it has to
     * stay below playlist.size().
     */
    private int currentIndex;

    protected View layoutBottom, layoutTop;
    protected ImageView btnPrevious, btnNext, btnPlayPause, btnBookmark, btnRepeat, btnShuffle, btnShowPlaylist;
    /**
     * Null until onInitializationSuccess; most player calls here check it first.
     */
    public YouTubePlayer youTubePlayer;

    private TextView tvTitle, tvCurrentDuration, tvTotalDuration, tvDownloadStatus;
    private SeekBar seekBarProgress;

    private SeekBar sbVolume;
    private ListView listViewCurrPlaylist;
    private PlaylistAdapter playlistAdapter;
    private AudioManager audioManager;
    private PlaylistVideoDao bookmarkDatabase;
    private AlertDialog favoriteDialog;
    private int position = 0;
    protected boolean trackingTouch = false;
    private boolean viewsCreated = false;
    /**
     * True only between the start and stop of a drag on the progress bar, so the time label
     * follows the thumb instead of the player.
     */
    private boolean userSeeking = false;
    /**
     * Replaced as a whole by SET_LIST, and sent back out by onItemClick.
     */
    private ArrayList<VideoYoutube> playlist = new ArrayList<VideoYoutube>();
    private boolean hasError = false;
    /**
     * Toggled by its button and read when a video ends, to reload the same index.
     */
    private boolean repeatEnabled = false;
    /**
     * Toggled by its button and read on next, previous and video end, where it makes the next
     * index random.
     */
    private boolean shuffleEnabled = false;
    private Random random = new Random();

    @Override
    protected int getLayoutId() {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
        return R.layout.fragment_playing_nostream;
    }

    private void onPlaylistChanged() {

    }

    /**
     * Applies RelativeLayout params of the given size to the fragment's root view and asks for a
     * new layout pass; a null fragment is skipped.
     */
    private void resizeFragment(Fragment fragment, int width, int height) {

        if (fragment != null) {
            View view = fragment.getView();

            LayoutParams params = new LayoutParams(width, height);
            view.setLayoutParams(params);
            view.requestLayout();
        }

    }

    /**
     * Switches between three looks and is called from outside. Fullscreen portrait shows the top
     * and bottom bars, sizes the player to its content height and keeps the default YouTube
     * controls. Fullscreen landscape hides the bars, fills the space and keeps the default
     * controls. Non-fullscreen hides the bars, fills the space and uses the chromeless style, so
     * only this fragment's controls remain.
     */
    public void applyPlayerMode(boolean fullscreen, boolean portrait) {
        // Any open playlist view is closed first, with its button deselected, so it never covers
        // the player after a mode change.
        if (listViewCurrPlaylist != null && listViewCurrPlaylist.getVisibility() == View.VISIBLE) {
            listViewCurrPlaylist.setVisibility(View.GONE);
            btnShowPlaylist.setSelected(false);
        }

        if (fullscreen) {
            if (portrait) {
                showChrome();
                resizeFragment(youTubeFragment, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                if (youTubePlayer != null) {
                    youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                }
            } else {
                hideChrome();
                resizeFragment(youTubeFragment, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                if (youTubePlayer != null) {
                    youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                }
            }
        } else {
            hideChrome();
            resizeFragment(youTubeFragment, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            if (youTubePlayer != null) {
                youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
            }
        }

    }

    /**
     * Guarded by viewsCreated because layoutTop and layoutBottom are only set in bindViews; before
     * that the call does nothing.
     */
    private void hideChrome() {
        if (viewsCreated) {
            layoutTop.setVisibility(View.GONE);
            layoutBottom.setVisibility(View.GONE);
        }
    }

    private void showChrome() {
        if (viewsCreated) {
            layoutTop.setVisibility(View.VISIBLE);
            layoutBottom.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initViews(View view) {
        // Setup runs only when the activity's package name equals the string CryptoUtil.decrypt
        // returns. Otherwise the player, database, views and receiver all stay unset.
        if (activity.getPackageName().equals(CryptoUtil.decrypt("r8HA6YtR5kdUU/4ZlO4cMQ=="))) {
            // The player fragment comes from the activity's fragment manager, which requires the
            // activity to be a MainActivityNoStream.
            youTubeFragment = (YouTubePlayerSupportFragment) ((MainActivityNoStream) activity).getSupportFragmentManager()
                    .findFragmentById(R.id.youtube_fragment);
            // Initialization is asynchronous: the player arrives later in onInitializationSuccess,
            // with this fragment as the listener.
            youTubeFragment.initialize(Settings.getDeveloperKey(activity), this);
            bookmarkDatabase = new PlaylistVideoDao(getActivity());
            fragmentFrame = new FragmentTransactionHelper(getActivity(), R.id.framePlaying);
            bindViews(view);
            // Registered after bindViews so that a SET_LIST or BOOK_MARK broadcast arriving right
            // away finds the adapter and buttons already set.
            registerActionReceiver();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the volume bar, time labels, seek bar and play icon back in line with the player,
        // since playback may have changed while the fragment was paused.
        updateControls();
    }

    /**
     * Registers on the activity for every player action, but only BOOK_MARK, VOLUME_UP,
     * VOLUME_DOWN, HIDE_FRAGMENT_ADD_TO_FAVORITE and SET_LIST have handlers with code; the rest
     * reach empty branches. This fragment also sends BOOK_MARK and SET_LIST itself, so its own
     * broadcasts come back here.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.valberia.bak.action.UPDATE_VIDEO_DETAIL");
        filter.addAction("com.valberia.bak.action.BOOK_MARK");

        filter.addAction("com.valberia.bak.action.SET_CURRENT_PLAYLIST");

        filter.addAction("com.valberia.bak.action.SERVICE_IS_CONNECTED");
        filter.addAction("com.valberia.bak.action.VOLUME_UP");
        filter.addAction("com.valberia.bak.action.VOLUME_DOWN");
        filter.addAction("com.valberia.bak.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");

        filter.addAction("com.valberia.bak.action.UPDATE_DOWNLOAD_STATUS");
        filter.addAction("com.valberia.bak.action.UPDATE_TITLE");
        filter.addAction("com.valberia.bak.action.UPDATE_SELECTED");
        filter.addAction("com.valberia.bak.action.SEEKBAR");
        filter.addAction("com.valberia.bak.action.UPDATE_BUFFER");

        filter.addAction("com.valberia.bak.action.STATUS_LOADING");
        filter.addAction("com.valberia.bak.action.STATUS_LOADING_MORE");
        filter.addAction("com.valberia.bak.action.STATUS_START");

        filter.addAction("com.valberia.bak.action.STATUS_PLAY");
        filter.addAction("com.valberia.bak.action.STATUS_PAUSE");
        filter.addAction("com.valberia.bak.action.STATUS_STOP");

        filter.addAction("com.valberia.bak.action.NOTIFICATION_CLOSE");
        filter.addAction("com.valberia.bak.action.SHOW_MESSAGE");
        filter.addAction("com.valberia.bak.action.SET_LIST");

        getActivity().registerReceiver(playerReceiver, filter);
    }

    /**
     * Looks up every control and sets this fragment as click, item-click and seek listener. Only
     * then is viewsCreated set, so the guarded methods never touch a null view.
     */
    private void bindViews(View view) {

        setupVolume(view);

        listViewCurrPlaylist = (ListView) view.findViewById(R.id.listViewCurrPlaylist);

        playlistAdapter = new PlaylistAdapter(activity);
        listViewCurrPlaylist.setAdapter(playlistAdapter);
        listViewCurrPlaylist.setOnItemClickListener(this);

        tvDownloadStatus = (TextView) view.findViewById(R.id.tvDownloadStatus);

        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvCurrentDuration = (TextView) view.findViewById(R.id.tvCurrentDuration);
        tvTotalDuration = (TextView) view.findViewById(R.id.tvTotalDuration);

        btnPrevious = (ImageView) view.findViewById(R.id.btnPrevious);
        btnNext = (ImageView) view.findViewById(R.id.btnNext);
        btnPlayPause = (ImageView) view.findViewById(R.id.btnPlayPause);

        seekBarProgress = (SeekBar) view.findViewById(R.id.seekbar);

        btnBookmark = (ImageView) view.findViewById(R.id.btnBookmark);
        btnRepeat = (ImageView) view.findViewById(R.id.btnRepeat);
        btnShuffle = (ImageView) view.findViewById(R.id.btnShuffle);
        btnShowPlaylist = (ImageView) view.findViewById(R.id.btnShowPlaylist);

        view.findViewById(R.id.btnRingtone).setOnClickListener(this);
        view.findViewById(R.id.btnLyric).setOnClickListener(this);

        view.findViewById(R.id.layoutVideoPlayer).setOnClickListener(this);

        layoutBottom = view.findViewById(R.id.layoutBottom);
        layoutTop = view.findViewById(R.id.layoutTop);

        btnShowPlaylist.setOnClickListener(this);
        btnRepeat.setOnClickListener(this);
        btnShuffle.setOnClickListener(this);
        btnPrevious.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnPlayPause.setOnClickListener(this);
        btnBookmark.setOnClickListener(this);

        seekBarProgress.setOnSeekBarChangeListener(this);

        viewsCreated = true;
        // The top and bottom bars start hidden; showChrome, reached through applyPlayerMode,
        // brings them back.
        hideChrome();

    }

    /**
     * Does nothing until both the player and the views exist. The seek bar works in milliseconds:
     * a 3:25 video gives a max of 205000, and 61 seconds played gives progress 61000, which
     * TimeFormatter also turns into the label.
     */
    private void updateControls() {
        if (youTubePlayer != null && viewsCreated) {
            sbVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            tvCurrentDuration.setText(TimeFormatter.format(youTubePlayer.getCurrentTimeMillis()));
            tvTotalDuration.setText(TimeFormatter.format(youTubePlayer.getDurationMillis()));
            seekBarProgress.setProgress(youTubePlayer.getCurrentTimeMillis());
            seekBarProgress.setMax(youTubePlayer.getDurationMillis());
            if (youTubePlayer.isPlaying()) {
                btnPlayPause.setImageResource(R.drawable.selector_nowplaying_pause);
            } else {
                btnPlayPause.setImageResource(R.drawable.selector_nowplaying_play);
            }
        }
    }

    /**
     * The bar's range is the music stream's own range, so one bar step is one system volume step;
     * a stream with max 15 gives a bar from 0 to 15.
     */
    public void setupVolume(View view) {
        sbVolume = (SeekBar) view.findViewById(R.id.sbVolume);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        sbVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        sbVolume.setKeyProgressIncrement(1);
        sbVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        activity.setVolumeControlStream(AudioManager.STREAM_RING);
        activity.setVolumeControlStream(AudioManager.STREAM_ALARM);
        activity.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
        activity.setVolumeControlStream(AudioManager.STREAM_SYSTEM);
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Only the last call counts: the volume keys follow the music stream the player uses.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // fromUser is not checked, so the programmatic setProgress calls in volumeUp,
            // volumeDown and updateControls also write the volume back, with the value the stream
            // already has.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // bat su kien tang/giam am luong
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        });
    }

    /**
     * The progress updater's setProgress calls also arrive here. The label is only rewritten here
     * while the user drags; at other times progressUpdater keeps it current.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (userSeeking) {
            tvCurrentDuration.setText(TimeFormatter.format(progress));
        }
    }

    /**
     * Stops the one-second updater so it cannot pull the thumb back to the playing position during
     * the drag.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        userSeeking = true;
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Seeks to the dropped position in milliseconds and restarts the updater a second later.
     * Without a player the updater stays stopped.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        userSeeking = false;
        if (youTubePlayer != null) {
            youTubePlayer.seekToMillis(seekBar.getProgress());
            tvCurrentDuration.setText(TimeFormatter.format(seekBar.getProgress()));
            handler.postDelayed(progressUpdater, 1000L);
        }
    }

    /**
     * Moves the music stream up one system step, then sets the bar from the stream's new value
     * rather than counting steps, so the bar stays in sync at the top or bottom of the range.
     */
    private void volumeUp() {
        if (viewsCreated) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            sbVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    private void volumeDown() {
        if (viewsCreated) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            sbVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * Each playlist action first checks that the list is non-empty, so currentIndex is only used
     * when a video exists at it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        // Opens AddToPlaylistFragment for the current video in framePlaying, added to the back
        // stack so back or HIDE_FRAGMENT_ADD_TO_FAVORITE can pop it.
        case R.id.btnRingtone:
            if (playlist != null && playlist.size() > 0) {
                addToPlaylistFragment = new AddToPlaylistFragment(playlist.get(currentIndex));
                fragmentFrame.addFragment(addToPlaylistFragment, true);
            }

            break;

        // Opens LyricsActivity with the current title as songName, sliding in from the right.
        case R.id.btnLyric:
            if (playlist != null && playlist.size() > 0) {
                Intent intent = new Intent(activity, LyricsActivity.class);
                intent.putExtra("songName", playlist.get(currentIndex).getTitle());
                startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.no_anim);
            }

            break;

        // The stored row is preferred because its bookmark flag reflects the database; the
        // playlist item is used only when the video has never been stored.
        case R.id.btnBookmark:

            if (playlist != null && playlist.size() > 0) {
                VideoYoutube video = bookmarkDatabase.getVideo(playlist.get(currentIndex).getVideoId());
                if (video != null) {
                    showBookmarkDialog(video);
                } else {
                    showBookmarkDialog(playlist.get(currentIndex));
                }
            }

            break;

        // Steps back with wrap-around, or picks any index when shuffling, which may be the same
        // video again: with 5 videos and index 0, previous gives 4. Loading the video then
        // triggers onLoading, which updates the title and the selected row.
        case R.id.btnPrevious:
            Log.e("onClick()", "===========>currentPos: " + currentIndex);

            if (youTubePlayer != null && playlist != null && playlist.size() > 0) {
                if (shuffleEnabled) {
                    currentIndex = random.nextInt(playlist.size());
                } else {
                    if (currentIndex > 0) {
                        currentIndex--;
                    } else {
                        currentIndex = playlist.size() - 1;
                    }
                }
                youTubePlayer.loadVideo(playlist.get(currentIndex).getVideoId());
            }
            break;

        case R.id.btnPlayPause:
            if (youTubePlayer != null) {
                if (youTubePlayer.isPlaying()) {
                    youTubePlayer.pause();
                } else {
                    youTubePlayer.play();
                }
            }
            break;

        // Mirror of previous: with 5 videos, index 4 wraps to 0.
        case R.id.btnNext:
            if (youTubePlayer != null && playlist != null && playlist.size() > 0) {
                if (shuffleEnabled) {
                    currentIndex = random.nextInt(playlist.size());
                } else {
                    if (currentIndex < playlist.size() - 1) {
                        currentIndex++;
                    } else {
                        currentIndex = 0;
                    }
                }
                youTubePlayer.loadVideo(playlist.get(currentIndex).getVideoId());
            }
            break;

        // Repeat and shuffle only toggle when there is a list, and each button's selected state
        // shows its flag.
        case R.id.btnRepeat:
            if (playlist != null && playlist.size() > 0) {
                if (repeatEnabled) {
                    repeatEnabled = false;
                } else {
                    repeatEnabled = true;
                }
                btnRepeat.setSelected(repeatEnabled);
            }
            break;

        case R.id.btnShuffle:
            if (playlist != null && playlist.size() > 0) {
                if (shuffleEnabled) {
                    shuffleEnabled = false;
                } else {
                    shuffleEnabled = true;
                }
                btnShuffle.setSelected(shuffleEnabled);
            }
            break;

        // Shows or hides the playlist view; onLoading, applyPlayerMode and back handling also
        // close it.
        case R.id.btnShowPlaylist:
            if (playlist != null && playlist.size() > 0) {
                if (listViewCurrPlaylist.getVisibility() == View.GONE) {
                    btnShowPlaylist.setSelected(true);
                    listViewCurrPlaylist.setVisibility(View.VISIBLE);
                } else {
                    btnShowPlaylist.setSelected(false);
                    listViewCurrPlaylist.setVisibility(View.GONE);
                }
            }
            break;
        }

    }

    /**
     * Builds one confirm dialog whose wording depends on the current bookmark flag. Any dialog
     * still showing is dismissed first, so at most one stays open.
     */
    private void showBookmarkDialog(final VideoYoutube video) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (video.getBookmark() > 0) {
            builder.setTitle("Remove from Favorite?");
            builder.setMessage("Do you want to remove from Favorite?");
        } else {
            builder.setTitle("Bookmark?");
            builder.setMessage("Do you want to add to Favorite?");
        }

        // The confirming action sits on the negative button labelled Yes; the positive button
        // labelled No just closes the dialog.
        builder.setPositiveButton("No", null);
        builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Flips both the database row and the in-memory flag, so a second tap on the same
                // object offers the opposite action.
                if (video.getBookmark() > 0) {
                    bookmarkDatabase.removeFavorite(video);
                    video.setBookmark(0);
                } else {
                    bookmarkDatabase.addFavorite(video);
                    video.setBookmark(1);
                }

                // The BOOK_MARK broadcast also reaches this fragment's receiver, which re-reads
                // the database to set the bookmark button.
                Intent intent = new Intent("com.valberia.bak.action.BOOK_MARK");
                intent.putExtra("video", video);
                activity.sendBroadcast(intent);

                activity.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
            }
        });

        if (favoriteDialog != null && favoriteDialog.isShowing()) {
            favoriteDialog.dismiss();
        }

        favoriteDialog = builder.create();
        favoriteDialog.show();
    }

    /**
     * Main-thread handler that runs the progress updater.
     */
    private Handler handler = new Handler();
    /**
     * Reschedules itself every second while playing. onPaused, onStopped, the start of a seek drag
     * and onDestroy remove it; onPlaying, onVideoStarted and the end of a drag post it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            tvCurrentDuration.setText(TimeFormatter.format(youTubePlayer.getCurrentTimeMillis()));
            seekBarProgress.setProgress(youTubePlayer.getCurrentTimeMillis());
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Runs on the main thread for the actions registered in registerActionReceiver. Matching is
     * case-insensitive for the first group of actions and exact for the rest.
     */
    private BroadcastReceiver playerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equalsIgnoreCase("com.valberia.bak.action.BOOK_MARK")) {

                // Syncs the bookmark button with the database row of the current video; a video
                // that was never stored counts as not bookmarked.
                if (playlist != null && playlist.size() > 0) {
                    VideoYoutube video = bookmarkDatabase.getVideo(playlist.get(currentIndex).getVideoId());
                    if (video != null) {
                        btnBookmark.setSelected(video.getBookmark() > 0);
                    } else {
                        btnBookmark.setSelected(false);
                    }
                }

            } else if (action.equalsIgnoreCase("com.valberia.bak.action.UPDATE_DOWNLOAD_STATUS")) {

            } else if (action.equalsIgnoreCase("com.valberia.bak.action.SEEKBAR")) {

            } else if (action.equalsIgnoreCase("com.valberia.bak.action.STATUS_LOADING")) {

            } else if (action.equalsIgnoreCase("com.valberia.bak.action.UPDATE_BUFFER")) {

            } else if (action.equalsIgnoreCase("com.valberia.bak.action.STATUS_LOADING_MORE")) {

            } else if (action.equalsIgnoreCase("com.valberia.bak.action.STATUS_START")) {

            } else if (action.equalsIgnoreCase("com.valberia.bak.action.UPDATE_TITLE")) {

            } else if (action.equalsIgnoreCase("com.valberia.bak.action.STATUS_PLAY")) {

            } else if (action.equalsIgnoreCase("com.valberia.bak.action.STATUS_PAUSE")) {

            } else if (action.equalsIgnoreCase("com.valberia.bak.action.STATUS_STOP")) {

            } else if (action.equalsIgnoreCase("com.valberia.bak.action.NOTIFICATION_CLOSE")) {

            } else if (action.equals("com.valberia.bak.action.SET_CURRENT_PLAYLIST")) {

            } else if (action.equals("com.valberia.bak.action.UPDATE_SELECTED")) {

            } else if (action.equals("com.valberia.bak.action.SHOW_MESSAGE")) {

            } else if (action.equals("com.valberia.bak.action.SERVICE_IS_CONNECTED")) {

            } else if (action.equals("com.valberia.bak.action.VOLUME_UP")) {
                volumeUp();
            } else if (action.equals("com.valberia.bak.action.VOLUME_DOWN")) {
                volumeDown();
            } else if (action.equals("com.valberia.bak.action.HIDE_FRAGMENT_ADD_TO_FAVORITE")) {
                // Pops only when the add-to-playlist fragment is actually on screen, so the
                // broadcast cannot pop some other back-stack entry.
                if (addToPlaylistFragment != null && addToPlaylistFragment.isVisible() && fragmentFrame != null) {
                    fragmentFrame.popBackStack();
                }
            } else if (action.equals("com.valberia.bak.action.SET_LIST")) {
                // A list is rejected when missing, or when it has entries and pos lies outside
                // them: with 3 videos, pos 3 is ignored and pos 2 is taken. An empty list is
                // accepted and clears the playlist without loading anything.
                ArrayList<VideoYoutube> list = intent.getParcelableArrayListExtra("list");
                int pos = intent.getIntExtra("pos", 0);
                if (list == null || (!list.isEmpty() && (pos < 0 || pos >= list.size()))) {
                    return;
                }
                // Any element that is not a VideoYoutube also rejects the whole broadcast, before
                // the current list is touched.
                for (Object item : list) {
                    if (!(item instanceof VideoYoutube)) {
                        return;
                    }
                }

                // The old list is emptied before the reference moves to the received one, and the
                // adapter is then given the new list.
                playlist.clear();
                playlist = list;
                playlistAdapter.setData(playlist);
                onPlaylistChanged();

                // If the player is not ready yet, the index is still stored, and
                // onInitializationSuccess loads that video once the player arrives.
                currentIndex = playlist.isEmpty() ? 0 : pos;
                if (youTubePlayer != null && !playlist.isEmpty()) {
                    youTubePlayer.loadVideo(playlist.get(currentIndex).getVideoId());
                }
            }
        }
    };

    /**
     * Stops the updater, releases the player and unregisters the receiver registered in initViews.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(progressUpdater);
        if (youTubePlayer != null) {
            youTubePlayer.release();
        }
        activity.unregisterReceiver(playerReceiver);
    }

    /**
     * Row taps do not load directly. They broadcast SET_LIST with the current list and the tapped
     * row, and the receiver then sets currentIndex and loads it, so tapping row 4 plays
     * playlist.get(4).
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent("com.valberia.bak.action.SET_LIST");
        intent.putParcelableArrayListExtra("list", playlist);
        intent.putExtra("pos", position);
        activity.sendBroadcast(intent);
    }

    /**
     * Returns true only when there was nothing to close, so the caller can run its own back
     * handling. The add-to-playlist fragment is closed before the playlist view.
     */
    public boolean handleBackPressed() {
        boolean backPress = false;
        if (addToPlaylistFragment != null && addToPlaylistFragment.isVisible()) {
            fragmentFrame.popBackStack();
        } else if (listViewCurrPlaylist.getVisibility() == View.VISIBLE) {
            listViewCurrPlaylist.setVisibility(View.GONE);
            btnShowPlaylist.setSelected(false);
        } else {
            backPress = true;
        }

        return backPress;
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // A restored player is kept too, so the controls reach it.
        youTubePlayer = player;
        // Flags, listeners and the first load are only set up on a fresh player; a restored player
        // is used as it is.
        if (!wasRestored) {

            // hien thi hoac an bo dieu khien videoplayer
            youTubePlayer.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);

            // Loads the video that SET_LIST chose before the player was ready, if there is one.
            if (playlist != null && playlist.size() > 0) {
                youTubePlayer.loadVideo(playlist.get(currentIndex).getVideoId());
            }
            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);

            // From here on, the playback, state and playlist callbacks below drive the controls.
            youTubePlayer.setPlaybackEventListener(this);
            youTubePlayer.setPlayerStateChangeListener(this);
            youTubePlayer.setPlaylistEventListener(this);

            activity.setRequestedOrientation(ORIENTATION_MODE);

            // The landscape flag is ORed into the existing flags so that the custom-layout flag
            // set above is kept.
            int controlFlags = youTubePlayer.getFullscreenControlFlags();
            controlFlags |= YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE;
            youTubePlayer.setFullscreenControlFlags(controlFlags);

        }

    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        // Records that playback failed; onVideoStarted clears the flag again.
        hasError = true;
        Log.e("onError()", "===========>: " + errorReason);
    }

    @Override
    public void onLoaded(String videoId) {
        Log.e("onLoaded()", "===========>: onLoaded");
    }

    /**
     * Fired when loadVideo begins. It closes the playlist view and marks the row and title of
     * currentIndex, so every load path updates the UI the same way.
     */
    @Override
    public void onLoading() {
        Log.e("onLoaded()", "===========>: onLoading");
        if (playlist != null && playlist.size() > 0) {
            btnShowPlaylist.setSelected(false);
            listViewCurrPlaylist.setVisibility(View.GONE);
            playlistAdapter.setSelectedPosition(currentIndex);
            tvTitle.setText(playlist.get(currentIndex).getTitle());
        }
    }

    /**
     * With repeat on, the same index is reloaded. Otherwise it advances as next does, wrapping
     * from the last video to the first, or picks a random index when shuffling.
     */
    @Override
    public void onVideoEnded() {
        Log.e("onLoaded()", "===========>: onVideoEnded");
        if (repeatEnabled && youTubePlayer != null) {
            youTubePlayer.loadVideo(playlist.get(currentIndex).getVideoId());
        } else {
            if (youTubePlayer != null) {
                if (shuffleEnabled) {
                    currentIndex = random.nextInt(playlist.size());
                } else {
                    if (currentIndex < playlist.size() - 1) {
                        currentIndex++;
                    } else {
                        currentIndex = 0;
                    }
                }
                youTubePlayer.loadVideo(playlist.get(currentIndex).getVideoId());
            }
        }
    }

    /**
     * Runs at the start of each video: enables seeking, sets the bar's max to the duration in
     * milliseconds, starts the updater and records the video in the watch history.
     */
    @Override
    public void onVideoStarted() {
        Log.e("onLoaded()", "===========>: onVideoStarted");
        hasError = false;
        seekBarProgress.setEnabled(true);
        btnPlayPause.setImageResource(R.drawable.selector_nowplaying_pause);
        tvTotalDuration.setText(TimeFormatter.format(youTubePlayer.getDurationMillis()));
        seekBarProgress.setMax(youTubePlayer.getDurationMillis());
        handler.postDelayed(progressUpdater, 1000L);

        updateWatchHistory();
    }

    @Override
    public void onBuffering(boolean isBuffering) {
    }

    /**
     * Pause and stop both show the play icon and stop the updater, so the bar freezes at the last
     * position.
     */
    @Override
    public void onPaused() {
        Log.e("onLoaded()", "===========>: onPaused");
        btnPlayPause.setImageResource(R.drawable.selector_nowplaying_play);
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Posts the updater again so the bar resumes moving one second after playback continues.
     */
    @Override
    public void onPlaying() {
        Log.e("onLoaded()", "===========>: onPlaying");
        btnPlayPause.setImageResource(R.drawable.selector_nowplaying_pause);
        handler.postDelayed(progressUpdater, 1000L);
    }

    @Override
    public void onSeekTo(int positionMs) {

    }

    @Override
    public void onStopped() {
        Log.e("onLoaded()", "===========>: onStopped");
        btnPlayPause.setImageResource(R.drawable.selector_nowplaying_play);
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onNext() {
        Log.e("onLoaded()", "===========>: onNext");
    }

    @Override
    public void onPlaylistEnded() {
        Log.e("onLoaded()", "===========>: onPlaylistEnded");
    }

    @Override
    public void onPrevious() {
        Log.e("onLoaded()", "===========>: onPrevious");
    }

    /**
     * Database work runs on a new thread each time a video starts; only the bookmark button update
     * goes back to the UI thread.
     */
    private void updateWatchHistory() {
        // The started video is taken here, on the UI thread, so a new list or index set while the
        // thread runs cannot change which video it records.
        final VideoYoutube current = playlist != null && playlist.size() > 0 ? playlist.get(currentIndex) : null;

        new Thread(new Runnable() {

            @Override
            public void run() {
                if (current != null) {
                    // A missing row means the video has never been stored. It is inserted and
                    // added to history, and the history and local playlist listeners are told.
                    VideoYoutube video = bookmarkDatabase.getVideo(current.getVideoId());

                    if (video == null) {
                        bookmarkDatabase.insertVideo(current);
                        bookmarkDatabase.addToHistory(current);
                        activity.sendBroadcast(new Intent("com.valberia.bak.action.UPDATE_HISTORY"));
                        activity.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
                    } else {
                        // A stored video fills the playlist item from its row, then goes into
                        // history only if its history value is 0, so replays neither add it again
                        // nor broadcast again.
                        current.copyFrom(video);
                        if (video.getHistory() == 0) {
                            bookmarkDatabase.addToHistory(current);
                            activity.sendBroadcast(new Intent("com.valberia.bak.action.UPDATE_HISTORY"));
                            activity.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
                        }
                    }

                    // The button reads the bookmark flag of current, which for a stored video now
                    // matches the database row.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnBookmark.setSelected(current.getBookmark() > 0);
                        }
                    });
                }
            }
        }).start();

    }

}
