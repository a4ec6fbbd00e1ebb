/*
 * Shows local media items as rows with a thumbnail, title, path and checkbox, keeping checked
 * state per position in checkedItems. The constructor first scans every path to collect the names
 * of "_modCodec" files, then starts a MediaThumbnailLoader thread that fills thumbnails and
 * loadedThumbs. When that thread finishes it posts one message to refreshHandler, whose
 * notifyDataSetChanged makes getView redraw the rows with their images. Until then, and for items
 * the loader does not reach, rows show no image. The fields dotIndex, path and baseName are
 * scratch space shared by the constructor and getView.
 */
package com.galratix.MemoPlayer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * List adapter for local media with thumbnails loaded on a background thread; a row whose file
 * name without extension is that of a listed "_modCodec" file before the suffix (x.mp4 when
 * x_modCodec.mp4 is listed) is drawn grey.
 */
public class MediaListAdapter extends ArrayAdapter<MediaItem> implements CompoundButton.OnCheckedChangeListener {
    private LayoutInflater inflater;
    private SparseBooleanArray checkedItems;
    /**
     * Keyed by path, so items that share a path share one bitmap; getView reads it only for paths
     * that are in loadedThumbs.
     */
    HashMap<String,Bitmap> thumbnails=new HashMap<String,Bitmap>();
    HashSet<String>loadedThumbs=new HashSet<String>();
    MediaThumbnailLoader thumbnailThread;
    List<MediaItem> items;
    Context context;
    ContentResolver resolver;
    int dotIndex;
    String path;
    HashSet<String>modCodecNames;
    String baseName;
    /**
     * Built with no Looper argument, so it handles messages on the thread that created the
     * adapter, and the loader thread triggers the redraw there.
     */
    private Handler refreshHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		notifyDataSetChanged();
    	}
    };
    // constructor
    public MediaListAdapter(Context context, List<MediaItem> items) {
        super(context, 0, items);	
	this.items = items;
	this.context   = context;
	this.resolver  = context.getContentResolver();
	inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);           	
        checkedItems = new SparseBooleanArray(this.items.size());
        modCodecNames=new HashSet<String>();
        // Builds the set of names that "_modCodec" files carry before the suffix, e.g.
        // "/a/b/x_modCodec.mp4" adds "x".
        for(int i=0;i<this.items.size();i++){
        	dotIndex=this.items.get(i).path.lastIndexOf('.');
        	// A path without a dot has no "_modCodec" name; the next item is looked at.
        	if(dotIndex<0)
        		continue;
        	path=this.items.get(i).path.substring(0,dotIndex);
        	// Only an underscore past index 1 counts; otherwise path keeps the whole name without
        	// its extension and is compared as it is.
        	dotIndex=path.lastIndexOf('_');
        	if(dotIndex>1)
        		path=path.substring(dotIndex+1);	
        	if(path.equals("modCodec")){
        		// dotIndex now holds the underscore's position, which is the same in the full
        		// path, so this cuts off both "_modCodec" and the extension.
        		path=this.items.get(i).path.substring(0,dotIndex);
        		dotIndex=path.lastIndexOf('/');
        		path=path.substring(dotIndex+1);
        		modCodecNames.add(path);
        	}    		
        }        
        // Created after context is set, because the loader's constructor reads it to decode the
        // default thumbnail.
        thumbnailThread = new MediaThumbnailLoader();
        thumbnailThread.start();	
    }

    @Override
    public View getView(int position, View convert, ViewGroup parent) {
	MediaViewHolder holder;
        MediaItem  data = getItem(position);
	if(convert == null) {
	    convert = inflater.inflate(R.layout.list_item_media2, null);
            holder = new MediaViewHolder();
            holder.titleView = (TextView) convert.findViewById(R.id.title);
	    holder.checkBox = (CheckBox) convert.findViewById(R.id.checkbox);
	    holder.pathView = (TextView) convert.findViewById(R.id.path);
	    holder.thumbView = (ImageView) convert.findViewById(R.id.item_image);
            convert.setTag(holder);
        } else {
	    holder = (MediaViewHolder) convert.getTag();
        }
        // Set before setChecked so that the listener, already attached to a recycled box, writes
        // to this row's position.
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(checkedItems.get(position, false));
        holder.checkBox.setOnCheckedChangeListener(this);
	holder.checkBox.setChecked(isChecked(position));
	holder.titleView.setText(data.title);
	holder.pathView.setText(data.path);
	// A row whose thumbnail has not loaded gets a null image, so a recycled view does not keep
	// another item's picture.
	if(loadedThumbs.contains(data.path)){
	    holder.thumbView.setImageBitmap(thumbnails.get(data.path));	
	}else{
		holder.thumbView.setImageBitmap(null);
	}
	dotIndex=data.path.lastIndexOf('.');
	// A path with no dot returns here, before the text colours below are set.
	if(dotIndex<0)
		return convert;
	// Example: "/a/b/x.mp4" gives baseName "x", and the row turns grey if "x_modCodec.mp4" was in
	// the list.
	path=data.path.substring(0,dotIndex);
    dotIndex=path.lastIndexOf('/');
    baseName=path.substring(dotIndex+1);
    // The file name without its extension is compared against modCodecNames.
    if(modCodecNames.contains(baseName)){
		holder.titleView.setTextColor(Color.GRAY);
		holder.pathView.setTextColor(Color.GRAY);
	}else{
		holder.titleView.setTextColor(Color.GREEN);
		holder.pathView.setTextColor(Color.WHITE);	
	}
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
    
    
    class MediaThumbnailLoader extends Thread{
	    Bitmap   defaultThumb;
	    boolean stopped;
	    
	    public MediaThumbnailLoader(){
	    	defaultThumb = 
	    		BitmapFactory.decodeResource(context.getResources(),R.drawable.comp40_60x60playonlist);	    
	    	stopped=false;
	    }
	    public void run(){
	    	// Walks the list in order and stops at the stop flag or after 200 items, so rows from
	    	// index 200 on never get a thumbnail.
	    	for(int i=0;i<items.size();i++){
	    		if(stopped)
	    			break;
	    		if(200<=i)
	    			break;
	    	    try{
	    	    	 // Items with mediaId -1 are not looked up and get the default picture, as do
	    	    	 // items whose lookup returns null.
	    	    	 if(items.get(i).mediaId!=-1){
	    	    		 Bitmap thumb = 
	    	    		 MediaStore.Video.Thumbnails.getThumbnail
	    	    		    (resolver,items.get(i).mediaId,MediaStore.Images.Thumbnails.MICRO_KIND, null);
	    	    		if(thumb==null){
	    	    			thumbnails.put(items.get(i).path,defaultThumb);
	    	    			loadedThumbs.add(items.get(i).path);
	    	    		}else{
	  	    	    	    thumbnails.put(items.get(i).path,thumb); 	    	    	    
	  	    	    	    loadedThumbs.add(items.get(i).path);	    	    			
	    	    		} 
	    	    	 }else{
	    	    		thumbnails.put(items.get(i).path,defaultThumb);
    	    			loadedThumbs.add(items.get(i).path);  	    		 
	    	    	 }
	    	     }catch(IllegalArgumentException e){ e.printStackTrace();    	     
	    	     }catch(RuntimeException e){ e.printStackTrace();}
	    	}	    	
	    	// Posted once, after the loop, so the list redraws a single time; an item whose lookup
	    	// threw is not in loadedThumbs and keeps a blank image.
	    	refreshHandler.sendEmptyMessage(0);
	    }
	    
	    public void cancel(){
	    	// Only sets the flag; the loop checks it before each item, so a lookup already running
	    	// finishes first.
	    	stopped=true;
	    }
	   
    }

    static class MediaViewHolder {
        TextView titleView;
	TextView pathView;
	CheckBox checkBox;
        ImageView thumbView;
    }
}
