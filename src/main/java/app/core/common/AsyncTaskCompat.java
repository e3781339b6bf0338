package app.core.common;

import android.os.AsyncTask;

/**
 * The base of the forum screens' loading tasks: android.os.AsyncTask, whose doInBackground runs on
 * a worker thread and whose onPreExecute and onPostExecute run on the UI thread.
 */
public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
