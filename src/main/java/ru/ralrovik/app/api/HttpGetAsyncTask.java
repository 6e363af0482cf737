/*
 * Fetches only the first given URL through HTTPHelper.GET off the UI thread, and subclasses handle
 * the response text in onPostExecute.
 */
package ru.ralrovik.app.api;

import android.os.AsyncTask;

public abstract class HttpGetAsyncTask extends AsyncTask<String,Integer,String>{
    @Override
    protected String doInBackground(String... urls) {
        return HTTPHelper.GET(urls[0]);
    }

    @Override
    protected abstract void onPostExecute(String result);
}
