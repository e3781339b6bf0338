package com.wellaren.activity.forum;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.HashTagApps.VideoPlayer.R;

import app.core.api.ForumApi;
import app.core.common.AsyncTaskCompat;
import app.core.util.ErrorLogger;

/**
 * A form screen's call to the forum server, off the main thread. When the server accepts, the
 * screen finishes with result code 1; when it refuses, the screen shows the server's message.
 */
public abstract class ForumActionTask extends AsyncTaskCompat<Void, Void, ForumApi.ActionResult> {
    public Activity activity;

    public ForumActionTask(Activity activity) {
        this.activity = activity;
    }

    public abstract ForumApi.ActionResult call() throws Exception;

    @Override
    public ForumApi.ActionResult doInBackground(Void... params) {
        try {
            return call();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return null;
        }
    }

    @Override
    public void onPostExecute(ForumApi.ActionResult result) {
        if (result != null && result.success) {
            activity.setResult(1);
            activity.finish();
        } else {
            Toast.makeText(activity.getApplicationContext(), result != null && !TextUtils.isEmpty(result.message)
                    ? result.message : activity.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
        }
    }
}
