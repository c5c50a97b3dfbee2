package tv.accedo.player.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An external subtitle file of a stream: its URL, the name shown in the subtitles dialog, and its
 * mime type.
 */
public class SubtitleTrack implements Parcelable {

    private String url;
    private String name;
    private String mimeType;

    public SubtitleTrack() {
    }

    /**
     * Same order as writeToParcel: url, name, mimeType. The two must change together.
     */
    protected SubtitleTrack(Parcel in) {
        url = in.readString();
        name = in.readString();
        mimeType = in.readString();
    }

    public static final Creator<SubtitleTrack> CREATOR = new Creator<SubtitleTrack>() {
        @Override
        public SubtitleTrack createFromParcel(Parcel in) {
            return new SubtitleTrack(in);
        }

        @Override
        public SubtitleTrack[] newArray(int size) {
            return new SubtitleTrack[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(name);
        dest.writeString(mimeType);
    }

    /**
     * The URL, mime type and name go together to NMPVideoView.addSubtitleSource when an item is
     * set.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
