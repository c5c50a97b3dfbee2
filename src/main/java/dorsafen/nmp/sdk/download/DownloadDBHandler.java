/*
 * Keeps the download records of the SDK in a local SQLite file (nmpdownload.db) as four linked
 * tables: Download, Asset (one per download, via DownloadID), and MediaInfo and SegmentInfo (both
 * linked to an asset via AssetID). A caller builds a DownloadDBHandler, calls open() to create or
 * upgrade the schema and obtain the writable database, and only then uses the query, insert,
 * update and delete methods. The connection is held in a static field, so every handler instance
 * shares the one most recently opened, and close() ends it for all of them. Multi-row writes run
 * in a transaction that is committed only when every step succeeded.
 */
package dorsafen.nmp.sdk.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dorsafen.nmp.sdk.NMPLog;

/**
 * Maps Download, Asset, MediaInfo and Segment objects to and from table rows; rows are found by
 * UUID for downloads, by DownloadID for assets and by AssetID plus bitrate or media URI for media
 * and segments.
 */
public class DownloadDBHandler {

    /**
     * Schema owner for the database file; SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade when the stored version is lower than the one requested.
     */
    private class DownloadDBHelper extends SQLiteOpenHelper {
        public DownloadDBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Used by open() with DATABASE_NAME, no cursor factory and DATABASE_VERSION.
         */
        public DownloadDBHelper(Context xContext, String xName,
                SQLiteDatabase.CursorFactory xFactory, int xVersion) {
            super(xContext, xName, xFactory, xVersion);
        }

        /**
         * Builds the full current schema in one pass, so a new file needs no upgrade step; the
         * Download table comes first because Asset declares a foreign key to it.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            NMPLog.d(TAG, "Enter");
            db.execSQL(DownloadDB.DOWNLOAD_CREATE);
            // One Asset row per download in the shown insert path; AssetID is the key that
            // MediaInfo and SegmentInfo rows point to.
            db.execSQL("CREATE TABLE  Asset"
                    + " (AssetID"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "contentID TEXT,"
                    + "prmSyntax TEXT,duration"
                    + " INTEGER,numberOfSegments"
                    + " INTEGER,DownloadID"
                    + " INTEGER, FOREIGN KEY("
                    + "DownloadID) REFERENCES "
                    + "Download("
                    + "DownloadID))");

            // One row per media variant of an asset; the update methods find a row by AssetID and
            // bitrate, so the bitrate is what tells variants of one asset apart.
            db.execSQL("CREATE TABLE  MediaInfo"
                    + " (MediaInfoID"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "URI"
                    + " VARCHAR,"
                    + "bitrate"
                    + " INTEGER,"
                    + "resolution"
                    + " VARCHAR NULL,"
                    + "selected"
                    + " BOOLEAN,"
                    + "totalSizeInBytesEstimate"
                    + " INTEGER,totalSizeInBytesDownloaded"
                    + " INTEGER,numberOfSegmentsDownloaded"
                    + " INTEGER,AssetID"
                    + " INTEGER, FOREIGN KEY(AssetID) REFERENCES Asset(AssetID))");

            // Segment rows are keyed by AssetID and mediaURI together, which is how
            // getSegmentsInfoOfMedia selects the segments of one variant.
            db.execSQL("CREATE TABLE  SegmentInfo"
                    + " (SegmentID"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "mediaURI"
                    + " VARCHAR NOT NULL,"
                    + "duration"
                    + " INTEGER,"
                    + "IsByteRange"
                    + " BOOLEAN,"
                    + "byterangeN"
                    + " INTEGER,"
                    + "byterangeO"
                    + " INTEGER,"
                    + "segmentURI"
                    + " VARCHAR NOT NULL,segmentName"
                    + " VARCHAR NOT NULL,AssetID"
                    + " INTEGER, FOREIGN KEY(AssetID"
                    + ") REFERENCES Asset("
                    + "AssetID))");
            NMPLog.d(TAG, "Leave");
        }

        /**
         * Runs for any file created with a lower version than DATABASE_VERSION (2) and adds the
         * resolution column that onCreate already includes for new files; the version numbers are
         * only logged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            NMPLog.d(TAG, "Enter with oldVersion: " + oldVersion);
            db.execSQL("ALTER TABLE  MediaInfo"
                    + " ADD COLUMN resolution"
                    + " VARCHAR NULL");
            NMPLog.d(TAG, "Leave with newVersion " + newVersion);
        }
    }

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing files at the next
     * open().
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "nmpdownload.db";
    private Context mContext = null;
    private DownloadDBHelper mDBHelper = null;
    private static final String TAG = "DownloadDBHandler";
    /**
     * Static, so it is shared by all instances; it is null until open() runs, and every method
     * that queries or writes reads it.
     */
    private static SQLiteDatabase sDownloadDatabase;

    /**
     * Only stores the context; no database work happens until open() is called.
     */
    public DownloadDBHandler(Context xContext) {
        NMPLog.d(TAG, "Enter");
        this.mContext = xContext;
        NMPLog.d(TAG, "Leave");
    }

    /**
     * The DownloadID link is written only on insert, so an update (xIsInsert false) leaves the
     * asset attached to its existing download.
     */
    private ContentValues fillAssetValue(Download xDownload, long xDownloadID,
            boolean xIsInsert) {
        ContentValues initialValuesAsset = new ContentValues();
        if (xIsInsert) {
            initialValuesAsset.put("DownloadID", xDownloadID);
        }
        initialValuesAsset.put("contentID",
                xDownload.mAsset.mContentID);
        initialValuesAsset.put("prmSyntax",
                xDownload.mAsset.mPRMSynatx);
        initialValuesAsset.put("duration",
                xDownload.mAsset.mDuration);
        initialValuesAsset.put("numberOfSegments",
                xDownload.mAsset.mNumbersOfSegments);
        return initialValuesAsset;
    }

    /**
     * privateMetadata is written only when xAll is true; updateDownload passes false so metadata
     * stored through updatePrivateMetadata is not overwritten by a general update.
     */
    private ContentValues fillDownloadValue(Download xDownload, boolean xAll) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("UUID", xDownload.mUUID);
        initialValues.put("state", xDownload.mState.getValue());
        initialValues.put("reason", xDownload.mReason.getValue());
        initialValues.put("URI", xDownload.mURI);
        initialValues.put("localURI", xDownload.mLocalURI);
        initialValues.put("startTime", xDownload.mStartTime);
        initialValues.put("timeElapsed", xDownload.mTimeElapsed);
        initialValues.put("timeRemaining",
                xDownload.mTimeRemaining);
        initialValues.put("bitrateEstimate",
                xDownload.mBitrateEstimate);
        if (xAll) {
            initialValues.put("privateMetadata",
                    xDownload.mPrivateMetadata);
        }
        return initialValues;
    }

    /**
     * As with the asset values, AssetID is put only on insert, so updates keep the row attached to
     * its asset.
     */
    private ContentValues fillMediaValue(MediaInfo xMedia, long xAssetID,
            boolean xIsInsert) {
        ContentValues initialValuesMedia = new ContentValues();
        if (xIsInsert) {
            initialValuesMedia.put("AssetID", xAssetID);
        }
        initialValuesMedia.put("URI", xMedia.mURI);
        initialValuesMedia.put("bitrate", xMedia.mBitrate);
        initialValuesMedia.put("resolution",
                xMedia.mResolution);
        initialValuesMedia.put("selected", xMedia.mSelected);
        initialValuesMedia.put("totalSizeInBytesEstimate",
                xMedia.mTotalSizeInBytesEstimate);
        initialValuesMedia.put("totalSizeInBytesDownloaded",
                xMedia.mTotalSizeInBytesDownloaded);
        initialValuesMedia.put("numberOfSegmentsDownloaded",
                xMedia.mNumberOfSegmentsDownloaded);
        return initialValuesMedia;
    }

    /**
     * Returns all Asset rows of the download; callers read only the first.
     */
    private Cursor getAssetCursor(int xDownloadID) {
        return sDownloadDatabase.query("Asset",
                null, "DownloadID=?",
                new String[] { String.valueOf(xDownloadID) }, null, null, null,
                null);
    }

    /**
     * Reads a column by name from the cursor's current row, so the caller must have moved the
     * cursor to a row first.
     */
    private int getCursorInt(Cursor xCursor, String xColumnName) {
        return xCursor.getInt(xCursor.getColumnIndex(xColumnName));
    }

    private long getCursorLong(Cursor xCursor, String xColumnName) {
        return xCursor.getLong(xCursor.getColumnIndex(xColumnName));
    }

    private String getCursorString(Cursor xCursor, String xColumnName) {
        return xCursor.getString(xCursor.getColumnIndex(xColumnName));
    }

    /**
     * Builds a Download with its asset and media list from the row with this numeric ID, or
     * returns null when no such row exists. Unlike getDownloadByUUID it does not set
     * mAsset.mIDInDBTable, and neither method reads privateMetadata.
     */
    private Download getDownloadByID(int xDownloadID) {
        NMPLog.d(TAG, "Enter with ID " + xDownloadID);
        Download download = null;
        Cursor cursor = sDownloadDatabase.query(
                "Download", null, "DownloadID=?",
                new String[] { String.valueOf(xDownloadID) },
                null, null, null, null);
        // An empty result leaves download null; the cursor is still closed further down.
        if (null != cursor && 0 != cursor.getCount()) {
            cursor.moveToFirst();
            download = new Download(getCursorString(cursor,
                    "UUID"),
                    getCursorString(cursor, "URI"));
            download.mState = DownloadState
                    .fromValue(getCursorInt(cursor,
                            "state"));
            download.mReason = DownloadError
                    .fromValue(getCursorInt(cursor,
                            "reason"));
            download.mLocalURI = getCursorString(cursor,
                    "localURI");
            download.mStartTime = getCursorInt(cursor,
                    "startTime");
            download.mTimeElapsed = getCursorInt(cursor,
                    "timeElapsed");
            download.mTimeRemaining = getCursorInt(cursor,
                    "timeRemaining");
            download.mBitrateEstimate = getCursorInt(cursor,
                    "bitrateEstimate");
            // Only the first Asset row is read; with no asset row the Download keeps whatever
            // asset fields its constructor gives it.
            Cursor assetCursor = getAssetCursor(xDownloadID);
            if (null != assetCursor && 0 != assetCursor.getCount()) {
                assetCursor.moveToFirst();
                download.mAsset.mContentID = getCursorString(assetCursor,
                        "contentID");
                download.mAsset.mPRMSynatx = getCursorString(assetCursor,
                        "prmSyntax");
                download.mAsset.mDuration = getCursorInt(assetCursor,
                        "duration");
                download.mAsset.mNumbersOfSegments = getCursorInt(
                        assetCursor, "numberOfSegments");
                int assetID = getCursorInt(assetCursor,
                        "AssetID");
                // The MediaInfo array is sized from the cursor count, so for 3 media rows it gets
                // indexes 0 to 2, filled in cursor order; with no rows the array is not assigned
                // at all.
                Cursor mediainfoCursor = getMediaInfoCursor(assetID);
                if (null != mediainfoCursor
                        && 0 != mediainfoCursor.getCount()) {
                    download.mAsset.mMediasInfo = new MediaInfo[mediainfoCursor
                            .getCount()];
                    NMPLog.i(
                            TAG,
                            "mediainfoCursor.getCount(): "
                                    + mediainfoCursor.getCount());
                    if (mediainfoCursor.moveToFirst()) {
                        int index = 0;
                        do {
                            download.mAsset.mMediasInfo[index] = new MediaInfo(
                                    getCursorInt(mediainfoCursor,
                                            "bitrate"),
                                    getCursorString(mediainfoCursor,
                                            "resolution"),
                                    getCursorString(mediainfoCursor,
                                            "URI"));
                            // Booleans are stored by SQLite as integers, so 1 means selected and
                            // any other value means not selected.
                            download.mAsset.mMediasInfo[index].mSelected = getCursorInt(
                                    mediainfoCursor, "selected") == 1;
                            download.mAsset.mMediasInfo[index].mTotalSizeInBytesEstimate = getCursorLong(
                                    mediainfoCursor,
                                    "totalSizeInBytesEstimate");
                            download.mAsset.mMediasInfo[index].mTotalSizeInBytesDownloaded = getCursorLong(
                                    mediainfoCursor,
                                    "totalSizeInBytesDownloaded");
                            download.mAsset.mMediasInfo[index].mNumberOfSegmentsDownloaded = getCursorInt(
                                    mediainfoCursor,
                                    "numberOfSegmentsDownloaded");
                            ++index;
                        } while (mediainfoCursor.moveToNext());
                    }
                }
                if (null != mediainfoCursor) {
                    mediainfoCursor.close();
                }
            }
            if (null != assetCursor) {
                assetCursor.close();
            }
        }
        // Each cursor is closed on every path, inner ones before outer ones.
        if (null != cursor) {
            cursor.close();
        }
        NMPLog.d(TAG, "Leave");
        return download;
    }

    private Cursor getDownloadCursor(String xUUID) {
        return sDownloadDatabase.query(
                "Download", null, "UUID=?",
                new String[] { xUUID }, null, null, null, null);
    }

    private Cursor getMediaInfoCursor(int xAssetID) {
        return sDownloadDatabase.query(
                "MediaInfo", null,
                "AssetID=?",
                new String[] { String.valueOf(xAssetID) }, null, null, null,
                null);
    }

    /**
     * Gives the first AssetID linked to the download, or -1 if there is none.
     */
    private int queryAssetID(int xDownloadID) {
        return queryColumnID("Asset",
                new String[] { "AssetID" },
                "DownloadID=?",
                new String[] { String.valueOf(xDownloadID) });
    }

    /**
     * Returns the int in the first requested column of the first matching row, or -1 if no column
     * is requested or no row matches. For example, asking MediaInfo for MediaInfoID with AssetID 7
     * and bitrate 800000 gives that row's ID, or -1 when no such variant is stored.
     */
    private int queryColumnID(String xTableName, String[] xQueryColumnName,
            String xWhereColumnName, String[] xWhereColumnValue) {
        if (null == xQueryColumnName) {
            return -1;
        }
        int value = -1;
        Cursor cursor = sDownloadDatabase.query(xTableName, xQueryColumnName,
                xWhereColumnName, xWhereColumnValue, null, null, null, null);
        if (null != cursor && 0 != cursor.getCount()) {
            cursor.moveToFirst();
            // Only xQueryColumnName[0] is read; further columns in the array are ignored.
            value = getCursorInt(cursor, xQueryColumnName[0]);
        }
        if (null != cursor) {
            cursor.close();
        }
        return value;
    }

    /**
     * -1 means no Download row has this UUID; the update methods return false on that value
     * without touching the database.
     */
    private int queryDownloadID(String xUUID) {
        return queryColumnID("Download",
                new String[] { "DownloadID" },
                "UUID=?", new String[] { xUUID });
    }

    /**
     * When two variants of an asset share a bitrate, only the first row found is returned, so the
     * other is never updated.
     */
    private int queryMediaInfoID(int xAssetID, int xBitrate) {
        return queryColumnID("MediaInfo",
                new String[] { "MediaInfoID" },
                "AssetID=? and bitrate=?",
                new String[] { String.valueOf(xAssetID),
                        String.valueOf(xBitrate) });
    }

    /**
     * Closes the shared static connection, which ends database access for every handler instance
     * until open() is called again.
     */
    public void close() {
        NMPLog.d(TAG, "Enter");
        sDownloadDatabase.close();
        NMPLog.d(TAG, "Leave");
    }

    /**
     * Deletes the download with all of its media, segment and asset rows; child rows go first so
     * no row is left pointing at a deleted parent. Returns false only for a null UUID and true
     * otherwise, even when nothing matched. The deletes do not run in a transaction.
     */
    public boolean deleteDownload(String xUUID) {
        NMPLog.d(TAG, "Enter with UUID " + xUUID);
        if (null == xUUID) {
            return false;
        }
        int assetID = -1;
        Cursor downloadCursor = getDownloadCursor(xUUID);
        if (null != downloadCursor && 0 != downloadCursor.getCount()) {
            downloadCursor.moveToFirst();
            int downloadID = getCursorInt(downloadCursor,
                    "DownloadID");
            Cursor assetCursor = getAssetCursor(downloadID);
            if (null != assetCursor && 0 != assetCursor.getCount()) {
                assetCursor.moveToFirst();
                assetID = getCursorInt(assetCursor, "AssetID");
                // Media and segment rows are removed only for the first asset found, because only
                // the first asset row is read.
                sDownloadDatabase.delete("MediaInfo",
                        "AssetID=?",
                        new String[] { String.valueOf(assetID) });
                sDownloadDatabase.delete("SegmentInfo",
                        "AssetID=?",
                        new String[] { String.valueOf(assetID) });
            }
            if (null != assetCursor) {
                assetCursor.close();
            }
            // Runs whenever a Download row was found, even if it had no asset.
            sDownloadDatabase.delete("Asset",
                    "DownloadID=?",
                    new String[] { String.valueOf(downloadID) });
        }
        if (null != downloadCursor) {
            downloadCursor.close();
        }
        // Runs even when no Download row was found, which then deletes nothing.
        sDownloadDatabase.delete("Download",
                "UUID=?", new String[] { xUUID });
        NMPLog.d(TAG, "Leave");
        return true;
    }

    /**
     * Returns one entry per Asset row with this content ID, each loaded through getDownloadByID,
     * so an entry is null if its asset points at a missing download; an empty array, never null,
     * when nothing matches.
     */
    public Download[] getDownloadByContentId(String xContentID) {
        NMPLog.d(TAG, "Enter");
        Download[] downloadArray = null;
        int count;
        Cursor cursor = sDownloadDatabase.query("Asset",
                null, "contentID=?",
                new String[] { xContentID }, null, null, null, null);
        if (null != cursor) {
            count = cursor.getCount();
        } else {
            downloadArray = new Download[0];
            return downloadArray;
        }
        if (count <= 0) {
            cursor.close();
            downloadArray = new Download[0];
            return downloadArray;
        }
        // The array size equals the number of matching assets, so two downloads of the same
        // content give an array of length 2.
        downloadArray = new Download[count];
        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                downloadArray[i++] = getDownloadByID(getCursorInt(cursor,
                        "DownloadID"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        NMPLog.d(TAG, "Leave with count is " + count);
        return downloadArray;
    }

    /**
     * Same loading steps as getDownloadByID but keyed by UUID; returns null when no row matches.
     */
    public Download getDownloadByUUID(String xUUID) {
        NMPLog.d(TAG, "Enter with UUID " + xUUID);
        Download download = null;
        Cursor downloadCursor = getDownloadCursor(xUUID);
        if (null != downloadCursor && 0 != downloadCursor.getCount()) {
            downloadCursor.moveToFirst();
            int downloadID = getCursorInt(downloadCursor,
                    "DownloadID");
            download = new Download(getCursorString(downloadCursor,
                    "UUID"),
                    getCursorString(downloadCursor, "URI"));
            download.mState = DownloadState.fromValue(getCursorInt(downloadCursor,
                    "state"));
            download.mReason = DownloadError.fromValue(getCursorInt(downloadCursor,
                    "reason"));
            download.mLocalURI = getCursorString(downloadCursor,
                    "localURI");
            download.mStartTime = getCursorInt(downloadCursor,
                    "startTime");
            download.mTimeElapsed = getCursorInt(downloadCursor,
                    "timeElapsed");
            download.mTimeRemaining = getCursorInt(downloadCursor,
                    "timeRemaining");
            download.mBitrateEstimate = getCursorInt(downloadCursor,
                    "bitrateEstimate");
            Cursor assetCursor = getAssetCursor(downloadID);

            if (null != assetCursor && 0 != assetCursor.getCount()) {
                assetCursor.moveToFirst();
                download.mAsset.mContentID = getCursorString(assetCursor,
                        "contentID");
                download.mAsset.mPRMSynatx = getCursorString(assetCursor,
                        "prmSyntax");
                download.mAsset.mDuration = getCursorInt(assetCursor,
                        "duration");
                download.mAsset.mNumbersOfSegments = getCursorInt(
                        assetCursor, "numberOfSegments");
                int assetID = getCursorInt(assetCursor,
                        "AssetID");
                // Only this lookup records the asset's row ID on the object, which callers can
                // then pass to the segment methods.
                download.mAsset.mIDInDBTable = assetID;
                Cursor mediainfoCursor = getMediaInfoCursor(assetID);
                if (null != mediainfoCursor
                        && 0 != mediainfoCursor.getCount()) {
                    download.mAsset.mMediasInfo = new MediaInfo[mediainfoCursor
                            .getCount()];
                    NMPLog.i(
                            TAG,
                            "mediainfoCursor.getCount(): "
                                    + mediainfoCursor.getCount());
                    if (mediainfoCursor.moveToFirst()) {
                        int index = 0;
                        do {
                            download.mAsset.mMediasInfo[index] = new MediaInfo(
                                    getCursorInt(mediainfoCursor,
                                            "bitrate"),
                                    getCursorString(mediainfoCursor,
                                            "resolution"),
                                    getCursorString(mediainfoCursor,
                                            "URI"));
                            download.mAsset.mMediasInfo[index].mSelected =
                                    getCursorInt(mediainfoCursor,
                                            "selected") == 1;
                            download.mAsset.mMediasInfo[index].mTotalSizeInBytesEstimate = getCursorLong(mediainfoCursor,
                                    "totalSizeInBytesEstimate");
                            download.mAsset.mMediasInfo[index].mTotalSizeInBytesDownloaded = getCursorLong(
                                    mediainfoCursor,
                                    "totalSizeInBytesDownloaded");
                            download.mAsset.mMediasInfo[index].mNumberOfSegmentsDownloaded = getCursorInt(
                                    mediainfoCursor,
                                    "numberOfSegmentsDownloaded");
                            ++index;
                        } while (mediainfoCursor.moveToNext());
                    }
                }
                if (null != mediainfoCursor) {
                    mediainfoCursor.close();
                }
            }
            if (null != assetCursor) {
                assetCursor.close();
            }
        }
        if (null != downloadCursor) {
            downloadCursor.close();
        }
        NMPLog.d(TAG, "Leave");
        return download;
    }

    /**
     * Loads every stored download, one getDownloadByID call per DownloadID row, in cursor order;
     * returns an empty array rather than null when the table is empty.
     */
    public Download[] getDownloads() {
        NMPLog.d(TAG, "Enter");
        Cursor cursor = sDownloadDatabase.query(
                "Download", new String[] { "DownloadID" },
                null, null, null, null, null);
        int count;
        if (cursor == null || 0 == cursor.getCount()) {
            if (cursor != null) {
                cursor.close();
            }
            NMPLog.w(TAG, "Leave with no download found.");
            return new Download[0];
        } else {
            count = cursor.getCount();
        }
        if (count <= 0) {
            return new Download[0];
        }
        Download[] downloadArray = new Download[count];
        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                downloadArray[i++] = getDownloadByID(getCursorInt(cursor,
                        "DownloadID"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        NMPLog.d(TAG, "Leave with count is " + count);
        return downloadArray;
    }

    /**
     * Reads only the privateMetadata column; null when no download has this UUID or when the
     * stored value is null.
     */
    public String getPrivateMetadata(String xUUID) {
        NMPLog.d(TAG, "Enter with xUUID " + xUUID);
        String privateMetadata = null;
        Cursor downloadCursor = getDownloadCursor(xUUID);
        if (null != downloadCursor && 0 != downloadCursor.getCount()) {
            downloadCursor.moveToFirst();
            privateMetadata = getCursorString(downloadCursor,
                    "privateMetadata");
        }
        if (null != downloadCursor) {
            downloadCursor.close();
        }
        NMPLog.d(TAG, "Leave with private metadata " + privateMetadata);
        return privateMetadata;
    }

    /**
     * Returns the segments stored for one media URI of one asset, in cursor order, or an empty
     * array when none match. Length and offset are read only for byte-range segments; otherwise
     * they keep the values the Segment constructor gives them.
     */
    public Segment[] getSegmentsInfoOfMedia(int xAssetID, String xMediaURI) {
        NMPLog.d(TAG, "Enter");
        Segment[] segments = null;
        Cursor cursor = sDownloadDatabase.query(
                "SegmentInfo", null, "AssetID=? and mediaURI=?",
                new String[] { Integer.toString(xAssetID), xMediaURI },
                null, null, null);
        if (null != cursor && 0 != cursor.getCount()) {
            segments = new Segment[cursor.getCount()];
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    segments[i] = new Segment(getCursorInt(cursor,
                            "duration"),
                            getCursorString(cursor, "segmentURI"),
                            getCursorString(cursor, "segmentName"));
                    // The boolean was stored as an integer, so only a stored 1 counts as a byte
                    // range.
                    segments[i].mIsByterange = getCursorInt(cursor,
                            "IsByteRange") == 1;
                    if (segments[i].mIsByterange) {
                        segments[i].mLength = getCursorLong(cursor, "byterangeN");
                        segments[i].mOffset = getCursorLong(cursor, "byterangeO");
                    }
                    ++i;
                } while (cursor.moveToNext());
            }
        } else {
            if (null != cursor) {
                cursor.close();
            }
            NMPLog.d(TAG, "Leave with null");
            return new Segment[0];
        }
        if (null != cursor) {
            cursor.close();
        }
        NMPLog.d(TAG, "Leave with segments size " + segments.length);
        return segments;
    }

    /**
     * Writes a Download row with privateMetadata, its Asset row and one MediaInfo row per media
     * entry in a single transaction; returns true only if every insert succeeded.
     * SQLiteDatabase.insert returns -1 on failure, which is what each step checks.
     */
    public boolean insertDownload(Download xDownload) {
        NMPLog.d(TAG, "Enter with URI: " + xDownload.mURI);
        boolean isSuccess = false;
        ContentValues downloadValue = fillDownloadValue(xDownload, true);
        sDownloadDatabase.beginTransaction();
        try {
            long downloadID = sDownloadDatabase.insert(
                    "Download", null, downloadValue);
            if (downloadID > 0) {
                ContentValues assetValue = fillAssetValue(xDownload,
                        downloadID, true);
                long assetID = sDownloadDatabase.insert(
                        "Asset", null, assetValue);
                // Set as soon as the asset insert returns, so it holds -1 if that insert failed
                // and keeps the new ID even if the transaction is rolled back afterwards.
                xDownload.mAsset.mIDInDBTable = (int) assetID;
                // A download with a null mMediasInfo gets no rows, and the call reports false.
                if (assetID > 0 && null != xDownload.mAsset.mMediasInfo) {
                    isSuccess = true;
                    for (MediaInfo media : xDownload.mAsset.mMediasInfo) {
                        ContentValues mediaValue = fillMediaValue(media,
                                assetID, true);
                        long result = sDownloadDatabase.insert(
                                "MediaInfo", null, mediaValue);
                        if (result == -1) {
                            NMPLog.e(TAG,
                                    "insert Media Info to DB failed!");
                            isSuccess = false;
                            break;
                        }
                    }
                } else {
                    NMPLog.e(TAG, "insert Asset to DB failed!");
                }
            } else {
                NMPLog.e(TAG, "insert Download to DB failed!");
            }
            // Committed only when every row was written; otherwise endTransaction rolls back the
            // rows inserted before the failure.
            if (isSuccess) {
                sDownloadDatabase.setTransactionSuccessful();
            }
        } finally {
            sDownloadDatabase.endTransaction();
        }
        NMPLog.d(TAG, "Leave");
        return isSuccess;
    }

    public boolean insertSegmentsInfoOfMedia(int xAssetID, String xMediaURI,
            Segment[] xSegment) {
        NMPLog.d(TAG, "Enter");
        if (null == xMediaURI) {
            NMPLog.d(TAG, "Leave with Wrong xMediaURI");
            return false;
        }
        // A null or empty segment list is refused before any transaction begins.
        if (null == xSegment || 0 == xSegment.length) {
            NMPLog.d(TAG, "Leave with Wrong xSegment");
            return false;
        }
        sDownloadDatabase.beginTransaction();
        boolean res = true;
        try {
            // Every segment is attempted even after a failure; the result only decides whether the
            // transaction is committed at the end.
            for (int j = 0; j < xSegment.length; ++j) {
                ContentValues segmentValue = new ContentValues();
                segmentValue.put("mediaURI", xMediaURI);
                segmentValue.put("duration",
                        xSegment[j].mDuration);
                segmentValue.put("IsByteRange",
                        xSegment[j].mIsByterange);
                segmentValue.put("byterangeN",
                        xSegment[j].mLength);
                segmentValue.put("byterangeO",
                        xSegment[j].mOffset);
                segmentValue.put("segmentURI",
                        xSegment[j].mAbsoluteURI);
                segmentValue.put("segmentName",
                        xSegment[j].mFileName);
                segmentValue.put("AssetID", xAssetID);
                long result = sDownloadDatabase.insert(
                        "SegmentInfo", null, segmentValue);
                // A failed row rolls back the whole list: the transaction is then not marked
                // successful.
                if (result == -1) {
                    NMPLog.e(TAG, "insert Segment Info to DB failed!");
                    res = false;
                }
            }
            if (res) {
                sDownloadDatabase.setTransactionSuccessful();
            }
        } finally {
            sDownloadDatabase.endTransaction();
        }
        NMPLog.d(TAG, "Leave with true");
        return res;
    }

    /**
     * Returns true for any input, null included, and touches no table.
     */
    public boolean isIOUsable(String xIO) {
        NMPLog.d(TAG, "Enter with ID " + xIO + " & Leave with true");
        return true;
    }

    /**
     * True when no Download row uses this UUID, so a new download may take it; false once any row
     * has it.
     */
    public boolean isUUIDUsable(String xUUID) {
        Cursor cursor = getDownloadCursor(xUUID);
        if (null != cursor && 0 != cursor.getCount()) {
            cursor.close();
            return false;
        }
        if (null != cursor) {
            cursor.close();
        }
        return true;
    }

    /**
     * Must be called before any other method; opening the writable database runs onCreate or
     * onUpgrade when needed and replaces the shared static connection. Returns this so it can be
     * chained after the constructor.
     */
    public DownloadDBHandler open() {
        NMPLog.d(TAG, "Enter");
        mDBHelper = new DownloadDBHelper(mContext, DATABASE_NAME, null,
                DATABASE_VERSION);
        sDownloadDatabase = mDBHelper.getWritableDatabase();
        NMPLog.d(TAG, "Leave");
        return this;
    }

    /**
     * Deletes every segment row of the asset, across all its media URIs; true only if at least one
     * row was removed.
     */
    public boolean removeSegmentsInfoOfMedia(int xAssetID) {
        NMPLog.d(TAG, "Enter with xAssetID " + xAssetID);
        boolean ret = sDownloadDatabase.delete("SegmentInfo",
                "AssetID=" + xAssetID, null) > 0;
        NMPLog.d(TAG, "Leave with " + ret);
        return ret;
    }

    /**
     * Rewrites states across all downloads in two passes: rows still in the preparing state become
     * failed, and rows in the running state become paused. The reason column is left as it is.
     */
    public void scanAndUpdateDownloadState() {
        NMPLog.d(TAG, "Enter");
        ContentValues prepareValues = new ContentValues();
        // The preparing-to-failed pass runs first; since neither pass produces a state the other
        // one matches, swapping them gives the same result.
        prepareValues.put("state", DownloadState.STATE_FAILED.getValue());
        sDownloadDatabase.update("Download", prepareValues,
                "state=" + DownloadState.STATE_PREPARING.getValue(), null);
        prepareValues = new ContentValues();
        prepareValues.put("state", DownloadState.STATE_PAUSED.getValue());
        sDownloadDatabase.update("Download", prepareValues,
                "state=" + DownloadState.STATE_RUNNING.getValue(), null);
        NMPLog.d(TAG, "Leave");
    }

    /**
     * Rewrites the Download row (except privateMetadata), its Asset row and each listed MediaInfo
     * row, all in one transaction. Returns false without committing when the UUID, the asset or
     * any media bitrate is not found, and true otherwise.
     */
    public boolean updateDownload(Download xDownload) {
        NMPLog.d(TAG, "Enter");
        int downloadID = queryDownloadID(xDownload.mUUID);
        if (downloadID == -1) {
            NMPLog.e(TAG, "Leave with downloadID is -1");
            return false;
        }
        sDownloadDatabase.beginTransaction();
        try {
            // A return false from inside the try still passes through finally, and because
            // setTransactionSuccessful has not been called, endTransaction rolls back the Download
            // update already made.
            ContentValues downloadValue = fillDownloadValue(xDownload, false);
            sDownloadDatabase.update(
                    "Download", downloadValue,
                    "DownloadID=" + downloadID, null);
            NMPLog.i(TAG, "update download done");
            // The 0 passed as the download ID is not used because xIsInsert is false.
            ContentValues assetValue = fillAssetValue(xDownload, 0, false);
            int assetID = queryAssetID(downloadID);
            if (assetID == -1) {
                NMPLog.e(TAG, "Leave with assetID is -1");
                return false;
            }
            sDownloadDatabase.update("Asset",
                    assetValue, "AssetID=" + assetID, null);
            NMPLog.i(TAG, "update asset done");
            if (null != xDownload.mAsset.mMediasInfo) {
                for (MediaInfo media : xDownload.mAsset.mMediasInfo) {
                    ContentValues mediaValue = fillMediaValue(media,
                            0, false);
                    // Media are matched to rows by bitrate, not by URI; a media entry whose
                    // bitrate is not stored for this asset aborts the whole update.
                    int mediaID = queryMediaInfoID(assetID,
                            media.mBitrate);
                    if (mediaID == -1) {
                        NMPLog.e(TAG,
                                "Leave with mediainfoID is -1");
                        return false;
                    }
                    sDownloadDatabase.update(
                            "MediaInfo", mediaValue,
                            "MediaInfoID=" + mediaID,
                            null);
                    NMPLog.i(TAG, "update mediainfo done");
                }
            }
            sDownloadDatabase.setTransactionSuccessful();
            NMPLog.d(TAG, "setTransactionSuccessful");
        } finally {
            sDownloadDatabase.endTransaction();
        }
        NMPLog.d(TAG, "Leave");
        return true;
    }

    /**
     * Used while a download is being prepared: writes state and reason, the full asset fields and,
     * for each media entry, only its URI and size estimate. Every media entry must match a stored
     * bitrate, or the transaction is rolled back and false is returned.
     */
    public boolean updatePreparingDownload(Download xDownload) {
        NMPLog.d(TAG, "Enter");
        int downloadID = queryDownloadID(xDownload.mUUID);
        if (downloadID == -1) {
            NMPLog.e(TAG, "Leave with downloadID is -1");
            return false;
        }
        sDownloadDatabase.beginTransaction();
        try {
            // Only state and reason change on the Download row; the timing, bitrate and URI
            // columns keep their stored values.
            ContentValues downloadValue = new ContentValues();
            downloadValue.put("state", xDownload.mState.getValue());
            downloadValue.put("reason", xDownload.mReason.getValue());
            sDownloadDatabase.update(
                    "Download", downloadValue,
                    "DownloadID=" + downloadID, null);
            NMPLog.d(TAG, "update download done");
            ContentValues assetValue = fillAssetValue(xDownload, 0, false);
            int assetID = queryAssetID(downloadID);
            if (assetID == -1) {
                NMPLog.e(TAG, "Leave with assetID is -1");
                return false;
            }
            sDownloadDatabase.update("Asset",
                    assetValue, "AssetID=" + assetID, null);
            NMPLog.i(TAG, "update asset done");
            // Unlike updateDownload there is no null check here, so mMediasInfo must be set before
            // this call.
            for (MediaInfo media : xDownload.mAsset.mMediasInfo) {
                ContentValues mediaValue = new ContentValues();
                mediaValue.put("URI", media.mURI);
                mediaValue.put("totalSizeInBytesEstimate",
                        media.mTotalSizeInBytesEstimate);
                int mediaID = queryMediaInfoID(assetID, media.mBitrate);
                if (mediaID == -1) {
                    NMPLog.e(TAG, "Leave with mediainfoID is -1");
                    return false;
                }
                sDownloadDatabase.update(
                        "MediaInfo", mediaValue,
                        "MediaInfoID=" + mediaID, null);
            }
            sDownloadDatabase.setTransactionSuccessful();
            NMPLog.d(TAG, "setTransactionSuccessful");
        } finally {
            sDownloadDatabase.endTransaction();
        }
        NMPLog.d(TAG, "Leave");
        return true;
    }

    /**
     * Changes only the privateMetadata column; true when the row update touched at least one row,
     * false for an unknown UUID.
     */
    public boolean updatePrivateMetadata(String xUUID, String xPrivateMetadata) {
        int downloadID = queryDownloadID(xUUID);
        if (downloadID == -1) {
            NMPLog.e(TAG, "Leave with downloadID is -1");
            return false;
        }
        ContentValues downloadValue = new ContentValues();
        downloadValue.put("privateMetadata", xPrivateMetadata);
        return sDownloadDatabase.update("Download",
                downloadValue, "DownloadID=" + downloadID, null) > 0;
    }

    /**
     * Writes the progress fields of the Download row and the download counters of the selected
     * media in one transaction; the asset row is only read for its ID. A missing download, asset
     * or media row returns false and rolls back.
     */
    public boolean updateProgressingDownload(Download xDownload) {
        NMPLog.d(TAG, "Enter");
        int downloadID = queryDownloadID(xDownload.mUUID);
        if (downloadID == -1) {
            NMPLog.e(TAG, "Leave with downloadID is -1");
            return false;
        }
        sDownloadDatabase.beginTransaction();
        try {
            // The URI, localURI and privateMetadata columns are not part of this update.
            ContentValues downloadValue = new ContentValues();
            downloadValue.put("state", xDownload.mState.getValue());
            downloadValue.put("reason", xDownload.mReason.getValue());
            downloadValue.put("startTime", xDownload.mStartTime);
            downloadValue.put("timeElapsed", xDownload.mTimeElapsed);
            downloadValue.put("timeRemaining", xDownload.mTimeRemaining);
            downloadValue.put("bitrateEstimate",
                    xDownload.mBitrateEstimate);
            sDownloadDatabase.update(
                    "Download", downloadValue,
                    "DownloadID=" + downloadID, null);
            NMPLog.i(TAG, "update download done");
            // An asset row must exist even if no media entry is selected, because the lookup runs
            // before the loop.
            int assetID = queryAssetID(downloadID);
            if (assetID == -1) {
                NMPLog.e(TAG, "Leave with assetID is -1");
                return false;
            }
            // Only the first selected media is updated
            for (MediaInfo media : xDownload.mAsset.mMediasInfo) {
                if (!media.mSelected) {
                    continue;
                }
                ContentValues mediaValue = new ContentValues();
                mediaValue.put("selected", media.mSelected);
                mediaValue.put("totalSizeInBytesDownloaded",
                        media.mTotalSizeInBytesDownloaded);
                mediaValue.put("numberOfSegmentsDownloaded",
                        media.mNumberOfSegmentsDownloaded);
                int mediaID = queryMediaInfoID(assetID, media.mBitrate);
                if (mediaID == -1) {
                    NMPLog.e(TAG, "Leave with mediainfoID is -1");
                    return false;
                }
                sDownloadDatabase.update(
                        "MediaInfo", mediaValue,
                        "MediaInfoID=" + mediaID, null);
                break;
            }
            sDownloadDatabase.setTransactionSuccessful();
            NMPLog.d(TAG, "setTransactionSuccessful");
        } finally {
            sDownloadDatabase.endTransaction();
        }
        NMPLog.d(TAG, "Leave");
        return true;
    }
}
