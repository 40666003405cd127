package com.belvotor.lagufatinshidqialubislengkap;

import java.util.HashMap;

// Reads the tags of an audio file at a url.
public class MetadataTask extends TrackInfoTask<String, String[]> {

    private final Listener listener;

    public MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        return readMetadata(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        report(listener, metadata);
    }
}
