package dorsafen.nmp.sdk.utils;

import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import dorsafen.insight.agent.utils.ContentTypeResponse;
import dorsafen.nmp.sdk.NMPContentType;
import dorsafen.nmp.sdk.NMPLog;

/**
 * Asks the server (through the insight agent's content type lookup) which kind of stream a path
 * holds, and reports it to the listener on the main thread.
 */
public class QueryStreamTypeTask extends AsyncTask<String, Void, QueryStreamTypeTask.StreamTypeData> {

    private static final String TAG = "QueryStreamTypeTask";

    public interface OnStreamTypeReportedListener {
        void onStreamTypeReported(StreamTypeData data);
    }

    public static class StreamTypeData {
        private final int mStreamType;
        private final String mPath;

        StreamTypeData(int streamType, String path) {
            mStreamType = streamType;
            mPath = path;
        }

        /** An NMPContentType value. */
        public int getStreamType() {
            return mStreamType;
        }

        public String getPath() {
            return mPath;
        }
    }

    private final OnStreamTypeReportedListener mListener;

    public QueryStreamTypeTask(OnStreamTypeReportedListener listener) {
        mListener = listener;
    }

    @Override
    protected StreamTypeData doInBackground(String... paths) {
        // Starts as unknown; a lookup answer other than HLS or DASH leaves it unknown. Atomic
        // because the callback writes it and this thread reads it after the latch.
        final AtomicInteger type = new AtomicInteger(NMPContentType.CONTENT_TYPE_UNKNOWN);
        // Count 1: the task waits for the single answer. The wait has no timeout, so the task ends
        // only once the lookup answers or the thread is interrupted.
        final CountDownLatch answered = new CountDownLatch(1);
        // Only paths[0] is looked up; at least one path must be passed.
        dorsafen.insight.agent.utils.ContentTypeHelper.getContentType(paths[0], new ContentTypeResponse() {
            @Override
            public void onReponse(int contentType) {
                if (contentType == dorsafen.insight.agent.utils.ContentTypeHelper.HLS) {
                    type.set(NMPContentType.CONTENT_TYPE_HLS);
                } else if (contentType == dorsafen.insight.agent.utils.ContentTypeHelper.DASH) {
                    type.set(NMPContentType.CONTENT_TYPE_DASH);
                }
                answered.countDown();
            }
        });
        try {
            answered.await();
        } catch (InterruptedException e) {
            // When interrupted, the type reported is whatever was set so far, usually unknown.
            NMPLog.w(TAG, "interrupted while waiting for the content type");
        }
        return new StreamTypeData(type.get(), paths[0]);
    }

    @Override
    protected void onPostExecute(StreamTypeData data) {
        // AsyncTask runs this on the main thread, and not at all once the task is cancelled.
        mListener.onStreamTypeReported(data);
    }
}
