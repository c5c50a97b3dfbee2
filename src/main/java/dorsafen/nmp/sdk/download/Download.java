/*
 * Records one download's state, error reason, source and local URIs, timing and bitrate figures,
 * plus its Asset, exposed through read-only getters. The public constructor starts in
 * STATE_PREPARING with ERROR_UNKNOWN and an empty Asset. The package copy constructor duplicates
 * another download and gives it its own Asset.
 */
package dorsafen.nmp.sdk.download;

public class Download {
	DownloadState 	mState 			= DownloadState.STATE_PREPARING;
	DownloadError 	mReason			= DownloadError.ERROR_UNKNOWN;
	String    		mUUID 			= null;
	String 			mURI 			= null;
	String 			mLocalURI 		= null;
	/**
	 * Starts as an empty string rather than null, and neither constructor sets it.
	 */
	String 			mPrivateMetadata   = "";
	int 			mStartTime		= 0;
	int 			mTimeElapsed 	= 0;
	int 			mTimeRemaining 	= 0;
	int 			mBitrateEstimate = 0;
	boolean			mIsmp4 = false;

	Asset 			mAsset = new Asset();

	public Download(String uuid, String uri) {
		mUUID = uuid;
		mURI = uri;

		// The mp4 flag is derived from the URI by Parser.isMp4Url instead of being passed in.
		if(Parser.isMp4Url(mURI)) {
			mIsmp4 = true;
		}
	}

	/**
	 * Copies every field except mPrivateMetadata, which stays an empty string, and recomputes
	 * mIsmp4 from the copied URI rather than copying it.
	 */
	Download(Download d) {
		mUUID = d.mUUID;
		mState = d.mState;
		mReason = d.mReason;
		mURI = d.mURI;
		mLocalURI = d.mLocalURI;
		mStartTime = d.mStartTime;
		mTimeElapsed = d.mTimeElapsed;
		mTimeRemaining = d.mTimeRemaining;
		mBitrateEstimate = d.mBitrateEstimate;
		// Building a new Asset gives the copy its own Asset and MediaInfo objects, so changing the
		// media info of one download leaves the other unchanged.
		mAsset = new Asset(d.mAsset);
		if(Parser.isMp4Url(mURI)) {
			mIsmp4 = true;
		}
	}

	public final Asset getAsset() {
		return mAsset;
	}

	public final int getBitrateEstimate() {
		return mBitrateEstimate;
	}

	public final DownloadError getError() {
		return mReason;
	}

	public final int getStartTime() {
		return mStartTime;
	}

	public final DownloadState getState() {
		return mState;
	}

	public final int getTimeElapsed() {
		return mTimeElapsed;
	}

	public final int getTimeRemaining() {
		return mTimeRemaining;
	}

	public final String getURI() {
		return mURI;
	}

	public final String getUUID() {
		return mUUID;
	}

	public final String getlocalURI() {
		return mLocalURI;
	}

	/**
	 * Ends with the Asset's own text, which lists its media entries when there are any.
	 */
	public final String toString() {
		return "NMPDownload UUID: " + mUUID + " " + "state: " +	mState + " " + "reason: " + mReason + "\n"
				+ "localURI: " + mLocalURI + "\n"
				+ "URI: " + mURI + "\n"
				+ "startTime: " + mStartTime + "timeElapsed: " + mTimeElapsed + "timeRemaining: " + mTimeRemaining + "\n"
				+ "bitrateEstimate: " + mBitrateEstimate + "\n"
				+ "asset: " + mAsset.toString();
	}
}
