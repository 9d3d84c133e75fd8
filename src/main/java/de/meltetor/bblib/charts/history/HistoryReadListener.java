package de.meltetor.bblib.charts.history;

/**
 * Callbacks for the start and the end of a history read.
 */
public interface HistoryReadListener {
    void onHistoryReadStarted();

    void onHistoryReadFinished();
}
