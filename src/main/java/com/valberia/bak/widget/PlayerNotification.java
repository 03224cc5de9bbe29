/*
 * Builds and posts one ongoing notification showing the current video's title, thumbnail and
 * play/pause state, whose close, previous, next and play buttons send actions to PlayerService.
 * loadThumbnailAndShow posts at once and posts again from a worker thread when the thumbnail
 * arrives. Both posts go through showNotification, which rebuilds the whole notification each
 * time. Every post uses the same id, so each replaces the last, and cancelNotification removes it.
 * The cached thumbnail and the request counter are shared between the caller's thread and the
 * download threads.
 */
package com.valberia.bak.widget;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.widget.RemoteViews;

import com.valberia.bak.MainActivityNoStream;
import com.valberia.bak.PlayerService;
import com.valberia.bak.R;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.util.BitmapLoader;

@SuppressLint("NewApi")
public class PlayerNotification {
	/**
	 * Fixed id for every notify and cancel call, so posts from this class replace one another
	 * instead of stacking.
	 */
	private static int notificationId = 1;

	public static boolean isShowing = false;

	private Bitmap thumbnail;
	private int lastState = -1;
	/** Raised on every call, so the download of an older call does not post over a newer one. */
	private volatile int request;
	private Context context;
	private NotificationManager notificationManager;

	public PlayerNotification(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Posts at once with whatever thumbnail is cached, which is null on the first call. It then
	 * fetches the image off the main thread and posts again only if the download returned a
	 * bitmap and no newer call came meanwhile.
	 */
	public void loadThumbnailAndShow(final VideoYoutube video,final boolean playing) {
		// The number is taken before posting so the worker can check it later: if another call
		// raised request meanwhile, id no longer matches and this download's post is dropped.
		final int id = ++request;
		showNotification(video, thumbnail,playing);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The result is stored in the shared field even when it is null, so the next
				// call's first post shows whatever this download returned, possibly for the
				// previous video.
				thumbnail = BitmapLoader.loadBitmap(String.format(
						"http://i1.ytimg.com/vi/%s/mqdefault.jpg",
						video.getVideoId()));
				if (thumbnail != null && id == request) {
					showNotification(video, thumbnail,playing);
				}
			}
		}).start();
	}

	public void showNotification(VideoYoutube video, Bitmap imgThumnail,boolean playing) {
		Intent nextIntent = new Intent(context, MainActivityNoStream.class);

		nextIntent.setAction(Intent.ACTION_MAIN);
		nextIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		/* define back stack */
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(MainActivityNoStream.class);
		stackBuilder.addNextIntent(nextIntent);

		// Tapping the notification body opens MainActivityNoStream; FLAG_UPDATE_CURRENT reuses the
		// PendingIntent for request code 100 and updates its extras.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context,100,nextIntent,PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.notification);
		// A pause icon shows while playing and a play icon otherwise, but the button always sends
		// the PLAY action, so the service decides what a press means.
		int resId=playing?R.drawable.selector_nowplaying_pause
				:R.drawable.selector_nowplaying_play;
		expandedView.setImageViewResource(R.id.btnPlay,resId);
		expandedView.setImageViewBitmap(R.id.imageView1, imgThumnail);
		expandedView.setTextViewText(R.id.tvTitle, video.getTitle());

		ComponentName componentName=new ComponentName(this.context,PlayerService.class);
		
		// Each button gets its own request code and action, and the component sends the intent to
		// PlayerService, so the four service PendingIntents stay separate.
		expandedView.setOnClickPendingIntent(R.id.btnClose,
				 PendingIntent.getService(context, 1, 
                     new Intent("com.valberia.bak.action.NOTIFICATION_CLOSE").setComponent(componentName), PendingIntent.FLAG_UPDATE_CURRENT));
		
		expandedView.setOnClickPendingIntent(R.id.btnPrevious,
				PendingIntent.getService(context, 2, 
                     new Intent("com.valberia.bak.action.NOTIFICATION_PREVIOUS").setComponent(componentName), PendingIntent.FLAG_UPDATE_CURRENT));
		
		expandedView.setOnClickPendingIntent(R.id.btnNext,
				 PendingIntent.getService(context, 3, 
                     new Intent("com.valberia.bak.action.NOTIFICATION_NEXT").setComponent(componentName), PendingIntent.FLAG_UPDATE_CURRENT));
		
		expandedView.setOnClickPendingIntent(R.id.btnPlay,
				PendingIntent.getService(context, 4, 
                     new Intent("com.valberia.bak.action.NOTIFICATION_PLAY").setComponent(componentName), PendingIntent.FLAG_UPDATE_CURRENT));
		
		// The collapsed view repeats the expanded view's setup from the same layout, except that
		// its title is parsed as HTML.
		RemoteViews collapsedView = new RemoteViews(context.getPackageName(), R.layout.notification);
		collapsedView.setImageViewResource(R.id.btnPlay,resId);
		collapsedView.setImageViewBitmap(R.id.imageView1, imgThumnail);
		collapsedView.setTextViewText(R.id.tvTitle, Html.fromHtml(video.getTitle()));
		
		collapsedView.setOnClickPendingIntent(R.id.btnClose,
				 PendingIntent.getService(context, 1, 
                     new Intent("com.valberia.bak.action.NOTIFICATION_CLOSE").setComponent(componentName), PendingIntent.FLAG_UPDATE_CURRENT));
		
		collapsedView.setOnClickPendingIntent(R.id.btnPrevious,
				PendingIntent.getService(context, 2, 
                     new Intent("com.valberia.bak.action.NOTIFICATION_PREVIOUS").setComponent(componentName), PendingIntent.FLAG_UPDATE_CURRENT));
		
		collapsedView.setOnClickPendingIntent(R.id.btnNext,
				 PendingIntent.getService(context, 3, 
                     new Intent("com.valberia.bak.action.NOTIFICATION_NEXT").setComponent(componentName), PendingIntent.FLAG_UPDATE_CURRENT));
		
		collapsedView.setOnClickPendingIntent(R.id.btnPlay,
				PendingIntent.getService(context, 4, 
                     new Intent("com.valberia.bak.action.NOTIFICATION_PLAY").setComponent(componentName), PendingIntent.FLAG_UPDATE_CURRENT));

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setContent(collapsedView)
				.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(false)
				.setContentIntent(resultPendingIntent)
				.setPriority(Notification.PRIORITY_MAX);

		Notification notification = builder.build();
		
		// bigContentView is set only on API 16 and above; older releases show just the collapsed
		// content.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		       notification.bigContentView = expandedView;
		
	    // Marks the notification as ongoing so it cannot be swiped away, and setAutoCancel(false)
	    // keeps a tap from removing it.
	    notification.flags |= Notification.FLAG_ONGOING_EVENT;

		notificationManager.notify(notificationId, notification);
	}

	public void cancelNotification() {
		notificationManager.cancel(notificationId);
	}
}
