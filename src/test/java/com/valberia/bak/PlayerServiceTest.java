/*
 * Drives PlayerService and MainActivity end to end under Robolectric. Stream lookups are answered
 * by a local TestServer, and playable addresses are registered with ShadowMediaPlayer. setUp makes
 * the info reply list a low and a high tier and registers only the high stream, so the chosen data
 * source shows which tier won. Tests start playback with setPlaylist and wait for state changes
 * with await, which idles the main looper between short sleeps. They then check effects through
 * broadcast intents, the service's player read by reflection, the video database and the posted
 * notification; notification taps are handed back to the same service instance.
 */
package com.valberia.bak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.util.Settings;
import com.valberia.bak.util.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** PlayerService and the Playing tab, with stream addresses from the test's own server. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

	/** The hidden info-page address (getQualityUrls, getHdSdUrls) and the hd/sd form address. */
	static final String INFO = YoutubeApiTest.INFO;
	/**
	 * Used by the error test, where the info reply has no stream map and the sd address comes from
	 * this form instead.
	 */
	static final String HD_SD = YoutubeApiTest.HDSD;
	/**
	 * Duration in milliseconds given to every registered stream; finishVideo advances the main
	 * clock 100 ms past it so playback completes.
	 */
	static final int LENGTH = 5000;

	private final Application app = RuntimeEnvironment.getApplication();
	private TestServer server;
	private String high;
	private PlayerService service;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		high = server.url("/stream/high.mp4");
		// the low tier comes first, the high one must still win; the low address is never playable
		server.serve("/info", "status=ok&url_encoded_fmt_stream_map="
				+ stream(server.url("/stream/low.mp4"), "small") + "%2C" + stream(high, "hd720") + "&x=1");
		// The %s takes the video id, which the first test checks as video_id=v1 in the first
		// request.
		ShadowCryptoUtil.point(INFO, server.url("/info?video_id=%s"));
		// Only the high address is registered as playable media, with a 5000 ms length.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(high), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		// Created but never started through the framework; tests call its methods, and later
		// onStartCommand, directly.
		service = Robolectric.buildService(PlayerService.class).create().get();
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** One entry of the stream map as the info reply encodes it. */
	private static String stream(String url, String quality) throws Exception {
		// Each pair is encoded, then the whole entry is encoded again, because the entry is itself
		// the value of url_encoded_fmt_stream_map in the reply; the %2C in setUp joins two entries
		// with an encoded comma.
		return URLEncoder.encode("url=" + URLEncoder.encode(url, "UTF-8") + "&quality=" + quality
				+ "&type=" + URLEncoder.encode("video/mp4", "UTF-8"), "UTF-8");
	}

	private static VideoYoutube video(String id, String title) {
		VideoYoutube video = new VideoYoutube();
		video.setVideoId(id);
		video.setTitle(title);
		return video;
	}

	/**
	 * The index given to setPlaylist picks where playback starts: 0 is First, 1 is Second.
	 */
	private static final List<VideoYoutube> LIST = Arrays.asList(video("v1", "First"), video("v2", "Second"));

	private static void await(Callable<Boolean> condition) throws Exception {
		// Up to 100 rounds of 50 ms, about 5 s; the final idle and assert make a timeout fail the
		// test instead of returning quietly.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.call());
	}

	private void awaitState(PlayerService.State state) throws Exception {
		await(() -> service.getState() == state);
	}

	private MediaPlayer player() {
		// Reads the private field by name, so renaming it in PlayerService breaks these tests.
		return ReflectionHelpers.getField(service, "mediaPlayer");
	}

	private String lastTitle() {
		String title = null;
		// Broadcasts accumulate for the whole test, so the last matching one holds the current
		// title; null if none was sent.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.valberia.bak.action.UPDATE_TITLE".equals(intent.getAction())) {
				title = intent.getStringExtra("title");
			}
		}
		return title;
	}

	private boolean sent(String action) {
		// True if the action was broadcast at any point during the test, not only since the last
		// check.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (("com.valberia.bak.action." + action).equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	private void finishVideo() {
		// Advances the looper clock rather than sleeping, so the shadow player reaches its end and
		// fires completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
	}

	@Test
	public void handedListPlaysBestTierAndIsRecordedInHistory() throws Exception {
		service.setPlaylist(LIST, 0);
		// The state is already LOADING right after the call, before any lookup has answered.
		assertEquals(PlayerService.State.LOADING, service.getState());
		awaitState(PlayerService.State.PLAYING);
		// The high address wins although the low tier is listed first in the reply.
		assertEquals(DataSource.toDataSource(high), shadowOf(player()).getDataSource());
		assertTrue(player().isPlaying());
		assertEquals("First", lastTitle());
		assertTrue(server.requests.get(0).contains("video_id=v1"));

		PlaylistVideoDao dao = new PlaylistVideoDao(app);
		// The DAO is polled until v1's history counter is above zero and UPDATE_HISTORY has been
		// broadcast.
		await(() -> dao.getVideo("v1") != null && dao.getVideo("v1").getHistory() > 0 && sent("UPDATE_HISTORY"));
		assertTrue(sent("REFRESH_PLAYLIST_LOCAL"));
	}

	@Test
	public void completionPlaysNextAndEndsAfterLastPreviousGoesBack() throws Exception {
		service.setPlaylist(LIST, 0);
		awaitState(PlayerService.State.PLAYING);
		// Completing First moves on to Second without any call from the test.
		finishVideo();
		awaitState(PlayerService.State.PLAYING);
		assertEquals("Second", lastTitle());

		service.previous();
		awaitState(PlayerService.State.PLAYING);
		assertEquals("First", lastTitle());
		service.next();
		awaitState(PlayerService.State.PLAYING);
		assertEquals("Second", lastTitle());

		finishVideo();
		// After the last video, completion ends playback with no waiting, stops the player and
		// broadcasts STATUS_STOP.
		assertEquals(PlayerService.State.END, service.getState());
		assertFalse(player().isPlaying());
		assertTrue(sent("STATUS_STOP"));
	}

	@Test
	public void noAddressOrPlayerErrorIsErrorAndLaterLookupsAreTried() throws Exception {
		// nothing decodes, as in a real run
		ShadowCryptoUtil.reset();
		// With no address routed, nothing playable is found, so the service reports ERROR along
		// with a SHOW_MESSAGE broadcast.
		service.setPlaylist(LIST, 0);
		awaitState(PlayerService.State.ERROR);
		assertTrue(sent("SHOW_MESSAGE"));

		// the info reply has no stream map, the hd/sd form gives only sd
		String sd = server.url("/stream/sd.mp4");
		// The empty hd value in the JSON leaves sd as the only choice, which the data source check
		// confirms.
		server.serve("/info", "status=fail").serve("/hdsd", "{\"hd\":\"\",\"sd\":\"" + sd + "\"}");
		ShadowCryptoUtil.point(INFO, server.url("/info?video_id=%s"));
		ShadowCryptoUtil.point(HD_SD, server.url("/hdsd"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sd), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		// Starting at index 1 plays Second, so a new lookup is still tried after the earlier
		// error.
		service.setPlaylist(LIST, 1);
		awaitState(PlayerService.State.PLAYING);
		assertEquals(DataSource.toDataSource(sd), shadowOf(player()).getDataSource());
		// The failed info reply is sent to the hd/sd form as its content field.
		assertTrue(server.posts.get(0).startsWith("content=status%3Dfail"));

		// A player error switches the state to ERROR synchronously, without any idling.
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(PlayerService.State.ERROR, service.getState());
	}

	@Test
	public void cacheModeOneSavesMarksAndThenPlaysTheFile() throws Exception {
		// A known byte pattern served at the high address, so the saved file can be compared byte
		// for byte.
		byte[] bytes = new byte[20000];
		Arrays.fill(bytes, (byte) 7);
		server.serve("/stream/high.mp4", bytes);
		// Cache mode 1 must already be the setting here, since the test sets nothing.
		assertEquals(1, Settings.getCacheMode(app));
		// The file is named after the video id; registering it lets the shadow player play the
		// saved copy.
		String path = StoragePaths.cacheDir + "v1.mp4";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));

		service.setPlaylist(LIST, 0);
		awaitState(PlayerService.State.PLAYING);
		assertEquals(DataSource.toDataSource(path), shadowOf(player()).getDataSource());
		assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
		// Cache state 1 is recorded for v1 once the file is saved.
		assertEquals(1, new PlaylistVideoDao(app).getVideo("v1").getCacheState());
		assertTrue(sent("UPDATE_DOWNLOAD_STATUS"));

		// next time: from the file, without asking the server
		int requests = server.requests.size();
		// The same data source with an unchanged request count means the file was played with no
		// lookup or download.
		service.setPlaylist(LIST, 0);
		awaitState(PlayerService.State.PLAYING);
		assertEquals(DataSource.toDataSource(path), shadowOf(player()).getDataSource());
		assertEquals(requests, server.requests.size());
	}

	/** MainActivity with this test's service bound to it. */
	private ActivityController<MainActivity> startActivity() throws Exception {
		// Makes bindService hand MainActivity this test's service binder, so the activity and the
		// test share one instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
				service.onBind(null));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().playerService == service);
		// Each call removes one recorded start; emptying the queue leaves tap() to see only the
		// intent the notification sends.
		while (shadowOf(app).getNextStartedService() != null) {
			// MainActivity's own start
		}
		service.setPlaylist(LIST, 0);
		awaitState(PlayerService.State.PLAYING);
		return controller;
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// Returns the newest posted notification, or null when there is none.
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	private View notificationView() {
		// Inflates the expanded RemoteViews into a throwaway parent so their buttons and texts can
		// be read and clicked.
		return notification().bigContentView.apply(app, new FrameLayout(app));
	}

	/** Taps a button of the notification's expanded view and hands the service what it started. */
	private void tap(int button) {
		notificationView().findViewById(button).performClick();
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull(intent);
		service.onStartCommand(intent, 0, 1);
	}

	@Test
	public void notificationAppearsOnStopAndItsButtonsAct() throws Exception {
		ActivityController<MainActivity> controller = startActivity();
		// No notification while the activity is in front; one is posted once the activity is
		// stopped.
		assertEquals(null, notification());
		controller.pause().stop();
		assertNotNull(notification());

		// Play toggles, so tapping it while playing pauses.
		tap(R.id.btnPlay);
		assertEquals(PlayerService.State.PAUSED, service.getState());
		tap(R.id.btnNext);
		awaitState(PlayerService.State.PLAYING);
		assertEquals("Second", lastTitle());
		// The notification is rebuilt with the new title.
		assertEquals("Second", ((TextView) notificationView().findViewById(R.id.tvTitle)).getText().toString());
		tap(R.id.btnPrevious);
		awaitState(PlayerService.State.PLAYING);
		assertEquals("First", lastTitle());

		// Close ends playback, removes the notification and, after idling, finishes the activity.
		tap(R.id.btnClose);
		assertEquals(PlayerService.State.END, service.getState());
		assertEquals(null, notification());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void playingTabControlsReachThePlayer() throws Exception {
		MainActivity activity = startActivity().get();
		// Selecting the Playing tab shows playingFragment, which is read by reflection.
		activity.findViewById(R.id.layoutPlaying).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View tab = ((Fragment) ReflectionHelpers.getField(activity, "playingFragment")).getView();
		assertEquals("First", ((TextView) tab.findViewById(R.id.tvTitle)).getText().toString());

		tab.findViewById(R.id.btnPlayPause).performClick();
		assertFalse(player().isPlaying());
		// a 4:3 video fits the height of the space, then a 16:9 one its width
		ReflectionHelpers.setField(shadowOf(player()), "videoWidth", 640);
		ReflectionHelpers.setField(shadowOf(player()), "videoHeight", 480);
		SeekBar seekBar = (SeekBar) tab.findViewById(R.id.seekbar);
		seekBar.setProgress(3000);
		// The stop-tracking callback is invoked directly, as a finished drag would, and leads to
		// the seek checked below.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3000, player().getCurrentPosition());
		tab.findViewById(R.id.btnPlayPause).performClick();
		assertTrue(player().isPlaying());
		shadowOf(Looper.getMainLooper()).idle();
		View video = tab.findViewById(R.id.videoView), space = (View) video.getParent();
		// A 4:3 video fills the height: width = height × 4 / 3, so a 300-pixel-high space gives
		// 400x300.
		assertEquals(space.getHeight() * 4 / 3 + "x" + space.getHeight(), video.getWidth() + "x" + video.getHeight());
		// Sizes for the next video, 16:9.
		ReflectionHelpers.setField(shadowOf(player()), "videoWidth", 1280);
		ReflectionHelpers.setField(shadowOf(player()), "videoHeight", 720);

		tab.findViewById(R.id.btnNext).performClick();
		awaitState(PlayerService.State.PLAYING);
		assertEquals("Second", ((TextView) tab.findViewById(R.id.tvTitle)).getText().toString());
		// A 16:9 video fills the width: height = width × 9 / 16, so a 480-pixel-wide space gives
		// 480x270.
		assertEquals(space.getWidth() + "x" + space.getWidth() * 9 / 16, video.getWidth() + "x" + video.getHeight());

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// Volume up in the activity raises the music stream by one step, from 5 to 6.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void playInBackgroundKeepsPlaybackAndShowsNotification() throws Exception {
		MainActivity activity = startActivity().get();
		// Back opens a choice dialog, and item 0 is chosen.
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();

		// The activity goes home instead of finishing, playback continues and the notification is
		// posted.
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(activity.isFinishing());
		assertEquals(PlayerService.State.PLAYING, service.getState());
		assertTrue(player().isPlaying());
		assertNotNull(notification());
	}
}
