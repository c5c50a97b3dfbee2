package dorsafen.insight.agent.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import dorsafen.nmp.sdk.NMPLog;

/**
 * this is helper class for identifying the content type of media by its file
 * extension, or else by the mime-type resolved by the HTTP HEAD request.
 */
public class ContentTypeHelper {

    /**
     * Values passed to ContentTypeResponse.onReponse. UNKNOWN is also used when the HEAD request
     * fails.
     */
    public static final int UNKNOWN = 0;
    public static final int HLS = 1;
    public static final int DASH = 2;

    private static final String TAG = "ContentTypeHelper";

    /**
     * gets content type
     * 
     * @param path : a string with the content http path
     * @param responseHandler: the response handler with the log
     */
    public static void getContentType(final String path, final ContentTypeResponse responseHandler) {
        getContentType(path, path, responseHandler);
    }

    /**
     * Answers from the extension of path, or else from a HEAD request to headUrl.
     */
    private static void getContentType(final String path, final String headUrl,
            final ContentTypeResponse responseHandler) {
        // Takes everything after the last '.' in the whole string. A string path with a query,
        // e.g. "a.mpd?x=1", yields ".mpd?x=1", matches nothing and falls back to the HEAD request.
        int extensionStart = path.lastIndexOf(".");
        String extension = extensionStart >= 0 ? path.substring(extensionStart) : "";

        // The extension match is case-insensitive and answers synchronously on the caller's
        // thread. The HEAD fallback answers later from the HTTP callback.
        if (extension.equalsIgnoreCase(".mpd")) {
            responseHandler.onReponse(ContentTypeHelper.DASH);
        } else if (extension.equalsIgnoreCase(".m3u8") || extension.equalsIgnoreCase(".m3u")) {
            responseHandler.onReponse(ContentTypeHelper.HLS);
        } else {
            getHTTPHeadContentType(headUrl, responseHandler);
        }
    }

    /**
     * gets content type
     * 
     * @param path : an URI with the content http path
     * @param responseHandler: the response handler with the log
     * @throws MalformedURLException: exception thrown when the URL is not in the right format
     */
    public static void getContentType(final URI path, final ContentTypeResponse responseHandler)
            throws MalformedURLException {
        // Looked up as its URL. This throws MalformedURLException if the URI is not absolute or
        // has no URL handler.
        getContentType(
                path.toURL(),
                responseHandler);
    }

    /**
     * gets content type
     * 
     * @param path : an URL with the content http path
     * @param responseHandler: the response handler with the log
     */
    public static void getContentType(final URL path, final ContentTypeResponse responseHandler) {
        // Only the path part is inspected for the extension, so a query or fragment cannot hide
        // it; without a known one the HEAD request goes to the whole URL.
        getContentType(path.getPath(), path.toString(), responseHandler);
    }

    /**
     * gets http head content type
     * 
     * @param path : a string with the content http path
     * @param responseHandler: the response handler with the log
     */
    private static void getHTTPHeadContentType(final String path,
            final ContentTypeResponse responseHandler) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // A new client is created on each call, so no headers or settings are shared between
        // lookups.
        httpClient.addHeader("Content-Type", "application/json");
        httpClient.head(path, new AsyncHttpResponseHandler(true) {
            // Any HTTP or network failure reports UNKNOWN, so the callback is invoked exactly once
            // either way.
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                    Throwable error) {
                responseHandler.onReponse(ContentTypeHelper.UNKNOWN);
                NMPLog.e(TAG, "failed to get response with message: " + error.getMessage());
            }

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Scans every header value, not just Content-Type, and the first match wins.
                // Matching is on the whole value, so a value with parameters such as ";
                // charset=..." is not recognised.
                for (Header currentHeader : headers) {
                    String currentHeaderValue = currentHeader.getValue();
                    NMPLog.d(TAG, "current header value: " + currentHeaderValue);
                    if (currentHeaderValue.equalsIgnoreCase("application/vnd.apple.mpegurl")
                            || currentHeaderValue.equalsIgnoreCase("audio/mpegurl")) {
                        responseHandler.onReponse(ContentTypeHelper.HLS);

                        NMPLog.d(TAG, "return value is HLS");
                        return;
                    } else if (currentHeaderValue.equalsIgnoreCase("application/dash+xml")) {
                        responseHandler.onReponse(ContentTypeHelper.DASH);

                        NMPLog.d(TAG, "return value is DASH");
                        return;
                    }
                }
                responseHandler.onReponse(ContentTypeHelper.UNKNOWN);
                NMPLog.e(TAG, "return value is UNKNOWN");
            }
        });
    }
}
