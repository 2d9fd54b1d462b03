package com.seltatro.ruulaitv.center;

/**
 * One entry of the video list: its title, the cover image shown on its page and the video played
 * when the page is clicked.
 */
public class VideoInfo {
    private final String title;
    /**
     * May be empty, and then no cover is loaded.
     */
    private final String coverUrl;
    /**
     * Parsed with Uri.parse when the page is clicked.
     */
    private final String videoUrl;

    public VideoInfo(String title, String coverUrl, String videoUrl) {
        this.title = title;
        this.coverUrl = coverUrl;
        this.videoUrl = videoUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
