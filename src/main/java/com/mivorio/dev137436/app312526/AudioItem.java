/*
 * A Parcelable track description whose identity and equality differ: isSameAs and hashCode look
 * only at uri, while equals compares every field. The parcel constructor and writeToParcel have to
 * keep the same field order, with type carried as its enum name. The type helpers tell where uri
 * points, and isRemote groups LIVE_STREAM with REMOTE.
 */
package com.mivorio.dev137436.app312526;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is where it plays from: an http(s) URL for REMOTE and LIVE_STREAM
 * items, a file path for LOCAL_FILE, and an asset name relative to the playlist folder for ASSET.
 * Any other field may be null; duration is in seconds, 0 when unknown.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The playlist resource arrays name these constants.
     */
    public enum ItemType {
        /** A file on a server, streamed or downloaded into the cache. */
        REMOTE,
        /** A file on the device. */
        LOCAL_FILE,
        /** A file packed in the app's assets. */
        ASSET,
        /** A live stream on a server: it has no end and cannot be downloaded. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Never modified here; its fields are public, so any change would be seen by every caller of
     * empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, ItemType.REMOTE);

    public String uri;
    public String title;
    public String description;
    /** Date text as DateParser reads it. */
    public String date;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public String artist;
    public String album;
    public ItemType type;

    public AudioItem(String uri, String title, String description, ItemType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        this.uri = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.date = in.readString();
        this.duration = in.readInt();
        this.artist = in.readString();
        this.album = in.readString();
        // valueOf throws IllegalArgumentException for a name ItemType lacks.
        this.type = ItemType.valueOf(in.readString());
    }

    /**
     * A shared item with no uri. It is the same track as no other item, so it stands for
     * "nothing playing".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * equals() that accepts nulls: two nulls are equal.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Same reference, both null included, is equal; otherwise equals decides, so
        // areEqual(null, x) is false for a non-null x.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Live streams count as remote too.
     */
    public boolean isRemote() {
        return this.type == ItemType.REMOTE || this.type == ItemType.LIVE_STREAM;
    }

    public boolean isLocalFile() {
        return this.type == ItemType.LOCAL_FILE;
    }

    public boolean isAsset() {
        return this.type == ItemType.ASSET;
    }

    /**
     * Whether both stand for the same track, that is the same uri, whatever the other fields
     * say. An item without a uri is the same as nothing.
     */
    public boolean isSameAs(AudioItem other) {
        // Null uris never match, so empty().isSameAs(empty()) is false, while two items with one
        // uri and different titles are the same.
        return other != null && this.uri != null && this.uri.equals(other.uri);
    }

    /**
     * Equal in every field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike isSameAs, a title change alone makes two items unequal; the int and enum checks
        // run before the string ones.
        return this.duration == other.duration
                && this.type == other.type
                && EqualsHelper.equal(this.uri, other.uri)
                && EqualsHelper.equal(this.title, other.title)
                && EqualsHelper.equal(this.description, other.description)
                && EqualsHelper.equal(this.date, other.date)
                && EqualsHelper.equal(this.artist, other.artist)
                && EqualsHelper.equal(this.album, other.album);
    }

    @Override
    public int hashCode() {
        // Uri only, consistent with equals since equal items share a uri; items that are isSameAs
        // also share a hash.
        return this.uri != null ? this.uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: uri, title, description, date, duration,
        // artist, album, type.
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.date);
        dest.writeInt(this.duration);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        // type must be non-null here, since name() is called on it.
        dest.writeString(this.type.name());
    }

    /**
     * Parcelable requires this static CREATOR field, which unparcelling uses to rebuild items
     * through the Parcel constructor.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
