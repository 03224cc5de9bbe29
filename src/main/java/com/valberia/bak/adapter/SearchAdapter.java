/*
 * Backs the search results list. setVideos replaces the results and appendVideos adds the next
 * batch, and getView binds each row from the video_search_item layout. Each row's option button
 * opens a dialog that can add the video to a playlist or favorites, or delete its cached file,
 * with each change written through PlaylistVideoDao and announced by broadcast. Before binding,
 * each result takes on the state of the matching video in the hosting MainActivity.
 */
package com.valberia.bak.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberia.bak.MainActivity;
import com.valberia.bak.R;
import com.valberia.bak.database.PlaylistVideoDao;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.image.ImageLoader;
import com.valberia.bak.util.FileUtils;
import com.valberia.bak.util.NetworkUtils;
import com.valberia.bak.util.Settings;
import com.valberia.bak.util.StoragePaths;
import com.valberia.bak.util.TimeFormatter;

import java.util.List;

/**
 * Handles option button clicks for all rows, reading the video each button was tagged with.
 */
public class SearchAdapter extends BaseAdapter implements View.OnClickListener {
    private List<VideoYoutube> videos = null;
    private ImageLoader imageLoader;
    private Context context;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private PlaylistVideoDao database;
    /**
     * Taken from the cache mode once at construction, while the dialog label rereads the setting
     * every time it opens.
     */
    private boolean showCacheBadge = true;

    public SearchAdapter(Context context) {
        this.context = context;
        imageLoader = new ImageLoader(this.context, -1);
        database = new PlaylistVideoDao(context);
        showCacheBadge = Settings.getCacheMode(this.context) == 1;
    }

    @Override
    public int getCount() {
        return videos == null ? 0 : videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class ViewHolder {
        TextView title;
        TextView viewCount;
        TextView duration;
        TextView publisher;
        TextView cacheBadge;
        ImageView thumb;
        ImageView optionButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Inflation and listener wiring happen only for new rows; recycled rows get their views
        // back from the tagged holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(
                    R.layout.video_search_item, null);
            holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.viewCount = (TextView) convertView.findViewById(R.id.tvView);
            holder.duration = (TextView) convertView.findViewById(R.id.tvDuration);
            holder.publisher = (TextView) convertView
                    .findViewById(R.id.tvPublisher);
            holder.cacheBadge = (TextView) convertView.findViewById(R.id.tvCache);
            holder.thumb = (ImageView) convertView.findViewById(R.id.imageThumb);
            holder.optionButton = (ImageView) convertView
                    .findViewById(R.id.btnOption);
            holder.optionButton.setOnClickListener(this);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final VideoYoutube video = videos.get(position);
        // The merge comes before any field is read, so the row shows the activity's state for this
        // video.
        mergeState(video);
        holder.title.setText(video.getTitle());
        holder.viewCount.setText(NetworkUtils.formatViewCount(video.getViewCount()));
        holder.publisher.setText(video.getPublisher());

        holder.duration.setText(TimeFormatter.formatDuration(video.getDuration()));

        // Retagged on every bind because recycled rows keep their old button.
        holder.optionButton.setTag(video);

        // Both conditions must hold; GONE also hides a badge left from a recycled row.
        if (video.getCacheState() == 1 && showCacheBadge) {
            holder.cacheBadge.setVisibility(View.VISIBLE);
        } else {
            holder.cacheBadge.setVisibility(View.GONE);
        }

        imageLoader.displayImage(String.format("http://i1.ytimg.com/vi/%s/hqdefault.jpg", video.getVideoId()), holder.thumb, true);


        return convertView;
    }

    // Copies the state of the matching video held by the activity into this item
    private void mergeState(VideoYoutube video) {
        // A context that is not MainActivity makes this cast throw. The loop runs over the whole
        // list with no early exit, so the last matching id is the one copied.
        List<VideoYoutube> videoList = ((MainActivity) context).videoList;
        if (videoList != null && videoList.size() > 0) {
            for (int i = 0; i < videoList.size(); i++) {
                VideoYoutube listedVideo = videoList.get(i);
                if (listedVideo.getVideoId().equals(video.getVideoId())) {
                    video.copyFrom(listedVideo);
                }
            }
        }
    }

    public void setVideos(List<VideoYoutube> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    /**
     * A null argument is ignored, but setVideos must already have supplied a non-null list, or
     * addAll throws. Items are added to the caller's list itself.
     */
    public void appendVideos(List<VideoYoutube> videos) {
        if (videos != null) {
            this.videos.addAll(videos);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        VideoYoutube video = (VideoYoutube) view.getTag();
        showOptionsDialog(video);
    }

    private void showOptionsDialog(final VideoYoutube video) {
        // Indices match the switch cases below, so labels and cases must change together. Index 2
        // has two labels but one action.
        final String[] options = new String[4];
        options[0] = "Add to playlist";
        options[1] = "Add to favorites";
        options[2] = Settings.getCacheMode(this.context) == 1 ? "Delete cached file" : "Delete on memory";
        options[3] = "Cancel";

        dialogBuilder = new AlertDialog.Builder(this.context);
        dialogBuilder.setTitle(video.getTitle());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:
                        Intent intent = new Intent("com.valberia.bak.action.ADD_TO_PLAYLIST_SEARCH");
                        intent.putExtra("video", video);
                        context.sendBroadcast(intent);
                        break;
                    case 1:

                        // Adding a favorite is followed by the BOOK_MARK and refresh broadcasts;
                        // search rows themselves do not change here.
                        database.addFavorite(video);
                        context.sendBroadcast(new Intent("com.valberia.bak.action.BOOK_MARK"));
                        context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
                        break;
                    case 2:
                        // No separator is added, so id "abc" gives cacheDir + "abc.mp4". The
                        // cache state is set to 0 whatever deleteFile did.
                        String videoPath = StoragePaths.cacheDir + video.getVideoId() + ".mp4";
                        FileUtils.deleteFile(videoPath);
                        database.updateCacheState(video, 0);
                        context.sendBroadcast(new Intent("com.valberia.bak.action.REFRESH_PLAYLIST_LOCAL"));
                        Toast.makeText(context, "This video is deleted cache", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        // Choosing Cancel only dismisses the dialog.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        break;
                }
            }
        });
        // A still-open dialog from an earlier tap is closed before the field is replaced.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = dialogBuilder.create();
        dialog.show();
    }

}
