package com.telritro.quickmark;

/**
 * Called on whichever thread the script's bridge call arrives on, not always the UI thread.
 */
public interface MessageListener {
    /**
     * Receive info messages from the QuickMark service
     * @param quickMarkView the {@link QuickMarkView} that generated the message
     * @param message info string
     */
    void onQuickMarkMessage(QuickMarkView quickMarkView, String message);
}
