/*
 * Adapts a list of FolderLabels to rows that show one shared folder icon, three LTGRAY text lines
 * and a checkbox. Checked state lives in checkedItems, keyed by row position and not in the views,
 * so getView redraws recycled rows from it. Taps reach it through onCheckedChanged, which reads
 * the position from the checkbox tag. Outside code changes it through setChecked, which also
 * redraws the list.
 */
package com.galratix.MemoPlayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class FolderAdapter extends ArrayAdapter<FolderLabels> implements CompoundButton.OnCheckedChangeListener {    
    private Bitmap folderIcon;
    private LayoutInflater inflater;
    /**
     * Public map from list position to checked state; a position never written reads as false
     * through isChecked.
     */
    public SparseBooleanArray checkedItems;
           
    // constructor
    public FolderAdapter(Context context, ArrayList<FolderLabels> data) {
        super(context, 0, data);
        inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Decoded once here and reused by every row instead of once per getView call.
        folderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.comp_100x100_btn_folder); 
        checkedItems = new SparseBooleanArray(data.size());
    }

    @Override
    public View getView(int position, View convert, ViewGroup parent) {
	FolderViewHolder holder;
        if(convert == null) {
	    // A row is built only when no recycled view is passed in; the holder caches the child
	    // lookups for later binds.
	    convert = inflater.inflate(R.layout.list_item_folder, null);
            holder = new FolderViewHolder();
            holder.titleView = (TextView) convert.findViewById(R.id.name);
	    holder.checkBox = (CheckBox) convert.findViewById(R.id.checkbox);
            holder.icon = (ImageView) convert.findViewById(R.id.item_image);
	    holder.statusView = (TextView) convert.findViewById(R.id.status);
	    holder.status2View = (TextView) convert.findViewById(R.id.status2);
            convert.setTag(holder);
        } else {
	    holder = (FolderViewHolder) convert.getTag();
        }
	holder.icon.setImageBitmap(folderIcon);	
        // The tag must hold this row's position before setChecked runs, because a recycled box
        // already has this adapter as its listener and onCheckedChanged stores under the tag's
        // position.
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(checkedItems.get(position, false));
        holder.checkBox.setOnCheckedChangeListener(this);
	holder.checkBox.setChecked(isChecked(position));
	FolderLabels data = getItem(position);
	holder.titleView.setText(data.getPrimary());
	holder.statusView.setText(data.getSecondary());
	holder.status2View.setText(data.getTertiary());
	holder.titleView.setTextColor(Color.LTGRAY);
	holder.statusView.setTextColor(Color.LTGRAY);
	holder.status2View.setTextColor(Color.LTGRAY);
        return convert;
    }   

    public boolean isChecked(int position) {
        return checkedItems.get(position, false);
    }

    public void setChecked(int position, boolean isChecked) {
        checkedItems.put(position, isChecked);
	// A programmatic change needs a redraw so visible boxes show the new state; a tap needs none,
	// because the box already shows it.
	notifyDataSetChanged();
    } 

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
	int position = (Integer)buttonView.getTag();
	checkedItems.put(position, isChecked);
    } 

    static class FolderViewHolder {
        TextView titleView;
	TextView statusView;
	TextView status2View;
	CheckBox checkBox;
        ImageView icon;
    }
}
