package com.galrotia.laguanakmuslimoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file in the app's assets, a remote file or a live stream, with the
 * tags that the track info shows.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track. The playlist's type words name them: "asset", "remote" and "stream".
     */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Any word other than "remote" or "stream" is an asset.
         */
        static Type fromWord(String word) {
            if ("stream".equals(word)) {
                return LIVE_STREAM;
            } else if ("remote".equals(word)) {
                return REMOTE;
            }
            return ASSET;
        }
    }

    String title = "";
    String description = "";
    /**
     * The asset file name (relative to the playlist's audio folder) or the remote url.
     */
    String url = "";
    String artist = "";
    String album = "";
    String year = "";
    Type type = Type.ASSET;

    AudioItem() {
    }

    static AudioItem empty() {
        return new AudioItem();
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Remote files and live streams are played from their url.
     */
    boolean isRemote() {
        return type != Type.ASSET;
    }

    /**
     * Only remote files can be downloaded to the cache; assets are local and streams never end.
     */
    boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /**
     * The file name part of a url, without its query: "http://a/b/Song.mp3?x=1" gives "Song.mp3".
     */
    static String fileKey(String url) {
        if (url == null) {
            return "";
        }
        int query = url.indexOf('?');
        String path = (query >= 0) ? url.substring(0, query) : url;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type && ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return (url == null) ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.url = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
