/*
 * Hosts a five-tab pager (search, favorite, history, playlist, playing) whose fragments share one
 * bound PlayerService and a video list loaded from the playlist database. onCreate creates the app
 * folder, requests an ad when online, starts and binds the service, and then builds the count
 * badges, the pager and the tabs. Tab clicks and page swipes both lead to selectTab, which tracks
 * currentPage and repaints the tab bar. The activity and other components talk through broadcast
 * actions: it listens for close, count-update and playlist-refresh actions, and it sends
 * service-connected, all-video and volume actions. Back presses go first to the current tab's root
 * fragment, and the exit menu opens only when that fragment's handleBack returns true.
 */
package com.valberia.bak;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.valberia.bak.adapter.MainPagerAdapter;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.fragment.BaseFragment;
import com.valberia.bak.fragment.FavoriteRootFragment;
import com.valberia.bak.fragment.HistoryRootFragment;
import com.valberia.bak.fragment.PlayingRootFragment;
import com.valberia.bak.fragment.PlaylistRootFragment;
import com.valberia.bak.fragment.SearchRootFragment;
import com.valberia.bak.util.CryptoUtil;
import com.valberia.bak.util.FileUtils;
import com.valberia.bak.util.NetworkUtils;
import com.valberia.bak.util.Settings;
import com.valberia.bak.util.StoragePaths;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Set from the binder in onServiceConnected and cleared on disconnect or on Exit; it is null
	 * until the asynchronous bind completes, so each use in this class checks it first.
	 */
	public PlayerService playerService;
	/**
	 * Assigned on the worker thread in loadVideoList and followed by a NOTIFY_ALL_VIDEO broadcast;
	 * it is null until the first load finishes.
	 */
	public List<VideoYoutube> videoList;
	private PlaylistVideoDao playlistVideoDao;
	private InputMethodManager inputMethodManager;
	/**
	 * List order fixes the page index: 0 search, 1 favorite, 2 history, 3 playlist, 4 playing.
	 * selectTab, onBackPressed and setTabBarVisible all rely on these positions.
	 */
	private List<BaseFragment> fragments = new ArrayList<BaseFragment>();
	private MainPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private View layoutTab;
	/**
	 * Starts at -1 so the first selectTab(0) differs from it and runs the full repaint.
	 */
	private int currentPage = -1;
	private ImageView iconSearch, iconFavorite, iconHistory, iconPlaylist,
			iconPlaying;
	private TextView tvSearch, tvFavorite, tvHistory, tvPlaylist, tvPlaying;
	private SearchRootFragment searchFragment;
	private FavoriteRootFragment favoriteFragment;
	private HistoryRootFragment historyFragment;
	private PlaylistRootFragment playlistFragment;
	private PlayingRootFragment playingFragment;
	private View layoutFavoriteCount, layoutPlaylistCount;
	private TextView tvNewFavoriteCount, tvNewPlaylistCount;
	/**
	 * Set from the configuration in initComponents and onConfigurationChanged; it drives
	 * applyScreenMode and the hiding of the tab bar in landscape.
	 */
	private boolean isPortrait = true;
	/**
	 * Shared guard for enterFullScreen and exitFullScreen, so window flags change only when the
	 * mode actually flips.
	 */
	private boolean isNotFullScreen = false;
	private InterstitialAd interstitialAd;
	/**
	 * Built with this activity at field initialization; onPause forwards its pause to this object.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);

	@Override
	protected void onPause() {
		// The StartApp ad is told about the pause before the activity itself pauses.
		startAppAd.onPause();
		super.onPause();
	}

	private void showAds() {
		// Provider value 1 selects the AdMob interstitial; any other value falls back to StartApp.
		if (Settings.getAdProvider(getApplicationContext()) == 1) {
			createInterstitialAd();
		} else {
			showStartAppAd();
		}
	}

	/**
	 * Builds an interstitial from the R.string.large unit id, loads it and shows it as soon as it
	 * loads. When that ad closes, a fresh request is loaded and the listener is removed, so the
	 * second ad stays loaded for the Exit item instead of showing at once.
	 */
	private InterstitialAd createInterstitialAd() {
		// Create the interstitial.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getResources().getString(R.string.large));

		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().
				addTestDevice(AdRequest.DEVICE_ID_EMULATOR).
				addTestDevice("B2FF9C0C24DA5A5F16B909D422FD2A4D").
				addTestDevice("B2FF9C0C24DA5A5F16B909D422FD2A4D").
				build();

		// Begin loading your interstitial.
		interstitialAd.loadAd(adRequest);
		interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				// Shows the ad the moment it arrives, which here is right at launch, because
				// onCreate started the load.
				interstitialAd.show();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// A failure is only logged; there is no retry and no ad appears.
				Log.e("onAdFailedToLoad()", "DEV.AB------------>" + errorCode);
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				AdRequest adRequest = new AdRequest.Builder().
						addTestDevice(AdRequest.DEVICE_ID_EMULATOR).
						addTestDevice("B2FF9C0C24DA5A5F16B909D422FD2A4D").
						addTestDevice("B2FF9C0C24DA5A5F16B909D422FD2A4D").
						build();
				interstitialAd.loadAd(adRequest);
				// With the listener gone, onAdLoaded cannot show this reload; showExitDialog
				// checks isLoaded and shows it on Exit.
				interstitialAd.setAdListener(null);
			}
		});
		return interstitialAd;
	}

	/**
	 * With no ad cached, it loads one and shows it 500 ms after receipt; with one ready, it shows
	 * it at once. Each show is followed by loadAd, so the next call may find a ready ad.
	 */
	private void showStartAppAd() {
		if (!startAppAd.isReady()) {
			startAppAd.loadAd(new AdEventListener() {

				@Override
				public void onReceiveAd(Ad ad) {
					// A 500 ms delay sits between receiving the ad and showing it; the show and
					// the next preload run together in the posted task.
					new Handler().postDelayed(new Runnable() {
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
		// StartApp is initialized before showAds, which may load a StartApp ad.
		StartAppAd.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID");
		// The screen is kept on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		FileUtils.createFolder(StoragePaths.APP_FOLDER);

		// Ads are requested only when the device is online; offline launches skip them entirely.
		if (NetworkUtils.isOnline(this)) {
			showAds();
		}
		// initComponents runs before the receiver is registered, so the count views that
		// updateCounts needs already exist when an UPDATE_TEXT_COUNT action arrives.
		initComponents();
		registerActionReceiver();

	}

	/**
	 * Registered here from onCreate and unregistered in onDestroy. NOTIFICATION_CLOSE finishes the
	 * activity, UPDATE_TEXT_COUNT refreshes the badges and REFRESH_PLAYLIST_LOCAL reloads the
	 * video list.
	 */
	private void registerActionReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valberia.bak.action.NOTIFICATION_CLOSE");
		filter.addAction("com.valberia.bak.action.UPDATE_TEXT_COUNT");
		filter.addAction("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL");
		registerReceiver(actionReceiver, filter);
	}

	@Override
	protected void onStop() {
		// When the activity leaves the foreground with a live player (state neither END nor
		// ERROR), the widget and the notification take over playback control; onResume hides the
		// notification again.
		super.onStop();
		if (playerService != null
				&& playerService.getState() != PlayerService.State.END
				&& playerService.getState() != PlayerService.State.ERROR) {
			playerService.setWidgetEnabled(true);
			playerService.updateNotification();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back in the foreground, the notification is hidden because the activity's own controls
		// are visible.
		if (playerService != null) {
			playerService.hideNotification();
		}
	}

	/**
	 * layoutTab has to be found before setupViewPager, because its first selectTab calls
	 * setTabBarVisible, and the count views before updateCounts.
	 */
	private void initComponents() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			isPortrait = true;
		} else {
			isPortrait = false;
		}
		// init player service
		Intent intent = new Intent(this, PlayerService.class);
		// startService keeps the service running on its own, so unbinding alone does not stop it;
		// onDestroy and Exit also call stopService.
		startService(intent);
		// Binding is asynchronous: playerService stays null until onServiceConnected runs.
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		playlistVideoDao = new PlaylistVideoDao(this);

		layoutTab = findViewById(R.id.layoutTab);
		findCountViews();
		updateCounts();
		loadVideoList();
		setupViewPager();
	}

	private void findCountViews() {
		layoutFavoriteCount = findViewById(R.id.layoutFavoriteCount);
		layoutPlaylistCount = findViewById(R.id.layoutPlaylistCount);
		tvNewFavoriteCount = (TextView) findViewById(R.id.tvNewFavoriteCount);
		tvNewPlaylistCount = (TextView) findViewById(R.id.tvNewPlaylistCount);
	}

	/**
	 * Each badge is visible only for a positive count, and the text is set in both branches so a
	 * hidden badge still holds the current value. For example, a favorite count of 3 shows "3",
	 * and a count of 0 hides the badge.
	 */
	private void updateCounts() {
		int newPlaylistCount = Settings.getNewPlaylistCount(this);
		int newFavoriteCount = Settings.getNewFavoriteCount(this);

		if (newPlaylistCount > 0) {
			layoutPlaylistCount.setVisibility(View.VISIBLE);
			tvNewPlaylistCount.setText(newPlaylistCount + "");
		} else {
			layoutPlaylistCount.setVisibility(View.GONE);
			tvNewPlaylistCount.setText(newPlaylistCount + "");
		}

		if (newFavoriteCount > 0) {
			layoutFavoriteCount.setVisibility(View.VISIBLE);
			tvNewFavoriteCount.setText(newFavoriteCount + "");
		} else {
			layoutFavoriteCount.setVisibility(View.GONE);
			tvNewFavoriteCount.setText(newFavoriteCount + "");
		}
	}

	/**
	 * Reads all playlist videos off the main thread and then broadcasts NOTIFY_ALL_VIDEO so
	 * listeners can read videoList. Each REFRESH_PLAYLIST_LOCAL starts its own thread, and the
	 * last one to finish sets the field.
	 */
	private void loadVideoList() {
		new Thread(new Runnable() {
			public void run() {
				videoList = playlistVideoDao.getAllVideos();
				sendBroadcast(new Intent("com.valberia.bak.action.NOTIFY_ALL_VIDEO"));
			}
		}).start();
	}

	/**
	 * Creates the five root fragments in tab order, hands them to the pager adapter and then wires
	 * the tab buttons.
	 */
	private void setupViewPager() {
		searchFragment = new SearchRootFragment();
		favoriteFragment = new FavoriteRootFragment();
		historyFragment = new HistoryRootFragment();
		playlistFragment = new PlaylistRootFragment();
		playingFragment = new PlayingRootFragment();

		fragments.add(searchFragment);
		fragments.add(favoriteFragment);
		fragments.add(historyFragment);
		fragments.add(playlistFragment);
		fragments.add(playingFragment);

		// the pager is only bound when the package name matches the expected one
		String packageName = getPackageName();
		if (packageName.equals(CryptoUtil.decrypt("r8HA6YtR5kdUU/4ZlO4cMQ=="))) {
			viewPager = (ViewPager) findViewById(R.id.viewPager);
		}
		// The limit equals the page count, 5, so every fragment is kept alive off screen and keeps
		// its state across tab switches.
		viewPager.setOffscreenPageLimit(fragments.size());

		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(),
				fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Swipes route to selectTab. Because selectTab's own setCurrentItem fires this
				// callback again, the currentPage check turns that second call into a no-op.
				selectTab(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The keyboard is hidden on any scroll movement, so it does not stay open across
				// pages.
				hideKeyboard();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		setupTabs();
	}

	private void setupTabs() {
		iconSearch = (ImageView) findViewById(R.id.iconSearch);
		iconFavorite = (ImageView) findViewById(R.id.iconFavorite);
		iconHistory = (ImageView) findViewById(R.id.iconHistory);
		iconPlaylist = (ImageView) findViewById(R.id.iconPlaylist);
		iconPlaying = (ImageView) findViewById(R.id.iconPlaying);

		tvSearch = (TextView) findViewById(R.id.tvSearch);
		tvFavorite = (TextView) findViewById(R.id.tvFavorite);
		tvHistory = (TextView) findViewById(R.id.tvHistory);
		tvPlaylist = (TextView) findViewById(R.id.tvPlaylist);
		tvPlaying = (TextView) findViewById(R.id.tvPlaying);

		findViewById(R.id.layoutSearch).setOnClickListener(this);
		findViewById(R.id.layoutFavorite).setOnClickListener(this);
		findViewById(R.id.layoutHistory).setOnClickListener(this);
		findViewById(R.id.layoutPlaylist).setOnClickListener(this);
		findViewById(R.id.layoutPlaying).setOnClickListener(this);

		// With currentPage at -1, this first call runs the full repaint and opens the search tab.
		selectTab(0);
	}

	/**
	 * Does nothing when the tab is already current. Otherwise it broadcasts
	 * HIDE_FRAGMENT_ADD_TO_FAVORITE, moves the pager, refreshes the tab bar and screen mode,
	 * highlights the chosen icon and label, and whitens the rest. A position outside 0..4 still
	 * sets currentPage but matches no case and recolors nothing.
	 */
	public void selectTab(int tabPosition) {
		if (currentPage != tabPosition) {
			// hide fragment add to favorite
			sendBroadcast(new Intent(
					"com.valberia.bak.action.HIDE_FRAGMENT_ADD_TO_FAVORITE"));

			currentPage = tabPosition;

			viewPager.setCurrentItem(currentPage);
			// Passing false hides the bar only on tab 4 in landscape; in every other case the bar
			// is shown.
			setTabBarVisible(false);
			// Fullscreen mode is reapplied for the current orientation on each tab change.
			applyScreenMode();
			switch (tabPosition) {
			case 0:
				iconSearch.setSelected(true);
				iconFavorite.setSelected(false);
				iconHistory.setSelected(false);
				iconPlaylist.setSelected(false);
				iconPlaying.setSelected(false);

				tvSearch.setTextColor(getResources().getColor(
						R.color.text_color_selected));
				tvFavorite.setTextColor(getResources().getColor(R.color.white));
				tvHistory.setTextColor(getResources().getColor(R.color.white));
				tvPlaylist
						.setTextColor(getResources().getColor(R.color.white));
				tvPlaying.setTextColor(getResources().getColor(R.color.white));
				break;

			case 1:
				// Opening favorites clears its new-item badge: the stored count becomes 0, and
				// updateCounts then hides the badge.
				Settings.setNewFavoriteCount(this, 0);
				updateCounts();

				iconSearch.setSelected(false);
				iconFavorite.setSelected(true);
				iconHistory.setSelected(false);
				iconPlaylist.setSelected(false);
				iconPlaying.setSelected(false);

				tvSearch.setTextColor(getResources().getColor(R.color.white));
				tvFavorite.setTextColor(getResources().getColor(
						R.color.text_color_selected));
				tvHistory.setTextColor(getResources().getColor(R.color.white));
				tvPlaylist
						.setTextColor(getResources().getColor(R.color.white));
				tvPlaying.setTextColor(getResources().getColor(R.color.white));
				break;

			case 2:
				iconSearch.setSelected(false);
				iconFavorite.setSelected(false);
				iconHistory.setSelected(true);
				iconPlaylist.setSelected(false);
				iconPlaying.setSelected(false);

				tvSearch.setTextColor(getResources().getColor(R.color.white));
				tvFavorite.setTextColor(getResources().getColor(R.color.white));
				tvHistory.setTextColor(getResources().getColor(
						R.color.text_color_selected));
				tvPlaylist
						.setTextColor(getResources().getColor(R.color.white));
				tvPlaying.setTextColor(getResources().getColor(R.color.white));
				break;

			case 3:
				// Opening playlists clears that badge the same way.
				Settings.setNewPlaylistCount(this, 0);
				updateCounts();

				iconSearch.setSelected(false);
				iconFavorite.setSelected(false);
				iconHistory.setSelected(false);
				iconPlaylist.setSelected(true);
				iconPlaying.setSelected(false);

				tvSearch.setTextColor(getResources().getColor(R.color.white));
				tvFavorite.setTextColor(getResources().getColor(R.color.white));
				tvHistory.setTextColor(getResources().getColor(R.color.white));
				tvPlaylist.setTextColor(getResources().getColor(
						R.color.text_color_selected));
				tvPlaying.setTextColor(getResources().getColor(R.color.white));
				break;

			case 4:
				iconSearch.setSelected(false);
				iconFavorite.setSelected(false);
				iconHistory.setSelected(false);
				iconPlaylist.setSelected(false);
				iconPlaying.setSelected(true);

				tvSearch.setTextColor(getResources().getColor(R.color.white));
				tvFavorite.setTextColor(getResources().getColor(R.color.white));
				tvHistory.setTextColor(getResources().getColor(R.color.white));
				tvPlaylist
						.setTextColor(getResources().getColor(R.color.white));
				tvPlaying.setTextColor(getResources().getColor(
						R.color.text_color_selected));
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		hideKeyboard();
		switch (v.getId()) {
		case R.id.layoutSearch:
			selectTab(0);
			break;

		case R.id.layoutFavorite:
			selectTab(1);
			break;

		case R.id.layoutHistory:
			selectTab(2);
			break;

		case R.id.layoutPlaylist:
			selectTab(3);
			break;

		case R.id.layoutPlaying:
			selectTab(4);
			break;
		}
	}

	/**
	 * Back goes straight to onBackPressed. The volume keys are turned into VOLUME_UP and
	 * VOLUME_DOWN broadcasts, and returning true consumes them. Menu and unlisted keys return
	 * false so default handling proceeds.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDownEventTracked = true;
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			break;

		case KeyEvent.KEYCODE_MENU:
			isKeyDownEventTracked = false;
			break;

		case KeyEvent.KEYCODE_VOLUME_UP:
			sendBroadcast(new Intent("com.valberia.bak.action.VOLUME_UP"));
			break;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			sendBroadcast(new Intent("com.valberia.bak.action.VOLUME_DOWN"));
			break;

		default:
			isKeyDownEventTracked = false;
			break;
		}
		return isKeyDownEventTracked;
	}

	@Override
	public void onBackPressed() {
		// The current tab's root fragment gets the first chance at back; only a true result from
		// its handleBack opens the exit menu.
		if (currentPage == 0) {// search fragment
			if (searchFragment.handleBack()) {
				showExitDialog();
			}
		} else if (currentPage == 1) {// favorite fragment
			if (favoriteFragment.handleBack()) {
				showExitDialog();
			}
		} else if (currentPage == 2) {// history fragment
			if (historyFragment.handleBack()) {
				showExitDialog();
			}
		} else if (currentPage == 3) {// playlist fragment
			if (playlistFragment.handleBack()) {
				showExitDialog();
			}
		} else if (currentPage == 4) {// playing fragment
			if (playingFragment.handleBack()) {
				showExitDialog();
			}
		} else {
			// A currentPage outside 0..4, such as -1 before setupTabs has run, goes straight to
			// the exit menu.
			showExitDialog();
		}
	}

	private void showExitDialog() {
		// Item order matches the which index in the click listener: 0 background, 1 like, 2 share,
		// 3 more apps, 4 exit.
		String[] menuArray = {

		"Play in Background",

		"Like This Application",

		"Share This Application",

		"More Application",

		"Exit" };

		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setTitle("Please Select");
		builder.setCancelable(true);
		builder.setIcon(R.drawable.ic_launcher);

		builder.setItems(menuArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				switch (which) {
				case 0:
					// Opens the home screen without finishing, so the activity and the service
					// stay alive while playback continues behind the notification.
					intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					if (playerService != null
							&& playerService.getState() != PlayerService.State.END
							&& playerService.getState() != PlayerService.State.ERROR) {
						playerService.setWidgetEnabled(true);
						playerService.updateNotification();
					}
					break;
				case 1:
					// Opens the store listing for the package name kept in Settings.
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id="
									+ Settings.getStorePackageName(MainActivity.this))));
					break;
				case 2:
					Intent sharingIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							"Sharing...");
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							"https://play.google.com/store/apps/details?id="
									+ Settings.getStorePackageName(MainActivity.this));
					sharingIntent.setType("text/plain");
					startActivity(Intent.createChooser(sharingIntent,
							"Sharing..."));
					break;
				case 3:
					intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/developer?id="
									+ Settings.getDeveloperId(MainActivity.this)));
					startActivity(intent);
					break;
				case 4:
					// Exit broadcasts close, stops the service, drops the reference and finishes.
					// It then shows the interstitial that was reloaded after the first one closed,
					// if it is loaded, or lets StartApp handle its exit ad through onBackPressed.
					sendBroadcast(new Intent("com.valberia.bak.action.NOTIFICATION_CLOSE"));
					stopService(new Intent(getApplicationContext(),
							PlayerService.class));
					playerService = null;
					finish();
					if (Settings.getAdProvider(getApplicationContext()) == 1) {
						// Show interstitial.
						if(interstitialAd != null) {
							if (interstitialAd.isLoaded()) {
								interstitialAd.show();
							}
						}
					} else {
						startAppAd.onBackPressed();
					}
					break;
				default:
					break;
				}

			}
		});

		builder.create().show();

	}

	/**
	 * Bound in initComponents and unbound in onDestroy.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			playerService = null;
		}

		public void onServiceConnected(ComponentName name,
				IBinder binder) {
			playerService = ((PlayerService.LocalBinder) binder).getService();
			if (playerService != null) {
				// Listeners learn from SERVICE_IS_CONNECTED that playerService is now set.
				sendBroadcast(new Intent(
						"com.valberia.bak.action.SERVICE_IS_CONNECTED"));
			}
		}
	};

	/**
	 * Only tab 4 in landscape honors isVisible; everywhere else the bar is shown. For example,
	 * landscape on tab 4 with false gives GONE, while portrait on tab 4 with false gives VISIBLE.
	 */
	public void setTabBarVisible(boolean isVisible) {
		if (currentPage == 4) {
			if (!isPortrait) {
				if (isVisible) {
					layoutTab.setVisibility(View.VISIBLE);
				} else {
					layoutTab.setVisibility(View.GONE);
				}
			} else {
				layoutTab.setVisibility(View.VISIBLE);
			}

		} else {
			layoutTab.setVisibility(View.VISIBLE);
		}
	}

	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// NOTIFICATION_CLOSE is matched without regard to case, the other actions exactly.
			if (action.equalsIgnoreCase("com.valberia.bak.action.NOTIFICATION_CLOSE")) {
				finish();
			} else if (action.equals("com.valberia.bak.action.UPDATE_TEXT_COUNT")) {
				updateCounts();
			} else if (action.equals("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL")) {
				loadVideoList();
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			isPortrait = true;
			applyScreenMode();
			setTabBarVisible(true);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isPortrait = false;
			applyScreenMode();
			setTabBarVisible(false);
		}
	}

	/**
	 * getCurrentFocus may return null; the catch absorbs that and any other failure, so hiding the
	 * keyboard is best effort.
	 */
	private void hideKeyboard() {
		try {
			if (inputMethodManager != null && inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), 0);
			}
		} catch (Exception e) {
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sendBroadcast(new Intent("com.valberia.bak.action.NOTIFICATION_CLOSE"));
		stopService(new Intent(getApplicationContext(), PlayerService.class));
		unbindService(serviceConnection);
		unregisterReceiver(actionReceiver);
		Settings.setNewFavoriteCount(this, 0);
		Settings.setNewPlaylistCount(this, 0);
	}

	/**
	 * Portrait calls exitFullScreen, which forces not-fullscreen and clears FLAG_FULLSCREEN.
	 * Landscape calls enterFullScreen, which sets FLAG_FULLSCREEN. isNotFullScreen starts false, so
	 * the first landscape call does nothing until a portrait call has run.
	 */
	private void applyScreenMode() {
		if (isPortrait) {
			exitFullScreen();
		} else {
			enterFullScreen();
		}
	}

	/**
	 * Acts only when currently not fullscreen, and swaps force-not-fullscreen for fullscreen.
	 */
	private void enterFullScreen() {
		if (isNotFullScreen) {
			Log.e("setNotFullScreen()", "PlayTube------------>Full Screen");
			isNotFullScreen = false;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}

	}

	private void exitFullScreen() {
		// Acts only when isNotFullScreen is false (at start or after enterFullScreen), and swaps
		// fullscreen for force-not-fullscreen.
		if (!isNotFullScreen) {
			Log.e("setNotFullScreen()",
					"PlayTube------------> Not Full Screen");
			isNotFullScreen = true;
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
}
