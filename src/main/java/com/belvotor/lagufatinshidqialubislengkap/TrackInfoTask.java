/*
 * Shared base for the track info tasks. A subclass supplies a Source that points a
 * MediaMetadataRetriever at its audio, readMetadata returns four strings in fixed order, and
 * report passes them to a Listener.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

// Base of the background tasks that fetch what the track info dialog shows.
// AsyncTask calls onPostExecute only when the task was not cancelled, so a cancelled task
// never reaches its listener.
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    // Points a retriever at the audio to read.
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    // Returns title, album, artist and year of the source (each null when absent);
    // four nulls when the source can't be read.
    static String[] readMetadata(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source that cannot be set throws here, and the catch answers with four nulls
            // instead of failing the task.
            source.setOn(retriever);
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            try {
                // release runs on every path so the retriever is always freed; a failure while
                // releasing is ignored because the result is already decided.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing left to free.
            }
        }
    }

    static void report(Listener listener, String[] metadata) {
        // The array must have at least four entries, in the order readMetadata returns them.
        listener.onTrackInfo(metadata[0], metadata[1], metadata[2], metadata[3]);
    }
}
