package com.dorvezo.cazzu;

/**
 * Gets the result of a stream lookup (AudioInfoTask) on the main thread.
 */
public interface ShoutcastInfoListener {
    /** The stream's stats, or null after a failure. */
    void onInfoLoaded(ShoutcastInfo info);

    /**
     * Called before onInfoLoaded(null) with the stream's address and the code: -1 a page with no
     * stats line, -2 no answer, -3 an HTTP error.
     */
    default void onInfoError(String url, int errorCode) {
    }
}
