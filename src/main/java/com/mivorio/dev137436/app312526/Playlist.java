/*
 * Holds one playlist: its tracks, the descriptive fields copied from a builder or a storage, a
 * current index, and the play modes that previous and next read when they move that index. Lists
 * come about in two ways: a PlaylistBuilder gathers tracks from resource arrays and build copies
 * them into a new list, or a PlaylistStorage reads a file into its own fields and the
 * Playlist(PlaylistStorage, Context) constructor copies them across. PlaylistStorage.write is the
 * inverse of load, and the two must keep the same field order. Both helpers carry a volatile state
 * that another thread may set to stop the work between items.
 */
package com.mivorio.dev137436.app312526;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current index), the repeat and shuffle modes, and
 * the playback state the audio service last gave it. Lists are made by a PlaylistBuilder, or from
 * a file read by a PlaylistStorage; Podcast7026_PlaylistManager drives both on its worker thread.
 */
public class Playlist {

    /**
     * Read by previous and next: ONE_TRACK matters only to an AUTOMATIC advance, and ALL_TRACKS
     * makes both ends wrap round.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Only next looks at this; previous always steps back in list order.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * How the list was put together. MANUAL: its tracks were listed by the app (the resource
     * arrays).
     */
    public enum PlaylistType {
        MANUAL
    }

    /**
     * Why the cursor moves on: MANUAL for a next request from the user, AUTOMATIC when a track
     * has played to its end (repeat ONE_TRACK then stays on it).
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    /**
     * One shared instance, which holds no state.
     */
    private static final EqualityChecker EQUALITY_CHECKER = new EqualityChecker();

    /**
     * Shared by every list; next draws shuffle indexes from it.
     */
    private static final Random random = new Random();

    /** "com.mivorio.dev137436.app312526.": screen names relative to the package follow it. */
    private static final String PACKAGE_PREFIX =
            Playlist.class.getName().substring(0, Playlist.class.getName().lastIndexOf('.') + 1);

    /** Identifies the list; two lists with the same id are the same list (isSamePlaylist). */
    public String playlistId;
    /**
     * In a built list, the resources title, or the source name when there is none.
     */
    public String name;
    public String description;
    /** Asset folder that ASSET items are relative to; null for none. */
    public String folder;
    public ShuffleMode shuffleMode;
    public PlaylistType type;
    public RepeatMode repeatMode;
    /** Class name of the screen that shows one track of this list. */
    public String detailActivityClassName;
    /** Class name of the screen the list belongs to. */
    public String source;
    /** The same class name relative to the package; it is what a rebuilt list is given. */
    public String sourceName;
    /** Title of the list as the owning screen's resources give it. */
    public String resourcesTitle;
    /** Name of the file the list was read from, kept when it is rebuilt; null otherwise. */
    public String fileName;
    /** Name of the track source the list was built from; carried over when the list is rebuilt. */
    public String trackSource;
    /**
     * Treated as never null by size, getItem, indexOf and the movement methods.
     */
    public List<AudioItem> items;
    /** Playback state set by the audio service; Stopped until it plays from this list. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * -1 means no track is current; setCurrentIndex does not check its value, so getItem and
     * getCurrentItem guard every read.
     */
    private int currentIndex = -1;

    /**
     * Makes the list a PlaylistStorage has loaded.
     */
    public Playlist(PlaylistStorage storage, Context context) {
        // Every stored field is copied; items is the storage's own list, not a copy, and the list
        // starts with no current track and state Stopped.
        this.playlistId = storage.playlistId;
        this.name = storage.name;
        this.description = storage.description;
        this.folder = storage.folder;
        this.shuffleMode = storage.shuffleMode;
        this.type = storage.type;
        this.repeatMode = storage.repeatMode;
        this.detailActivityClassName = storage.detailActivityClassName;
        this.source = storage.source;
        this.sourceName = storage.sourceName;
        this.resourcesTitle = storage.resourcesTitle;
        this.fileName = storage.fileName;
        this.trackSource = storage.trackSource;
        this.items = storage.items;
    }

    private Playlist(PlaylistBuilder builder, List<AudioItem> items) {
        // The builder's path becomes the id; folder is not set here and stays null.
        this.playlistId = builder.path;
        this.resourcesTitle = builder.resourcesTitle;
        this.name = builder.resourcesTitle != null ? builder.resourcesTitle : builder.sourceName;
        this.description = builder.description;
        this.shuffleMode = builder.shuffleMode;
        this.type = builder.type;
        this.repeatMode = builder.repeatMode;
        this.detailActivityClassName = builder.detailActivityClassName;
        this.source = builder.source;
        this.sourceName = builder.sourceName;
        this.fileName = builder.fileName;
        this.trackSource = builder.trackSource;
        this.items = items;
    }

    /**
     * The comparison the list screen makes before it hands a list to the audio service.
     */
    static EqualityChecker equalityChecker() {
        return EQUALITY_CHECKER;
    }

    /**
     * Whether the track resource arrays of the app hold tracks, so that a list can be built (and
     * rebuilt) from them.
     */
    static boolean isExpandable(Context context) {
        // All four arrays must be non-empty; their lengths are not compared with each other.
        Resources r = context.getResources();
        return r.getStringArray(R.array.Podcast7026_track_files).length > 0
                && r.getStringArray(R.array.Podcast7026_track_titles).length > 0
                && r.getStringArray(R.array.Podcast7026_track_descriptions).length > 0
                && r.getStringArray(R.array.Podcast7026_track_types).length > 0;
    }

    public int size() {
        return this.items.size();
    }

    /**
     * The item at index i, or null when there is none.
     */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? this.items.get(i) : null;
    }

    /**
     * The uri of the item at index i, or null when there is none.
     */
    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /**
     * Index of the first item with this uri, or -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            // EqualsHelper lets a null uri find the first item whose uri is null.
            if (EqualsHelper.equal(uri, this.items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < this.items.size();
    }

    /**
     * The current index, -1 when no track is current.
     */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int i) {
        this.currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        // -1 is excluded, so no index is reported as current when none is set.
        return i != -1 && i == this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    /**
     * Whether other is this same list (the same id), whatever its contents. False for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two different lists that both have a null id are not the same; only the same object is.
        return other != null
                && (other == this
                || (this.playlistId != null && this.playlistId.equals(other.playlistId)));
    }

    /**
     * Moves the cursor one track back. Before the first track it goes to the last one with
     * repeat ALL_TRACKS and stays on the first one otherwise.
     *
     * @return whether a track is current afterwards
     */
    public boolean previous() {
        int size = this.items.size();
        if (size == 0) {
            return false;
        }
        // With three tracks, from index 0 the move gives 2 with ALL_TRACKS and 0 otherwise; from
        // -1, with no track current, it also lands on 2 or 0.
        int index = this.currentIndex - 1;
        if (index < 0) {
            index = this.repeatMode == RepeatMode.ALL_TRACKS ? size - 1 : 0;
        }
        this.currentIndex = index;
        return true;
    }

    /**
     * Moves the cursor on. A track that ended (AUTOMATIC) with repeat ONE_TRACK stays current;
     * with shuffle a random other track is chosen; otherwise the next one, going round from the
     * last to the first only with repeat ALL_TRACKS. With no current track the first one becomes
     * current.
     *
     * @return false when the cursor is past the last track and does not go round (it stays
     *         put), or the list is empty
     */
    public boolean next(AdvanceType advanceType) {
        int size = this.items.size();
        if (size == 0) {
            return false;
        }
        // A MANUAL advance skips this, so the user can move off a repeated track.
        if (advanceType == AdvanceType.AUTOMATIC
                && this.repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(this.currentIndex)) {
            return true;
        }
        // With two or more tracks, shuffle ignores the repeat mode and always returns true. The
        // loop ends because some index differs from the current one, and with -1 current the first
        // draw is accepted.
        if (this.shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            int index;
            do {
                index = random.nextInt(size);
            } while (index == this.currentIndex);
            this.currentIndex = index;
            return true;
        }
        // From -1 this starts at 0. With three tracks at index 2, repeat OFF returns false and
        // leaves the index at 2, while ALL_TRACKS moves it to 0.
        int index = this.currentIndex + 1;
        if (index >= size) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = 0;
        }
        this.currentIndex = index;
        return true;
    }

    /**
     * Compares two lists field by field: name, id, description, folder, modes, type, detail
     * screen, items and source.
     */
    static final class EqualityChecker {

        private EqualityChecker() {
        }

        boolean equal(Playlist a, Playlist b) {
            if (a == b) {
                return true;
            }
            if (a == null || b == null) {
                return false;
            }
            // Items are compared with List.equals, element by element through the items' own
            // equals. sourceName, resourcesTitle, fileName, trackSource, state and the current
            // index are left out, so lists that differ only there compare equal.
            return EqualsHelper.equal(a.name, b.name)
                    && EqualsHelper.equal(a.playlistId, b.playlistId)
                    && EqualsHelper.equal(a.description, b.description)
                    && EqualsHelper.equal(a.folder, b.folder)
                    && EqualsHelper.equal(a.shuffleMode, b.shuffleMode)
                    && EqualsHelper.equal(a.type, b.type)
                    && EqualsHelper.equal(a.repeatMode, b.repeatMode)
                    && EqualsHelper.equal(a.detailActivityClassName, b.detailActivityClassName)
                    && EqualsHelper.equal(a.items, b.items)
                    && EqualsHelper.equal(a.source, b.source);
        }
    }

    // ----------------------------------------------------------------------------------------------------

    /**
     * Writes a list to, and reads one from, an app-private file through Data streams: a format
     * number, the save time, the list's fields, then the items. The manager may set state to
     * INTERRUPTED from another thread; a running load or write then stops at the next item.
     */
    public static class PlaylistStorage {

        public enum StorageState {
            IDLE,
            WRITING,
            WRITTEN,
            FAILED,
            INTERRUPTED
        }

        /**
         * Written as the first int; load gives up on any other value.
         */
        private static final int FORMAT = 1;

        /**
         * volatile so that an INTERRUPTED set on another thread is seen by the loop in write or
         * load.
         */
        public volatile StorageState state = StorageState.IDLE;

        /** When the list was written (System.currentTimeMillis()); read back by load. */
        public long savedAtMillis;

        /**
         * Set only by the one-argument constructor; write reads the list from here.
         */
        private Playlist playlist;

        /**
         * These fields are filled by load and then copied by the Playlist(PlaylistStorage,
         * Context) constructor.
         */
        private String playlistId;
        private String name;
        private String description;
        private String folder;
        private ShuffleMode shuffleMode;
        private PlaylistType type;
        private RepeatMode repeatMode;
        private String detailActivityClassName;
        private String source;
        private String sourceName;
        private String resourcesTitle;
        private String fileName;
        private String trackSource;
        private List<AudioItem> items;

        /**
         * A storage to load a list into.
         */
        public PlaylistStorage() {
        }

        /**
         * A storage that writes the given list.
         */
        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True when the load or write was interrupted before it finished; its result is then
         * not to be used.
         */
        public boolean isInterrupted() {
            return this.state == StorageState.INTERRUPTED;
        }

        /**
         * Writes the list given to the constructor and sets savedAtMillis to now.
         *
         * @throws InterruptedIOException when state became INTERRUPTED meanwhile
         */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = this.playlist;
            // The time is taken once, then both kept and written, so savedAtMillis matches the
            // file.
            this.savedAtMillis = System.currentTimeMillis();
            out.writeInt(FORMAT);
            out.writeLong(this.savedAtMillis);
            // The order of these strings is the file layout; load reads them back in exactly this
            // order, and changing one side without the other misreads every field after the
            // change.
            writeString(out, p.playlistId);
            writeString(out, p.name);
            writeString(out, p.description);
            writeString(out, p.folder);
            // Enums are stored by name and null as the -1 string, so renaming a constant makes
            // files written before unreadable.
            writeString(out, p.shuffleMode != null ? p.shuffleMode.name() : null);
            writeString(out, p.type != null ? p.type.name() : null);
            writeString(out, p.repeatMode != null ? p.repeatMode.name() : null);
            writeString(out, p.detailActivityClassName);
            writeString(out, p.source);
            writeString(out, p.sourceName);
            writeString(out, p.resourcesTitle);
            // fileName is not written; load takes it from the name of the file it opens.
            writeString(out, p.trackSource);
            int count = p.items.size();
            // The count comes before the items so that load can size its list and knows when to
            // stop.
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                // Checked before each item; the header and the items already written stay in the
                // stream when the exception is thrown.
                if (this.state == StorageState.INTERRUPTED) {
                    throw new InterruptedIOException("playlist write interrupted");
                }
                AudioItem item = p.items.get(i);
                writeString(out, item.uri);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.date);
                out.writeInt(item.duration);
                writeString(out, item.artist);
                writeString(out, item.album);
                // Per item the order is uri, title, description, date, duration, artist, album,
                // type.
                writeString(out, item.type.name());
            }
        }

        /**
         * Reads the app-private file. When it is of another format, state becomes FAILED and
         * nothing is read; when the load is interrupted it stops early and isInterrupted() is true.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is cut short
         */
        public void load(Context context, String filename) throws IOException {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                // A file of another format leaves every field, items included, unset.
                if (in.readInt() != FORMAT) {
                    this.state = StorageState.FAILED;
                    return;
                }
                this.savedAtMillis = in.readLong();
                this.playlistId = readString(in);
                this.name = readString(in);
                this.description = readString(in);
                this.folder = readString(in);
                String shuffleName = readString(in);
                // valueOf throws IllegalArgumentException for a name that no constant has; the
                // catch below turns it into an IOException.
                this.shuffleMode = shuffleName != null ? ShuffleMode.valueOf(shuffleName) : null;
                String typeName = readString(in);
                this.type = typeName != null ? PlaylistType.valueOf(typeName) : null;
                String repeatName = readString(in);
                this.repeatMode = repeatName != null ? RepeatMode.valueOf(repeatName) : null;
                this.detailActivityClassName = readString(in);
                this.source = readString(in);
                this.sourceName = readString(in);
                this.resourcesTitle = readString(in);
                this.trackSource = readString(in);
                // fileName is the name passed in, so a loaded list remembers the file it came
                // from.
                this.fileName = filename;
                int count = in.readInt();
                // A negative count read from a damaged file makes this constructor throw
                // IllegalArgumentException, which also becomes an IOException below.
                List<AudioItem> list = new ArrayList<AudioItem>(count);
                for (int i = 0; i < count; i++) {
                    if (this.state == StorageState.INTERRUPTED) {
                        // items stays null, because the list is assigned only after the last item
                        // has been read.
                        return;
                    }
                    String uri = readString(in);
                    String title = readString(in);
                    String itemDescription = readString(in);
                    String date = readString(in);
                    int duration = in.readInt();
                    String artist = readString(in);
                    String album = readString(in);
                    // The type string comes last in the record but the constructor needs it, so
                    // the earlier fields are held in locals and set afterwards.
                    AudioItem item = new AudioItem(uri, title, itemDescription,
                            AudioItem.ItemType.valueOf(readString(in)));
                    item.date = date;
                    item.duration = duration;
                    item.artist = artist;
                    item.album = album;
                    list.add(item);
                }
                this.items = list;
            } catch (IllegalArgumentException e) {
                // an enum name that is not one of ours
                throw new IOException("unreadable playlist file " + filename, e);
            } finally {
                // The stream is closed on every path, the FAILED and interrupted returns included.
                in.close();
            }
        }

        /** A string as its UTF-8 byte count (-1 for null) and bytes. */
        private static void writeString(DataOutputStream out, String s) throws IOException {
            if (s == null) {
                out.writeInt(-1);
            } else {
                byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
                // The prefix counts UTF-8 bytes, not characters: é is written as 2 followed by two
                // bytes.
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            int length = in.readInt();
            // Only a negative length reads as null, so an empty string, length 0, comes back empty
            // rather than null.
            if (length < 0) {
                return null;
            }
            byte[] bytes = new byte[length];
            // readFully throws EOFException when the file ends before the announced number of
            // bytes.
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    // ----------------------------------------------------------------------------------------------------

    /**
     * Builds a list: set the public fields, add tracks with withTrackData, then build(). The
     * manager may cancel() from the main thread while it runs on the worker thread; the building
     * then stops and build() gives null.
     */
    public static class PlaylistBuilder {

        /**
         * WAITING moves to BUILDING in withTrackData and to BUILT in build; CANCELLED is final,
         * since moveTo refuses to leave it.
         */
        public enum BuilderState {
            /** Made, not building yet. */
            WAITING,
            BUILDING,
            BUILT,
            CANCELLED
        }

        /** Becomes the list's id. */
        public String path;
        /**
         * Defaults: a manual list, played in order, with no repeat.
         */
        public PlaylistType type = PlaylistType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;
        public String resourcesTitle;
        public String description;
        public String fileName;
        public String trackSource;

        /**
         * volatile so that the withTrackData loop sees a cancel made on another thread.
         */
        public volatile BuilderState state = BuilderState.WAITING;

        private String source;
        private String sourceName;
        /**
         * Gathers the tracks of every withTrackData call; build copies it.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * A builder for a list that belongs to the given screen.
         */
        public PlaylistBuilder(Context context) {
            // The owning screen is taken from the context at once.
            with(context);
        }

        /**
         * A builder that rebuilds the list with this id, owned by the screen named sourceName
         * (relative to the package).
         */
        public PlaylistBuilder(String playlistId, String sourceName) {
            this.path = playlistId;
            this.sourceName = sourceName;
            // A sourceName such as SomeActivity gives the package prefix followed by SomeActivity;
            // a null sourceName leaves both fields null.
            this.source = sourceName != null ? PACKAGE_PREFIX + sourceName : null;
        }

        /**
         * Makes the list belong to the given screen: its class name, and its title when it is an
         * activity.
         */
        public PlaylistBuilder with(Context context) {
            this.source = context.getClass().getName();
            // A class in this package keeps only the part after the prefix; a class elsewhere
            // keeps its full name in both fields.
            this.sourceName = this.source.startsWith(PACKAGE_PREFIX)
                    ? this.source.substring(PACKAGE_PREFIX.length())
                    : this.source;
            // Only an activity supplies a title; other contexts leave resourcesTitle as it was.
            if (context instanceof Activity) {
                CharSequence title = ((Activity) context).getTitle();
                this.resourcesTitle = title != null ? title.toString() : null;
            }
            return this;
        }

        /**
         * Adds one track per entry of files, with the entries at the same index of the other
         * arrays. Empty entries count as absent; the type entries are AudioItem.ItemType names,
         * REMOTE when absent.
         */
        public PlaylistBuilder withTrackData(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled builder adds nothing; otherwise the state becomes BUILDING, on a second
            // call as well.
            if (!moveTo(BuilderState.BUILDING)) {
                return this;
            }
            for (int i = 0; i < files.length; i++) {
                // Checked before each track, so a cancel stops the loop and keeps the tracks added
                // so far.
                if (this.state == BuilderState.CANCELLED) {
                    return this;
                }
                String typeName = entry(trackTypes, i);
                // An unknown type name makes valueOf throw IllegalArgumentException, which is not
                // caught here and ends withTrackData.
                AudioItem.ItemType itemType = typeName != null
                        ? AudioItem.ItemType.valueOf(typeName)
                        : AudioItem.ItemType.REMOTE;
                // The arrays are matched by index: a shorter titles, descriptions or types array
                // gives null, or REMOTE for the type, where its entries are missing, and an empty
                // file entry gives a null uri.
                this.items.add(new AudioItem(entry(files, i), entry(titles, i), entry(descriptions, i), itemType));
            }
            return this;
        }

        /**
         * The list, or null when the builder was cancelled.
         */
        public Playlist build() {
            // The new list gets a copy, so later withTrackData calls do not change a list already
            // built; a builder given no tracks builds an empty list.
            Playlist playlist = new Playlist(this, new ArrayList<AudioItem>(this.items));
            // A cancel before this point makes build return null; a cancel after it does not
            // affect the list returned.
            return moveTo(BuilderState.BUILT) ? playlist : null;
        }

        /**
         * Stops the building; may be called from any thread.
         */
        public synchronized void cancel() {
            // synchronized with moveTo, so a concurrent state change never overwrites a cancel.
            this.state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == BuilderState.CANCELLED;
        }

        /**
         * Changes the state unless the builder was cancelled.
         */
        private synchronized boolean moveTo(BuilderState newState) {
            if (this.state == BuilderState.CANCELLED) {
                return false;
            }
            this.state = newState;
            return true;
        }

        private static String entry(String[] values, int i) {
            // entry({"a", ""}, 1) and entry({"a"}, 5) both give null, as does a null array.
            return values != null && i < values.length && values[i] != null && values[i].length() > 0
                    ? values[i]
                    : null;
        }
    }
}
