package com.telritro.quickmark;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A transparent WebView that runs the QuickMark watermark script. Settings and
 * start/stop requests are queued and forwarded to the script once the page has
 * loaded; errors and messages from the script are passed to the registered listeners.
 */

@Keep
public class QuickMarkView extends WebView {

    /**
     * Guards mPageLoaded; the worker thread waits on it until onPageFinished sets the flag and
     * notifies.
     */
    private final Object mPageLoadedLock = new Object();

    private Vector<ErrorListener> mErrorListeners;

    private boolean mStarted;
    private String mCoreVersion;
    private Vector<MessageListener> mMessageListeners;
    private Boolean mPageLoaded;
    /**
     * Unbounded, so put() does not block in practice; events queued before the page loads are kept
     * in order and replayed after.
     */
    private BlockingQueue<QMEvent> mEventQueue;
    private String mToken;
    private String mURL;
    private String mTenant;
    private String mApiKey;
    /** Drains mEventQueue while the view is attached. */
    private Thread mWorker;

    /**
     * QuickMarkView constructor
     *
     * @param context Object for the caller activity
     */
    public QuickMarkView(Context context) {
        super(context);
        createQuickmark();
    }

    /**
     * QuickMarkView constructor
     *
     * @param context Object for the caller activity
     * @param attrs Android attributes inlined in the xml file
     */
    public QuickMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createQuickmark();

        // The two-argument constructor applies XML attributes only after createQuickmark(), so the
        // setters queue onto a ready queue.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.QuickMark);
        CharSequence tenant = a.getString(R.styleable.QuickMark_tenant);
        if (tenant != null)
            setTenant(tenant.toString());
        CharSequence url = a.getString(R.styleable.QuickMark_url);
        if (url != null)
            setURL(url.toString());
        a.recycle();
    }


    /**
     * JavaScript must be enabled because the whole watermark runs as a script inside the page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void createQuickmark() {
        // Settings start as empty strings, which startWatermark takes as not set.
        mStarted = false;
        mToken = "";
        mApiKey = "";
        mURL = "";
        mTenant = "";
        mCoreVersion = "Unknown";
        mErrorListeners = new Vector<>();
        mMessageListeners = new Vector<>();

        mEventQueue = new LinkedBlockingQueue<>();

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // The script calls back into JsInterface under this name; it must match the name used in
        // the page.
        addJavascriptInterface(new JsInterface(this), "player_interface");
        // A fully transparent background lets the watermark overlay the content underneath.
        setBackgroundColor(Color.TRANSPARENT);

        // Load into webView a blank page containing our hidden watermark project.
        loadDataWithBaseURL("blarg://ignored", QuickMarkViewAssets.getHtml(), "text/html", "utf-8", "");

        // A large elevation keeps the overlay drawn above sibling views.
        setElevation(1000);
        Log.d("quickmark", "WebKit started");

        mPageLoaded = false;
        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Asks the loaded script for its version, which comes back through setCoreVersion.
                evaluateJavascript("player_interface.setCoreVersion(marker.getVersion());", null);
                Log.d("quickmark", "Page finished loading");

                synchronized (mPageLoadedLock) {
                    mPageLoaded = true;
                    mPageLoadedLock.notifyAll();
                }
            }
        });

        // A dedicated consumer thread drains the queue, so setters never wait for the page load.
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                processQMEvent();
            }
        });
        mWorker.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach: a new worker goes on with the queue.
        if (mWorker == null) {
            mWorker = new Thread(this::processQMEvent);
            mWorker.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the worker, which would otherwise wait forever and keep this view reachable.
        mWorker.interrupt();
        mWorker = null;
        super.onDetachedFromWindow();
    }

    private boolean isValidUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://"))
            return true;
        else
            return false;
    }

    /**
     * One queued request: name selects the script call, data is its single string argument, empty
     * for start and stop.
     */
    private class QMEvent {
        String name;
        String data;

        QMEvent(String name, String data) {
            this.name = name;
            this.data = data;
        }
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     */
    private static String escapeJsString(String value) {
        // Escaping keeps each value inside the single quotes of the generated call; for example
        // it'\s becomes it\'\\s.
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    out.append("\\\\");
                    break;
                case '\'':
                    out.append("\\'");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                // These line separators end a JavaScript string literal, so they are escaped like
                // newlines.
                case '\u2028':
                    out.append("\\u2028");
                    break;
                case '\u2029':
                    out.append("\\u2029");
                    break;
                default:
                    out.append(c);
                    break;
            }
        }
        return out.toString();
    }

    /**
     * Runs forever on the worker thread; it exits only when interrupted while waiting or taking.
     */
    private void processQMEvent() {
        try {
            Log.d("quickmark", "Wait for page to be loaded");
            synchronized (mPageLoadedLock) {
                // Looping guards against spurious wakeups.
                while (!mPageLoaded)
                    mPageLoadedLock.wait();
            }
            Log.d("quickmark", "Page loaded, process queue");

            while (true) {
                QMEvent event = mEventQueue.take();
                Log.d("quickmark", "New event \'" + event.name + "\"");
                String javascript = null;
                // Unknown names leave javascript null and are dropped.
                switch (event.name) {
                    case "apikey":
                        javascript = "marker.setApiKey('" + escapeJsString(event.data) + "')";
                        break;
                    case "token":
                        javascript = "marker.setToken('" + escapeJsString(event.data) + "')";
                        break;
                    case "url":
                        javascript = "marker.setURL('" + escapeJsString(event.data) + "')";
                        break;
                    case "tenant":
                        javascript = "marker.setTenant('" + escapeJsString(event.data) + "')";
                        break;
                    case "start":
                        javascript = "marker.start()";
                        break;
                    case "stop":
                        javascript = "marker.stop()";
                        // Cleared on dequeue rather than on the script's reply, so isStarted()
                        // turns false before stop has run.
                        mStarted = false;
                        break;
                }

                if (javascript != null) {
                    final String webviewJavascript = javascript;
                    // evaluateJavascript must run on the view's thread, so each call is posted;
                    // posting keeps queue order.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            evaluateJavascript(webviewJavascript, null);
                        }
                    });
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the version number.
     *
     * @return the version number.
     */
    public String getVersion() {
        return "#gitversion#";
    }


    /**
     * Adds an {@link ErrorListener} as error receiver.
     *
     * @param listener {@link ErrorListener} to be added
     */
    public void addOnErrorListener(ErrorListener listener) {
        mErrorListeners.add(listener);
    }

    /**
     * Listeners run on the caller's thread, which for script errors is a bridge thread.
     */
    void error(ErrorID id, String errorMessage) {
        for (ErrorListener listener: mErrorListeners) {
            listener.onQuickMarkError(this, id, errorMessage);
        }
    }

    /**
     * Removes an {@link ErrorListener} as error receiver.
     *
     * @param listener {@link ErrorListener} to be removed
     */
    public void removeOnErrorListener(ErrorListener listener) {
        mErrorListeners.remove(listener);
    }

    /**
     * Adds a {@link MessageListener} as information receiver.
     *
     * @param listener {@link MessageListener} to be added
     */
    public void addOnMessageListener(MessageListener listener) {
        mMessageListeners.add(listener);
    }

    /**
     * Removes a {@link MessageListener} as information receiver.
     *
     * @param listener {@link MessageListener} to be removed
     */
    public void removeOnMessageListener(MessageListener listener) {
        mMessageListeners.remove(listener);
    }

    void message(String message) {
        for (MessageListener listener: mMessageListeners) {
            listener.onQuickMarkMessage(this, message);
        }
    }

    /**
     * Sets the API Key passed to the watermark script.
     *
     * @param apiKey string representing an apiKey
     * @return true if successful.
     */
    public boolean setApiKey(String apiKey) {
        // A null key is reported with InvalidURL, as ErrorID has no key-specific code.
        if (apiKey == null) {
            error(ErrorID.InvalidURL, "Wrong ApiKey given to setApiKey()");
            return false;
        }
        mApiKey = apiKey;
        Log.d("quickmark", "Queuing setApiKey");
        try {
            // Queued even before the page loads; the worker forwards it once loading finishes.
            mEventQueue.put(new QMEvent("apikey", mApiKey));
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Sets the user token.
     *
     * @param token string representing an User Token
     * @return true if successful.
     */
    public boolean setToken(String token) {
        if (token == null) {
            error(ErrorID.InvalidToken, "Wrong token given to setToken()");
            return false;
        }
        mToken = token;
        Log.d("quickmark", "Queuing setToken");
        try {
            mEventQueue.put(new QMEvent("token", mToken));
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Set the URL pointing to the Quick Watermark Service
     *
     * @param url the service URL
     * @return true if the url is valid. The function does not check whether the
     * service at the url is reachable.
     */
    public boolean setURL(String url) {
        // Rejected URLs leave the previous value and queue nothing.
        if (url == null || !isValidUrl(url)) {
            error(ErrorID.InvalidURL, "Wrong url given to setURL()");
            return false;
        }
        mURL = url;
        Log.d("quickmark", "Queuing setURL");
        try {
            mEventQueue.put(new QMEvent("url", mURL));
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sets the tenant passed to the watermark script.
     *
     * @param tenant string representing the tenant.
     * @return true if successful
     */
    public boolean setTenant(String tenant) {
        if (tenant == null) {
            // Tenant errors also use InvalidURL.
            error(ErrorID.InvalidURL, "Wrong tenant given to setTenant()");
            return false;
        }
        mTenant = tenant;
        try {
            mEventQueue.put(new QMEvent("tenant", mTenant));
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the actual API Key.
     *
     * @return a string representing the API Key.
     */
    public String getApiKey() {
        return mApiKey;
    }

    /**
     * Returns the actual Token.
     *
     * @return a string representing the token code.
     */
    public String getToken() {
        return mToken;
    }

    /**
     * Returns the actual URL used.
     *
     * @return the service URL
     */
    public String getURL() {
        return mURL;
    }

    /**
     * Returns the actual tenant used to watermark.
     *
     * @return string representing the tenant.
     */
    public String getTenant() {
        return mTenant;
    }

    /**
     * Allows to know if the component is watermarking.
     *
     * @return true if watermarking.
     */
    public boolean isStarted() {
        return mStarted;
    }

    public String getCoreVersion() {
        return mCoreVersion;
    }

    /**
     * Starts the watermarking process.
     *
     * @return true if the watermarking started.
     */
    public boolean startWatermark() {
        ErrorID error = null;
        String errorMessage = "";
        if (mToken.isEmpty()) {
            error = ErrorID.InvalidToken;
            errorMessage = "Token not set, please call setToken";
        } else if (mURL.isEmpty()) {
            error = ErrorID.InvalidURL;
            errorMessage = "Service URL not set, please call setURL";
        } else if (mTenant.isEmpty()) {
            error = ErrorID.InvalidURL;
            errorMessage = "Tenant not set, please call setTenant";
        }
        if (error != null) {
            error(error, errorMessage);
            return false;
        }
        Log.d("quickmark", "Queuing startWatermark");
        try {
            // Queued behind earlier settings, so the script sees every setter called before start.
            mEventQueue.put(new QMEvent("start", ""));
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Stops the watermark process.
     */
    public void stopWatermark() {
        Log.d("quickmark", "Queuing stoptWatermark");
        try {
            mEventQueue.put(new QMEvent("stop", ""));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch events are not handled by this view
        return false;
    }

    private class JsInterface {
        QuickMarkView mQM;

        JsInterface(QuickMarkView qm) {
            mQM = qm;
        }

        @JavascriptInterface
        public void setCoreVersion(String version) {
            mQM.mCoreVersion = version;
        }

        @JavascriptInterface
        public void setStarted(boolean started) {
            // The script reports the real state; startWatermark itself does not set mStarted.
            mQM.mStarted = started;
        }

        @JavascriptInterface
        public void error(int errorCode, String errorMessage) {
            // The code is taken as an ordinal; values outside 0..4 throw
            // ArrayIndexOutOfBoundsException.
            mQM.error(ErrorID.values()[errorCode], errorMessage);
        }

        @JavascriptInterface
        public void message(String message) {
            mQM.message(message);
        }
    }
}
