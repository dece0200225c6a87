/*
 * Runnable that, when run, calls one of five static MainActivity status updaters chosen by the
 * action code fixed at construction: 0 muxing, 1 saving, 2 cancelled, 3 video download, anything
 * else audio download.
 */
package com.garmera.localtube;

public final class TaskDispatcher implements Runnable {
    public final int action;
    public final MainActivity activity;

    public TaskDispatcher(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                MainActivity.showMuxingStatus(activity);
                return;
            }
            case 1: {
                MainActivity.showSavingStatus(activity);
                return;
            }
            case 2: {
                MainActivity.showCancelledStatus(activity);
                return;
            }
            case 3: {
                MainActivity.showVideoDownloadStatus(activity);
                return;
            }
            // Catches every code outside 0 to 3, negatives included.
            default: {
                MainActivity.showAudioDownloadStatus(activity);
            }
        }
    }
}
