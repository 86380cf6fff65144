package com.lanratec.smartsports.widget.history;

/**
 * The link to the history server. The app as given uploads nothing, so it holds nothing yet.
 */
public class HistorySportsDataServer {
    private static final HistorySportsDataServer sInstance = new HistorySportsDataServer();

    private HistorySportsDataServer() {
    }

    public static HistorySportsDataServer getInstance() {
        return sInstance;
    }
}
