package dorsafen.nmp.sdk.download;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

import dorsafen.nmp.sdk.NMPLog;

/**
 * Downloader class downloading the source file specified by the Url during a specified [Offset, Length).
 * if Length==0, Offset will be ignored and the whole source is downloaded; for MP4 urls started
 * asynchronously only the content length is queried.
 * @hide
 */
public class Downloader {
    /**
     * Constant indicates response code - too many redirect directions.
     */
    public static final int RESPONSE_TOO_MANY_DIRECTION = 5;
    /**
     * Constant indicates response code - ENETUNREACH.
     */
    public static final int RESPONSE_ENETUNREACH        = 6;
    /**
     * The tag to be used for NMPLog.
     */
    public static final String TAG                      = "Downloader";

    /**
     * The listener for download completion or termination.
     */
    public interface OnDownLoadCompleteListener {
        void onDownLoadComplete(int xiErrorCode, byte[] data, int xiLength, String xUrl, Object xUserData);
    }

    /**
     * This class mainly wraps http download response data.
     */
    public static class DownloadResponse {

        byte[]  mData;
        int     mResponseCode;
        String  mUrl;
        int     mSize;

        DownloadResponse(int rc, byte[] data, int size, String url) {
            mResponseCode = rc;
            mData = data;
            mSize = size;
            mUrl = url;
        }

        /** Get data read from the source fully specified by mOffset & mLength. */
        public byte[] getData() {
            return mData;
        }

        /**
         * Get code responded from source server, or one of the RESPONSE_* codes
         * on a network failure.
         */
        public int getResponseCode() {
            return mResponseCode;
        }

        /** Get bytes length requested and downloaded. */
        public int getSize() {
            return mSize;
        }

        /** The final source where the downloaded data come from. */
        public String getUrl() {
            return mUrl;
        }
    };

    /**
     * Functions/members that should not be called by Downloader users only
     * used to package download parameters that must be used by Downloader.
     */
    private class DownloadTask {

        DownloadTask(String url, OnDownLoadCompleteListener listener, Object userParams, long offset, long length) {
            mUrl = url;
            mListener = listener;
            mUserData = userParams;
            mOffset = offset;
            mLength = length;
            // A whole-file request for an MP4 URL becomes a size-only HEAD query, so the async
            // listener gets null data and the content length instead of the bytes.
            if (mLength == 0 && Parser.isMp4Url(mUrl)) {
                mMP4Query = true;
            }
        };

        String mUrl = null;
        OnDownLoadCompleteListener mListener = null;
        Object mUserData = null;
        int mResponseCode = 0;
        long mOffset = 0;
        long mLength = 0;
        boolean mMP4Query = false;
    };

    /**
     * Member fields.
     */
    private Queue<DownloadTask> mDownloadQueue = new LinkedList<DownloadTask>();
    private DownloadThread mDownloadThread = null;

    /**
     * Respectively, connect timeout and read timeout are set to 5s and 60s.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 60000;

    private class DownloadThread extends Thread {
        private DownloadTask mCurTask = null;

        private void doGetSizeAndNotify() {
            NMPLog.d(TAG, "Enter");
            int responseCode = 0;
            int length = 0;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(mCurTask.mUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                // HEAD fetches headers only, so the size can be learned without downloading the
                // body.
                conn.setRequestMethod("HEAD");
                NMPLog.i(TAG, "ContentType: " + conn.getContentType());
                mCurTask.mResponseCode = responseCode = conn.getResponseCode();
                NMPLog.d(TAG, "getResponseCode..." + responseCode);
                switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL:
                    if (!url.equals(conn.getURL())) {
                        mCurTask.mUrl = conn.getURL().toString();
                    }
                    length = conn.getContentLength();
                    NMPLog.i(TAG, "ContentLength: " + length);
                }
            } catch (MalformedURLException e) {
                NMPLog.e(TAG, "MalformedURLException: " + e.getMessage());
            } catch (SocketTimeoutException e) {
                NMPLog.e(TAG, "SocketTimeoutException: " + e.getMessage());
                mCurTask.mResponseCode = RESPONSE_ENETUNREACH;
            } catch (ProtocolException e) {
                NMPLog.e(TAG, "getMessage: " + e.getMessage());
                // Only this message text maps to RESPONSE_TOO_MANY_DIRECTION; any other
                // ProtocolException keeps the code already stored, which is 0 if no response was
                // read.
                if (e.getMessage().contains("Too many redirects")) {
                    mCurTask.mResponseCode = RESPONSE_TOO_MANY_DIRECTION;
                }
            } catch (FileNotFoundException e) {
                NMPLog.e(TAG, "FileNotFoundException: " + e.getMessage());
            } catch (IOException e) {
                NMPLog.e(TAG, "IOException: " + e.getMessage());
                // An IOException without a message keeps the earlier code instead of
                // RESPONSE_ENETUNREACH.
                if (e.getMessage() != null) {
                    mCurTask.mResponseCode = RESPONSE_ENETUNREACH;
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                // Called from finally so the listener hears about failures too; the data is always
                // null here and the length is the Content-Length, which is -1 when the server
                // omits it.
                mCurTask.mListener.onDownLoadComplete(mCurTask.mResponseCode, null, length, mCurTask.mUrl,
                        mCurTask.mUserData);
                NMPLog.d(TAG, "Leave");
            }
        }

        @Override
        public void run() {
            while (true) {
                try {
                    synchronized (this) {
                        String msg;
                        // The queue is checked before waiting so a task added while the previous
                        // one ran is taken at once instead of waiting for a notify that already
                        // happened.
                        if (mDownloadQueue.isEmpty()) {
                            NMPLog.d(TAG, "DownloadThread wait task here");
                            // Releases the monitor on this thread object, which is also the lock
                            // start() takes before adding a task and notifying.
                            wait();
                            msg = "DownloadThread notified";
                        } else {
                            msg = "mDownloadQueue has task, download directly.";
                        }
                        NMPLog.d(TAG, msg);
                        // Rechecked after waking because stop() also notifies, and by then the
                        // queue has been cleared, so there may be nothing to take.
                        if (mDownloadQueue != null && !mDownloadQueue.isEmpty()) {
                            mCurTask = mDownloadQueue.remove();
                            if (mCurTask != null) {
                                // The task is run while still holding the thread monitor, so
                                // start() and stop() block on their synchronized blocks until the
                                // current download and its callback finish.
                                if (mCurTask.mMP4Query) {
                                    doGetSizeAndNotify();
                                } else {
                                    doDownloadingAndNotify(mCurTask, false);
                                }
                            }
                        }
                    }
                } catch (InterruptedException ex) {
                    NMPLog.e(TAG, "download error:" + ex.getMessage());
                    return;
                }
            }
        }
    }

    /**
     * Constructor of Downloader, create a thread to process downloading task.
     * Note: Downloader consumes async downloading tasks in FIFO mode, while
     * sync downloading tasks are executed in parallel.
     */
    public Downloader() {
        mDownloadThread = new DownloadThread();
        mDownloadThread.start();
    };

    /**
     * Process download and notify.
     */
    private static DownloadResponse doDownloadingAndNotify(DownloadTask xiTask, boolean sync) {
        NMPLog.d(TAG, "Enter");
        InputStream   is = null;
        DownloadResponse response = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(xiTask.mUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            if (xiTask.mLength > 0) {
                // The Range end is inclusive, hence the minus one: offset 100 with length 50
                // requests bytes=100-149.
                long last = xiTask.mOffset + xiTask.mLength - 1;
                conn.setRequestProperty("Range", "bytes=" + xiTask.mOffset + "-" + last);
            }
            // Triggers the connection; Range and timeouts must be set before this call or they no
            // longer apply.
            xiTask.mResponseCode = conn.getResponseCode();
            NMPLog.d(TAG, "getResponseCode..." + xiTask.mResponseCode);
            switch (xiTask.mResponseCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_PARTIAL:
                // The connection follows redirects, so the reported URL becomes the final source
                // whenever it differs from the requested one.
                if (!url.equals(conn.getURL())) {
                    xiTask.mUrl = conn.getURL().toString();
                }
                is = conn.getInputStream();
                byte[] buffer = new byte[1024];
                // The copy stops on the first read that returns zero or less, not only at end of
                // stream (-1).
                for (int length; (length = is.read(buffer, 0, buffer.length)) > 0;) {
                    bos.write(buffer, 0, length);
                }
            // Codes other than 200 and 206 leave the buffer empty but keep the server code as the
            // result.
            default: // other codes download nothing; the result is still delivered below
                break;
            }
        } catch (MalformedURLException e) {
            NMPLog.e(TAG, "MalformedURLException: " + e.getMessage());
        } catch (SocketTimeoutException e) {
            NMPLog.e(TAG, "SocketTimeoutException: " + e.getMessage());
            xiTask.mResponseCode = RESPONSE_ENETUNREACH;
        } catch (ProtocolException e) {
            NMPLog.e(TAG, "getMessage: " + e.getMessage());
            if (e.getMessage().contains("Too many redirects")) {
                xiTask.mResponseCode = RESPONSE_TOO_MANY_DIRECTION;
            }
        } catch (FileNotFoundException e) {
            NMPLog.e(TAG, "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            NMPLog.e(TAG, "IOException: " + e.getMessage());
            if (e.getMessage() != null) {
                xiTask.mResponseCode = RESPONSE_ENETUNREACH;
            }
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    NMPLog.e(TAG, "IOException :" + e.getMessage());
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            // Every failure path still reaches here, so an async listener is always called, with
            // an empty array and length 0 when nothing was read.
            int dataLength = bos.size();
            if (sync) {
                // A sync call with no bytes returns null, which hides the response code; a 200
                // with an empty body also gives null.
                if (dataLength > 0) {
                    response = new DownloadResponse(xiTask.mResponseCode, bos.toByteArray(), dataLength, xiTask.mUrl);
                }
            } else {
                xiTask.mListener.onDownLoadComplete(xiTask.mResponseCode, bos.toByteArray(), dataLength, xiTask.mUrl,
                        xiTask.mUserData);
            }
            NMPLog.i(TAG, "size: " + dataLength);
        }
        NMPLog.d(TAG, "Leave");
        return response;
    }

    /**
     * start async download.
     */
    public boolean start(String xiUrl, OnDownLoadCompleteListener xiListener, Object xUserParams) {
        return start(xiUrl, xiListener, xUserParams, 0, 0);
    }

    /**
     * Start download from xUrl with parameters custom.
     */
    public boolean start(String xiUrl, OnDownLoadCompleteListener xiListener, Object xUserParams, long xiOffset, long xiLength) {
        NMPLog.d(TAG, "Enter with offset = " + xiOffset + " and length = " + xiLength);
        if (xiUrl == null || xiListener == null) {
            NMPLog.e(TAG, "xUrl or XListener is null");
            return false;
        }
        if (xiOffset < 0 || xiLength < 0) {
            NMPLog.e(TAG, "offset or length is invalid");
            return false;
        }

        // Read once into a local so the lock object cannot become null if stop() clears the field
        // meanwhile; the field is checked again under the lock.
        DownloadThread thread = mDownloadThread;
        if (thread == null) {
            NMPLog.e(TAG, "Download thread is not alive now");
            return false;
        }
        synchronized (thread) {
            // stop() sets the field to null while holding this same lock, so once inside, this
            // check tells whether the thread was stopped.
            if (mDownloadThread == null || !mDownloadThread.isAlive()) {
                NMPLog.e(TAG, "Download thread is not alive now");
                return false;
            }
            DownloadTask downloadTask = new DownloadTask(xiUrl, xiListener, xUserParams, xiOffset, xiLength);
            mDownloadQueue.add(downloadTask);
            mDownloadThread.notify();
            NMPLog.i(TAG, "DownloadThread notify");
        }
        NMPLog.d(TAG, "Leave");
        return true;
    }

    /**
     * start sync download on the calling thread.
     * @param xiUrl the source to download.
     * @return the response when any data was downloaded, otherwise null.
     */
    public DownloadResponse startSync(String xiUrl) {
        // Runs on the caller's thread with no listener and no range, so it is neither queued nor
        // limited to one at a time; the URL is not checked for null.
        return doDownloadingAndNotify(new DownloadTask(xiUrl, null, null, 0, 0), true);
    }

    /**
     * @return {@code true} if the download thread was running and has been
     *         stopped, otherwise {@code false}.
     */
    public boolean stop() {
        // Read once into a local as in start(); a second caller that waited on the lock finds the
        // field cleared.
        DownloadThread thread = mDownloadThread;
        if (thread != null && thread.isAlive()) {
            // Taking the lock waits until a running task ends, because the worker holds this
            // monitor while it downloads.
            synchronized(thread) {
                if (mDownloadThread == null) {
                    return false;
                }
                mDownloadThread.notify();
                mDownloadThread.interrupt();
                mDownloadThread = null;
                // Pending tasks are dropped without notifying their listeners; after this every
                // start() call returns false.
                mDownloadQueue.clear();
            }
            return true;
        }
        return false;
    }
}
