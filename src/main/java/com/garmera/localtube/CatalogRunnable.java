/*
 * Runnable that holds an activity and a catalog and, when run, passes both to one of two static
 * MainActivity callbacks chosen by the action code fixed at construction.
 */
package com.garmera.localtube;

public final class CatalogRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final MainActivity.Catalog catalog;

    public CatalogRunnable(MainActivity activity, MainActivity.Catalog catalog, int action) {
        this.action = action;
        this.activity = activity;
        this.catalog = catalog;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                MainActivity.onCatalogInspected(activity, catalog);
                return;
            }
            // Every code other than 0 lands here, not only 1.
            default: {
                MainActivity.onCatalogReady(activity, catalog);
            }
        }
    }
}
