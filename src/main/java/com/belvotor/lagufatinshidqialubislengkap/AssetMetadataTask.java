/*
 * Reads an asset track's tags on a worker thread by giving readMetadata a callback that points its
 * retriever at the asset's byte range, then hands the result to the listener on the main thread.
 * Only the first descriptor passed in is used, and it is closed whether or not reading succeeds.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

// Reads the tags of an audio file shipped in assets/, and closes its descriptor.
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    public AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor fd = descriptors[0];
        try {
            // An asset's descriptor is that of the whole package file, so the start offset and
            // length are needed to reach just this asset's bytes.
            return readMetadata(retriever -> retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        report(listener, metadata);
    }
}
