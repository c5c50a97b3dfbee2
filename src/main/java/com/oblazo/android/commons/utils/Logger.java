package com.oblazo.android.commons.utils;

import android.content.Context;
import android.util.Log;

import com.oblazo.android.api.ApiClient;

/** Writes each line to the Android log; send() also sends the last line to the server's log. */
public class Logger {

    private final String tag;
    private final Context context;
    /**
     * Only the last line is kept for send. Calling send before any line sends null level and
     * message.
     */
    private String level;
    private String message;

    public Logger(String tag, Context context) {
        this.tag = tag;
        this.context = context;
    }

    public Logger debug(String message) {
        Log.d(tag, message);
        return line("debug", message);
    }

    public Logger info(String message) {
        Log.i(tag, message);
        return line("info", message);
    }

    public Logger warning(String message) {
        Log.w(tag, message);
        return line("warning", message);
    }

    public Logger error(String message) {
        Log.e(tag, message);
        return line("error", message);
    }

    private Logger line(String level, String message) {
        this.level = level;
        this.message = message;
        // Returning this allows chains such as logger.error(msg).send().
        return this;
    }

    public void send() {
        // No callback is given, so the server's answer is not heard.
        ApiClient.log(context, tag, level, message);
    }
}
