/*
 * Holds one media segment's duration, optional byte range (length and offset), source URI and
 * local file name; Playlist fills these fields while parsing a media playlist.
 */
package dorsafen.nmp.sdk.download;

public class Segment {
	boolean mIsByterange = false;
	int mDuration = 0;
	long mLength = 0;
	long mOffset = 0;
	String mAbsoluteURI = null;
	String mFileName = "";

	public Segment() {

	}

	public Segment(int duration) {
		mDuration = duration;
	}

	// For byterange playlist
	public Segment(int duration, long length, long offset) {
		mIsByterange = true;
		mDuration = duration;
		mLength = length;
		mOffset = offset;
	}

	// For non byterange playlist
	public Segment(int duration, String absoluteURI, String fileName) {
		mDuration = duration;
		mAbsoluteURI = absoluteURI;
		mFileName = fileName;
	}

	/**
	 * The text leaves out mFileName, so two segments that differ only in local name print the
	 * same.
	 */
	public final String toString() {

		return "Segment duration: " + mDuration + "\nisByterange: "
				+ mIsByterange + "\nLength: " + mLength + "\nOffset: "
				+ mOffset + "\nabsoluteURI: " + mAbsoluteURI;
	}

}
