/*
 * Mirrors the player service on screen. initViews binds the views, hooks the surface callback and
 * registers one receiver for the service's broadcasts, and onDestroyView unregisters it. The
 * receiver drives the title, status, times, seek bar and play/pause icon, while taps and seek
 * releases go straight to PlayerService. surfaceHolder keeps the surface so it can be handed over
 * whether the surface or the service connection comes first. userSeeking keeps the user's drag
 * apart from the service's position updates.
 */
package com.valberia.bak.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valberia.bak.MainActivity;
import com.valberia.bak.PlayerService;
import com.valberia.bak.R;
import com.valberia.bak.util.TimeFormatter;
import com.valberia.bak.widget.AspectRatioVideoView;

/**
 * The Playing tab: the current video of PlayerService on its surface, with title, position,
 * duration, seek bar, previous, play/pause and next. It follows the service's broadcasts and
 * turns MainActivity's VOLUME_UP / VOLUME_DOWN into volume changes.
 */
public class PlayingRootFragment extends BaseFragment implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, SurfaceHolder.Callback {

	private TextView tvTitle, tvDownloadStatus, tvCurrentDuration, tvTotalDuration;
	private SeekBar seekBar;
	private ImageView btnPlayPause;
	private AudioManager audioManager;
	private SurfaceHolder surfaceHolder;
	private AspectRatioVideoView videoView;
	/**
	 * True from touch down to release on the seek bar. During that time SEEKBAR broadcasts leave
	 * the bar alone and the time label follows the finger.
	 */
	private boolean userSeeking = false;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_playing;
	}

	@Override
	protected void initViews(View view) {
		videoView = (AspectRatioVideoView) view.findViewById(R.id.videoView);
		videoView.getHolder().addCallback(this);

		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvDownloadStatus = (TextView) view.findViewById(R.id.tvDownloadStatus);
		tvCurrentDuration = (TextView) view.findViewById(R.id.tvCurrentDuration);
		tvTotalDuration = (TextView) view.findViewById(R.id.tvTotalDuration);
		seekBar = (SeekBar) view.findViewById(R.id.seekbar);
		btnPlayPause = (ImageView) view.findViewById(R.id.btnPlayPause);

		seekBar.setOnSeekBarChangeListener(this);
		btnPlayPause.setOnClickListener(this);
		view.findViewById(R.id.btnPrevious).setOnClickListener(this);
		view.findViewById(R.id.btnNext).setOnClickListener(this);

		// Used by the VOLUME_UP and VOLUME_DOWN branches of the receiver, which change the music
		// stream and show the system volume UI.
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		registerReceiver();
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valberia.bak.action.SERVICE_IS_CONNECTED");
		filter.addAction("com.valberia.bak.action.UPDATE_TITLE");
		filter.addAction("com.valberia.bak.action.UPDATE_DOWNLOAD_STATUS");
		filter.addAction("com.valberia.bak.action.UPDATE_BUFFER");
		filter.addAction("com.valberia.bak.action.SEEKBAR");
		filter.addAction("com.valberia.bak.action.STATUS_LOADING");
		filter.addAction("com.valberia.bak.action.STATUS_PLAY");
		filter.addAction("com.valberia.bak.action.STATUS_PAUSE");
		filter.addAction("com.valberia.bak.action.STATUS_STOP");
		filter.addAction("com.valberia.bak.action.SHOW_MESSAGE");
		filter.addAction("com.valberia.bak.action.VOLUME_UP");
		filter.addAction("com.valberia.bak.action.VOLUME_DOWN");
		activity.registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with registerReceiver in initViews, which runs again for a new view.
		activity.unregisterReceiver(receiver);
	}

	/**
	 * Nothing on this screen is ever left open, so back always goes on to the exit dialog.
	 */
	public boolean handleBack() {
		return true;
	}

	private PlayerService getPlayerService() {
		return ((MainActivity) activity).playerService;
	}

	@Override
	public void onClick(View v) {
		// With no service connected yet, every button tap is ignored.
		PlayerService service = getPlayerService();
		if (service == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.btnPlayPause:
			service.playPause();
			break;
		case R.id.btnPrevious:
			service.previous();
			break;
		case R.id.btnNext:
			service.next();
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		if (userSeeking) {
			// Shows the dragged position in the service's units, since the bar's max is the
			// duration from STATUS_PLAY or SEEKBAR.
			tvCurrentDuration.setText(TimeFormatter.format(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		userSeeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		// Cleared before seeking so the next SEEKBAR broadcast moves the bar again. The seek is
		// sent once, on release, not for every step of the drag.
		userSeeking = false;
		if (getPlayerService() != null) {
			getPlayerService().seekTo(bar.getProgress());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Kept for the SERVICE_IS_CONNECTED branch, which hands this surface to a service that
		// connects later.
		surfaceHolder = holder;
		if (getPlayerService() != null) {
			getPlayerService().setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so a later SERVICE_IS_CONNECTED does not hand over a destroyed surface, and the
		// service is detached from it right away.
		surfaceHolder = null;
		if (getPlayerService() != null) {
			getPlayerService().setDisplay(null);
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts from registerReceiver arrive on the UI thread, so the views can be set
			// directly. An action that matches no branch does nothing.
			String action = intent.getAction();

			if (action.equals("com.valberia.bak.action.SERVICE_IS_CONNECTED")) {
				// The surface may have come before the service.
				if (surfaceHolder != null) {
					getPlayerService().setDisplay(surfaceHolder);
				}
			} else if (action.equals("com.valberia.bak.action.UPDATE_TITLE")) {
				// A new video starts from zero: both times, the played bar and the buffered bar
				// reset until STATUS_PLAY and SEEKBAR fill them in.
				tvTitle.setText(intent.getStringExtra("title"));
				tvCurrentDuration.setText(TimeFormatter.format(0));
				tvTotalDuration.setText(TimeFormatter.format(0));
				seekBar.setProgress(0);
				seekBar.setSecondaryProgress(0);
			} else if (action.equals("com.valberia.bak.action.STATUS_LOADING")) {
				tvDownloadStatus.setText(R.string.player_loading);
				// While loading, the play icon shows, the same as on pause or stop.
				btnPlayPause.setImageResource(R.drawable.selector_nowplaying_play);
			} else if (action.equals("com.valberia.bak.action.UPDATE_DOWNLOAD_STATUS")) {
				tvDownloadStatus.setText(getString(R.string.player_caching, intent.getIntExtra("percent", 0)));
			} else if (action.equals("com.valberia.bak.action.UPDATE_BUFFER")) {
				// Percent of the bar's max, multiplied first so integer division keeps precision:
				// a max of 250000 and 37 percent give 9250000 / 100 = 92500.
				seekBar.setSecondaryProgress(seekBar.getMax() * intent.getIntExtra("percent", 0) / 100);
			} else if (action.equals("com.valberia.bak.action.STATUS_PLAY")) {
				int duration = intent.getIntExtra("duration", 0);
				tvDownloadStatus.setText("");
				tvTotalDuration.setText(TimeFormatter.format(duration));
				// The bar's range becomes the duration, so SEEKBAR positions and the seekTo on
				// release use the same scale.
				seekBar.setMax(duration);
				// A missing width or height extra arrives as 0.
				videoView.setVideoSize(intent.getIntExtra("width", 0), intent.getIntExtra("height", 0));
				// The pause icon shows while the video plays.
				btnPlayPause.setImageResource(R.drawable.selector_nowplaying_pause);
			} else if (action.equals("com.valberia.bak.action.SEEKBAR")) {
				if (!userSeeking) {
					// Max is set before progress, because SeekBar clamps progress to the current
					// max and a position past the old max would be cut short.
					seekBar.setMax(intent.getIntExtra("duration", 0));
					seekBar.setProgress(intent.getIntExtra("position", 0));
					tvCurrentDuration.setText(TimeFormatter.format(intent.getIntExtra("position", 0)));
				}
			} else if (action.equals("com.valberia.bak.action.STATUS_PAUSE")
					|| action.equals("com.valberia.bak.action.STATUS_STOP")) {
				tvDownloadStatus.setText("");
				btnPlayPause.setImageResource(R.drawable.selector_nowplaying_play);
			} else if (action.equals("com.valberia.bak.action.SHOW_MESSAGE")) {
				Toast.makeText(activity, intent.getStringExtra("message"), Toast.LENGTH_SHORT).show();
			} else if (action.equals("com.valberia.bak.action.VOLUME_UP")) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
						AudioManager.FLAG_SHOW_UI);
			} else if (action.equals("com.valberia.bak.action.VOLUME_DOWN")) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_SHOW_UI);
			}
		}
	};
}
