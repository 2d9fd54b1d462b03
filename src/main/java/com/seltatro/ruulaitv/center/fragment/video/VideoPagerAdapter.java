/*
 * Lists videos as pages that show a cover image and title, and plays at most one at a time. The
 * playing field names the page whose VideoView runs, and stopVideo is the one place that ends
 * playback and restores the cover. A click starts a page's video, and a self-reposting runnable
 * moves its progress bar until the page is left, the video ends or the list is cleared.
 */
package com.seltatro.ruulaitv.center.fragment.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.seltatro.ruulaitv.R;
import com.seltatro.ruulaitv.center.VideoInfo;
import com.seltatro.ruulaitv.center.View.UnTouchSeekBar;
import com.seltatro.ruulaitv.center.fragment.VideoFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per video showing its cover and title; clicking a page plays its video in the 16:9 box
 * VideoFragment measured, with its progress below, until another page is shown or it is stopped.
 */
public class VideoPagerAdapter extends RecyclerView.Adapter<VideoPagerAdapter.VideoHolder> {
    private final List<VideoInfo> videos = new ArrayList<>();
    /**
     * Null when nothing plays; the runnable and every stop path read it.
     */
    private VideoHolder playing;

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Once playing is null the runnable neither updates nor reposts itself, so the loop
            // ends on its own.
            if (playing != null) {
                // The duration is read on each tick, so the bar's maximum is picked up once the
                // video has loaded.
                playing.progress.setMax(playing.video.getDuration());
                playing.progress.setProgress(playing.video.getCurrentPosition());
                // Posted on the bar's own view, so removeCallbacks on that same view in stopVideo
                // cancels the pending tick.
                playing.progress.postDelayed(this, 500);
            }
        }
    };

    public void add(VideoInfo videoInfo) {
        videos.add(videoInfo);
        notifyItemInserted(videos.size() - 1);
    }

    public void clear() {
        // Stopped first so playing never points at a page whose video has been removed.
        stopVideo();
        videos.clear();
        notifyDataSetChanged();
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_video_item, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        // The holder keeps its VideoInfo so a later click knows which URL to play.
        holder.info = videos.get(position);
        holder.title.setText(holder.info.getTitle());
        if (!TextUtils.isEmpty(holder.info.getCoverUrl())) {
            Picasso.with(holder.itemView.getContext()).load(holder.info.getCoverUrl()).into(holder.cover);
        }
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    /** Key down on a page: marks it pressed until the key comes up. */
    public void onItemHover(RecyclerView.ViewHolder holder) {
        if (holder != null) holder.itemView.setPressed(true);
    }

    /** Key up on a page: plays its video from the start. */
    public void onItemClick(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder == null) return;
        // Stopping first means a second click on the playing page restarts it from the beginning.
        stopVideo();
        final VideoHolder holder = (VideoHolder) viewHolder;
        holder.itemView.setPressed(false);
        holder.video.setLayoutParams(new FrameLayout.LayoutParams(VideoFragment.VIDEO_WIDTH, VideoFragment.VIDEO_HEIGHT, Gravity.CENTER));
        holder.video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Stops only if this page is still the playing one, so a late completion cannot
                // end another page's video.
                if (playing == holder) stopVideo();
            }
        });
        holder.video.setVideoURI(Uri.parse(holder.info.getVideoUrl()));
        holder.cover.setVisibility(View.INVISIBLE);
        holder.progress.setVisibility(View.VISIBLE);
        holder.video.start();
        // playing is set before the first tick runs, since the runnable does nothing while it is
        // null.
        playing = holder;
        progressUpdater.run();
    }

    /** The shown page changed: the video of the page left stops. */
    public void onItemChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder) {
        // Only leaving the playing page stops the video; moving between other pages leaves it
        // running.
        if (oldHolder != null && oldHolder == playing) stopVideo();
    }

    public void stopVideo() {
        if (playing != null) {
            playing.progress.removeCallbacks(progressUpdater);
            playing.video.stopPlayback();
            playing.cover.setVisibility(View.VISIBLE);
            playing.progress.setVisibility(View.INVISIBLE);
            playing = null;
        }
    }

    static final class VideoHolder extends RecyclerView.ViewHolder {
        final VideoView video;
        final ImageView cover;
        final TextView title;
        final UnTouchSeekBar progress;
        VideoInfo info;

        VideoHolder(View itemView) {
            super(itemView);
            video = (VideoView) itemView.findViewById(R.id.videoView_video_item);
            cover = (ImageView) itemView.findViewById(R.id.imageView_video_cover);
            title = (TextView) itemView.findViewById(R.id.textView_video_title);
            progress = (UnTouchSeekBar) itemView.findViewById(R.id.seekBar_video_progress);
        }
    }
}
