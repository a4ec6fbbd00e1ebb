/*
 * Shows online video items as rows with a title, path, checkbox and a thumbnail fetched over the
 * network. The constructor starts a YoutubeThumbnailLoader thread that downloads one image per
 * item and stores it in thumbnails and loadedThumbs by path. At the end the thread posts a message
 * to refreshHandler, whose notifyDataSetChanged makes getView show the images. Checkbox state is
 * kept in checkedItems by position, updated by taps through onCheckedChanged and by setChecked.
 */
package com.galratix.MemoPlayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class YoutubeListAdapter extends ArrayAdapter<MediaItem> implements CompoundButton.OnCheckedChangeListener {
    private LayoutInflater inflater;
    private SparseBooleanArray checkedItems;
    HashMap<String,Bitmap> thumbnails=new HashMap<String,Bitmap>();
    HashSet<String>loadedThumbs=new HashSet<String>();
    YoutubeThumbnailLoader fetchThread;
    List<MediaItem> items;
    Context context;
    int dotIndex;
    /**
     * Bound to the creating thread's Looper, so the loader thread's message causes the redraw on
     * that thread.
     */
    private Handler refreshHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		notifyDataSetChanged();
    	}
    };
    // constructor
    public YoutubeListAdapter(Context context, List<MediaItem> items) {
        super(context, 0, items);	
	this.items = items;
	this.context   = context;
	inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);           	
        checkedItems = new SparseBooleanArray(this.items.size());
        fetchThread = new YoutubeThumbnailLoader();
        fetchThread.start();	
    }

    @Override
    public View getView(int position, View convert, ViewGroup parent) {
	YoutubeViewHolder holder;
        MediaItem  data = getItem(position);
	if(convert == null) {
	    convert = inflater.inflate(R.layout.list_item_media2, null);
            holder = new YoutubeViewHolder();
            holder.titleView = (TextView) convert.findViewById(R.id.title);
	    holder.checkBox = (CheckBox) convert.findViewById(R.id.checkbox);
	    holder.pathView = (TextView) convert.findViewById(R.id.path);
	    holder.thumbView = (ImageView) convert.findViewById(R.id.item_image);
            convert.setTag(holder);
        } else {
	    holder = (YoutubeViewHolder) convert.getTag();
        }
        // Set before setChecked so that the listener, already attached to a recycled box, writes
        // to this row's position.
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(checkedItems.get(position, false));
        holder.checkBox.setOnCheckedChangeListener(this);
	holder.checkBox.setChecked(isChecked(position));
	holder.titleView.setText(data.title);
	holder.pathView.setText(data.path);
	// A row not yet loaded gets a null image, so a recycled view drops the previous item's
	// picture.
	if(loadedThumbs.contains(data.path)){
	    holder.thumbView.setImageBitmap(thumbnails.get(data.path));	
	}else{
		holder.thumbView.setImageBitmap(null);
	}
	// Only rows whose path has a dot get the green and white colours; a dotless path returns
	// first.
	dotIndex=data.path.lastIndexOf('.');
	if(dotIndex<0)
		return convert;
		holder.titleView.setTextColor(Color.GREEN);
		holder.pathView.setTextColor(Color.WHITE);	
        return convert;
    }     

    public boolean isChecked(int position) {
        return checkedItems.get(position, false);
    }

    public void setChecked(int position, boolean isChecked) {
        checkedItems.put(position, isChecked);
	notifyDataSetChanged();
    } 

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
	int position = (Integer)buttonView.getTag();
	checkedItems.put(position, isChecked);
    } 
    
    
    class YoutubeThumbnailLoader extends Thread{
	    Bitmap   defaultThumb;
	    boolean stopped;
	    URL url;
        InputStream stream;
	    public YoutubeThumbnailLoader(){
	    	defaultThumb = 
	    		BitmapFactory.decodeResource(context.getResources(),R.drawable.comp40_60x60playonlist);	    
	    	stopped=false;
	    }
	    /**
	     * Fetches at most the first 200 items; a failed download (offline) is logged and that row
	     * shows the default thumbnail.
	     */
	    public void run(){
	    	for(int i=0;i<items.size();i++){
	    		if(stopped)
	    			break;
	    		if(200<=i)
	    			break;
	    		try{
		    	    	 // Paths of eight characters or fewer are skipped and never enter
		    	    	 // loadedThumbs, so their rows stay blank; the image id is the text after
		    	    	 // the first eight characters.
		    	    	 if(8<items.get(i).path.length()){
		    	    		 url=new URL("http://img.youtube.com/vi/"+items.get(i).path.substring(8)+"/default.jpg");
		    	    		 stream=url.openStream();	    	    		 
		    	    		 // decodeStream returns null when the bytes are not an image, and that
		    	    		 // case falls back to the default picture.
		    	    		 Bitmap thumb =BitmapFactory.decodeStream(stream);
		    	    		 stream.close();
						     if(thumb == null){
						    	 thumbnails.put(items.get(i).path,defaultThumb);
		    	    			 loadedThumbs.add(items.get(i).path);
						     }else{ 
		    	    		     thumbnails.put(items.get(i).path,thumb); 	    	    	    
		    	    		     loadedThumbs.add(items.get(i).path); 
						     }
		    	         }
	    	     }catch(IllegalArgumentException e){ e.printStackTrace();    	     
	    	     }catch(RuntimeException e){ e.printStackTrace();
	    	     }catch(IOException e){ e.printStackTrace();
	    	    	 // Only stream and network errors fall back to the default picture; runtime
	    	    	 // exceptions leave the item with no thumbnail.
	    	    	 thumbnails.put(items.get(i).path,defaultThumb);
	    	    	 loadedThumbs.add(items.get(i).path);
	    	     }
	    	}	    	
	    	// Posted once, after the whole loop, so the list redraws a single time with every
	    	// fetched image.
	    	refreshHandler.sendEmptyMessage(0);
	    }
	    public void cancel(){
	    	// Only sets the flag; the loop checks it before each item, so a download already
	    	// running finishes first.
	    	stopped=true;
	    }
    }
  
    
    static class YoutubeViewHolder {
        TextView titleView;
	TextView pathView;
	CheckBox checkBox;
        ImageView thumbView;
    }
}
