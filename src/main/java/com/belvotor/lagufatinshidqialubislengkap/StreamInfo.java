/*
 * Carries the counters and song title read from a Shoutcast status page; the parser sets the
 * public counters after construction, and one shared instance means no information.
 */
package com.belvotor.lagufatinshidqialubislengkap;

// A Shoutcast server's status figures, as its /7.html page gives them.
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    StreamInfo(String songTitle) {
        // A null title is stored as empty, so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public String getSongTitle() {
        return songTitle;
    }

    // The one "no information" instance; callers compare against it by identity.
    public static StreamInfo empty() {
        return EMPTY;
    }
}
