package com.cyvinia.nissasabyan;

import android.os.AsyncTask;

/**
 * A track info lookup, run in the background. Its result is handed on in onPostExecute, on the main
 * thread, which AsyncTask skips once the task is cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
