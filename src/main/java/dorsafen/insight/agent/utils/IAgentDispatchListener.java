/*
 * Callbacks through which Dispatcher reports each post's outcome, with the "events" or "metrics"
 * tag, status, sent body and response.
 */
package dorsafen.insight.agent.utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public interface IAgentDispatchListener {

    public void onSubmissionSuccess(String type, int statusCode, JSONObject jsonBody,
            Header[] headers, byte[] responseBody);

    public void onSubmissionFailure(String type, int statusCode, JSONObject jsonBody,
            Header[] headers, byte[] responseBody, Throwable e);
}
