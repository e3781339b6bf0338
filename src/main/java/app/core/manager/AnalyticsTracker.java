package app.core.manager;

import android.util.Log;

import app.core.constants.AppConstants;

/**
 * Stand-in for the analytics service, which is not part of this app: it only logs the name of each
 * screen shown.
 */
public class AnalyticsTracker {

    public void trackScreen(AppConstants.Screen screen) {
        Log.i("AnalyticsTracker", "Screen " + screen.name());
    }
}
