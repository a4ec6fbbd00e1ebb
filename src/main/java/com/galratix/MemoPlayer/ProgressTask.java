/*
 * Base AsyncTask that shows a non-cancelable horizontal progress dialog from 0 to 100 while
 * computeResult runs on a worker thread. Subclasses override the prepareUi, computeResult,
 * setProgressValue and dismissProgress hooks, which the AsyncTask callbacks call in their usual
 * order.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

public class ProgressTask extends AsyncTask<String, Integer, Long> {
    private Activity activity;
    public ProgressDialog progressDialog;

    public ProgressTask(Activity a) {
        this.activity = a;
    }

    //ＵＩ関係の準備
    public void prepareUi() {
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        // Runs after the defaults are set but before show, so a subclass can change the message or
        // max here.
        prepareUi();
        progressDialog.show();
    }

    /**
     * Runs on the worker thread, so an override must not touch the dialog. It reports progress
     * with publishProgress, and its result goes to dismissProgress.
     */
    protected Long computeResult(String... strings){
      return 0L;  
    }

    @Override
    protected Long doInBackground(String... strings) {
      return computeResult(strings);
    }
    
    protected void setProgressValue(Integer... integers){
        if (progressDialog != null) {
            // Only the first value passed to publishProgress is used.
            progressDialog.setProgress(integers[0]);//現在の進捗の設定
        }
    }

    @Override
    protected void onProgressUpdate(Integer... integers) {
          setProgressValue(integers);
    }

    /**
     * The base version ignores the result and only closes the dialog if it is showing.
     */
    protected void dismissProgress(Long aLong){
          if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(Long aLong){
          dismissProgress(aLong);
    }
    @Override
    protected void onCancelled() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }//onCancelled
}
