package com.telritro.quickmark;

import androidx.annotation.Keep;

/**
 * Kept so that shrinking does not rename or remove the callback used by client code.
 */
@Keep
public interface ErrorListener {

    /**
     * Receive error messages from the QuickMark service
     * @param quickMarkView the {@link QuickMarkView} that generated the error
     * @param errorid An {@link ErrorID} representing the type of error
     * @param errorMessage A user friendly, message describing the error
     */
    void onQuickMarkError(QuickMarkView quickMarkView, ErrorID errorid, String errorMessage);
}
