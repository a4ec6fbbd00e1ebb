/*
 * Shows a single-choice list of seven filter entries from string resources and returns the tapped
 * position to the caller as the int extra key.intData with RESULT_OK. A tap or the Back key shows
 * a spinner dialog and posts finish through the handler, so the activity closes after the current
 * input event returns. onPause dismisses the dialog and, if nothing was tapped, sets
 * RESULT_CANCELED with an empty key.StringData extra; that is the result the caller gets after
 * Back.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class reviewActivity_listMemoLvFilter extends Activity {

    ListView listView;
    private ProgressDialog progressDialog;
    private Handler handler = new Handler();
    /**
     * Set only by a tap; onPause checks it so the cancel result does not replace the chosen
     * position.
     */
    boolean itemSelected;
    private Runnable finishRunnable = new Runnable(){
        public void run(){
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_list_item_single_choice);

        if(null!=progressDialog){
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
        progressDialog = new ProgressDialog(reviewActivity_listMemoLvFilter.this);

        listView = findViewById(R.id.listView);
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.view_reviewActivity_lvList0));
        list.add(getString(R.string.view_reviewActivity_lvList1));
        list.add(getString(R.string.view_reviewActivity_lvList2));
        list.add(getString(R.string.view_reviewActivity_lvList3));
        list.add(getString(R.string.view_reviewActivity_lvList4));
        list.add(getString(R.string.view_reviewActivity_lvList5));
        list.add(getString(R.string.view_reviewActivity_lvList6));
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_single_choice, list);
        listView.setClickable(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //listview:リスト選択
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                // The position is the zero-based index in the order the entries were added, so 0
                // for lvList0 through 6 for lvList6.
                extras.putInt("key.intData", position);
                intent.putExtras(extras);
                setResult(Activity.RESULT_OK , intent);
                // The result is set and the flag raised before finish runs, so by the time onPause
                // runs during closing it sees the selection.
                itemSelected = true;

                //progress dialog start
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.show();

                //handler経由でfinish
                handler.postDelayed(finishRunnable, 0);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //progress dialog start
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.show();

            //handler経由でfinish
            handler.postDelayed(finishRunnable, 0);
            // super.onKeyDown is not called for Back, so closing depends on the posted finish
            // rather than the default Back handling.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Runs whenever the activity leaves the foreground, not only when it finishes, so leaving
        // the screen without a tap also sets the cancel result.
        super.onPause();

        //progress dialog end
        if(null!=progressDialog) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        //listview:キャンセル
        if(!itemSelected) {
            // An earlier RESULT_OK is kept because this runs only when itemSelected is false.
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            extras.putString("key.StringData", "");
            intent.putExtras(extras);
            setResult(Activity.RESULT_CANCELED, intent);
        }
    }
}
