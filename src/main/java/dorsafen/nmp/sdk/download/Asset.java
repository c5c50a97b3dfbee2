/*
 * Describes a downloaded asset: its content ID and syntax, duration, segment count and per-media
 * info, read through getters. A copy constructor duplicates one asset, and isProtected() treats
 * any non-empty content ID as protected.
 */
package dorsafen.nmp.sdk.download;

import java.util.ArrayList;

public class Asset {
	String 				mContentID = null;
	String 				mPRMSynatx = null;
	int 				mDuration = 0;

	int 				mNumbersOfSegments = 0;
	MediaInfo[]			mMediasInfo = null;
	int					mIDInDBTable = -1;
	
	ArrayList<Playlist.MediaTrack> mMediaPlaylists = null;
	int 				mCurMediaIndex = 0;

	public Asset(){
	}

	/**
	 * Copies the scalar fields and copies each MediaInfo through its own copy constructor;
	 * mMediaPlaylists and mCurMediaIndex are not copied, so the copy keeps null and 0.
	 */
	public Asset(Asset a) {
		mContentID = a.mContentID;
		mPRMSynatx = a.mPRMSynatx;
		mDuration = a.mDuration;
		mNumbersOfSegments= a.mNumbersOfSegments;
		mIDInDBTable = a.mIDInDBTable;
		if(a.mMediasInfo != null) {
			mMediasInfo = new MediaInfo[a.mMediasInfo.length];
			for(int i=0; i < a.mMediasInfo.length; i++) {
				mMediasInfo[i] = new MediaInfo(a.mMediasInfo[i]);
			}
		}
	}

	public final int getDuration() {
		return mDuration;
	}

	/**
	 * Returns the stored array itself, so a caller's change to an element reaches this asset.
	 */
	public final MediaInfo[] getMediaInfo() {
		return mMediasInfo;
	}

	public final int getNumberOfSegments() {
		return mNumbersOfSegments;
	}

	public final String getPRMContentID() {
		return mContentID;
	}

	public final String getPRMSyntax() {
		return mPRMSynatx;
	}

	public final boolean isProtected() {
		// A null and an empty ID both give false.
		if(mContentID == null || mContentID.isEmpty()) {
			return false;
		}
		return true;
	}

	public final String toString() {
		String text = "Asset: contentID: " + mContentID + "\n" +
				"prmSynatx: " +	mPRMSynatx + "\n" +
				"duration: " + mDuration + "\n" +
				"numbersOfSegments: " + mNumbersOfSegments;

		// A null or empty media array adds nothing, so the brackets appear only when there is at
		// least one entry.
		if(mMediasInfo != null && mMediasInfo.length > 0) {
				text += "[";
				for(int i = 0; i< mMediasInfo.length; i++) {
					text += "Media " + i +" info: " + mMediasInfo[i].toString() + "\n";
				}
				text += "]";
		}

		return text;
	}
}
