package com.telritro.quickmark;

import androidx.annotation.Keep;

/**
 * Error IDs triggered by the COM and passed to error listeners
 */

@Keep
public enum  ErrorID {
    NoError(0),                 // No error
    InvalidToken(1),             // Wrong or invalid token
    InvalidURL(2),                // Invalid URL used in the service call
    CannotContactServer(3),         // Cannot contact online server to watermark the video
    InvalidServerAnswer(4);         // Server answered an invalid response

    /**
     * The numeric id equals the ordinal here, since the JavaScript bridge looks errors up by index
     * into values().
     */
    private final int id;
    ErrorID(int id) { this.id = id;}
    public int getValue() { return id; }
}
