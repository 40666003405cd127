package com.belvotor.lagufatinshidqialubislengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

// An ordered list of tracks with a current track, shuffle and repeat modes.
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String image;
    public String link;
    public String ownerClassName;
    public String folder;
    public List<AudioItem> items = new ArrayList<>();
    // A permutation of 0..size-1: the play order in SHUFFLE mode. Empty in a list built in
    // SEQUENTIAL mode, so that it is shuffled once SHUFFLE is set.
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public Builder.Source source = Builder.Source.RESOURCES;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    // Builds the playlist that the loader read from its file.
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist read = loader.playlist;
        id = read.id;
        name = read.name;
        title = read.title;
        author = read.author;
        description = read.description;
        image = read.image;
        link = read.link;
        ownerClassName = read.ownerClassName;
        folder = read.folder;
        items = read.items != null ? new ArrayList<>(read.items) : null;
        shuffleOrder = read.shuffleOrder != null ? new ArrayList<>(read.shuffleOrder) : null;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        updateMode = read.updateMode;
        source = read.source;
        playerState = read.playerState;
        currentIndex = read.currentIndex;
    }

    // Nothing to set up: the class keeps no static state.
    static void ensureInitialized() {
    }

    // Whether the playlist is loaded from its saved file and expanded from the resources by
    // Audio492987_PlaylistManager, rather than built directly by the screen.
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    // An invalid index clears the current track.
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    // Moves to the next track. MANUAL always moves (wrapping at the end); TRACK_COMPLETED stays
    // on the track with ONE_TRACK, wraps with ALL_TRACKS and returns false after the last track with OFF.
    public boolean next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return false;
        }
        boolean completed = reason == AdvanceReason.TRACK_COMPLETED;
        if (completed && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        ensureShuffleOrder();
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (completed && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    // Moves to the previous track, wrapping from the first to the last.
    public boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        ensureShuffleOrder();
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = count - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    public void shuffle() {
        List<Integer> order = identityOrder(size());
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    // Same playlist, even when the items differ.
    public boolean isSameAs(Playlist other) {
        return other != null && Objects.equals(id, other.id) && Objects.equals(ownerClassName, other.ownerClassName);
    }

    // Fills the play order in SHUFFLE mode and makes the first track in that order the current one.
    private void setUpOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        } else {
            shuffleOrder = new ArrayList<>();
        }
        currentIndex = size() > 0 ? trackAt(0) : -1;
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    private void ensureShuffleOrder() {
        if (isShuffled() && (shuffleOrder == null || shuffleOrder.size() != size())) {
            shuffle();
        }
    }

    // Position of a track in the play order, -1 when the index is not a track.
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int trackAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    private static List<Integer> identityOrder(int count) {
        List<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        return order;
    }

    // One item per file; a shorter array gives "" for its missing entries.
    private static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        int count = files != null ? files.length : 0;
        List<AudioItem> items = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                    AudioItem.TrackType.fromString(entry(types, i))));
        }
        return items;
    }

    private static String entry(String[] values, int i) {
        return values != null && i < values.length ? values[i] : "";
    }

    public static class Builder {

        public enum Source { RESOURCES }

        public String id;
        public Source source = Source.RESOURCES;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        // The four arrays are parallel: entry i of each describes track i.
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = createItems(files, titles, descriptions, types);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.source = source;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items = new ArrayList<>(items);
            playlist.setUpOrder();
            return playlist;
        }
    }

    // Reads and writes a playlist as a JSON file in the app's files dir.
    public static class PlaylistLoader {

        public enum LoadState { IDLE, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        // When the file was saved, in System.currentTimeMillis() time.
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        // Throws FileNotFoundException when the file is absent; content that is no playlist sets FAILED.
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(fileName)) {
                text = readAll(in);
            } catch (IOException e) {
                if (!isCancelled()) {
                    state = LoadState.FAILED;
                }
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist read = fromJson(json);
                long savedAt = json.getLong("timestamp");
                if (!isCancelled()) {
                    playlist = read;
                    timestamp = savedAt;
                    state = LoadState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                if (!isCancelled()) {
                    state = LoadState.FAILED;
                }
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            long now = System.currentTimeMillis();
            try {
                byte[] data = toJson(playlist, now).toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            timestamp = now;
            state = LoadState.DONE;
        }

        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }

        // Null fields are left out of the file and read back as null.
        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("image", playlist.image);
            json.put("link", playlist.link);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("folder", playlist.folder);
            json.put("shuffleMode", nameOf(playlist.shuffleMode));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            json.put("updateMode", nameOf(playlist.updateMode));
            json.put("source", nameOf(playlist.source));
            json.put("playerState", nameOf(playlist.playerState));
            json.put("currentIndex", playlist.getCurrentIndex());
            if (playlist.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (Integer index : playlist.shuffleOrder) {
                    order.put(index.intValue());
                }
                json.put("shuffleOrder", order);
            }
            if (playlist.items != null) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("url", item.url);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("year", item.year);
                    entry.put("trackType", item.trackType.name());
                    items.put(entry);
                }
                json.put("items", items);
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = readString(json, "id");
            playlist.name = readString(json, "name");
            playlist.title = readString(json, "title");
            playlist.author = readString(json, "author");
            playlist.description = readString(json, "description");
            playlist.image = readString(json, "image");
            playlist.link = readString(json, "link");
            playlist.ownerClassName = readString(json, "ownerClassName");
            playlist.folder = readString(json, "folder");
            playlist.shuffleMode = readEnum(json, "shuffleMode", ShuffleMode.class);
            playlist.repeatMode = readEnum(json, "repeatMode", RepeatMode.class);
            playlist.updateMode = readEnum(json, "updateMode", UpdateMode.class);
            playlist.source = readEnum(json, "source", Builder.Source.class);
            AudioService.PlayerState playerState = readEnum(json, "playerState", AudioService.PlayerState.class);
            playlist.playerState = playerState != null ? playerState : AudioService.PlayerState.Stopped;
            playlist.shuffleOrder = null;
            if (!json.isNull("shuffleOrder")) {
                JSONArray order = json.getJSONArray("shuffleOrder");
                playlist.shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    playlist.shuffleOrder.add(order.getInt(i));
                }
            }
            playlist.items = null;
            if (!json.isNull("items")) {
                JSONArray items = json.getJSONArray("items");
                playlist.items = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(readString(entry, "url"), readString(entry, "title"),
                            readString(entry, "description"), AudioItem.TrackType.valueOf(entry.getString("trackType")));
                    item.album = readString(entry, "album");
                    item.artist = readString(entry, "artist");
                    item.year = readString(entry, "year");
                    playlist.items.add(item);
                }
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        private static String readString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E readEnum(JSONObject json, String key, Class<E> type) throws JSONException {
            return json.isNull(key) ? null : Enum.valueOf(type, json.getString(key));
        }
    }

    // Builds a playlist from the resource arrays, keeping the metadata of the playlist it replaces.
    public static class PlaylistExpander {

        public enum ExpandState { IDLE, RUNNING, DONE, CANCELLED }

        public volatile ExpandState state = ExpandState.IDLE;
        public String author;
        public String description;
        public String image;
        public String link;
        private final String id;
        private final String title;
        private List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!moveTo(ExpandState.RUNNING)) {
                return this;
            }
            items = createItems(files, titles, descriptions, types);
            moveTo(ExpandState.DONE);
            return this;
        }

        // The shuffle and repeat modes are left at SEQUENTIAL and OFF: the screen puts its saved
        // modes on the playlist when it adopts it.
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.image = image;
            playlist.link = link;
            playlist.source = Builder.Source.RESOURCES;
            playlist.updateMode = UpdateMode.AUTOMATIC;
            playlist.items = new ArrayList<>(items);
            playlist.setUpOrder();
            return playlist;
        }

        // cancel() may come from another thread; a cancelled expander stays cancelled.
        public synchronized void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        private synchronized boolean moveTo(ExpandState next) {
            if (state == ExpandState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }
    }
}
