/*
 * Manages offline downloads of HLS streams and single MP4 files, one running download at a time.
 * Public calls check their input and post messages to a DownloadHandler on a background
 * HandlerThread, which orders the prepare, start, pause, resume, refresh and remove steps.
 * Preparation fetches the master playlist, or for MP4 only the response size, and stores the
 * playlists under the storage root in a folder named by UUID. It records the download and its
 * segment rows through DownloadDBHandler, and queued registrations are prepared one after another.
 * Downloading fetches one segment or one 256000-byte MP4 block per Downloader callback. Each
 * completion writes the data, advances the shared track and segment cursors, stores progress and
 * posts the next message, so a pause or remove request takes effect only between fetches. Listener
 * notices are posted to a Handler on the constructing thread and run under a lock on the listener
 * list.
 */
package dorsafen.nmp.sdk.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dorsafen.nmp.sdk.DevicePermissions;
import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.download.Downloader.DownloadResponse;
import dorsafen.nmp.sdk.download.Downloader.OnDownLoadCompleteListener;
import dorsafen.nmp.sdk.download.Playlist.MediaTrack;
import dorsafen.nmp.sdk.download.Playlist.Type;
import dorsafen.nmp.sdk.download.Playlist.VideoInf;

public class DownloadManagerImp
{
    /**
     * When true, resumeDownload goes through MESSAGE_REFRESHING_ON_RESUME, which fetches the
     * playlists again and replaces the stored segment rows before the download resumes.
     */
    private boolean mRefreshMetadataOnResume = false;
	private Context mContext = null;
	
	/**
	 * Persists downloads, their progress, private metadata and per-track segment rows keyed by the
	 * asset's mIDInDBTable.
	 */
	private DownloadDBHandler mDownloadDBHandler = null; 
	private FileSystemStorage mFileSystemStorage = null;
	/**
	 * Guarded by synchronizing on the list itself in register, unregister and every notice loop;
	 * checkListenersAndStorage requires at least one entry before a download can be registered,
	 * started or resumed.
	 */
	private ArrayList<IDownloadListener> mListeners = new ArrayList<IDownloadListener>(); 
	/**
	 * Fetches playlists: asynchronously while preparing, and synchronously through startSync when
	 * a refresh happens on the handler thread.
	 */
	private Downloader mPlaylistDownloader = null; 
	/**
	 * Fetches media data: whole TS segments, byte ranges of TS segments, or 256000-byte ranges of
	 * an MP4 file.
	 */
	private Downloader mSegmentDownloader = null; 
	private HandlerThread mHandlerThread = null;
	private DownloadHandler mDownloadHandler = null;
	/**
	 * Downloads registered and waiting to be prepared; the head is the one whose prepare is in
	 * flight, and MESSAGE_PREPARED or MESSAGE_PREPARE_FAIL removes it.
	 */
	private ArrayList<Download> mPreparingQueue = new ArrayList<Download>();
	/**
	 * 0 when no prepare is in flight, 1 while one is; it goes back to 0 only in prepareNext when
	 * the queue is empty, so a 0 here means the queue is empty.
	 */
	private int mPrepareState = 0;
	/**
	 * Holds one of the DOWNLOAD_* values: startDownload and resumeDownload require DOWNLOAD_IDLE,
	 * pauseDownload requires DOWNLOAD_RUNNING, and the segment handlers read it after each fetch
	 * to decide whether to pause.
	 */
	private int mDownloadState = 0;
	
	/**
	 * The download being fetched; startDownload stores a copy of the database object here, while
	 * resumeDownload may store the database object itself.
	 */
	private Download mCurDownload = null;
	/**
	 * Index into mMediasInfo of the chosen variant; its MediaInfo entry holds the
	 * downloaded-segment count and byte total used for resuming.
	 */
	private int mSelectedBitrateIndex = 0;
	/**
	 * Folder names of the form type_name, in the same order as the keys 0..n-1 of mSegmentsMap, so
	 * entry i names the folder that track i's segments go into.
	 */
	private ArrayList<String> mSegmentsKeylist = new ArrayList<String>(); 
	private int mCurTrackIndex = 0;
	/**
	 * Segment lists per track index, loaded from the database rows; cleared before each start,
	 * resume and refresh so they are rebuilt from the rows.
	 */
	private Map<Integer,Segment[]> mSegmentsMap = new HashMap<Integer,Segment[]>();
	/**
	 * Segment index shared by all tracks: the HLS path advances it once every track that has a
	 * segment at this index has stored it, and the MP4 path advances it once per block.
	 */
	private int mCurSegmentIndex = 0;

    /**
     * Bytes stored since the last progress update, summed over all tracks at one index; the
     * bitrate estimate divides it by the time since mCurMillSecond.
     */
    private int mCurSegmentSize = 0;
    /**
     * Media duration not yet fetched: it starts at the asset duration and loses each completed
     * index's segment duration.
     */
    private int mRemainDuration = 0;
    /**
     * Set once a refresh has been triggered by a 403; a second 403 while it is set fails the
     * download with ERROR_HTTP_403 instead of refreshing again.
     */
    private boolean mRefreshedAfter403 = false;
	/**
	 * Wall-clock time in milliseconds of the last progress update, or of the start or resume.
	 */
	private long mCurMillSecond = 0;
	
	/**
	 * The no-argument constructor binds this Handler to the Looper of the thread that constructs
	 * the manager, so that thread needs a Looper; most listener notices are posted here rather
	 * than run on the download thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Space kept free on storage: 50 * 1024 * 1024 = 52,428,800 bytes. Registering, starting and
	 * resuming need this much free, and each write needs this plus the length of the data.
	 */
	private long HIGH_WATERMARK_BUFFER = 50 * 1024 * 1024; //50mb

	/**
	 * Values for mDownloadState; DOWNLOAD_IDLE also covers a paused, failed or finished download.
	 */
	private static final int DOWNLOAD_IDLE = 0;
	private static final int DOWNLOAD_RUNNING = 1;
	private static final int DOWNLOAD_PAUSING = 2;
	private static final int DOWNLOAD_REMOVING = 3;	
	
	/**
	 * Codes for DownloadHandler messages, grouped by value: control, preparing, then downloading.
	 */
	private static final int MESSAGE_QUIT = 0;
	private static final int MESSAGE_REMOVE = 1;
	
	private static final int MESSAGE_PREPARE = 16;
	private static final int MESSAGE_ADDED = 17;
	private static final int MESSAGE_PREPARING = 18;
	private static final int MESSAGE_PREPARED = 19;
	private static final int MESSAGE_PREPARE_FAIL = 25;
	
	private static final int MESSAGE_START = 32;
	private static final int MESSAGE_UP_PROGRESS = 33;
	private static final int MESSAGE_IN_PROGRESS = 34;
	private static final int MESSAGE_PAUSE = 37;
	private static final int MESSAGE_RESUME = 38;
    private static final int MESSAGE_REFRESHING = 39;
    private static final int MESSAGE_REFRESHING_ON_RESUME = 40;
	private static final int MESSAGE_FAIL = 41;
	private static final int MESSAGE_SUCCESS = 48;

	public static final String TAG = "DownloadManagerImp";

	/**
	 * MP4 files are fetched as ranges of 256000 bytes, which is not 256 KiB (262144), so block n
	 * starts at byte n * 256000.
	 */
	private static final int MP4_SEGMENT_SIZE = 256000 ; // we are using 256K  blocks

    
    /**
     * Gives the length of every MP4 range request; the value does not depend on the download
     * passed in.
     */
    private int getMp4DownloadLength(Download cur){
    
    	return MP4_SEGMENT_SIZE; // we are using 256K  blocks

    }

    /**
     * Receives each finished segment or MP4 block fetch. On a good response it hands the data to
     * handleMp4Downloaded or handleSegmentDownloaded, which queue the next message themselves and
     * so return early. Every other outcome is mapped to a state, a reason and a message for
     * DownloadHandler. The download's progress is stored in each case except a first 403.
     */
    private OnDownLoadCompleteListener mOnSegmentDownloadedListener = new OnDownLoadCompleteListener()
	{
		@Override
		public void onDownLoadComplete(int xResponseCode, byte[] xData, int xDataSize, String xUrl, Object xTag)
		{
			NMPLog.d(TAG, "Enter with xResponseCode: " + xResponseCode + " xUrl:" + xUrl);
			int msgWhat = 0;
			// The tag is the Download passed to Downloader.start, which in this class is always
			// mCurDownload.
			Download cur = (Download)xTag;
			boolean publishChange = true;
			switch(xResponseCode)
			{
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_PARTIAL:
                // A good status is only accepted with data and a URL that Parser.isSegmentUrl
                // accepts; anything else fails with ERROR_HTTP_DATA_ERROR.
                if(xData != null && Parser.isSegmentUrl(xUrl)) 
                {					
                    if(cur.mIsmp4)
                    {
                        if (handleMp4Downloaded(xData,  xUrl, cur))
                        {
                        	NMPLog.d(TAG, "Leave download mp4 with success.");
                            return;
                        }
                    }
                    else
                    {
                        // A stored TS segment clears the flag, so a later 403 can trigger one more
                        // refresh.
                        mRefreshedAfter403 = false;
                        if (handleSegmentDownloaded(xData,  xUrl, cur))
                        {
                            NMPLog.d(TAG, "Leave with success.");
                            return;
                        }
                    }
                }
                else
                {
                    cur.mState = DownloadState.STATE_FAILED;
                    cur.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
                }
				// Reached when a handler returned false, keeping the reason it set, or when the
				// data check above failed.
				msgWhat = MESSAGE_FAIL;
				break;
			// A network failure (RESPONSE_ENETUNREACH) is handled as a pause.
			case Downloader.RESPONSE_ENETUNREACH:
				msgWhat = MESSAGE_PAUSE;
				cur.mState = DownloadState.STATE_PAUSED;
				break;
			case HttpURLConnection.HTTP_NOT_FOUND:
				cur.mState = DownloadState.STATE_FAILED;
				cur.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
				msgWhat = MESSAGE_FAIL;
				break;
			case HttpURLConnection.HTTP_FORBIDDEN:
                // A first 403 sends MESSAGE_REFRESHING without changing or storing the download
                // state. Its handler sets mRefreshedAfter403 and fetches the playlists again, so a
                // second 403 before a TS segment is stored fails the download.
                if(mRefreshedAfter403)
                {
                    NMPLog.d(TAG, "HTTP_FORBIDDEN");
                    cur.mState = DownloadState.STATE_FAILED;
                    cur.mReason = DownloadError.ERROR_HTTP_403;
                    msgWhat = MESSAGE_FAIL;
                }
                else
                {
                	//will retry one time
                    msgWhat = MESSAGE_REFRESHING;
                    publishChange = false;
                }
				break;
			case Downloader.RESPONSE_TOO_MANY_DIRECTION:
			case HttpURLConnection.HTTP_REQ_TOO_LONG:
				cur.mState = DownloadState.STATE_FAILED;
				cur.mReason = DownloadError.ERROR_HTTP_TOO_MANY_REDIRECTS;
				msgWhat = MESSAGE_FAIL;
				break;			
			default:
				cur.mState = DownloadState.STATE_FAILED;
				cur.mReason = DownloadError.ERROR_HTTP_UNHANDLED_CODE;
				msgWhat = MESSAGE_FAIL;
				break;			
			}
			// Cleared before the message is sent. For a first 403, the MESSAGE_REFRESHING handler
			// sets the flag again once it runs, so this reset does not undo the one-retry limit.
			mRefreshedAfter403 = false;

			Message msg = Message.obtain(mDownloadHandler, msgWhat, cur);
			mDownloadHandler.sendMessage(msg);
			if (publishChange)
			{
				mDownloadDBHandler.updateProgressingDownload(cur);
			}
			NMPLog.d(TAG, "Leave");
		}
	};
	
	/**
	 * Receives the result of prepare. For an MP4 URL only the response size is used, to size the
	 * blocks; for HLS the master playlist bytes are stored and parsed. A handler returning true
	 * has already queued its own messages. Every other path marks the download failed and sends
	 * MESSAGE_PREPARE_FAIL, which drops it from the preparing queue and starts the next prepare.
	 */
	private OnDownLoadCompleteListener mOnMasterPlaylistDownloadedListener = new OnDownLoadCompleteListener()
	{
		@Override
		public void onDownLoadComplete(int xResponseCode, byte[] xData, int xDataSize, String xUrl, Object xTag)
		{
			NMPLog.d(TAG, "Enter with xResponseCode: " + xResponseCode + " xUrl:" + xUrl);
			Download cur = (Download)xTag;
			DownloadError errCode = null;	
			switch(xResponseCode)
			{
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_PARTIAL:
                // Parser.isMediaUrl rejects URLs it does not recognise even when the response
                // status is good.
                if(Parser.isMediaUrl(xUrl))
                {
                    boolean ret = false;
					if(cur.mIsmp4){
                        ret = handleMP4DownloadPrepared( xDataSize,  xUrl,cur);
					} else {
						ret = handleMasterPlaylistDownloaded(xData,  xUrl, cur);
					}
	                    if(ret)
	                    {
	                        NMPLog.d(TAG, "Leave with success.");
	                        return;
	                    }
                } else
					errCode = DownloadError.ERROR_HTTP_DATA_ERROR;
				break;
			case Downloader.RESPONSE_TOO_MANY_DIRECTION:
			case HttpURLConnection.HTTP_REQ_TOO_LONG:
				errCode = DownloadError.ERROR_HTTP_TOO_MANY_REDIRECTS;
				break;			
			default:
				errCode = DownloadError.ERROR_HTTP_UNHANDLED_CODE;
				break;			
			}
			// keep the reason set by the handler when it failed
			if (errCode != null)
			{
				cur.mReason = errCode;
			}
			cur.mState = DownloadState.STATE_FAILED;
			Message msg = Message.obtain(mDownloadHandler, MESSAGE_PREPARE_FAIL, cur);
			mDownloadHandler.sendMessage(msg);
			
			NMPLog.d(TAG, "Leave");
		}
	};

	/**
	 * Receives one media playlist per call, for the track at mAsset.mCurMediaIndex.
	 * handleMediaPlaylistDownloaded either queues MESSAGE_PREPARING for the next track or
	 * MESSAGE_PREPARED after the last one. On failure the download is marked failed,
	 * MESSAGE_PREPARE_FAIL is sent and the failed state is stored with updatePreparingDownload.
	 */
	private OnDownLoadCompleteListener mOnMediaPlaylistDownloadedListener = new OnDownLoadCompleteListener()
	{
		@Override
		public void onDownLoadComplete(int xResponseCode, byte[] xData, int xDataSize, String xUrl, Object xTag)
		{
			NMPLog.d(TAG, "Enter with xResponseCode: " + xResponseCode + " xUrl:" + xUrl);
			Download cur = (Download)xTag;
			DownloadError errCode = null;	
			
			switch(xResponseCode)
			{
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_PARTIAL:
				if(xData != null)
				{
				   if(handleMediaPlaylistDownloaded(xData,  xUrl, cur))
				   {
					   NMPLog.d(TAG, "Leave with success.");
					   return;
				   }
				}
				errCode = DownloadError.ERROR_HTTP_DATA_ERROR;
				break;
			case Downloader.RESPONSE_TOO_MANY_DIRECTION:
			case HttpURLConnection.HTTP_REQ_TOO_LONG:
				errCode = DownloadError.ERROR_HTTP_TOO_MANY_REDIRECTS;
				break;			
			default:
				errCode = DownloadError.ERROR_HTTP_UNHANDLED_CODE;
				break;			
			}
			cur.mReason = errCode;			
			cur.mState = DownloadState.STATE_FAILED;
			Message msg = Message.obtain(mDownloadHandler, MESSAGE_PREPARE_FAIL, cur);
			mDownloadHandler.sendMessage(msg);
			mDownloadDBHandler.updatePreparingDownload(cur);
			NMPLog.d(TAG, "Leave");
		}
	};
	
	
	/**
	 * Builds only the storage helper; the downloaders, database handler and handler thread must
	 * then be supplied through init.
	 */
	public DownloadManagerImp()
	{
		mFileSystemStorage = new FileSystemStorage();
	}
		
	/**
	 * Builds the full set of parts: two Downloaders, an opened database handler and a started
	 * background HandlerThread. The stored download states are scanned on the calling thread
	 * before any message can be handled.
	 */
	public DownloadManagerImp(Context xContext, boolean refreshMetadataOnResume )
	{
		NMPLog.d(TAG, "DownloadManagerImp created with Refresh On Resume " + refreshMetadataOnResume);

		mContext = xContext;
		mRefreshMetadataOnResume = refreshMetadataOnResume;
		mFileSystemStorage = new FileSystemStorage();
		mPlaylistDownloader = new Downloader();
		mSegmentDownloader = new Downloader();
		mDownloadDBHandler = new DownloadDBHandler(xContext);
		mDownloadDBHandler.open();
		mDownloadDBHandler.scanAndUpdateDownloadState();
        mHandlerThread = new HandlerThread("DownloadManagerThread", Process.THREAD_PRIORITY_BACKGROUND); // MUST be background
        mHandlerThread.start();
		// HandlerThread.getLooper waits until the started thread has prepared its Looper, so
		// DownloadHandler processes its messages on that background thread.
		mDownloadHandler = new DownloadHandler(mHandlerThread.getLooper());
	}
	
	/**
	 * Supplies the parts used by the no-argument constructor. The database handler is opened and
	 * scanned as in the other constructor, and the thread and handler are kept exactly as passed.
	 */
	public void init(Context xContext,
			Downloader xPlaylistDownloader,
			Downloader xSegmentDownloader,
			DownloadDBHandler xDownloadDBHandler,
			HandlerThread xHandlerThread,
			DownloadHandler xDownloadHandler)
	{
		mContext = xContext;
		mPlaylistDownloader = xPlaylistDownloader;
		mSegmentDownloader = xSegmentDownloader;
		mDownloadDBHandler = xDownloadDBHandler;
		mDownloadDBHandler.open();
		mDownloadDBHandler.scanAndUpdateDownloadState();
		mHandlerThread = xHandlerThread;
		mDownloadHandler = xDownloadHandler;
	}
	
	/**
	 * Handles every message in arrival order on its Looper's thread, so prepare and download
	 * transitions queued here never overlap. The Runnables that notify listeners read mCurDownload
	 * when they run on the other thread, so those copies show its state at that moment, not when
	 * the message was sent.
	 */
	public class DownloadHandler extends Handler
	{
		public DownloadHandler(Looper xLooper)
		{
			super(xLooper);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			NMPLog.i(TAG, "msg.what=" + msg.what);
			switch (msg.what)
			{
			case MESSAGE_QUIT:
			{
				// Looper.quit drops the messages still queued, then the database is closed.
				Looper.myLooper().quit();
				mDownloadDBHandler.close();
			}
			break;
			case MESSAGE_REMOVE:
			{
				final Download removedDownload = (Download) msg.obj;
				// Files, the seekable-range preference and the database rows are deleted before
				// listeners hear of the removal.
				remove(removedDownload);
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized (mListeners)
						{
							for (IDownloadListener li : mListeners)
							{
								li.onDownloadRemoved(removedDownload.mUUID);
							}
						}
					}
				});
				// Removing a download that was still preparing starts the next queued prepare, unless
				// one is already in flight.
				if (removedDownload.mState == DownloadState.STATE_PREPARING && mPrepareState == 0)
				{
					mPrepareState = 1;
					prepareNext();
				}
			}
			break;
			case MESSAGE_ADDED:
			{
				final Download addedDownload = (Download)msg.obj;
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized(mListeners)
						{
							for(IDownloadListener li : mListeners)
							{
								// Each listener receives its own copy of the added download.
								li.onDownloadAdded(new Download(addedDownload));
							}
						}
					}
				});
			}
			break;
			case MESSAGE_PREPARING:
			{
				Download download = (Download)msg.obj;
				// Fetches the media playlist of the track at mCurMediaIndex; its result arrives at
				// mOnMediaPlaylistDownloadedListener, which advances the index.
				String urlStr = download.mAsset.mMediaPlaylists.get(download.mAsset.mCurMediaIndex).mAbsoluteURI;
				NMPLog.i(TAG, "media Playlist Url: " + urlStr);
				boolean ret = mPlaylistDownloader.start(urlStr, mOnMediaPlaylistDownloadedListener, download);
				NMPLog.d(TAG, "fire Downloader result: " + ret);
			}
			break;
			case MESSAGE_PREPARE_FAIL:
            case MESSAGE_PREPARED:
			{
				final Download preparedDownload = (Download)msg.obj;
				// The object removed is the one MESSAGE_PREPARE queued, carried as the downloader
				// tag through every prepare step.
				mPreparingQueue.remove(preparedDownload);
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized(mListeners)
						{
							for(IDownloadListener li : mListeners)
							{
								li.onDownloadStateChange(preparedDownload);
							}
						}
					}
				});
				// Starts preparing the new head of the queue, or resets mPrepareState to 0 when
				// nothing is left.
				prepareNext();
			}
			break;
            case MESSAGE_PREPARE:
			{
            	//xUrl check to make sure it is a valid HLS URL
            	boolean isValid = (((Download)msg.obj).mURI != null)
            	                  && (Parser.isMediaUrl(((Download)msg.obj).mURI));
            	if (isValid)
            	{
            		try {
            			// The URL constructor throws MalformedURLException on bad syntax or an
            			// unknown protocol; the object itself is discarded, only the check
            			// matters.
            			new URL(((Download)msg.obj).mURI);
            			NMPLog.i(TAG, "Download url :" + ((Download)msg.obj).mURI );
            		} catch (MalformedURLException e) {
            			isValid = false;
            		}
            	}
            	if(!isValid)
            	{
            		NMPLog.e(TAG, "Error: xUrl:" + ((Download)msg.obj).mURI  + " is not a valid HLS url");
            		final Download dl = (Download)msg.obj;
            		dl.mState = DownloadState.STATE_FAILED;
            		dl.mReason = DownloadError.ERROR_MISFORMATTED_URI;
	            	// Listeners are called here on the handler thread, under the lock like the other
	            	// notices.
	            	synchronized (mListeners)
	            	{
	            		for (IDownloadListener listener : mListeners)
	            		{
	            			listener.onDownloadStateChange(new Download(dl));
	            		}
	            	}
	            	return;
            	}
				// The download is always queued. When no prepare was in flight the queue was
				// empty, so this download is now its head, which matches prepareNext taking
				// element 0.
				mPreparingQueue.add((Download)msg.obj);
				if (mPrepareState == 0)
				{
					prepare((Download)msg.obj);
					mPrepareState = 1;
				}
			}
			break;
			case MESSAGE_START:
			{
				// startDownload puts the bitrate in arg2, with arg1 0 and no object. The notice is
				// posted whatever start returns.
				start(msg.arg2);
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized(mListeners)
						{
							for(IDownloadListener li : mListeners)
							{
								li.onDownloadStateChange(new Download(mCurDownload));
							}
						}								
					}
				});
			}
			break;
			case MESSAGE_UP_PROGRESS:
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized(mListeners)
						{
							for(IDownloadListener li : mListeners)
							{
								li.onDownloadProgress(new Download(mCurDownload));
							}
						}
					}
				});
			}
			// MESSAGE_UP_PROGRESS has no break, so after posting a progress notice it falls
			// through here and requests the next segment or block.
			case MESSAGE_IN_PROGRESS:
			{
				if(mCurDownload.mIsmp4)
				{
					// The range starts after the blocks already stored. The long cast keeps the
					// product from wrapping: 8389 * 256000 = 2,147,584,000 is already past the int
					// limit of 2,147,483,647.
					mSegmentDownloader.start(mCurDownload.mURI, mOnSegmentDownloadedListener, mCurDownload, 
							 mCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded * (long) MP4_SEGMENT_SIZE,
							getMp4DownloadLength( mCurDownload ) );

				}
				else
				{
					// The next request uses the cursors that handleSegmentDownloaded has just
					// advanced; byte-range segments send their offset and length.
					Segment curSeg = mSegmentsMap.get(mCurTrackIndex)[mCurSegmentIndex];
					NMPLog.i(TAG, "curDownloadUrl: " + curSeg.mAbsoluteURI);
					boolean ret = false;
					if (curSeg.mIsByterange)
					{
						ret = mSegmentDownloader.start(curSeg.mAbsoluteURI, mOnSegmentDownloadedListener, mCurDownload,
								curSeg.mOffset, curSeg.mLength);

					}
					else
					{
						ret = mSegmentDownloader.start(curSeg.mAbsoluteURI, mOnSegmentDownloadedListener, mCurDownload);
					}
					NMPLog.i(TAG, "start Downloader result: " + ret);
				}
			}
			break;
			case MESSAGE_PAUSE:
			{
				NMPLog.i(TAG,  "pause Download with mDownloadState " + mDownloadState);
				// The download's own state was set to paused before this message was sent, so only
				// the manager state changes here.
				mDownloadState = DOWNLOAD_IDLE;
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized(mListeners)
						{
							for(IDownloadListener li : mListeners)
							{
								li.onDownloadStateChange(new Download(mCurDownload));
							}
						}								
					}
				});
			}
			break;
			case MESSAGE_RESUME:
			{
				// resume rebuilds the segment map from the database rows and requests the first
				// segment not yet stored.
				resume();
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized(mListeners)
						{
							for(IDownloadListener li : mListeners)
							{
								li.onDownloadStateChange(new Download(mCurDownload));
							}
						}								
					}
				});
			}
			break;
            case MESSAGE_REFRESHING_ON_RESUME:
            {
				Download curDownload = (Download) msg.obj;
				refreshPlaylistAndResume(curDownload);
            }
            break;
			case MESSAGE_REFRESHING:
			{
				// Set before the refresh runs, so a 403 on the resumed fetch fails instead of
				// refreshing again.
				mRefreshedAfter403 = true;
				refreshPlaylistAndResume((Download) msg.obj);
			}
			break;
			case MESSAGE_FAIL:
			{
			   // Listeners receive the failed object itself, not a copy.
			   mDownloadState = DOWNLOAD_IDLE;
			   final Download failedDownload = (Download)msg.obj;
			   mHandler.post(new Runnable()
			   {
			       @Override
			       public void run()
			       {
			           synchronized(mListeners)
			           {
			               for(IDownloadListener li : mListeners)
			               {
			                   li.onDownloadStateChange(failedDownload);
			               }
			           }
			       }
			   });
			}
			break;
			case MESSAGE_SUCCESS:
			{
			    NMPLog.i(TAG, "Download complete.");
                mDownloadState = DOWNLOAD_IDLE;
			    mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized(mListeners)
                        {
                            for(IDownloadListener li : mListeners)
                            {
                                li.onDownloadStateChange(new Download(mCurDownload));
                            }
                        }                               
                    }
                });
			}
			break;
			default:
			break;
			}
		}
	}

	/**
	 * Checks the preconditions for registering, starting and resuming: at least one listener, a
	 * storage root, and at least HIGH_WATERMARK_BUFFER bytes free.
	 */
	private boolean checkListenersAndStorage()
	{
		if (mListeners.isEmpty())
		{
			NMPLog.e(TAG, "Fatal Error: APP must regist IDownloadListener firstly");
			return false;
		}
		if (mFileSystemStorage.getStorageRoot() == null)
		{
			NMPLog.e(TAG, "Fatal Error: APP must setStorage firstly");
			return false;
		}

		if (!mFileSystemStorage.hasFreeSpaceAvailable(HIGH_WATERMARK_BUFFER))
		{
			NMPLog.e(TAG, "Fatal Error: Not enough space on storage");
			return false;
		}
		return true;
	}

	
	/**
	 * Rejects a null UUID or a call made while the manager is not in the expected DOWNLOAD_*
	 * state.
	 */
	private boolean checkUUIDAndDownloadState(String xUUID, int xExpectedDownloadState)
	{
		if (xUUID == null)
		{
			NMPLog.e(TAG, "Error xUUID is null");
			return false;
		}

		if (mDownloadState != xExpectedDownloadState)
		{
			NMPLog.w(TAG, "Error: DownloadManager status is not right: Expected " 
		                      + xExpectedDownloadState + " Actual " + mDownloadState);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Rejects a null argument, or a manager built with the no-argument constructor before init has
	 * supplied a database handler.
	 */
	private boolean checkStringAndDBHandler(String xString)
	{
		if (xString == null)
		{
			NMPLog.e(TAG, "Error input string is null");
			return false;
		}

		if (mDownloadDBHandler == null)
		{
			NMPLog.e(TAG, "ERROR: DownloadDB handler is null");
			return false;
		}
		return true;
	}
	
	/**
	 * Picks the first variant whose bitrate equals xBitrate exactly, marks it selected, passes the
	 * bitrate to modifyMasterPlaylist and records its index. Other entries keep their mSelected
	 * flag, and the method returns false when no entry matches.
	 */
	private boolean selectMediaByBitrate(Playlist xPlaylist, int xBitrate)
	{
		for (int i = 0; i < mCurDownload.mAsset.mMediasInfo.length; i++)
		{
			NMPLog.d(TAG, "mediasInfo.bitrate " + mCurDownload.mAsset.mMediasInfo[i].mBitrate
					      + "target bitrate " + xBitrate);
			if (mCurDownload.mAsset.mMediasInfo[i].mBitrate == xBitrate)
			{
				mCurDownload.mAsset.mMediasInfo[i].mSelected = true;
				xPlaylist.modifyMasterPlaylist(xBitrate);
				mSelectedBitrateIndex = i;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the bitrate of the first selected variant and, as a side effect, sets
	 * mSelectedBitrateIndex to it; returns -1 when none is selected, which resume and
	 * refreshPlaylistMaster treat as an error.
	 */
	private int getSelectMediaBitrate()
	{
		for (int i = 0; i < mCurDownload.mAsset.mMediasInfo.length; i++)
		{
			if (mCurDownload.mAsset.mMediasInfo[i].mSelected)
			{
				mSelectedBitrateIndex = i;
				return mCurDownload.mAsset.mMediasInfo[i].mBitrate;
			}
		}
		return -1;
	}
	
	/**
	 * Replaces the media info array with one MediaInfo per variant, in playlist order, from each
	 * variant's bitrate, resolution and absolute URI.
	 */
	private void addMediasInfo(Download xDownload, ArrayList<VideoInf> xVideoInf)
	{
		xDownload.mAsset.mMediasInfo = new MediaInfo[xVideoInf.size()];
		for(int i = 0; i < xVideoInf.size(); i++)
		{
			VideoInf inf = xVideoInf.get(i);
			NMPLog.d(TAG, "bitrate: " + inf.mBitrate + ", mediaUrl: " + inf.mAbsoluteURI);
			xDownload.mAsset.mMediasInfo[i] = new MediaInfo(inf.mBitrate, 
					                                        inf.mResolution, 
					                                        inf.mAbsoluteURI);
		}
	}
	
	/**
	 * Rewrites the URI of the first variant whose URI equals xSrcUrl; used when a media playlist
	 * request was redirected.
	 */
	private void updateMediasInfo(Download xDownload, String xSrcUrl, String xDstUrl)
	{
		for(int i = 0; i < xDownload.mAsset.mMediasInfo.length; i++)
		{
			if(xDownload.mAsset.mMediasInfo[i].mURI.equals(xSrcUrl))
			{
				xDownload.mAsset.mMediasInfo[i].mURI = xDstUrl;
				NMPLog.d(TAG, i + " : dstUrl: " + xDownload.mAsset.mMediasInfo[i].mURI );
				break;
			}
		}
	}
	
	/**
	 * Sets each variant's size estimate to duration times bitrate / 8, with the division done
	 * first in integers: duration 600 at bitrate 2,000,003 gives 600 * 250,000 = 150,000,000.
	 */
	private void updateMediasInfo(Download xDownload)
	{
		for(int i = 0; i < xDownload.mAsset.mMediasInfo.length; i++)
		{
			xDownload.mAsset.mMediasInfo[i].mTotalSizeInBytesEstimate = 
					    xDownload.mAsset.mDuration * (long) (xDownload.mAsset.mMediasInfo[i].mBitrate / 8);
		}
	}
	
	/**
	 * Starts the asynchronous fetch of the registered URI; the result arrives at
	 * mOnMasterPlaylistDownloadedListener.
	 */
	private boolean prepare(Download xDownload)
	{
		NMPLog.i(TAG, "start preparing with master URI: " + xDownload.mURI );
		boolean ret = mPlaylistDownloader.start(xDownload.mURI, 
				                                mOnMasterPlaylistDownloadedListener, 
				                                xDownload);
		NMPLog.d(TAG, "Downloader start result: " + ret);
		return ret;
	}
	
	/**
	 * Prepares the queue head without removing it; the head leaves the queue only when its
	 * MESSAGE_PREPARED or MESSAGE_PREPARE_FAIL is handled.
	 */
	private void prepareNext()
	{
		if (mPreparingQueue.size() > 0)
		{
			prepare(mPreparingQueue.get(0));
		}
		else
		{
			mPrepareState = 0;
		}
	}	
	
	/**
	 * True only when some variant's bitrate equals xBitrate exactly.
	 */
	private boolean isBitrateValid(Download xDownload, int xBitrate)
	{
		for (int i = 0; i < xDownload.mAsset.mMediasInfo.length; i++)
		{
			NMPLog.d(TAG, "mediasInfo.bitrate " + xDownload.mAsset.mMediasInfo[i].mBitrate
					      + "target bitrate " + xBitrate);
			if (xDownload.mAsset.mMediasInfo[i].mBitrate == xBitrate)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Stores, under the download's UUID in the preferences file named after TAG, the asset
	 * duration minus the duration still to fetch; commit writes it synchronously.
	 */
	private void updateSeekableRange(String xUUID, int xStart)
	{
		SharedPreferences preference = mContext.getSharedPreferences(TAG, Context.MODE_MULTI_PROCESS);
		Editor edit = preference.edit();
		edit.putInt(xUUID, xStart);
	    edit.commit(); 
	}
	
	/**
	 * Deletes the seekable-range entry that updateSeekableRange stored for this UUID.
	 */
	private void removeSeekableRange(String xUUID)
	{
		SharedPreferences preference = mContext.getSharedPreferences(TAG, Context.MODE_MULTI_PROCESS);
		Editor edit = preference.edit();
		edit.remove(xUUID);
	    edit.commit(); 	
	}
	/**
	 * Writes xData at byte offset xDownloadedLength, creating the file if needed. Returns false
	 * without writing when free space is below HIGH_WATERMARK_BUFFER plus the data length, and
	 * also when opening or writing throws.
	 */
	private boolean storeData2File(String xFilePath, byte[] xData, long xDownloadedLength)
	{
		if (mFileSystemStorage.hasFreeSpaceAvailable(HIGH_WATERMARK_BUFFER + xData.length))
		{			
			RandomAccessFile randomAccessFile = null;
			boolean isSuccessful = false;
			try
			{
				randomAccessFile = new RandomAccessFile(xFilePath, "rw");
				// Seeking to an offset lets MP4 blocks go to their own place in one file;
				// playlists and TS segments always pass 0.
				randomAccessFile.seek(xDownloadedLength);
				randomAccessFile.write(xData);
				randomAccessFile.close();
				isSuccessful = true;
			}						
			catch (FileNotFoundException e)
			{
				NMPLog.e(TAG, "FileNotFoundException :" + e.getMessage());
			}				
			catch (IOException e)
			{
				NMPLog.e(TAG, "IOException :" + e.getMessage());
			}
			finally
			{
				if (randomAccessFile != null)
				{
					try
					{
						randomAccessFile.close();
					}
					catch (IOException e)
					{
						NMPLog.w(TAG, "Close random access file caused exception, " + e.getMessage());
					}
				}
			}
			return isSuccessful;
		}
		return false;
	}
	
	/**
	 * Prepares an MP4 download from the response size alone. It creates the download folder,
	 * points the local URI at a file named after the URL's last path part, and builds one selected
	 * MediaInfo whose size estimate is that length. It then derives the block count and inserts
	 * the prepared download. ADDED and then PREPARED are sent only when the insert succeeds; a
	 * false return makes the caller send MESSAGE_PREPARE_FAIL.
	 */
	private boolean handleMP4DownloadPrepared(int xDataLen, String xUrl, Download xDownload)
	{
        // Create folder 				
		String masterFolderName = mFileSystemStorage.getStorageRoot() + "/" + xDownload.mUUID;
		File masterFolder = new File(masterFolderName);
		boolean isSuccessful = masterFolder.mkdir();
		NMPLog.d(TAG, "create master folder: " + masterFolderName);
		
        if (!isSuccessful)
        {
            NMPLog.w(TAG, "WARNING, the directory already existed");
        }

        // set the local uri
        xDownload.mLocalURI = "file://" + masterFolderName + xUrl.substring( xUrl.lastIndexOf("/"));
        NMPLog.i(TAG, "prepare local index = " + xUrl.lastIndexOf("/") + " URI -->>" + xDownload.mLocalURI 
        		);
        // now make up the media info  data
        MediaInfo mediaInfo = new MediaInfo(0,
		                         "",
		                         xUrl);		
        mediaInfo.mSelected = true;
        mediaInfo.mTotalSizeInBytesEstimate = xDataLen; 
        
        xDownload.mAsset.mMediasInfo = new MediaInfo[1];
        xDownload.mAsset.mMediasInfo[0] =mediaInfo ;

        // no content ID for mp4
        xDownload.mAsset.mContentID ="" ;

        // empty PRM syntax
        xDownload.mAsset.mPRMSynatx = "" ;
        // Rounds up: 1,000,000 bytes gives 3 full blocks of 256000, and 3 * 256000 = 768,000 <
        // 1,000,000 adds a fourth for the last 232,000 bytes.
        xDownload.mAsset.mNumbersOfSegments = xDataLen / MP4_SEGMENT_SIZE ;
        if( xDownload.mAsset.mNumbersOfSegments * MP4_SEGMENT_SIZE < xDataLen)
        {
	        xDownload.mAsset.mNumbersOfSegments ++;
        }
        NMPLog.d(TAG, "mNumbersOfSegments =" + xDownload.mAsset.mNumbersOfSegments );

        xDownload.mState = DownloadState.STATE_PREPARED;
		//insert to DB.
		isSuccessful = mDownloadDBHandler.insertDownload(xDownload);
		NMPLog.d(TAG, "insert download to DB ret = " + isSuccessful);
		if(isSuccessful)
		{
			Message msg = Message.obtain(mDownloadHandler, MESSAGE_ADDED, xDownload);
			mDownloadHandler.sendMessage(msg);
			msg = Message.obtain(mDownloadHandler, MESSAGE_PREPARED, xDownload);
			mDownloadHandler.sendMessage(msg);
		}

        return isSuccessful;
	}
	
	/**
	 * Stores the master playlist as index.m3u8 in the download folder and branches on the parsed
	 * type. A single media playlist is prepared at once, with its segment rows stored. A master
	 * playlist is inserted into the database and then each of its media playlists is fetched
	 * through MESSAGE_PREPARING. ADDED is always sent before the next step, so listeners hear of
	 * the download before its state change.
	 */
	private boolean handleMasterPlaylistDownloaded(byte[] xData, String xUrl, Download xDownload)
	{				
		// Create folder 				
		String masterFolderName = mFileSystemStorage.getStorageRoot() + "/" + xDownload.mUUID;
		File masterFolder = new File(masterFolderName);
		boolean isSuccessful = masterFolder.mkdir();
		NMPLog.d(TAG, "create master folder: " + masterFolderName);
		
		if (!isSuccessful)
		{
			NMPLog.w(TAG, "WARNING, the directory already existed");
		}
		
		String masterPlaylistName = masterFolderName + "/" + "index.m3u8";
		// Any write failure, including a thrown IOException, is reported as
		// ERROR_INSUFFICIENT_SPACE.
		isSuccessful = storeData2File(masterPlaylistName, xData, 0);
		if (!isSuccessful)
		{
			xDownload.mReason = DownloadError.ERROR_INSUFFICIENT_SPACE;
			return false;
		}
		
		// Playlist <-> Download
		String localUriStr = "file://" + masterPlaylistName;
		xDownload.mLocalURI = localUriStr;
		Playlist playlist = new Playlist(xUrl, masterPlaylistName);
		Type type = playlist.parsePlaylist();		
		boolean isDownloadUpdate = true;
		int msgWhat = 0;
		// Media info is built from the parsed variants before the type is checked, so the array
		// exists even when the playlist turns out to be invalid.
		addMediasInfo(xDownload, playlist.getVideoInfs());
		switch(type)
		{
		case PLAYLIST_INVALID:
			isDownloadUpdate = false;
			xDownload.mReason = DownloadError.ERROR_MISFORMATTED_MANIFEST;
			NMPLog.e(TAG, "The playlist is invalid");
			break;
		case PLAYLIST_MEDIA:
			// A playlist with no master level is treated as one media track, selected so that its
			// progress is stored; its folder name is type and name joined by an underscore.
			xDownload.mAsset.mMediasInfo[0].mSelected = true;
			ArrayList<Playlist.MediaTrack> tracks = playlist.getStreamInfs(0);
			String mediaFolderName = tracks.get(0).mType
                    + "_" + tracks.get(0).mName;
			playlist.modifyMediaPlaylist(mediaFolderName);
			NMPLog.d(TAG, "mediaFolderName: " + mediaFolderName);
			xDownload.mAsset.mContentID = playlist.getContentID();
			xDownload.mAsset.mPRMSynatx = playlist.getPrmSyntax();
			xDownload.mAsset.mNumbersOfSegments  = playlist.getSegmentsNum();
			xDownload.mAsset.mDuration = playlist.getMediaDuration();
	        xDownload.mState = DownloadState.STATE_PREPARED;		
			//insert to DB.
			isDownloadUpdate = mDownloadDBHandler.insertDownload(xDownload);
			NMPLog.d(TAG, "insert download to DB ret = " + isDownloadUpdate);
			String mediaFolderPath = masterFolderName + "/" + mediaFolderName;
			// The media folder sits next to index.m3u8 and gets the name that the segment rows are
			// keyed by.
			new File(mediaFolderPath).mkdir();
			mDownloadDBHandler.insertSegmentsInfoOfMedia(xDownload.mAsset.mIDInDBTable,
						mediaFolderName, playlist.getTrackSegments());
			msgWhat = MESSAGE_PREPARED;
			
			break;
		case PLAYLIST_MASTER:
			// These tracks are the list the media playlist listener walks, starting from index 0.
			xDownload.mAsset.mMediaPlaylists = playlist.getStreamInfs(0);
			xDownload.mAsset.mCurMediaIndex = 0;
			// A master playlist without any stream is rejected as a misformatted manifest and
			// nothing is inserted.
			if (xDownload.mAsset.mMediaPlaylists.size() > 0)
			{			
				//insert to DB.
				isDownloadUpdate = mDownloadDBHandler.insertDownload(xDownload);
				NMPLog.d(TAG, "insert donwload to DB ret =" + isDownloadUpdate);
				NMPLog.i(TAG, "Download has master playlist, downloading media playlist...");
				msgWhat = MESSAGE_PREPARING;				
			}
			else
			{
				isDownloadUpdate = false;
				msgWhat = 0;
				xDownload.mReason = DownloadError.ERROR_MISFORMATTED_MANIFEST;
				NMPLog.e(TAG, "Download has master playlist, but no valid stream");
			}
			break;
		default:	
			break;
		}		
		
		// ADDED is sent before the PREPARED or PREPARING message, and the handler keeps that
		// order.
		if(isDownloadUpdate)
		{
			Message msg = Message.obtain(mDownloadHandler, MESSAGE_ADDED, xDownload);
			mDownloadHandler.sendMessage(msg);
		}
		
		if(msgWhat != 0)
		{
			Message msg = Message.obtain(mDownloadHandler, msgWhat , xDownload);
			mDownloadHandler.sendMessage(msg);
		}
		return isDownloadUpdate;
	}
	
	/**
	 * Stores the media playlist for the track at mCurMediaIndex as <type>_<name>.m3u8 in the
	 * download folder. VIDEO tracks only take the asset details from the first video playlist
	 * parsed; other tracks are rewritten and their segment rows stored here. Video segment rows
	 * are stored later by start, once a bitrate is chosen. The index then moves on, and after the
	 * last track the download becomes prepared.
	 */
	private boolean handleMediaPlaylistDownloaded(byte[] xData, String xUrl, Download xDownload)
	{
		// Create folder 				
		String masterFolderName = mFileSystemStorage.getStorageRoot() + "/" + xDownload.mUUID;
		File masterFolder = new File(masterFolderName);
		if(!masterFolder.isDirectory())
		{
			NMPLog.w(TAG, "WARNING, " + masterFolderName + " is not a directory");
			masterFolder.mkdir();
		}
		// Playlist <-> Download
		ArrayList<Playlist.MediaTrack> tracks = xDownload.mAsset.mMediaPlaylists;
		int nextStart = xDownload.mAsset.mCurMediaIndex;
		String mediaFolderName = tracks.get(nextStart).mType
	                +  "_" +  tracks.get(nextStart).mName;
		NMPLog.d(TAG, "mediaFolderName: " + mediaFolderName);
		
		String folderName = masterFolderName + "/" + mediaFolderName;
		String mediaPlaylist = folderName + ".m3u8";
		// Track type and name come from the playlist, so a name containing ../ that resolves
		// outside the download folder is rejected before anything is written.
		if (!isWithinFolder(masterFolder, new File(mediaPlaylist)))
		{
			NMPLog.e(TAG, "Media playlist path is outside the download folder: " + mediaPlaylist);
			xDownload.mReason = DownloadError.ERROR_MISFORMATTED_MANIFEST;
			return false;
		}
		NMPLog.d(TAG, "create media playlist file: " + mediaPlaylist);
		boolean isSuccessful = storeData2File(mediaPlaylist, xData, 0);
		if (!isSuccessful)
		{
			xDownload.mReason = DownloadError.ERROR_INSUFFICIENT_SPACE;
			return false;
		}
		if (tracks.get(nextStart).mType.equals("VIDEO"))
		{
			//fix the redirect issue
			String trackUrl = tracks.get(nextStart).mAbsoluteURI;
			// A different final URL means the request was redirected, so the variant URI is
			// replaced with the URL that answered.
			if(!trackUrl.equals(xUrl))
			{
				NMPLog.w(TAG, "WARNING, redirect media playlist, so update master playlist");
				updateMediasInfo(xDownload, trackUrl, xUrl);
			}
			// A segment count of 0 means no video playlist has been parsed yet; the first one sets
			// the content ID, PRM syntax, segment count and duration for the whole asset.
			if( xDownload.mAsset.mNumbersOfSegments == 0)
			{
				Playlist playlist = new Playlist(xUrl, mediaPlaylist);
				Type type = playlist.parsePlaylist();

				// Check for live stream and return error
				if(playlist.isLive())
				{
					NMPLog.e(TAG, "The content is live, download is not supported");
					xDownload.mReason = DownloadError.ERROR_LIVE_CONTENT_NOT_SUPPORTED;
					
					return false;
				}

				if(type != Type.PLAYLIST_MEDIA)
				{
					NMPLog.e(TAG, "The playlist is invalid, please check... ");
					xDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
					
					return false;
				}
				xDownload.mAsset.mContentID = playlist.getContentID();
				xDownload.mAsset.mPRMSynatx = playlist.getPrmSyntax();
				xDownload.mAsset.mNumbersOfSegments = playlist.getSegmentsNum();
				xDownload.mAsset.mDuration = playlist.getMediaDuration();
			}												
		}
		else
		{
			Playlist playlist = new Playlist(xUrl, mediaPlaylist);
			Type type = playlist.parsePlaylist();
			if(type !=  Type.PLAYLIST_MEDIA)
			{
				xDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
				
				return false;
			}
			// The rewritten playlist and its stored segment rows both use mediaFolderName, which
			// start and resume later use to find the rows.
			playlist.modifyMediaPlaylist(mediaFolderName);
			mDownloadDBHandler.insertSegmentsInfoOfMedia(xDownload.mAsset.mIDInDBTable,
					mediaFolderName,
					playlist.getTrackSegments());
		}
		isSuccessful = true;
		int msgWhat;
		// With three tracks, the call for index 2 makes nextStart 3, which equals the size, so
		// preparing ends and the index goes back to 0; otherwise MESSAGE_PREPARING fetches the
		// next track.
		if (++nextStart == tracks.size())
		{
			NMPLog.d(TAG, "download media playlist finish, prepared");
			// The duration is known by now, so each variant's size estimate can be computed.
			updateMediasInfo(xDownload);
			xDownload.mState =DownloadState.STATE_PREPARED;
			//update DB.
			isSuccessful = mDownloadDBHandler.updatePreparingDownload(xDownload);
			NMPLog.i(TAG, "update download to DB ret =" + isSuccessful);
			msgWhat = MESSAGE_PREPARED;
			nextStart = 0;
		}
		else
		{
			msgWhat = MESSAGE_PREPARING;
		}
		xDownload.mAsset.mCurMediaIndex = nextStart;
		Message msg = Message.obtain(mDownloadHandler, msgWhat, xDownload);
		mDownloadHandler.sendMessage(msg);
		return isSuccessful;
	}
	
	/**
	 * Stores one MP4 block, updates the counts, the bitrate estimate and the remaining time, and
	 * picks the next message. UP_PROGRESS asks for the next block, SUCCESS follows the last one,
	 * and PAUSE or REMOVE are sent when the manager state asks for them. The block count in
	 * MediaInfo is what startMp4 and resumeMp4 later turn back into a byte offset.
	 */
	private boolean handleMp4Downloaded(byte[] xData, String xUrl, Download xDownload)
	{		
		// Create folder; should be dummy. 				
		String masterFolderName = mFileSystemStorage.getStorageRoot() + "/" + xDownload.mUUID + "/";
		File masterFolder = new File(masterFolderName);
		if(!masterFolder.isDirectory())
		{
			NMPLog.w(TAG, "WARNING, " + masterFolderName + " is not a directory");
			masterFolder.mkdir();
		}
		
		// The file name comes from the local URI set while preparing, so the remote URL's form no
		// longer matters here.
		int index = xDownload.mLocalURI.lastIndexOf("/");
		
		String fileName ;
		
		if( index != -1 )
		{
        	fileName =  xDownload.mLocalURI.substring(index + 1);
		}
		else
		{
			NMPLog.e(TAG, "xUrl is invalid, please check... ");
			xDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
			
			return false;
		}
		
		String mp4Name = masterFolderName + fileName;

        // The offset matches the range just requested: after 5 stored blocks it is 5 * 256000 =
        // 1,280,000.
        long offset = xDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded ;
        offset *= MP4_SEGMENT_SIZE;

		boolean isSuccessful = storeData2File(mp4Name, xData, offset);
		if (!isSuccessful)
		{
			xDownload.mState = DownloadState.STATE_FAILED;
			xDownload.mReason = DownloadError.ERROR_INSUFFICIENT_SPACE;
			return false;
		}
		NMPLog.i(TAG, "storeData2File done");

        long curMillSecond = System.currentTimeMillis();
        mCurSegmentSize += xData.length;
        xDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded ++ ;
        xDownload.mAsset.mMediasInfo[0].mTotalSizeInBytesDownloaded += xData.length ;
        
		int timeUsed = (int)(curMillSecond - mCurMillSecond);
		// Bytes times 8 divided by milliseconds, then times 1000: 256,000 bytes in 500 ms gives
		// 2,048,000 / 500 = 4096, times 1000 = 4,096,000.
		xDownload.mBitrateEstimate = (mCurSegmentSize * 8 / timeUsed * 1000);
        xDownload.mTimeElapsed += timeUsed;
        if (xDownload.mBitrateEstimate > 0) {
            // Remaining bytes divided by bytes per second, truncated: (10,000,000 - 1,280,000) /
            // (4,096,000 / 8) = 8,720,000 / 512,000 = 17, stored as 17,000.
            int remainDuration =  (int)
            		((xDownload.mAsset.mMediasInfo[0].mTotalSizeInBytesEstimate -  xDownload.mAsset.mMediasInfo[0].mTotalSizeInBytesDownloaded) / (xDownload.mBitrateEstimate / 8));
            NMPLog.i(TAG, "remain -->> " + remainDuration + " s");
            xDownload.mTimeRemaining = 1000 * remainDuration;
        }
		NMPLog.d(TAG, "xData.length " + xData.length);
		NMPLog.d(TAG, "mCurSegmentIndex " + mCurSegmentIndex);
		mCurMillSecond = curMillSecond;
		mCurSegmentSize = 0;
	    NMPLog.d(TAG, "timeUsed " + timeUsed);
		NMPLog.d(TAG, "cur.bitrateEstimate " + xDownload.mBitrateEstimate);
		NMPLog.d(TAG, "cur.timeElapsed " + xDownload.mTimeElapsed);
		NMPLog.d(TAG, "cur.timeRemaining " + xDownload.mTimeRemaining);
		updateSeekableRange(xDownload.mUUID, xDownload.mAsset.mDuration - mRemainDuration);

		int nextMsgWhat = MESSAGE_UP_PROGRESS;
		mCurSegmentIndex ++;
		// The cursor is counted from the stored block count, so the download ends after the block
		// that brings it to the number computed while preparing.
		if (mCurSegmentIndex == xDownload.mAsset.mNumbersOfSegments)
		{
            nextMsgWhat = MESSAGE_SUCCESS;
			mSegmentsKeylist.clear();
			mSegmentsMap.clear();
			mSelectedBitrateIndex = 0;
			mCurTrackIndex = 0;
			mCurSegmentIndex = 0;			
			xDownload.mState = DownloadState.STATE_SUCCESSFUL;
			// Once complete the download no longer needs its segment rows, so they are dropped.
			mDownloadDBHandler.removeSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable);
		}

        mDownloadDBHandler.updateProgressingDownload(xDownload);

        // Pause and remove are only applied here, after a fetch has been stored: pauseDownload
        // just sets DOWNLOAD_PAUSING, and the block in flight finishes before the pause takes
        // effect.
        switch(mDownloadState)
        {
        case DOWNLOAD_IDLE:
        	break;
        case DOWNLOAD_PAUSING:
        	if (nextMsgWhat != MESSAGE_SUCCESS)
        	{
	        	mCurDownload.mState = DownloadState.STATE_PAUSED;
	        	mDownloadDBHandler.updateProgressingDownload(mCurDownload);
        	}
        	nextMsgWhat = MESSAGE_PAUSE;
        	break;
        case DOWNLOAD_REMOVING:
        	mDownloadState = DOWNLOAD_IDLE;
    		nextMsgWhat = MESSAGE_REMOVE;
		break;
        default:
        	break;
        }

        Message msg = Message.obtain(mDownloadHandler, nextMsgWhat , xDownload);
        mDownloadHandler.sendMessage(msg);
        return isSuccessful;
    }
	
	/**
	 * Stores one TS segment for the current track and moves the cursors on. Segments are visited
	 * index by index, and within an index in track order, skipping tracks that are already
	 * shorter. With VIDEO holding 3 segments and AUDIO 2, the order is V0, A0, V1, A1, V2. Only
	 * the last track at an index updates counts, estimates and the database. The message that
	 * follows requests the next segment, reports success, or applies a pending pause or remove.
	 */
	private boolean handleSegmentDownloaded(byte[] xData, String xUrl, Download xDownload)
	{		
		// Create folder; should be dummy. 				
		String masterFolderName = mFileSystemStorage.getStorageRoot() + "/" + xDownload.mUUID + "/" + 
				          mSegmentsKeylist.get(mCurTrackIndex);
		File masterFolder = new File(masterFolderName);
		Segment[] segments = mSegmentsMap.get(mCurTrackIndex);
		Segment curSegment = segments[mCurSegmentIndex];
		File downloadFolder = new File(mFileSystemStorage.getStorageRoot() + "/" + xDownload.mUUID);
		// Segment file names come from the playlist, so the full path must resolve inside the
		// download folder before any folder is created or anything written.
		if (!isWithinFolder(downloadFolder, new File(masterFolderName + "/" + curSegment.mFileName)))
		{
			NMPLog.e(TAG, "Segment path is outside the download folder");
			xDownload.mState = DownloadState.STATE_FAILED;
			xDownload.mReason = DownloadError.ERROR_MISFORMATTED_MANIFEST;
			return false;
		}
		if(!masterFolder.isDirectory())
		{
			NMPLog.w(TAG, "WARNING, " + masterFolderName + " is not a directory");
			masterFolder.mkdir();
		}														
		
		if(curSegment.mAbsoluteURI.lastIndexOf("/") == -1)
		{
			NMPLog.e(TAG, "xUrl is invalid, please check... ");
			xDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
			
			return false;
		}
		
		String mediaSegmentsName = masterFolderName + "/" + curSegment.mFileName;
		NMPLog.d(TAG, "create media segment file: " + mediaSegmentsName);
		// TODO: optimize ts offset
		boolean isSuccessful = storeData2File(mediaSegmentsName, xData, 0);
		if (!isSuccessful)
		{
			xDownload.mState = DownloadState.STATE_FAILED;
			xDownload.mReason = DownloadError.ERROR_INSUFFICIENT_SPACE;
			return false;
		}				
		NMPLog.i(TAG, "storeData2File done");
		boolean updateDownloads = false;
		int nextMsgWhat = MESSAGE_IN_PROGRESS;
		
		// The byte count grows across all tracks of one index, so the estimate covers every file
		// fetched for that index.
		mCurSegmentSize += xData.length;
		// Segment index advances only after the last track with a segment at that index has stored
		// it, so progress counts one segment per index across every track, not one per file.
		int lastTrack = mSegmentsKeylist.size() - 1;
		while (mSegmentsMap.get(lastTrack).length <= mCurSegmentIndex)
		{
			lastTrack--;
		}
		if (mCurTrackIndex == lastTrack)
		{
			updateDownloads = true;
			nextMsgWhat = MESSAGE_UP_PROGRESS;
			// Progress is kept on the selected variant, the same entry resume reads to find the
			// first index still to fetch.
			MediaInfo curMedia = xDownload.mAsset.mMediasInfo[mSelectedBitrateIndex];
			curMedia.mNumberOfSegmentsDownloaded ++;
			curMedia.mTotalSizeInBytesDownloaded += xData.length;
			long curMillSecond = System.currentTimeMillis();
			int timeUsed = (int)(curMillSecond - mCurMillSecond);
			// Same arithmetic as the MP4 path: bytes times 8, divided by milliseconds, times 1000.
			xDownload.mBitrateEstimate = (mCurSegmentSize * 8 / timeUsed * 1000);
            xDownload.mTimeElapsed += timeUsed;
            int remainDuration = mRemainDuration - curSegment.mDuration;
            // Remaining size is the variant bitrate times the duration left; divided by the
            // estimate in thousands. Bitrate 2,000,000 with 100 left gives 200,000,000, and an
            // estimate of 4,000,000 gives kilo 4000, so 50,000.
            long remainSize = ((long)curMedia.mBitrate) * remainDuration;
            int kiloBitrate = xDownload.mBitrateEstimate / 1000;
            // An estimate below 1000 truncates to 0, so the previous remaining time is kept and
            // the division by zero is avoided.
            if (kiloBitrate != 0)
            {
                xDownload.mTimeRemaining = (int)(remainSize / kiloBitrate);
            }
            NMPLog.d(TAG, "xData.length " + xData.length);
            NMPLog.d(TAG, "mCurSegmentSize " + mCurSegmentSize);
            NMPLog.d(TAG, "remainDuration " + remainDuration);            
            NMPLog.d(TAG, "remainSize " + remainSize);
            NMPLog.d(TAG, "timeUsed " + timeUsed);
            NMPLog.d(TAG, "cur.bitrateEstimate " + xDownload.mBitrateEstimate);
            NMPLog.d(TAG, "cur.timeElapsed " + xDownload.mTimeElapsed);
            NMPLog.d(TAG, "cur.timeRemaining " + xDownload.mTimeRemaining);
            mCurMillSecond = curMillSecond;
            mRemainDuration = remainDuration;
            mCurSegmentSize = 0;

			// Records how much of the media, measured from its start, is now stored, under the
			// download's UUID.
			updateSeekableRange(xDownload.mUUID, xDownload.mAsset.mDuration - mRemainDuration);

			mCurSegmentIndex ++;
			// Success is reached when no track has a segment at the new index, and all
			// per-download cursors and the segment map are reset.
			boolean isLastIndex = true;
			for (Segment[] trackSegments : mSegmentsMap.values())
			{
				isLastIndex &= trackSegments.length <= mCurSegmentIndex;
			}
			if (isLastIndex)
			{
				updateDownloads = true;
				nextMsgWhat = MESSAGE_SUCCESS;
				mSegmentsKeylist.clear();
				mSegmentsMap.clear();
				mSelectedBitrateIndex = 0;
				mCurTrackIndex = 0;
				mCurSegmentIndex = 0;			
				xDownload.mState = DownloadState.STATE_SUCCESSFUL;
				mDownloadDBHandler.removeSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable);
			}
			else
			{
				// The next index starts at the first track that still has a segment there.
				mCurTrackIndex = 0;
				while (mSegmentsMap.get(mCurTrackIndex).length <= mCurSegmentIndex)
				{
					mCurTrackIndex++;
				}
			}
		}
		else
		{
			// The do-while always moves at least one track forward, then skips tracks too short
			// for the current index.
			do
			{
				mCurTrackIndex++;
			}
			while(mSegmentsMap.get(mCurTrackIndex).length <= mCurSegmentIndex);
		}
        // Progress is stored only when an index completes, which keeps the stored count in line
        // with whole indexes.
        if(updateDownloads)
            mDownloadDBHandler.updateProgressingDownload(xDownload);

        NMPLog.i(TAG, "mCurTrackIndex: " + mCurTrackIndex);
        NMPLog.i(TAG, "mCurSegmentIndex: " + mCurSegmentIndex);
		// A pending pause also marks the download paused and stores it, unless the last segment
		// has just finished; a pending remove sends MESSAGE_REMOVE instead of the next request.
		switch(mDownloadState)
		{
		case DOWNLOAD_IDLE:
			break;
		case DOWNLOAD_PAUSING:
			if (nextMsgWhat != MESSAGE_SUCCESS)
			{
				mCurDownload.mState = DownloadState.STATE_PAUSED;
				mDownloadDBHandler.updateProgressingDownload(mCurDownload);
			}
			nextMsgWhat = MESSAGE_PAUSE;
			break;
		case DOWNLOAD_REMOVING:
			mDownloadState = DOWNLOAD_IDLE;
			nextMsgWhat = MESSAGE_REMOVE;
			break;
		default:
			break;			
		}
		
		Message msg = Message.obtain(mDownloadHandler, nextMsgWhat , xDownload);
		mDownloadHandler.sendMessage(msg);		
		return isSuccessful;
	}
	
	/**
	 * Starts a prepared download from its first segment. For a master playlist it selects the
	 * bitrate, stores the segment rows of VIDEO_<bitrate>.m3u8, and loads a segment list for every
	 * track of that bitrate. A single media playlist loads its one track directly. It then marks
	 * the download running, starts the clock and remaining duration, and requests the first
	 * segment. A missing bitrate or an unknown playlist type returns the manager to DOWNLOAD_IDLE
	 * and gives false.
	 */
	private boolean start(int xBitrate)
	{
		NMPLog.d(TAG, "Enter with bitrate " + xBitrate);
		mCurTrackIndex = 0;
		mCurSegmentIndex = 0;
		mCurSegmentSize = 0;
		if(mCurDownload.mIsmp4)
		{
			return startMp4();
		}


		// The local URI is turned back into a path by dropping its scheme, so the stored
		// index.m3u8 is parsed rather than the remote one.
		Playlist playlist = new Playlist(mCurDownload.mURI, mCurDownload.mLocalURI.substring(6));
		Type type = playlist.parsePlaylist();	
		Segment curSeg;
		switch(type)
		{
		case PLAYLIST_MASTER:
			if (selectMediaByBitrate(playlist, xBitrate))
			{
				NMPLog.i(TAG, "Download has master playlist,  modify master playlist with pointed bitrate");
				ArrayList<MediaTrack> mediaPlaylists = playlist.getStreamInfs(xBitrate);
				NMPLog.d(TAG, "mediaPlaylists size: " + mediaPlaylists.size());
				
				String masterFolderName = mFileSystemStorage.getStorageRoot() + "/" + mCurDownload.mUUID;
			
				// The video playlist was stored while preparing under the track's type and name;
				// this looks it up by the chosen bitrate.
				String mediaName = "VIDEO" + "_" + xBitrate;

				String mediaPlaylistName = masterFolderName + "/" + mediaName + ".m3u8";
				Playlist pl = new Playlist(mCurDownload.mAsset.mMediasInfo[mSelectedBitrateIndex].mURI, 
							mediaPlaylistName);

     			Type mediaPlaylistType = pl.parsePlaylist();

			     // A video playlist that does not parse as a media playlist is only logged; the
			     // map is still built from whatever rows the database holds.
			     if(mediaPlaylistType == Type.PLAYLIST_MEDIA)
			     	{
					pl.modifyMediaPlaylist(mediaName);
					mDownloadDBHandler.insertSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable,
						                                 mediaName,
						                                 pl.getTrackSegments());
				    }else{

					NMPLog.w(TAG, "video playlist not valid");	
				}
								

				// Tracks are read from the database rows and numbered 0..n-1 in the order
				// getStreamInfs returns them for this bitrate.
				prepareSegmentMap(masterFolderName, mediaPlaylists);
				curSeg = mSegmentsMap.get(mCurTrackIndex)[mCurSegmentIndex];
				NMPLog.d(TAG, "curSeg: " + curSeg);
			}
			else
			{
				mDownloadState = DOWNLOAD_IDLE;
				NMPLog.e(TAG, "Error xBitrate is not exist");
				return false;
			}
			break;
		case PLAYLIST_MEDIA:
			curSeg = generateDirectSegmentMap(playlist);
			break;
		default:
			NMPLog.e(TAG, "Error Main Playlist type, wild happen...");
			mDownloadState = DOWNLOAD_IDLE;
			return false;
		}
		
		mCurDownload.mState = DownloadState.STATE_RUNNING;
		mCurMillSecond = System.currentTimeMillis();
		// Seconds since the epoch, cast to int.
		mCurDownload.mStartTime = (int) (mCurMillSecond / 1000);
		NMPLog.d(TAG, "mStartTime " + mCurDownload.mStartTime);
		mRemainDuration = mCurDownload.mAsset.mDuration;
        boolean ret = false;
        if (curSeg.mIsByterange)
        {
            ret = mSegmentDownloader.start(curSeg.mAbsoluteURI, mOnSegmentDownloadedListener, mCurDownload,
            		curSeg.mOffset, curSeg.mLength);

        }
        else
        {
            ret = mSegmentDownloader.start(curSeg.mAbsoluteURI, mOnSegmentDownloadedListener, mCurDownload);
        }
        NMPLog.d(TAG, "Leave with ret " + ret);
        return ret;
	}
	
	 /**
	  * Begins the MP4 fetch at the stored block count times 256000, so a file already partly
	  * written continues where it stopped.
	  */
	 private boolean startMp4()
	    {

	        boolean ret = false;

	        mRemainDuration = mCurDownload.mAsset.mDuration;

	        mCurDownload.mState = DownloadState.STATE_RUNNING;
	        mCurMillSecond = System.currentTimeMillis();
	        mCurDownload.mStartTime = (int) (mCurMillSecond / 1000);
	        NMPLog.d(TAG, "mStartTime " + mCurDownload.mStartTime);

	        //download mp4
           ret = mSegmentDownloader.start(mCurDownload.mURI, mOnSegmentDownloadedListener, mCurDownload,
                    mCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded * (long) MP4_SEGMENT_SIZE, getMp4DownloadLength(mCurDownload));
	        
	        return ret;
	    }

	
	/**
	 * Continues an HLS download from the first index not yet stored. The segment map is rebuilt
	 * from the database rows, using the selected variant's stored count for a master playlist or
	 * the single track's count otherwise. The remaining duration is lowered by the segments before
	 * that index, and the request starts again with a fresh clock.
	 */
	private boolean resume()
	{
		NMPLog.d(TAG, "Enter");
		if(mCurDownload.mIsmp4)
		{
			NMPLog.d(TAG, "Leave with start mp4");
			return resumeMp4();
		}
		boolean ret = false;
		Segment curSeg;
		NMPLog.i(TAG, "mCurDownload.mURI = " + mCurDownload.mURI );
		NMPLog.i(TAG, "mCurDownload.mLocalURI  = " + mCurDownload.mLocalURI);
		Playlist playlist = new Playlist(mCurDownload.mURI, mCurDownload.mLocalURI.substring(6));
		Type type = playlist.parsePlaylist();	
		mCurTrackIndex = 0;
		switch(type)
		{
		case PLAYLIST_MASTER:
			int bitrate = getSelectMediaBitrate();
			if(bitrate != -1)
			{
				NMPLog.i(TAG, "Download has master playlist");
				ArrayList<MediaTrack> mediaPlaylists = playlist.getStreamInfs(bitrate);
				NMPLog.d(TAG, "mediaPlaylists size: " + mediaPlaylists.size());
				String masterFolderName = mFileSystemStorage.getStorageRoot() + "/" + 
			                  mCurDownload.mUUID;
				prepareSegmentMap(masterFolderName, mediaPlaylists);
				// The stored count is the number of whole indexes completed, since
				// handleSegmentDownloaded counts once per index.
				mCurSegmentIndex = mCurDownload.mAsset.mMediasInfo[mSelectedBitrateIndex].mNumberOfSegmentsDownloaded;
				// The first track still holding a segment at that index is where fetching
				// continues.
				while(mSegmentsMap.get(mCurTrackIndex).length <= mCurSegmentIndex)
				{
					mCurTrackIndex++;
				}
				curSeg = mSegmentsMap.get(mCurTrackIndex)[mCurSegmentIndex];
				NMPLog.d(TAG, "curSeg: " + curSeg);												
			}
			else
			{
				mDownloadState = DOWNLOAD_IDLE;
				NMPLog.e(TAG, "Error xBitrate is not exist");
				return false;
			}
			break;
		case PLAYLIST_MEDIA:
			mCurSegmentIndex = mCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded;
			curSeg = generateDirectSegmentMap(playlist);
			break;
		default:
			NMPLog.e(TAG, "Error Main Playlist type, wild happen...");
			mDownloadState = DOWNLOAD_IDLE;
			return false;
		}
		mCurMillSecond = System.currentTimeMillis();
		mRemainDuration = mCurDownload.mAsset.mDuration;
		mCurSegmentSize = 0;
		// With segment durations 10, 10 and 8 and two done, the remaining duration becomes the
		// asset duration minus 20.
		Segment[] segList = mSegmentsMap.get(mCurTrackIndex);
        for (int i = 0; i < mCurSegmentIndex; i++)
        {
			mRemainDuration -= segList[i].mDuration;
        }
        mCurDownload.mState = DownloadState.STATE_RUNNING;
        if (curSeg.mIsByterange)
        {
            ret = mSegmentDownloader.start(curSeg.mAbsoluteURI, mOnSegmentDownloadedListener, mCurDownload,
            		curSeg.mOffset, curSeg.mLength);
        }
		else
        {
            ret = mSegmentDownloader.start(curSeg.mAbsoluteURI, mOnSegmentDownloadedListener, mCurDownload);
        }
		NMPLog.d(TAG, "Leave with ret " + ret);		
		return ret;
	}

	/**
	 * Sets the cursor to the stored block count, so handleMp4Downloaded's completion check
	 * compares against the total number of blocks.
	 */
	private boolean resumeMp4()
	{
		boolean ret = false;
		mCurDownload.mState = DownloadState.STATE_RUNNING;
		mCurMillSecond = System.currentTimeMillis();
		mRemainDuration = mCurDownload.mAsset.mDuration;
		mCurSegmentSize = 0;
		mCurSegmentIndex = mCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded ;

		ret = mSegmentDownloader.start(mCurDownload.mURI, mOnSegmentDownloadedListener, mCurDownload,
                         mCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded * (long) MP4_SEGMENT_SIZE, 
                         getMp4DownloadLength(mCurDownload) );

        return ret;
	}
	
	/**
	 * Builds a one-track map from a media playlist that has no master. The rows stored while
	 * preparing are read back under the track's type and name, with the cursor at the stored count
	 * of variant 0. Callers set mCurTrackIndex to 0 first, and the segment at the cursor is
	 * returned.
	 */
	private Segment generateDirectSegmentMap(Playlist xPlaylist)
	{
		NMPLog.i(TAG, "Download has no master playlist, start from segment directly....");
		ArrayList<MediaTrack> mediaPlaylists = xPlaylist.getStreamInfs(0);
		mSelectedBitrateIndex = 0;
		mCurSegmentIndex = mCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded;
		String track = mediaPlaylists.get(mCurTrackIndex).mType
                + "_" + mediaPlaylists.get(mCurTrackIndex).mName;
		// These rows were stored while preparing, in the PLAYLIST_MEDIA branch of
		// handleMasterPlaylistDownloaded.
		Segment[] segments = mDownloadDBHandler.getSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable, track);
		mSegmentsKeylist.add(track);
		mSegmentsMap.put(0, segments);
		return mSegmentsMap.get(mCurTrackIndex)[mCurSegmentIndex];
	}
	
	/**
	 * Creates each track's folder if needed, loads its rows, and fills mSegmentsMap and
	 * mSegmentsKeylist in step, so key i and list entry i describe the same track.
	 */
	private void prepareSegmentMap(String xMasterFolderName, ArrayList<MediaTrack> xPlaylists)
	{
		for (int i = 0; i < xPlaylists.size(); i++)
		{
			String mediaFolderName = xPlaylists.get(i).mType 
					       + "_" + xPlaylists.get(i).mName;
			NMPLog.d(TAG, "mediaFolderName: " + mediaFolderName);
			String folderName = xMasterFolderName + "/" + mediaFolderName;
			new File(folderName).mkdir();
			Segment[] segments = mDownloadDBHandler.getSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable, mediaFolderName);
			mSegmentsMap.put(i, segments);
			mSegmentsKeylist.add(mediaFolderName);
		}

	}

	/**
	 * Fetches the registered playlist again synchronously on the handler thread and parses it from
	 * memory. For a master playlist each track of the selected bitrate is fetched too; a media
	 * playlist gives its one track. On success the stored segment rows are replaced and
	 * MESSAGE_RESUME rebuilds the map from them. Otherwise the download fails with
	 * ERROR_HTTP_DATA_ERROR.
	 */
	private boolean refreshPlaylistAndResume(Download xDownload)
    {
        ArrayList<Pair<String, Segment[]>> segmentMaps = new ArrayList<Pair<String, Segment[]>>();
        // startSync blocks the handler thread until the response arrives, so no other message is
        // handled meanwhile.
        DownloadResponse response = mPlaylistDownloader.startSync(xDownload.getURI());
        Playlist playlist;
        if(null != response)
        {
            byte[] playlistBuffer = response.getData();
            if(null != playlistBuffer && response.getSize() > 0)
            {
                playlist = new Playlist(response.getUrl());
                Type playlistType = playlist.parsePlaylist(new ByteArrayInputStream(playlistBuffer));
                switch (playlistType)
                {
                    case PLAYLIST_MASTER:
                        segmentMaps = refreshPlaylistMaster(xDownload, playlist);
                        break;
                    case PLAYLIST_MEDIA:
                        ArrayList<MediaTrack> tracks = playlist.getStreamInfs(0);
                        Segment[] segs = playlist.getTrackSegments();
                        if(null != segs)
                            segmentMaps.add(new Pair(tracks.get(0).mType
                                + "_" + tracks.get(0).mName, segs));
                        break;
                    default:
                        //There should be no invalid playlists...
                        NMPLog.i(TAG, "How can it get an invalid playlist?");
                        break;
                }

            }
        }
        else
        {
            NMPLog.w(TAG, "Playlist downloader has returned a null " +
                    		 "object as response while downloading URL: " + xDownload.getURI());
        }
        // Refresh counts as working if every track produced segments; the stored segment rows are
        // then fully replaced.
        boolean successful = !segmentMaps.isEmpty();
        Message msg = null;
        if(successful) //all tracks are correctly handled.
        {

            // All rows of this download are removed before the new ones go in, so tracks missing
            // from the refresh keep no old rows.
            mDownloadDBHandler.removeSegmentsInfoOfMedia(xDownload.mAsset.mIDInDBTable);
            for(int i = 0; i < segmentMaps.size(); i++)
            {
                NMPLog.i(TAG, "Remove and re-insert segments for " + segmentMaps.get(i).first);
                mDownloadDBHandler.insertSegmentsInfoOfMedia(xDownload.mAsset.mIDInDBTable,
                        segmentMaps.get(i).first,
                        segmentMaps.get(i).second);
            }
            // Clearing the map makes resume reload it from the rows just written.
            mSegmentsKeylist.clear();
            mSegmentsMap.clear();
            //send out a message to resume download.
            msg = Message.obtain(mDownloadHandler, MESSAGE_RESUME);
        }
        else
        {
            //report the failure.
            xDownload.mState = DownloadState.STATE_FAILED;
            xDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
            msg = Message.obtain(mDownloadHandler, MESSAGE_FAIL, xDownload);
        }
        mDownloadHandler.sendMessage(msg);        
        return successful;
    }
	
	/**
	 * Fetches each track of the selected bitrate synchronously and collects its type_name and
	 * segments. A track that parses but has no segments empties the result at once. No selected
	 * variant gives an empty list.
	 */
	private ArrayList<Pair<String, Segment[]>> refreshPlaylistMaster(Download xDownload, Playlist xPlaylist)
	{
		ArrayList<Pair<String, Segment[]>> segmentMaps = new ArrayList<Pair<String, Segment[]>>();
		int bitrate = -1;
		for(int i = 0; i < xDownload.mAsset.mMediasInfo.length; i++)
        {
            if(xDownload.mAsset.mMediasInfo[i].mSelected) 
            {
            	bitrate  = xDownload.mAsset.mMediasInfo[i].getBitrate();
            	break;
            }
        }
		if(bitrate != -1)
		{
			ArrayList<MediaTrack> mediaPlaylists = xPlaylist.getStreamInfs(bitrate);
			for(int i = 0; i < mediaPlaylists.size(); i++)
			{
				MediaTrack trk = mediaPlaylists.get(i);
				// A null response is only logged; the size check below then fails the refresh.
				DownloadResponse response = mPlaylistDownloader.startSync(trk.mAbsoluteURI);
		        if(null != response)
		        {
		        	int responseSize = response.getSize();
		        	byte[] playlistBuffer = response.getData();
		        	if(null != playlistBuffer && responseSize > 0)
		            {
		            	Playlist pl = new Playlist(response.getUrl());
		            	Type type = pl.parsePlaylist(new ByteArrayInputStream(playlistBuffer));
		            	if(type == Type.PLAYLIST_MEDIA)
		            	{
		            		Segment[] segs = pl.getTrackSegments();
		            		if(null != segs)
		            		{
		            			segmentMaps.add(new Pair(trk.mType + "_" + trk.mName, segs));
		            		}
		            		else
		            		{
		            			segmentMaps.clear();
		            			return segmentMaps;
		            		}
		            	}
		            }
		        }
		        else
		        {
		            NMPLog.w(TAG, "Playlist downloader has returned a null " +
		                    		 "object as response while downloading URL: " + trk.mAbsoluteURI);
		        }
		    }
			// A track that could not be refreshed fails the whole refresh, so that no track's
			// stored rows are removed without new ones.
			if (segmentMaps.size() != mediaPlaylists.size())
			{
				segmentMaps.clear();
			}
		}
        return segmentMaps;
	}
	/**
	 * Deletes the download folder with everything in it, the seekable-range entry, the download
	 * row and its segment rows.
	 */
	private void remove(Download xDownload)
	{
		NMPLog.d(TAG, "Enter with download uuid " + xDownload.mUUID);

		String localUri = xDownload.mLocalURI.substring(7,xDownload.mLocalURI.lastIndexOf("/"));
		NMPLog.i(TAG, "This download local file path: " + localUri);
		deleteAllFiles(localUri);
		removeSeekableRange(xDownload.mUUID);
		NMPLog.d(TAG, "delete download from DB ");
		
		mDownloadDBHandler.deleteDownload(xDownload.mUUID);
		mDownloadDBHandler.removeSegmentsInfoOfMedia(xDownload.mAsset.mIDInDBTable);
		NMPLog.d(TAG, "Leave");
	}
	
	/**
	 * Both paths are made canonical, which resolves .. and links, and the target must start with
	 * the base plus a separator. With base /s/u, /s/u/a passes while /s/u2/a and /s/u itself fail;
	 * an IOException counts as outside.
	 */
	private boolean isWithinFolder(File xBase, File xTarget)
	{
		try
		{
			String base = xBase.getCanonicalPath();
			String target = xTarget.getCanonicalPath();
			return target.startsWith(base + File.separator);
		}
		catch (IOException e)
		{
			NMPLog.w(TAG, "Could not resolve path, " + e.getMessage());
			return false;
		}
	}

	/**
	 * Deletes a file, or a directory tree depth first, logging files and directories it could not
	 * delete. Returns false only when the path is neither a file nor a directory.
	 */
	private boolean deleteAllFiles(String xPath)
	{
	    File root = new File(xPath);
	      	      
	    if (root.isFile() == true) {
	       boolean isSuccessful = root.delete();
	       if (!isSuccessful)
	       {
	    	   NMPLog.w(TAG, "File could not be deleted");
	       }
	       return true;
	    }
	    
	    if (root.isDirectory() == false) {
	        return false;
	    }
	      
	    File[] files = root.listFiles();
	    if (files != null && (files.length > 0)) {
	      for (File file : files) {
	         deleteAllFiles(file.getPath());	         
	      }
	    }
	    boolean isSuccessful = root.delete();
        if (!isSuccessful)
        {
     	   NMPLog.w(TAG, "Directory could not be deleted");
        }
	    return true;
	}

    /**
     * Gives an empty array rather than null when the ID is null or there is no database handler.
     */
    public Download[] getDownloadByContentId(String xContentID)
	{
		if (!checkStringAndDBHandler(xContentID))
		{
			return new Download[0];
		}
		return mDownloadDBHandler.getDownloadByContentId(xContentID);
	}
	
	/**
	 * Gives null for a null UUID or no database handler, as well as for an unknown UUID when the
	 * database finds none.
	 */
	public Download getDownloadByUUID(String xUUID)
	{
		if (!checkStringAndDBHandler(xUUID))
		{
			return null;
		}
		return mDownloadDBHandler.getDownloadByUUID(xUUID);
	}
	
	/**
	 * Gives an empty array when there is no database handler.
	 */
	public Download[] getDownloads()
	{
		if(null == mDownloadDBHandler)
		{
        	NMPLog.e(TAG, "ERROR: DownloadDB handler is null");
			return new Download[0];
		}
		return mDownloadDBHandler.getDownloads();
	}
	
	public String getPrivateMetadata(String xUUID)
	{
		if (xUUID == null)
		{
			NMPLog.e(TAG, "Error xUUID is null");
			return null;
		}
		
		return mDownloadDBHandler.getPrivateMetadata(xUUID);
	}
	
	public String getStorage()
	{
		return mFileSystemStorage.getStorageRoot();
	}
	
	/**
	 * Only requests a pause: it sets DOWNLOAD_PAUSING, and the pause happens when the segment or
	 * block in flight has been stored. True means the request was accepted, not that the download
	 * has stopped.
	 */
	public boolean pauseDownload(String xUUID)
	{
		NMPLog.d(TAG, "Enter with UUID " + xUUID);
		if (!checkUUIDAndDownloadState(xUUID, DOWNLOAD_RUNNING))
		{
			return false;
		}
		
		// DOWNLOAD_RUNNING is set only by calls that also assign mCurDownload, so it is not null
		// here.
		if (xUUID.equals(mCurDownload.mUUID)
				&& mCurDownload.mState == DownloadState.STATE_RUNNING)
		{
			mDownloadState = DOWNLOAD_PAUSING;
			NMPLog.d(TAG, "Leave with true");
			return true;
		}
		
		NMPLog.e(TAG, "Error Download with xUUID is not running");
		return false;
	}
	
	/**
	 * Creates a download with a fresh UUID and returns the UUID at once; preparing happens later
	 * on the handler thread, and its outcome reaches listeners. The UUID is returned even when
	 * write permission is missing; listeners then receive a failed state with
	 * ERROR_NO_STORAGE_ACCESS.
	 */
	public String registerDownload(String xUrl)
	{
		NMPLog.d(TAG, "Enter with xUrl: " + xUrl);
		
		if (xUrl == null)
		{
			NMPLog.e(TAG, "Error xUrl is null");
			return null;
		}
							
		if (!checkListenersAndStorage())
		{
			return null;
		}
		
		String uuidStr = UUID.randomUUID().toString();		
		NMPLog.i(TAG, "uuid: " + uuidStr);
		// Random UUIDs are drawn until the database reports one as usable.
		while (!mDownloadDBHandler.isUUIDUsable(uuidStr))
		{
		    uuidStr = UUID.randomUUID().toString();		
		    NMPLog.i(TAG, "uuid: " + uuidStr);
		}
		Download newDownload = new Download(uuidStr, xUrl);
		Message msg = null;
        /*
         * Check permission to write to storage
        */
        if (!DevicePermissions.isWritePermissionGranted(mContext, mFileSystemStorage.getStorageRoot()))
        {
            newDownload.mState = DownloadState.STATE_FAILED;
            newDownload.mReason = DownloadError.ERROR_NO_STORAGE_ACCESS;
            msg = Message.obtain(mDownloadHandler, MESSAGE_FAIL, newDownload);
        }
        else
        {
            msg = Message.obtain(mDownloadHandler, MESSAGE_PREPARE, newDownload);
        }
        mDownloadHandler.sendMessage(msg);
        NMPLog.d(TAG, "Leave with uuid: " + uuidStr);
		return uuidStr;
	}
	
	/**
	 * Adds a listener once; null or an already registered listener is rejected with false.
	 */
	public boolean registerDownloadStateListener(IDownloadListener xListener)
	{
		if (xListener == null)
		{
			NMPLog.e(TAG, "Error: xListener is null");
			return false;
		}
		
		synchronized(mListeners)
		{
			if (mListeners.contains(xListener))
			{
				NMPLog.e(TAG, "Error: xListener is already registered");
				return false;
			}
			if (mListeners.add(xListener))
			{
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Checks write permission and that the UUID exists, then queues MESSAGE_REMOVE; the files and
	 * rows are deleted later on the handler thread.
	 */
	public boolean removeDownload(String xUUID)
	{
		NMPLog.d(TAG, "Enter with uuid " + xUUID);
		if (xUUID == null)
		{
			NMPLog.e(TAG, "Error xUUID is null");
			return false;
		}
		
		/*
		 * Check for permissions to write to external storage
		 */
		if(!DevicePermissions.isWritePermissionGranted(mContext, mFileSystemStorage.getStorageRoot()))
        {
		    return false;
        }
		
		Download download = mDownloadDBHandler.getDownloadByUUID(xUUID);		
		if (download != null)
		{
			/*
			 * Removal works for any Download state
			 * as long as it exists in the DB
			 * Selective checks are made for certain states
			 */
			Message msg = null;
			switch (download.mState)
			{
				case STATE_PREPARING:
				{
					// A download still in the prepare queue cannot be removed until its prepare
					// ends; the queue holds other objects, so it is found by UUID.
					boolean queued = false;
					for (Download d : mPreparingQueue)
					{
						queued |= xUUID.equals(d.mUUID);
					}
					if (queued)
					{
						NMPLog.e(TAG, "Leave with Error, app need waitting for prepared triggerd firstly");
						return false;
					}
					msg = Message.obtain(mDownloadHandler, MESSAGE_REMOVE, download);
					mDownloadHandler.sendMessage(msg);
					NMPLog.d(TAG, "Leave with true");
					return true;
				}
				case STATE_RUNNING:
				{
					// The current download must be paused before it can be removed; a running
					// download that is not the current one is removed straight away.
					if (mCurDownload != null && xUUID.equals(mCurDownload.mUUID))
					{
						NMPLog.e(TAG, "Leave with Error, app need pause current download firstly");
						return false;
					}
					msg = Message.obtain(mDownloadHandler, MESSAGE_REMOVE, download);
					mDownloadHandler.sendMessage(msg);
					NMPLog.d(TAG, "Leave with true");
					return true;
				}
				default:
				{
					// Prepared, paused, failed and finished downloads are removed without further
					// checks.
					msg = Message.obtain(mDownloadHandler, MESSAGE_REMOVE, download);
					mDownloadHandler.sendMessage(msg);
					NMPLog.d(TAG, "Leave with true");
					return true;
				}
			}
		}
		NMPLog.e(TAG, "Error Download with xUUID is not exist");
		return false;
	}
	
	/**
	 * Resumes a paused download, or a failed one whose reason is among those listed below. It
	 * needs DOWNLOAD_IDLE, listeners, storage and write permission. The current download is
	 * replaced by the database entry when the UUID differs. When refresh-on-resume is on, both
	 * cases reach the refresh path at the end instead of MESSAGE_RESUME.
	 */
	public boolean resumeDownload(String xUUID)
	{
		NMPLog.d(TAG, "Enter with UUID " + xUUID);

		if (!checkUUIDAndDownloadState(xUUID, DOWNLOAD_IDLE))
		{
			NMPLog.e(TAG, "Error failed checkUUIDAndDownloadState");
			return false;
		}		
		
		if (!checkListenersAndStorage())
		{
			NMPLog.e(TAG, "Error failed checkListenersAndStorage");
			return false;
		}
		
		// Reusing mCurDownload when the UUID matches keeps the state set in memory by the last
		// pause or failure.
		if (mCurDownload == null || !xUUID.equals(mCurDownload.mUUID))
		{
			mCurDownload = mDownloadDBHandler.getDownloadByUUID(xUUID);
		}
		
		if (mCurDownload == null)
		{
			NMPLog.e(TAG, "Error Download with xUUID does not exist");
			return false;
		}

		    Message msg ;

	        /*
	         * Check for permissions to write to external storage
	         */
			if(!DevicePermissions.isWritePermissionGranted(mContext, mFileSystemStorage.getStorageRoot()))
	        {
			    mCurDownload.mState = DownloadState.STATE_FAILED;
	            mCurDownload.mReason = DownloadError.ERROR_NO_STORAGE_ACCESS;
	            msg = Message.obtain(mDownloadHandler, MESSAGE_FAIL, mCurDownload);
	            mDownloadHandler.sendMessage(msg);
	            NMPLog.e(TAG, "Error Device write permissions not granted");
	            return false;
	        }
		    
		    // The label is needed because the failed case breaks from inside a nested switch:
		    // break resumeSwitch leaves both switches and reaches the refresh code below, as the
		    // plain break does in the paused case.
		    resumeSwitch:
		    switch(mCurDownload.mState)
		    {
		    case STATE_PAUSED:
                NMPLog.i(TAG, "resumeDownload requested from state " 
                        +  mCurDownload.mState + " with Refresh on Resume set to " + mRefreshMetadataOnResume);
                if(mRefreshMetadataOnResume) 
                {
                    break;
        		}
		        //continue on..
		        mDownloadState = DOWNLOAD_RUNNING;
		        mSegmentsKeylist.clear();
		        mSegmentsMap.clear();
	            msg = Message.obtain(mDownloadHandler, MESSAGE_RESUME);
	            mDownloadHandler.sendMessage(msg);
	            NMPLog.d(TAG, "Leave with true");
	            return true;
		    case STATE_FAILED:
		        switch(mCurDownload.mReason)
		        {
		            case ERROR_NO_STORAGE_ACCESS:
		            case ERROR_INSUFFICIENT_SPACE:
		            case ERROR_HTTP_UNHANDLED_CODE:
		            case ERROR_HTTP_DATA_ERROR:
		            case ERROR_HTTP_403:
		            case ERROR_HTTP_TOO_MANY_REDIRECTS:
		            case ERROR_MISFORMATTED_MANIFEST:
		            case ERROR_UNKNOWN:
		                NMPLog.i(TAG, "resumeDownload requested from state " 
		                        +  mCurDownload.mState + " error code " + mCurDownload.mReason 
		                        + " with Refresh on Resume set to " + mRefreshMetadataOnResume);
		                // Cleared so the resumed download gets its one refresh after a 403 again.
		                mRefreshedAfter403 = false;
		                if(mRefreshMetadataOnResume) 
		                {
		                    break resumeSwitch;
        				}
		                mDownloadState = DOWNLOAD_RUNNING;
		                mSegmentsKeylist.clear();
		                mSegmentsMap.clear();
		                msg = Message.obtain(mDownloadHandler, MESSAGE_RESUME);
		                mDownloadHandler.sendMessage(msg);
		                NMPLog.d(TAG, "Leave with true");
		                return true;
		            // Other reasons, such as a live stream or a misformatted URI, cannot be
		            // resumed.
		            default:
		                NMPLog.e(TAG, "Error Resume from state " + mCurDownload.mState +
		                              "error Code " + mCurDownload.mReason + " is not allowed");
		                return false;
		        }
		    default:
		        NMPLog.e(TAG, "Error Resume from state " + mCurDownload.mState + " is not allowed");
		        return false;
		    }
		    // Reached only with refresh-on-resume on: the refresh runs on the handler thread and
		    // queues MESSAGE_RESUME or MESSAGE_FAIL itself.
		    mDownloadState = DOWNLOAD_RUNNING;
            msg = Message.obtain(mDownloadHandler, MESSAGE_REFRESHING_ON_RESUME, mCurDownload);
            mDownloadHandler.sendMessage(msg);
            NMPLog.d(TAG, "Leave with true");
            return true;
	}
	
	public void setPrivateMetadata(String xUUID, String xPrivateMetadata)
	{
		if (xUUID == null)
		{
			NMPLog.e(TAG, "Error xUUID is null");
			return;
		}
		
		mDownloadDBHandler.updatePrivateMetadata(xUUID, xPrivateMetadata);
	}
	
	/**
	 * Only stores the path; whether it exists and has space is checked later by
	 * checkListenersAndStorage and each write.
	 */
	public boolean setStorage(String xPath)
	{
		if (xPath == null)
		{
			NMPLog.e(TAG, "Error: xPath is null");
			return false;
		}
		mFileSystemStorage.setStorageRoot(xPath);
		NMPLog.d(TAG, "StorageRoot : " + xPath);
		return true;
	}
	
	/**
	 * Starts a prepared download at one of its exact bitrates. The checks cover manager state,
	 * listeners, storage, a non-negative bitrate, the UUID and the bitrate. Only STATE_PREPARED
	 * gives true: it copies the download into mCurDownload and queues MESSAGE_START with the
	 * bitrate in arg2. A failed download, including one failed just now for lack of write
	 * permission, only sends a MESSAGE_FAIL notice.
	 */
	public boolean startDownload(String xUUID, int xBitrate)
	{
		NMPLog.d(TAG, "Enter with xUUID: " + xUUID + ", xBitrate: " + xBitrate);
		if (!checkUUIDAndDownloadState(xUUID, DOWNLOAD_IDLE))
		{
			return false;
		}
		
		if (!checkListenersAndStorage())
		{
			return false;
		}
				
		if (xBitrate < 0)
		{
			NMPLog.e(TAG, "Error xBitrate is less than zero");
			return false;
		}
		
		boolean ret = false;
		Download download = mDownloadDBHandler.getDownloadByUUID(xUUID);
		if (download == null)
		{
			NMPLog.e(TAG, "Error: Download with xUUID is not exist");
			return false;
		}		
		
		if (!isBitrateValid(download, xBitrate))
		{
			NMPLog.e(TAG, "Error: Download with xBitrate is not exist");
			return false;
		}
		
		Message msg = null;
        /*
         * Check permission to write to storage
        */
        if (!DevicePermissions.isWritePermissionGranted(mContext, mFileSystemStorage.getStorageRoot()))
        {
            // The state is changed only on this loaded copy, which then goes through the
            // STATE_FAILED case below.
            download.mState = DownloadState.STATE_FAILED;
            download.mReason = DownloadError.ERROR_NO_STORAGE_ACCESS;
        }
		
		switch(download.mState)
		{
		case STATE_PAUSED:
			NMPLog.e(TAG, "Error: This Download is paused, call resume instead");
			break;
		case STATE_PREPARING:
			NMPLog.e(TAG, "Error: This Download is preparing, waiting for the state changed of prepared");
			break;
		case STATE_RUNNING:
			NMPLog.e(TAG, "Error: This Download is running");
			break;
		case STATE_SUCCESSFUL:
			NMPLog.e(TAG, "Error: This Download already success");
			break;
		case STATE_PREPARED:
			ret = true;
			mDownloadState = DOWNLOAD_RUNNING;
			mSegmentsKeylist.clear();
			mSegmentsMap.clear();
			// A copy is used, so the object the database handler returned is not changed while
			// downloading.
			mCurDownload = new Download(download);
			msg = Message.obtain(mDownloadHandler, MESSAGE_START, 0, xBitrate, null);
			mDownloadHandler.sendMessage(msg);
			break;
		case STATE_FAILED:
			NMPLog.e(TAG, "Fatal error: This Download already failed before, app only can delete it");
            msg = Message.obtain(mDownloadHandler, MESSAGE_FAIL, download);
            mDownloadHandler.sendMessage(msg);
			break;
		}
				
		NMPLog.d(TAG, "Leave with " + ret);
		return ret;
	}
	
	/**
	 * Returns false for null or for a listener that was not registered.
	 */
	public boolean unregisterDownloadStateListener(IDownloadListener xListener)
	{
		if (xListener == null)
		{
			NMPLog.e(TAG, "Error: xListener is null");
			return false;
		}
		
		synchronized(mListeners)
		{
			return mListeners.remove(xListener);
		}
	}
}
