/*
 * Holds the table names, column names, CREATE statements and one ALTER statement for four SQLite
 * tables: Download, Asset, MediaInfo and SegmentInfo. An Asset row points to a Download row
 * through DownloadID. MediaInfo and SegmentInfo rows point to an Asset row through AssetID, each
 * as a foreign key. The private constructor throws, so only the static constants are used.
 */
package dorsafen.nmp.sdk.download;

import android.provider.BaseColumns;

/**
 * Implementing BaseColumns adds its _ID and _COUNT names to these constants, though every table
 * here declares its own ID column.
 */
public final class DownloadDB implements BaseColumns {
	public static final String TAG = "NMPDownloadDB";

	/*
	 * Download table
	 */
	public static final String DOWNLOAD_TABLE = "Download";
	public static final String DOWNLOAD_ID = "DownloadID";
	public static final String DOWNLOAD_UUID = "UUID";
	public static final String DOWNLOAD_STATE = "state";
	public static final String DOWNLOAD_REASON = "reason";
	public static final String DOWNLOAD_URI = "URI";
	public static final String DOWNLOAD_LOCAL_URI = "localURI";
	public static final String DOWNLOAD_PRIVATE_METADATA = "privateMetadata";
	public static final String DOWNLOAD_START_TIME = "startTime";
	public static final String DOWNLOAD_TIME_ELAPSED = "timeElapsed";
	public static final String DOWNLOAD_TIME_REMAINING = "timeRemaining";
	public static final String DOWNLOAD_BITRATE_ESTIMATE = "bitrateEstimate";

	/**
	 * UUID and localURI are NOT NULL, so an insert that lacks either is rejected.
	 */
	public static final String DOWNLOAD_CREATE = 
		"CREATE TABLE  " + DOWNLOAD_TABLE + " (" +
		DOWNLOAD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
		DOWNLOAD_UUID + " TEXT NOT NULL," +
		DOWNLOAD_STATE + " INTEGER default " + DownloadState.STATE_PREPARING + ", "+
		DOWNLOAD_REASON + " INTEGER default " + DownloadError.ERROR_UNKNOWN + ", "+
		DOWNLOAD_URI + " VARCHAR," +
		DOWNLOAD_LOCAL_URI + " VARCHAR NOT NULL," +
		DOWNLOAD_START_TIME + " TEXT," +
		DOWNLOAD_TIME_ELAPSED + " INTEGER," +
		DOWNLOAD_TIME_REMAINING + " INTEGER," +
		DOWNLOAD_BITRATE_ESTIMATE + " INTEGER," +
		DOWNLOAD_PRIVATE_METADATA + " VARCHAR)";
		
	/*
	 * Media Info table
	 */
	public static final String MEDIAINFO_TABLE = "MediaInfo";
	public static final String MEDIAINFO_ID = "MediaInfoID";
	/**
	 * Same column name as DOWNLOAD_URI, so a query joining both tables needs table-qualified
	 * names.
	 */
	public static final String MEDIAINFO_URI = "URI";
	public static final String MEDIAINFO_BITRATE = "bitrate";
	public static final String MEDIAINFO_SELECTED = "selected";
	public static final String MEDIAINFO_TOTAL_SIZE_IN_BYTES_ESTIMATE = "totalSizeInBytesEstimate";
	public static final String MEDIAINFO_TOTAL_SIZE_IN_BYTES_DOWNLOADED = "totalSizeInBytesDownloaded";
	public static final String MEDIAINFO_NUMBER_OF_SEGMENTS_DOWNLOADED = "numberOfSegmentsDownloaded";
	/**
	 * SQLite rejects ADD COLUMN for a column that already exists. MEDIAINFO_CREATE already
	 * includes this column, so MEDIAINFO_TABLE_UPDATE_VER2 only suits a MediaInfo table created
	 * without it.
	 */
	public static final String MEDIAINFO_RESOLUTION = "resolution";

	/**
	 * Names ASSET_ID and ASSET_TABLE through DownloadDB because they are declared further down.
	 * Java rejects a simple-name forward reference in a static initializer, and as compile-time
	 * constants their values are already filled in here.
	 */
	public static final String MEDIAINFO_CREATE = 
		"CREATE TABLE  " + MEDIAINFO_TABLE + " (" +
		MEDIAINFO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
		MEDIAINFO_URI + " VARCHAR," +
		MEDIAINFO_BITRATE + " INTEGER," +
		MEDIAINFO_RESOLUTION + " VARCHAR NULL," +
		MEDIAINFO_SELECTED + " BOOLEAN," +
		MEDIAINFO_TOTAL_SIZE_IN_BYTES_ESTIMATE + " INTEGER," +
		MEDIAINFO_TOTAL_SIZE_IN_BYTES_DOWNLOADED + " INTEGER," +
		MEDIAINFO_NUMBER_OF_SEGMENTS_DOWNLOADED + " INTEGER," +
		DownloadDB.ASSET_ID + " INTEGER, " +
		"FOREIGN KEY(" + DownloadDB.ASSET_ID + ") REFERENCES " + DownloadDB.ASSET_TABLE + "(" + DownloadDB.ASSET_ID + "))";

	/*
	 *  Asset Table
	 */
	public static final String ASSET_TABLE = "Asset";
	public static final String ASSET_ID = "AssetID";
	public static final String ASSET_CONTENT_ID = "contentID";
	public static final String ASSET_PRM_SYNTAX = "prmSyntax";
	public static final String ASSET_DURATION = "duration";
	public static final String ASSET_NUMBER_OF_SEGMENTS = "numberOfSegments";

	/**
	 * DOWNLOAD_ID and DOWNLOAD_TABLE are declared above, so they can be named unqualified. SQLite
	 * checks these FOREIGN KEY clauses only when foreign key enforcement is switched on for the
	 * connection.
	 */
	public static final String ASSET_CREATE = 
		"CREATE TABLE  " + ASSET_TABLE + " (" +
		ASSET_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
		ASSET_CONTENT_ID + " TEXT," +
		ASSET_PRM_SYNTAX + " TEXT," +
		ASSET_DURATION + " INTEGER," +
		ASSET_NUMBER_OF_SEGMENTS + " INTEGER," +
		DOWNLOAD_ID + " INTEGER, " +
		"FOREIGN KEY(" + DOWNLOAD_ID + ") REFERENCES " + DOWNLOAD_TABLE + "(" + DOWNLOAD_ID + "))";
		
	/*
	 * Segment Info Table
	 */
	public static final String SEGMENTINFO_TABLE = "SegmentInfo";
	public static final String SEGMENTINFO_ID = "SegmentID";
	public static final String SEGMENTINFO_MEDIA_URI = "mediaURI";
	/**
	 * Has the same name as ASSET_DURATION, but the two live in different tables.
	 */
	public static final String SEGMENTINFO_DURATION= "duration";
	public static final String SEGMENTINFO_URI = "segmentURI";
	public static final String SEGMENTINFO_NAME = "segmentName";
	/**
	 * Stored as BOOLEAN, which SQLite keeps as the integers 0 and 1.
	 */
	public static final String SEGMENTINFO_BYTERANGE = "IsByteRange";
	public static final String SEGMENTINFO_BYTERANGE_N = "byterangeN";
	public static final String SEGMENTINFO_BYTERANGE_O = "byterangeO";
	
	/**
	 * mediaURI, segmentURI and segmentName are NOT NULL, and the AssetID foreign key ties each
	 * segment row to an Asset row.
	 */
	public static final String SEGMENTINFO_CREATE = 
		"CREATE TABLE  " + SEGMENTINFO_TABLE + " (" +
		SEGMENTINFO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
		SEGMENTINFO_MEDIA_URI + " VARCHAR NOT NULL," +
		SEGMENTINFO_DURATION + " INTEGER," +
		SEGMENTINFO_BYTERANGE + " BOOLEAN," + 
		SEGMENTINFO_BYTERANGE_N + " INTEGER," +
		SEGMENTINFO_BYTERANGE_O + " INTEGER," +
		SEGMENTINFO_URI + " VARCHAR NOT NULL," +
		SEGMENTINFO_NAME + " VARCHAR NOT NULL," +
		ASSET_ID + " INTEGER, " +
		"FOREIGN KEY(" + ASSET_ID + ") REFERENCES " + ASSET_TABLE + "(" + ASSET_ID + "))";

	// Adds the resolution column to the MediaInfo table
	public static final String MEDIAINFO_TABLE_UPDATE_VER2 = 
			"ALTER TABLE  " + MEDIAINFO_TABLE + " ADD COLUMN "+ MEDIAINFO_RESOLUTION +" VARCHAR NULL";
			
				
	/* Don't allow instantiation
	 */
	private DownloadDB() {
		// Throws even when reached through reflection, so no instance is ever created.
		throw new IllegalStateException("NMPDownloadDB is a static class and cannot be instantiated");
	}
}
