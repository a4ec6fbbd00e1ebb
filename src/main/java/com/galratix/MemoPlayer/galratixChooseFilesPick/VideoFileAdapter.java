/*
 * Binds FileItem rows to recycled list rows and keeps each row's check state in a
 * SparseBooleanArray keyed by position. Both setChecked and the check box listener write that
 * array. getView detaches the listener before restoring a recycled box, so the restore does not
 * overwrite another row's state. replaceFiles leaves the array untouched, so a check stays with
 * its position, not with the item that was there.
 */
package com.galratix.MemoPlayer.galratixChooseFilesPick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratix.MemoPlayer.R;

import java.util.ArrayList;

/**
 * Rows of the local file picker: folders and media files, each with a check box. Check states are
 * kept by position, like FolderAdapter, and stay when the rows are replaced.
 */
public class VideoFileAdapter extends ArrayAdapter<FileItem> implements CompoundButton.OnCheckedChangeListener {
    private LayoutInflater inflater;
    private SparseBooleanArray checkedItems;
    private ArrayList<FileItem> files;
    private Bitmap folderIcon;
    private Bitmap fileIcon;

    public VideoFileAdapter(Context context, ArrayList<FileItem> files) {
        super(context, 0, files);
        this.files = files;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        folderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.comp_100x100_btn_folder);
        fileIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.comp40_60x60playonlist);
        // The size is only an initial capacity; a position never written reads as unchecked.
        checkedItems = new SparseBooleanArray(files.size());
    }

    @Override
    public View getView(int position, View convert, ViewGroup parent) {
        if (convert == null) {
            convert = inflater.inflate(R.layout.list_item_folder, null);
        }
        FileItem item = getItem(position);
        CheckBox checkBox = (CheckBox) convert.findViewById(R.id.checkbox);
        // タグを先に設定し、リスナーが前の行の位置へ書き込まないようにする
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setTag(position);
        // The listener is detached here, so restoring the box fires no onCheckedChanged and writes
        // nothing back.
        checkBox.setChecked(isChecked(position));
        checkBox.setOnCheckedChangeListener(this);
        // フォルダはリストに保存されないのでチェックを出さない
        checkBox.setVisibility(item.getFolder() ? View.INVISIBLE : View.VISIBLE);
        ((ImageView) convert.findViewById(R.id.item_image)).setImageBitmap(item.getFolder() ? folderIcon : fileIcon);
        ((TextView) convert.findViewById(R.id.name)).setText(item.getTitle());
        // 件数はフォルダの行だけに出す
        ((TextView) convert.findViewById(R.id.status)).setText(item.getFolder() ? item.getStatus() : "");
        ((TextView) convert.findViewById(R.id.status2)).setText(item.getFolder() ? item.getDetail() : "");
        return convert;
    }

    public boolean isChecked(int position) {
        return checkedItems.get(position, false);
    }

    public void setChecked(int position, boolean isChecked) {
        checkedItems.put(position, isChecked);
        // A redraw is needed because a change made in code, unlike a tap, does not move the
        // visible box.
        notifyDataSetChanged();
    }

    /**
     * Shows the given rows; the check states are kept. The picker hands in the list this adapter
     * was built on, refilled in place, so that list is not cleared.
     */
    public void replaceFiles(ArrayList<FileItem> newFiles) {
        if (newFiles != files) {
            files.clear();
            files.addAll(newFiles);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag holds the position last bound in getView, so a tap is recorded for the row now
        // shown.
        int position = (Integer) buttonView.getTag();
        checkedItems.put(position, isChecked);
    }
}
