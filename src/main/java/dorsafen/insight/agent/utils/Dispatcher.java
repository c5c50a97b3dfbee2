/*
 * Posts JSON bodies to two endpoints on a configured server, playback events and playback metrics.
 * Both use one shared asynchronous HTTP client that sends an operator id header and retries. Each
 * outcome is passed to every registered IAgentDispatchListener, tagged "events" or "metrics". A
 * body that cannot be turned into a request entity is reported as a failure with status -1, and no
 * request is sent. Failed metrics posts also add a status string to a submission error list, which
 * callers can read, count and clear.
 */
package dorsafen.insight.agent.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dorsafen.nmp.sdk.NMPLog;

import org.json.JSONObject;

public class Dispatcher {

    private static final String TAG = "InsightAgentDispatcher";
    /**
     * These tags are the first argument of every listener callback, so a listener can tell which
     * endpoint a result belongs to.
     */
    private static final String EVENTS_DESC = "events";
    private static final String METRICS_DESC = "metrics";
    private Context mContext;
    private String mServer;
    private List<IAgentDispatchListener> mListeners;
    /**
     * Only failed metrics posts add entries here; failed event posts only notify listeners. It is
     * a plain ArrayList, appended to from the HTTP failure callback.
     */
    private ArrayList<String> mSubmissionErrors = new ArrayList<String>();

    private static final String CONTENT_TYPE = "application/json";
    private static final String CONTENT_ENCODING = "UTF-8";
    private AsyncHttpClient mAsyncHttpClient;

    public Dispatcher(Context context, String server, String operatorId) {
        mContext = context;
        mServer = server;
        mAsyncHttpClient = new AsyncHttpClient();
        // Set once on the client, so the operator id goes with every request this dispatcher
        // makes.
        mAsyncHttpClient.addHeader("X-Operator-Id", operatorId);
        // With loopj's setMaxRetriesAndTimeout, each request is retried up to 3 times with a 2000
        // ms timeout.
        mAsyncHttpClient.setMaxRetriesAndTimeout(3, 2000);
        // Copy-on-write, so listeners added or removed while callbacks iterate the list, from a
        // callback or another thread, do not break the loop.
        mListeners = new CopyOnWriteArrayList<IAgentDispatchListener>();
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice for each outcome.
     */
    public void addAgentDispatchListener(IAgentDispatchListener listener) {
        mListeners.add(listener);
    }

    public void clearSubmissionErrors() {
        mSubmissionErrors.clear();
    }

    /**
     * Serialises the body to a UTF-8 string entity and labels its content type and encoding. Any
     * exception, including a null body failing in toString, is logged and null is returned. Both
     * post methods treat that null as an "Empty body" failure.
     */
    public StringEntity createBody(JSONObject body) {
        StringEntity entity = null;
        try {

            entity = new StringEntity(body.toString(), CONTENT_ENCODING);
            entity.setContentType(new BasicHeader("Content-Type", CONTENT_TYPE));
            entity.setContentEncoding(new BasicHeader("Content-Encoding", CONTENT_ENCODING));
        } catch (Exception e) {
            NMPLog.e(TAG, "createBody exception:" + e.getMessage());
        }
        return entity;
    }

    public int getNumberOfSubmissionErrors() {
        return mSubmissionErrors.size();
    }

    /**
     * Returns the live list, so clearSubmissionErrors also empties a list a caller already holds.
     */
    public ArrayList<String> getSubmissionErrors() {
        return mSubmissionErrors;
    }

    /**
     * remove drops only the first occurrence, so a listener registered twice needs two calls.
     */
    public void removeAgentDispatchListener(IAgentDispatchListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    public void removeAllAgentDispatchListeners() {
        // Swaps in a new list instead of clearing the old one, so a callback loop already
        // iterating the old list still finishes with the old listeners.
        mListeners = new CopyOnWriteArrayList<IAgentDispatchListener>();
    }

    public void toPlaybackEvents(final JSONObject jsonBody) {
        StringEntity entity = createBody(jsonBody);
        if (entity == null) {
            NMPLog.e(TAG, "ignore this playbackEvent as entity is null ...");
            // The try wraps the whole loop, so an exception from one listener stops the rest from
            // being notified; it is only logged.
            try {
                for (IAgentDispatchListener listener : mListeners) {
                    listener.onSubmissionFailure(EVENTS_DESC, -1, jsonBody, null, null,
                            new Exception("Empty body"));
                }
            } catch (Exception e) {
                NMPLog.e(TAG, "Error calling AgentDispatchlistener: " + e.getLocalizedMessage());
            }
            return;
        }
        // The endpoint path is appended to mServer as given, so the server string is expected
        // without a trailing slash.
        mAsyncHttpClient.post(mContext, mServer + "/api/v1/playback_events", entity,
                "application/json", new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // jsonBody is the final parameter captured by this handler, so
                            // listeners receive the same object that was sent.
                            for (IAgentDispatchListener listener : mListeners) {
                                listener.onSubmissionSuccess(EVENTS_DESC, statusCode, jsonBody,
                                        headers,
                                        responseBody);
                            }
                        } catch (Exception e) {
                            NMPLog.e(TAG, "Error calling AgentDispatchlistener: " + e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        NMPLog.e(TAG, "Failed to post events (HTTP) ");
                        try {
                            // The failure is passed on with loopj's status, headers, error body
                            // and throwable; no submission error is recorded for events.
                            for (IAgentDispatchListener listener : mListeners) {
                                listener.onSubmissionFailure(EVENTS_DESC, statusCode, jsonBody,
                                        headers,
                                        errorResponse, e);
                            }
                        } catch (Exception ex) {
                            NMPLog.e(TAG, "Error calling AgentDispatchlistener: " + ex.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        // Retries are only logged; listeners hear nothing until the final success
                        // or failure.
                        NMPLog.e(TAG, "Retry: " + retryNo);
                    }
                });
    }

    public void toPlaybackMetrics(final JSONObject jsonBody) {
        StringEntity entity = createBody(jsonBody);
        if (entity == null) {
            NMPLog.e(TAG, "ignore this toPlaybackMetrics as entity is null ...");
            try {
                for (IAgentDispatchListener listener : mListeners) {
                    listener.onSubmissionFailure(METRICS_DESC, -1, jsonBody, null, null,
                            new Exception("Empty body"));
                }
            } catch (Exception e) {
                NMPLog.e(TAG, "Error calling AgentDispatchlistener: " + e.getLocalizedMessage());
            }
            return;
        }
        // Same flow as toPlaybackEvents, but tagged "metrics" and with failures also recorded in
        // the submission error list.
        mAsyncHttpClient.post(mContext, mServer + "/api/v1/playback_metrics", entity,
                "application/json", new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            for (IAgentDispatchListener listener : mListeners) {
                                listener.onSubmissionSuccess(METRICS_DESC, statusCode, jsonBody,
                                        headers,
                                        responseBody);
                            }
                        } catch (Exception e) {
                            NMPLog.e(TAG, "Error calling AgentDispatchlistener: " + e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                            Throwable e) {
                        try {
                            for (IAgentDispatchListener listener : mListeners) {
                                listener.onSubmissionFailure(METRICS_DESC, statusCode, jsonBody,
                                        headers,
                                        responseBody, e);
                            }
                        } catch (Exception ex) {
                            NMPLog.e(TAG, "Error Sending AgentDispatchlistener: " + ex.getLocalizedMessage());
                        }
                        NMPLog.e(TAG, "Failed to post metrics (HTTP) ");
                        // With a response body only the status is stored, for example "500".
                        // Without one the entry reads "500 Network Error".
                        if (responseBody != null) {
                            mSubmissionErrors.add("" + statusCode);
                        } else {
                            mSubmissionErrors.add("" + statusCode + " Network Error");
                        }

                    }

                    @Override
                    public void onRetry(int retryNo) {
                        NMPLog.e(TAG, "Retry: " + retryNo);
                    }

                });
    }
}
