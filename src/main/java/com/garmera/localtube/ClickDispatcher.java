/*
 * One listener class serves several buttons: the action code given at construction picks which
 * static MainActivity handler receives the activity and the clicked view.
 */
package com.garmera.localtube;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ClickDispatcher(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                MainActivity.invokePaste(activity, v);
                return;
            }
            case 1: {
                MainActivity.onInspectClick(activity, v);
                return;
            }
            // Any code other than 0 and 1 falls through to the download handler, so an unexpected
            // code still starts a download.
            default: {
                MainActivity.onDownloadClick(activity, v);
            }
        }
    }
}
