package com.lanratec.smartsports.widget.history;

import android.os.AsyncTask;

/**
 * The task that uploads the history. The app as given uploads nothing, so it does no work yet.
 */
public class UpdateHistorySportsDataTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }
}
