/*
 * Binds a String array to list rows using the view-holder pattern. A row is inflated once and its
 * TextView is cached in the view's tag. Recycled rows then only get new text, visibility and
 * colour. A row whose text is "deleted" keeps its place in the list but is hidden.
 */
package com.galratix.MemoPlayer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galratix.MemoPlayer.R;

public class MemoListAdapter extends ArrayAdapter<String>
{
    private LayoutInflater inflater;
    private String[] items;
    private boolean noClickMode = false;

    public MemoListAdapter(Context context, String[] items)
    {
        // Resource id 0 is passed because getView inflates its own layouts and never uses the
        // adapter's default one.
        super(context, 0, items);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        // holderパターン
        ViewHolder holder;
        if (convertView == null) {
            // The layout is chosen only when a new row is inflated, so a recycled row keeps the
            // layout it was created with.
            if(noClickMode)
                convertView = inflater.inflate(R.layout.mitsumemo_list_item_single_noclick, null);
            else
                convertView = inflater.inflate(R.layout.mitsumemo_list_item_single_ablist, null);

            TextView textView = (TextView) convertView.findViewById(R.id.txt);

            holder = new ViewHolder();
            holder.textView = textView;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText(items[pos]);
        // Visibility is set in both branches because a recycled row may still be hidden from its
        // earlier item; INVISIBLE keeps the row's height so the other rows don't shift.
        if(items[pos].equals("deleted")) {
            holder.textView.setVisibility(View.INVISIBLE);
        } else {
            holder.textView.setVisibility(View.VISIBLE);
        }
        holder.textView.setTextColor(Color.LTGRAY);

        return convertView;
    }

    static class ViewHolder {
        TextView textView;
    }
}
