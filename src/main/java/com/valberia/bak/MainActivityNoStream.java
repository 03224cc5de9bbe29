/*
 * Hosts a five-tab screen whose root fragments live in a ViewPager, plus a player fragment in a
 * frame that is either full size or a small window the user can drag. Tab clicks and page swipes
 * both go through selectTab, which updates currentTab, the tab styling and the badge counts, then
 * sizes the player through layoutPlayer and playerFragment.applyPlayerMode. A broadcast receiver,
 * registered after the views exist and unregistered in onDestroy, closes the screen, refreshes
 * badges or reloads the local playlist. At startup, and only when online, an interstitial is
 * requested from AdMob or StartApp depending on a stored setting. Back presses go to the current
 * tab's fragment and fall through to an exit dialog.
 */
package com.valberia.bak;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.valberia.bak.adapter.MainPagerAdapter;
import com.valberia.bak.c.search.NoStreamPlayingFragment;
import com.valberia.bak.c.search.FavoriteRootFragment;
import com.valberia.bak.c.search.HistoryRootFragment;
import com.valberia.bak.c.search.PlayingRootFragment;
import com.valberia.bak.c.search.PlaylistRootFragment;
import com.valberia.bak.c.search.SearchRootFragment;
import com.valberia.bak.fragment.BaseFragment;
import com.valberia.bak.fragment.FragmentTransactionHelper;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.util.CryptoUtil;
import com.valberia.bak.util.FileUtils;
import com.valberia.bak.util.Settings;
import com.valberia.bak.util.StoragePaths;
import com.valberia.bak.util.NetworkUtils;
import com.valberia.bak.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Main Activity class of the Youtube Player App
 */
public class MainActivityNoStream extends FragmentActivity implements
        View.OnClickListener, View.OnTouchListener {

    /**
     * Badge text for new playlist items, written by updateCounts and shown inside
     * layoutPlaylistCount.
     */
    private TextView playlistCountText;

    // This is player fragment
    private NoStreamPlayingFragment playerFragment;

    // View of the player frame
    private View framePlaying;

    // View to run when player is dragged
    private View layoutDrag, imageDrag;

    /**
     * Invalidated at the end of every drag touch event so the moved drag layout is redrawn.
     */
    private ViewGroup root;

    /**
     * Recomputed on each ACTION_MOVE and used only as the horizontal bound when clamping the
     * dragged player.
     */
    private int screenWidth;

    /**
     * Usable height for dragging: screen height minus the tab bar, and minus the status bar in
     * portrait, recomputed on each move.
     */
    private int screenHeight;

    /**
     * Latest AdMob interstitial built by loadAdMob; it stays null when AdMob was never requested,
     * and the exit dialog shows it only if it has loaded.
     */
    private com.google.android.gms.ads.InterstitialAd interstitialAd;

    // Values to determine next position of the view when user is dragging
    // player
    private int touchStartX, touchStartY;

    /**
     * Margins of the drag layout when the gesture began; each ACTION_MOVE adds the finger's
     * displacement to these rather than to the current margins.
     */
    private int startRightMargin, startBottomMargin;

    /**
     * Filled on a background thread by loadVideos and announced by the NOTIFY_ALL_VIDEO broadcast;
     * it is null until the first load finishes.
     */
    public List<VideoYoutube> videoList;

    /**
     * Created in initViews for the R.id.framePlaying container and holds the player fragment.
     */
    public FragmentTransactionHelper playerManager;

    // Input manager:
    private InputMethodManager inputMethodManager;

    // Tab buttons
    private ImageView iconSearch, iconFavorite, iconHistory, iconPlaylist,
            iconPlaying;

    /**
     * One label per tab; the selected tab's label gets text_color_selected and the others white.
     */
    private TextView tvSearch, tvFavorite, tvHistory, tvPlaylist, tvPlaying;

    /**
     * The five root fragments are built in initFragments and added to fragmentList in pager order,
     * search 0 to playing 4; onBackPressed asks the one for currentTab.
     */
    private SearchRootFragment searchFragment;

    private FavoriteRootFragment favoriteFragment;

    private HistoryRootFragment historyFragment;

    private PlaylistRootFragment playlistFragment;

    private PlayingRootFragment playingFragment;

    // List of fragments
    private List<BaseFragment> fragmentList = new ArrayList<BaseFragment>();

    // Pager
    private ViewPager viewPager;

    /**
     * Wraps fragmentList, so page positions match the tab indices used by selectTab and onClick.
     */
    private MainPagerAdapter pagerAdapter;

    /**
     * Starts at -1 so the first selectTab(0) passes the change check; any value outside 0 to 4
     * makes onBackPressed go straight to the exit dialog.
     */
    private int currentTab = -1;

    /**
     * Set in initViews and onConfigurationChanged; decides whether the tab bar hides on tab 4 and
     * whether the status bar is subtracted while dragging.
     */
    private boolean isPortrait = true;

    /**
     * Hidden only while tab 4 is shown in landscape, through setTabVisible.
     */
    private View layoutTab;

    private boolean isLoaded = false;

    /**
     * Badge containers, set to GONE whenever their count is zero or less.
     */
    private View layoutFavoriteCount, layoutPlaylistCount;

    private TextView tvNewFavoriteCount;

    /**
     * Built with this activity at field initialization; onPause and the exit dialog forward to it.
     */
    private StartAppAd startAppAd = new StartAppAd(this);

    /**
     * Handles the three actions added in registerActions.
     */
    private BroadcastReceiver navReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If tapped on the Notification
            String action = intent.getAction();

            // The close action is matched ignoring case, the other two exactly; this activity also
            // sends the close action itself from the exit dialog and onDestroy.
            if (action.equalsIgnoreCase("com.valberia.bak.action.NOTIFICATION_CLOSE")) {

                finish();

            } else if (action.equals("com.valberia.bak.action.UPDATE_TEXT_COUNT")) {

                // Re-reads both stored counts so the badges follow changes made elsewhere.
                updateCounts();

            } else if (action.equals("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL")) {

                // Reloads videoList on a new background thread, which ends with another
                // NOTIFY_ALL_VIDEO broadcast.
                loadVideos();
            }
        }
    };

    @Override
    protected void onPause() {
        // Forwards the pause to the StartApp ad object before the superclass handles it.
        startAppAd.onPause();
        super.onPause();
    }

    /**
     * Load AdMob or StartApp ads
     */
    private void loadAds() {

        // A stored provider value of 1 selects AdMob; any other value selects StartApp. The exit
        // dialog makes the same check.
        if (Settings.getAdProvider(getApplicationContext()) == 1) {
            loadAdMob();
        } else {
            showStartAppAd();
        }
    }

    /**
     * Show AdMod Ads
     */
    private com.google.android.gms.ads.InterstitialAd loadAdMob() {

        // Each call builds a new interstitial into interstitialAd, so the exit dialog only sees
        // the latest one.
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);

        // The ad unit id comes from the string resource R.string.large.
        interstitialAd.setAdUnitId(getResources().getString(R.string.large));

        // The request marks the emulator and the listed device ids as test devices.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("B26FCC3963BAB5BD059239D7370C6D2F")
                .addTestDevice("B26FCC3963BAB5BD059239D7370C6D2F")
                .build();

        // The listener attached next shows the ad as soon as it loads, so the interstitial appears
        // at startup.
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The failure is only logged; no retry is made, and interstitialAd stays unloaded
                // for the exit dialog.
                Log.e("onAdFailedToLoad()", "DEV.XY------------>" + errorCode);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // After the first ad closes, a new one is requested and the listener is cleared,
                // so this one is not shown on load but waits loaded for the exit dialog.
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                        .addTestDevice("B26FCC3963BAB5BD059239D7370C6D2F")
                        .addTestDevice("B26FCC3963BAB5BD059239D7370C6D2F")
                        .build();
                interstitialAd.loadAd(adRequest);
                interstitialAd.setAdListener(null);
            }
        });

        // loadAds ignores this return value; later code reads the interstitialAd field.
        return interstitialAd;
    }

    /**
     * Show StartApp Ads
     */
    private void showStartAppAd() {
        // If no ad is ready, one is requested and shown on arrival; otherwise the ready ad is
        // shown at once. Both paths then request another so a later showAd has one.
        if (!startAppAd.isReady()) {

            startAppAd.loadAd(new AdEventListener() {

                @Override
                public void onReceiveAd(Ad ad) {

                    // The received ad is shown 500 ms after the callback, then the next ad is
                    // preloaded.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            startAppAd.showAd();
                            startAppAd.loadAd();
                        }

                    }, 500);
                }

                @Override
                public void onFailedToReceiveAd(Ad ad) {
                }
            });

        } else {
            startAppAd.showAd();
            startAppAd.loadAd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // StartApp is initialized before any StartApp ad call in this activity.
        StartAppAd.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID");

        // The screen stays on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main_no_stream);

        // The app's storage folder is created on each start.
        FileUtils.createFolder(StoragePaths.APP_FOLDER);

        // Ads are requested only when NetworkUtils reports a connection.
        if (NetworkUtils.isOnline(this)) {
            loadAds();
        }

        // Views are set up before the receiver is registered, because updateCounts, run by the
        // receiver, writes to the badge views.
        initViews();

        registerActions();

    }

    /**
     * Register Action
     */
    private void registerActions() {

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.valberia.bak.action.NOTIFICATION_CLOSE");

        intentFilter.addAction("com.valberia.bak.action.UPDATE_TEXT_COUNT");

        intentFilter.addAction("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL");

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(navReceiver, intentFilter);
    }

    /**
     * Init Views
     */
    private void initViews() {

        // Find out current orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }

        // Get input manager
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The DAO must exist before loadVideos runs a few lines below.
        playlistVideoDao = new PlaylistVideoDao(this);

        layoutTab = findViewById(R.id.layoutTab);

        root = (ViewGroup) findViewById(R.id.root);

        layoutDrag = findViewById(R.id.layoutDrag);

        imageDrag = findViewById(R.id.imageDrag);

        framePlaying = findViewById(R.id.framePlaying);

        // Add player
        playerManager = new FragmentTransactionHelper(
                this, R.id.framePlaying);

        playerFragment = new NoStreamPlayingFragment();

        playerManager.addFragment(playerFragment, true);

        // Drag gestures on the player window go to this activity's onTouch.
        layoutDrag.setOnTouchListener(this);

        // Badge views must be found before updateCounts writes to them.
        initCounters();

        updateCounts();

        // Starts the background playlist load; videoList stays null until it ends.
        loadVideos();

        // Runs last because initTabs, called from here, runs selectTab(0), which needs
        // playerFragment, layoutDrag and the badge views set above.
        initFragments();

    }

    /**
     * Init counters
     */
    private void initCounters() {

        layoutFavoriteCount = findViewById(R.id.layoutFavoriteCount);

        layoutPlaylistCount = findViewById(R.id.layoutPlaylistCount);

        tvNewFavoriteCount = (TextView) findViewById(R.id.tvNewFavoriteCount);

        playlistCountText = (TextView) findViewById(R.id.tvNewPlaylistCount);

    }

    /**
     * Update counter
     */
    private void updateCounts() {

        int playlist = Settings.getNewPlaylistCount(this);
        int favorite = Settings.getNewFavoriteCount(this);

        // With a count of 3 the badge shows "3"; with 0 it is hidden while its text is still set
        // to "0".
        if (playlist > 0) {
            layoutPlaylistCount.setVisibility(View.VISIBLE);
            playlistCountText.setText("" + playlist);
        } else {
            layoutPlaylistCount.setVisibility(View.GONE);
            playlistCountText.setText("" + playlist);
        }

        // Same rule for the favorite badge.
        if (favorite > 0) {
            layoutFavoriteCount.setVisibility(View.VISIBLE);
            tvNewFavoriteCount.setText(favorite + "");
        } else {
            layoutFavoriteCount.setVisibility(View.GONE);
            tvNewFavoriteCount.setText(favorite + "");
        }

    }

    private PlaylistVideoDao playlistVideoDao;

    /**
     * Load videos
     */
    private void loadVideos() {

        // The DAO query runs off the main thread; the result is only published through the field
        // and a broadcast.
        new Thread(new Runnable() {

            @Override
            public void run() {

                videoList = playlistVideoDao.getAllVideos();

                // Sent after the assignment, so receivers of this action can read the loaded list.
                sendBroadcast(new Intent("com.valberia.bak.action.NOTIFY_ALL_VIDEO"));

            }
        }).start();
    }

    /**
     * Init fragments
     */
    private void initFragments() {

        searchFragment = new SearchRootFragment();

        favoriteFragment = new FavoriteRootFragment();

        historyFragment = new HistoryRootFragment();

        playlistFragment = new PlaylistRootFragment();

        playingFragment = new PlayingRootFragment();

        // Add fragment to list
        fragmentList.add(searchFragment);

        fragmentList.add(favoriteFragment);

        fragmentList.add(historyFragment);

        fragmentList.add(playlistFragment);

        fragmentList.add(playingFragment);

        // The pager is only bound when the package name matches the expected one
        if (this.getPackageName().equals(CryptoUtil.decrypt("r8HA6YtR5kdUU/4ZlO4cMQ=="))) {
            viewPager = (ViewPager) findViewById(R.id.viewPager);
        }

        // A limit equal to the page count, 5, keeps every page alive, so switching tabs does not
        // recreate the fragments.
        viewPager.setOffscreenPageLimit(fragmentList.size());

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(),
                fragmentList);

        viewPager.setAdapter(pagerAdapter);

        // Swiping calls selectTab with the new page; when selectTab itself moves the pager,
        // currentTab is already equal, so the nested call does nothing.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                selectTab(position);

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Hide keyboard:
                hideKeyboard();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        initTabs();
    }

    /**
     * Init tabs
     */
    private void initTabs() {

        // Icons:
        iconSearch = (ImageView) findViewById(R.id.iconSearch);
        iconFavorite = (ImageView) findViewById(R.id.iconFavorite);
        iconHistory = (ImageView) findViewById(R.id.iconHistory);
        iconPlaylist = (ImageView) findViewById(R.id.iconPlaylist);
        iconPlaying = (ImageView) findViewById(R.id.iconPlaying);

        // Textviews:
        tvSearch = (TextView) findViewById(R.id.tvSearch);
        tvFavorite = (TextView) findViewById(R.id.tvFavorite);
        tvHistory = (TextView) findViewById(R.id.tvHistory);
        tvPlaylist = (TextView) findViewById(R.id.tvPlaylist);
        tvPlaying = (TextView) findViewById(R.id.tvPlaying);

        // All five tab layouts share onClick, which maps each id to a tab index.
        findViewById(R.id.layoutSearch).setOnClickListener(this);

        findViewById(R.id.layoutFavorite).setOnClickListener(this);

        findViewById(R.id.layoutHistory).setOnClickListener(this);

        findViewById(R.id.layoutPlaylist).setOnClickListener(this);

        findViewById(R.id.layoutPlaying).setOnClickListener(this);

        // Passes the change check because currentTab starts at -1.
        selectTab(0);
    }

    /**
     * Select tab
     */
    public void selectTab(int index) {

        // Selecting the tab that is already current does nothing, not even the hide broadcast.
        if (currentTab != index) {

            // Hide fragment add to favourite
            sendBroadcast(new Intent("com.valberia.bak.action.HIDE_FRAGMENT_ADD_TO_FAVORITE"));

            // currentTab is updated before setCurrentItem and setTabVisible, which both depend on
            // it.
            currentTab = index;

            viewPager.setCurrentItem(currentTab);

            // With currentTab already updated, the tab bar hides only when the new tab is 4 in
            // landscape; otherwise it is shown.
            setTabVisible(false);

            // Tabs 0 to 3 put the player in window mode and tab 4 in full mode; another index
            // still moves the pager but styles nothing.
            switch (index) {

                // Search
                case 0:

                    iconSearch.setSelected(true);
                    iconFavorite.setSelected(false);
                    iconHistory.setSelected(false);
                    iconPlaylist.setSelected(false);
                    iconPlaying.setSelected(false);

                    tvSearch.setTextColor(getResources().getColor(
                            R.color.text_color_selected));
                    tvFavorite.setTextColor(getResources().getColor(
                            R.color.white));
                    tvHistory.setTextColor(getResources().getColor(
                            R.color.white));
                    tvPlaylist.setTextColor(getResources().getColor(
                            R.color.white));
                    tvPlaying.setTextColor(getResources()
                            .getColor(R.color.white));

                    // Layout player
                    layoutPlayer(false);

                    playerFragment.applyPlayerMode(false, isPortrait);

                    break;

                // Favourite
                case 1:

                    // Opening the favorite tab clears its new-item count and hides its badge.
                    Settings.setNewFavoriteCount(this, 0);

                    updateCounts();

                    iconSearch.setSelected(false);
                    iconFavorite.setSelected(true);
                    iconHistory.setSelected(false);
                    iconPlaylist.setSelected(false);
                    iconPlaying.setSelected(false);

                    tvSearch.setTextColor(getResources()
                            .getColor(R.color.white));
                    tvFavorite.setTextColor(getResources().getColor(
                            R.color.text_color_selected));
                    tvHistory.setTextColor(getResources()
                            .getColor(R.color.white));
                    tvPlaylist.setTextColor(getResources().getColor(
                            R.color.white));
                    tvPlaying.setTextColor(getResources()
                            .getColor(R.color.white));

                    // Layout player
                    layoutPlayer(false);

                    playerFragment.applyPlayerMode(false, isPortrait);

                    break;

                // History
                case 2:

                    iconSearch.setSelected(false);
                    iconFavorite.setSelected(false);
                    iconHistory.setSelected(true);
                    iconPlaylist.setSelected(false);
                    iconPlaying.setSelected(false);

                    tvSearch.setTextColor(getResources().getColor(
                            R.color.white));
                    tvFavorite
                            .setTextColor(getResources().getColor(R.color.white));
                    tvHistory.setTextColor(getResources().getColor(
                            R.color.text_color_selected));
                    tvPlaylist
                            .setTextColor(getResources().getColor(R.color.white));
                    tvPlaying
                            .setTextColor(getResources().getColor(R.color.white));

                    // Layout player
                    layoutPlayer(false);

                    playerFragment.applyPlayerMode(false, isPortrait);

                    break;

                // Playlist
                case 3:

                    // Opening the playlist tab clears its new-item count and hides its badge.
                    Settings.setNewPlaylistCount(this, 0);

                    updateCounts();

                    iconSearch.setSelected(false);
                    iconFavorite.setSelected(false);
                    iconHistory.setSelected(false);
                    iconPlaylist.setSelected(true);
                    iconPlaying.setSelected(false);

                    tvSearch.setTextColor(getResources()
                            .getColor(R.color.white));
                    tvFavorite
                            .setTextColor(getResources().getColor(R.color.white));
                    tvHistory
                            .setTextColor(getResources().getColor(R.color.white));
                    tvPlaylist.setTextColor(getResources().getColor(
                            R.color.text_color_selected));
                    tvPlaying
                            .setTextColor(getResources().getColor(R.color.white));

                    // Layout player
                    layoutPlayer(false);

                    playerFragment.applyPlayerMode(false, isPortrait);

                    break;

                // Playing local
                case 4:

                    iconSearch.setSelected(false);
                    iconFavorite.setSelected(false);
                    iconHistory.setSelected(false);
                    iconPlaylist.setSelected(false);
                    iconPlaying.setSelected(true);

                    tvSearch.setTextColor(getResources().getColor(R.color.white));
                    tvFavorite
                            .setTextColor(getResources().getColor(R.color.white));
                    tvHistory
                            .setTextColor(getResources().getColor(R.color.white));
                    tvPlaylist
                            .setTextColor(getResources().getColor(R.color.white));
                    tvPlaying.setTextColor(getResources().getColor(
                            R.color.text_color_selected));

                    // Layout player
                    layoutPlayer(true);

                    playerFragment.applyPlayerMode(true, isPortrait);

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Layout player
     */
    private void layoutPlayer(boolean isFullMode) {

        // Get min value:
        int displayWidth = ScreenUtil.getScreenWidth(this);

        int displayHeight = ScreenUtil.getScreenHeight(this);

        // The smaller screen side sets the window margins; on a 1080 by 1920 screen the margins
        // are 1080 / 50 = 21 px under integer division.
        int minValue = displayWidth < displayHeight ? displayWidth : displayHeight;

        if (isFullMode) { // Full mode

            layoutDrag.setVisibility(View.VISIBLE);

            imageDrag.setVisibility(View.GONE);

            // Expand player:
            framePlaying.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            framePlaying.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

            // Expand drag layout:
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutDrag
                    .getLayoutParams();

            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;

            // Reset coordinate to top left corner:
            params.bottomMargin = 0;
            params.rightMargin = 0;

        } else { // Window mode

            // With no player, or one that is not playing, the drag layout is hidden and the frame
            // keeps its previous size.
            if (playerFragment.youTubePlayer == null
                    || !playerFragment.youTubePlayer.isPlaying()) {
                layoutDrag.setVisibility(View.GONE);
                return;
            }

            layoutDrag.setVisibility(View.VISIBLE);

            imageDrag.setVisibility(View.VISIBLE);

            // Calculate new size:
            float newWidth = ScreenUtil.dpToPixels(getResources().getInteger(
                    R.integer.player_width), this);

            float newHeight = ScreenUtil.dpToPixels(getResources().getInteger(
                    R.integer.player_height), this);

            // Recalculate and set player size:
            framePlaying.getLayoutParams().width = Math.round(newWidth);

            framePlaying.getLayoutParams().height = Math.round(newHeight);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutDrag
                    .getLayoutParams();

            // Each new window starts at this offset from the bottom right corner, dropping any
            // earlier drag position.
            params.bottomMargin = minValue / 50;

            params.rightMargin = minValue / 50;

            // Set new size:
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * On click
     */
    @Override
    public void onClick(View v) {

        // Hiden keyboard input if it is shown:
        hideKeyboard();

        // Ids map to tab indices in the same order as fragmentList.
        switch (v.getId()) {

            case R.id.layoutSearch: // Search

                selectTab(0);

                break;

            case R.id.layoutFavorite: // Favorite

                selectTab(1);

                break;

            case R.id.layoutHistory: // History

                selectTab(2);

                break;

            case R.id.layoutPlaylist: // Playlist

                selectTab(3);

                break;

            case R.id.layoutPlaying: // Playing

                selectTab(4);

                break;

            default:

                break;
        }
    }

    /**
     * Back pressed
     */
    @Override
    public void onBackPressed() {

        // A true result from the tab's handleBackPressed leads to the exit dialog; false leaves
        // the back press with that tab. The superclass is never called, so back alone never closes
        // the activity.
        if (currentTab == 0) { // Search

            if (searchFragment.handleBackPressed()) {
                showExitDialog();
            } else {
                return;
            }

        } else if (currentTab == 1) { // Favorite

            if (favoriteFragment.handleBackPressed()) {
                showExitDialog();
            } else {
                return;
            }

        } else if (currentTab == 2) { // History

            if (historyFragment.handleBackPressed()) {
                showExitDialog();
            } else {
                return;
            }

        } else if (currentTab == 3) { // Playlist

            if (playlistFragment.handleBackPressed()) {
                showExitDialog();
            } else {
                return;
            }

        } else if (currentTab == 4) { // Playing

            // On tab 4 the player fragment, not playingFragment, decides.
            if (playerFragment.handleBackPressed()) {
                showExitDialog();
            } else {
                return;
            }

        } else {
            // Reached when currentTab is outside 0 to 4, such as -1.
            showExitDialog(); // UNKNOWN
        }
    }

    /**
     * Exit dialog
     */
    private void showExitDialog() {

        // Item order matches the indices handled in the click switch.
        String[] menus = new String[]{"Like This Application",
                "Share This Application", "More Application", "Exit"};

        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);

        builder.setTitle("Please Select");

        // Tapping back or outside closes the dialog with no action.
        builder.setCancelable(true);

        builder.setIcon(R.drawable.ic_launcher);

        builder.setItems(menus, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {

                switch (index) {

                    case 0: // Like This Application

                        // Opens the store page for the package name kept in Settings.
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + Settings.getStorePackageName(MainActivityNoStream.this))));

                        break;

                    case 1: // Share This Application

                        // Shares the same store link as plain text through the system chooser.
                        Intent shareIntent = new Intent(
                                Intent.ACTION_SEND);

                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing...");

                        shareIntent
                                .putExtra(
                                        Intent.EXTRA_TEXT,
                                        "https://play.google.com/store/apps/details?id="
                                                + Settings.getStorePackageName(MainActivityNoStream.this));

                        shareIntent.setType("text/plain");

                        startActivity(Intent.createChooser(shareIntent,
                                "Sharing..."));

                        break;

                    case 2: // More Application

                        // Opens the developer page for the id kept in Settings.
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/developer?id="
                                        + Settings.getDeveloperId(MainActivityNoStream.this))));
                        break;

                    case 3: // Exit

                        // Exit sends the close broadcast, stops PlayerService and finishes, then
                        // shows the exit ad; the broadcast also reaches this activity's own
                        // receiver, which calls finish again.
                        sendBroadcast(new Intent("com.valberia.bak.action.NOTIFICATION_CLOSE"));

                        stopService(new Intent(getApplicationContext(),
                                PlayerService.class));

                        finish();

                        if (Settings.getAdProvider(getApplicationContext()) == 1) {
                            // Shown only if the interstitial finished loading, such as the one
                            // reloaded after the startup ad closed.
                            if (interstitialAd != null && interstitialAd.isLoaded()) {
                                interstitialAd.show();
                            }

                        } else {
                            // Under StartApp the exit is handed to StartAppAd's onBackPressed.
                            startAppAd.onBackPressed();
                        }

                        break;
                }
            }
        });

        builder.create().show();
    }

    /**
     * Set tab visible, when it is playing full screen
     */
    public void setTabVisible(boolean visible) {

        // Only on tab 4 in landscape does the argument matter; in every other state the tab bar is
        // shown. For example, on tab 2 a call with false still shows it.
        if (currentTab == 4 && !isPortrait) {

            if (visible) {
                layoutTab.setVisibility(View.VISIBLE);
            } else {
                layoutTab.setVisibility(View.GONE);
            }

        } else {
            layoutTab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Orientation is updated before setTabVisible and the player relayout, which both read
        // isPortrait.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            isPortrait = true;

            setTabVisible(true);

        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            isPortrait = false;

            setTabVisible(false);

        }

        // Relays out the player for the current tab, so a window-mode player returns to its
        // default corner after rotation.
        if (currentTab == 4) {

            // Layout player
            layoutPlayer(true);

            playerFragment.applyPlayerMode(true, isPortrait);

        } else {

            // Layout player
            layoutPlayer(false);

            playerFragment.applyPlayerMode(false, isPortrait);

        }
    }

    /**
     * Hide keyboard if it is shown
     */
    private void hideKeyboard() {
        // The catch also covers getCurrentFocus returning null when nothing has focus.
        try {

            if (inputMethodManager != null && inputMethodManager.isActive()) {

                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), 0);

            }
        } catch (Exception ignore) {

        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Closes the notification and the receiver before it is removed, then resets both badge
        // counts so the next launch starts at zero.
        sendBroadcast(new Intent("com.valberia.bak.action.NOTIFICATION_CLOSE"));

        unregisterReceiver(navReceiver);

        Settings.setNewFavoriteCount(this, 0);

        Settings.setNewPlaylistCount(this, 0);

    }

    /**
     * True while a drag gesture is in progress, so the start point is captured only once per
     * gesture.
     */
    private boolean isTouching = false;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // On tab 4 the player fills the screen, so touches are consumed without moving it.
        if (currentTab == 4) {
            return true;
        }

        // The start point is captured on the first event of a gesture and held until ACTION_UP,
        // or ACTION_CANCEL, clears isTouching.
        if (!isTouching) {
            Log.e("onTouch()", "===========>: Set XY ");
            touchStartX = (int) event.getRawX();
            touchStartY = (int) event.getRawY();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v
                    .getLayoutParams();
            startRightMargin = layoutParams.rightMargin;
            startBottomMargin = layoutParams.bottomMargin;

            isTouching = true;
        }

        // Masking drops the pointer index bits so multi-touch events match the plain action codes.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            /**
             * When finger is moved
             */
            case MotionEvent.ACTION_MOVE:

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v
                        .getLayoutParams();

                int xTouchPosition = (int) event.getRawX();

                int yTouchPosition = (int) event.getRawY();

                Log.e("onTouch()", "===========>: xTouch: " + touchStartX);
                Log.e("onTouch()", "===========>: yTouch: " + touchStartY);

                // The margins count from the right and bottom edges, so moving the finger left or
                // up makes them larger. For example, with startRightMargin 20, touchStartX 500 and
                // a current X of 450, newRightMargin = 20 + 50 = 70.
                int newRightMargin = startRightMargin + (touchStartX - xTouchPosition);
                int newBottomMargin = startBottomMargin + (touchStartY - yTouchPosition);

                int viewWidth = v.getMeasuredWidth();
                int viewHeight = v.getMeasuredHeight();

                // The system status bar height comes from the platform dimen resource.
                int resourceId = getResources().getIdentifier(
                        "status_bar_height", "dimen", "android");
                int statusBarHeight = getResources().getDimensionPixelSize(
                        resourceId);

                screenWidth = ScreenUtil.getScreenWidth(this);
                if (isPortrait) {
                    screenHeight = ScreenUtil.getScreenHeight(this)
                            - layoutTab.getMeasuredHeight() - statusBarHeight;
                } else {
                    screenHeight = ScreenUtil.getScreenHeight(this)
                            - layoutTab.getMeasuredHeight();
                }

                // Each axis is clamped on its own; with screenWidth 1080, viewWidth 600 and
                // newRightMargin 500, 600 + 500 = 1100 exceeds 1080, so the right margin keeps its
                // last value.
                if (newRightMargin >= 0 && viewWidth + newRightMargin <= screenWidth) {
                    layoutParams.rightMargin = newRightMargin;
                }
                if (newBottomMargin >= 0 && newBottomMargin + viewHeight <= screenHeight) {
                    layoutParams.bottomMargin = newBottomMargin;

                }

                // Reapplying the params triggers a new layout at the updated margins.
                v.setLayoutParams(layoutParams);
                break;

            /**
             * When finger is off screen
             */
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ending the gesture clears isTouching so the next touch captures a fresh start
                // point.
                isTouching = false;
                break;

            default:
                break;
        }

        root.invalidate();
        // Consuming every event keeps the move and up events coming to this listener.
        return true;
    }

    /**
     * When key down event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            // Volume keys are turned into broadcasts and consumed, so the system volume does not
            // change here.
            case KeyEvent.KEYCODE_VOLUME_DOWN:

                sendBroadcast(new Intent("com.valberia.bak.action.VOLUME_DOWN"));
                return true;

            case KeyEvent.KEYCODE_VOLUME_UP:

                sendBroadcast(new Intent("com.valberia.bak.action.VOLUME_UP"));
                return true;

            case KeyEvent.KEYCODE_BACK:

                // Back is routed to onBackPressed and consumed.
                onBackPressed();
                return true;

            case KeyEvent.KEYCODE_MENU:

                // Menu and other keys return false, leaving them to default handling.
                return false;

            default:
                return false;
        }
    }

}
