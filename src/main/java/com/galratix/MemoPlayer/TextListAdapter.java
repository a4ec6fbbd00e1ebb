/*
 * Lists an array of strings as one LTGRAY text row per element. The three-argument constructor can
 * choose a non-clickable row layout. That choice is fixed per adapter and used only when a row is
 * first inflated, so recycled rows always match it.
 */
package com.galratix.MemoPlayer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class TextListAdapter extends ArrayAdapter<String>{
    private LayoutInflater inflater;
    /**
     * The same array that is passed to the super constructor; getView reads each label from it by
     * position.
     */
    private String[] items;
    private boolean   unclickable=false;

    // コンストラクタ
    public TextListAdapter(Context context, String[] data) {
        super(context, 0, data);
        inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        items=data;
    }
    // コンストラクタ
    public TextListAdapter(Context context, String[] data, boolean unclickable) {
        super(context, 0, data);
        this.unclickable = unclickable;
        inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        items=data;
    }

    @Override
    public View getView(int position, View convert, ViewGroup parent) {
	TextViewHolder holder;
        if(convert == null) {
	        if(unclickable){
            convert = inflater.inflate(R.layout.list_item_single_noclick, null);  
            }else{
	    	convert = inflater.inflate(R.layout.list_item_single, null);   
            }
	    TextView label = (TextView) convert.findViewById(R.id.txt);
            holder = new TextViewHolder();
            holder.label = label;
            convert.setTag(holder);
        } else {
	    holder = (TextViewHolder) convert.getTag();
        }
	holder.label.setText(items[position]);
	// The colour is set on every bind, not only when the row is inflated.
	holder.label.setTextColor(Color.LTGRAY);
        return convert;
    }
   
    static class TextViewHolder {
        TextView label;
    }
}
