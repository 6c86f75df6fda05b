/*
 * Adapter for the grouped list: each row shows a date title, an item count and a GridView of clip
 * times, rebuilt on every getView from the shared ListViewData list. The inner SimpleAdapter sizes
 * each thumbnail from the screen width given to the constructor and tries to load a JPEG thumbnail
 * from one of two MessageService folders chosen by the type value. Taps and long presses in a grid
 * are sent as BROADCAST_DOWNLOAD and BROADCAST_DOWNLOAD_SHOW_PICTURE with the file name and a
 * flattened position; FileProtectActivity listens for the first.
 */
package com.component.gridviewlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.service.MessageService;
import com.squareup.picasso.Picasso;
import com.jaldano.dvsonghan.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class ListViewAdapter extends BaseAdapter 
{
	final String LOG_TITLE = "GridViewList => ListViewAdapter";
	Context mContext = null;
	LayoutInflater mInflater = null;
	/**
	 * Same list object the activity fills, so the activity's notifyDataSetChanged is enough to
	 * show its changes.
	 */
	List <ListViewData> mListViewData = null;
	int gl_width=0;
	int gl_height=0;
	/**
	 * 4 selects the record thumbnail folder; any other value selects the protect folder.
	 */
	int gl_type=0;
	public ListViewAdapter(Context context, List<ListViewData> listViewData,int width,int height,int type) 
	{
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListViewData = listViewData;
		gl_type=type;
		gl_width=width;
		gl_height=height;
	}	

	@Override
	public int getCount() {
		return mListViewData.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mListViewData.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

    /**
     * View holder stored as the row's tag, so reused rows skip findViewById.
     */
    class ListAdapterItem
    {
    	TextView mTextDate = null ;
    	TextView mTextDataNum = null ;
    	GridView mGridView = null ;
    	public ListAdapterItem(View view)
    	{
    		mTextDate = (TextView)view.findViewById(R.id.textDate);
    		mTextDataNum = (TextView)view.findViewById(R.id.textDataNum);
    		mGridView= (GridView)view.findViewById(R.id.gridViewList);
    	}
    }
	public View getView(final int listposition, View convertView, ViewGroup parent) 
	{
		 ListAdapterItem listItem = null;
		 // 如果 convertView 空的或 tag 為 null，就重新產生 ListAdapterItem；否則就利用現有的 convertView。
	    if (convertView == null || (convertView.getTag() == null)) 
	    {
	       convertView = mInflater.inflate(R.layout.list_view_adapter, null);
	       listItem = new ListAdapterItem(convertView);
	       convertView.setTag(listItem);
	    } 
	    else 
	    {
	       listItem = (ListAdapterItem) convertView.getTag();
	    }
	    final ListViewData listInfo = (ListViewData) getItem(listposition);
	    String title = listInfo.getTitle();
	    int gridViewCount = listInfo.getGridViewCount();
		listItem.mTextDate.setText(title.replaceAll("/","-"));
		listItem.mTextDataNum.setText(gridViewCount+mContext.getString(R.string.unit_photo));
	    
	    // A new SimpleAdapter is built on every bind, so a reused row's grid always matches the
	    // current group.
	    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < gridViewCount; i++) 
	    {
	        Map<String, Object> item = new HashMap<String, Object>();
	        // The time string under "text" is both the cell label and the base for the thumbnail
	        // file name.
	        item.put("text", listInfo.getGridViewTime(i));
	        // 縮圖
	        try {
	             item.put("image", R.drawable.def_video_img);
	        } catch(Exception e) {}
	        items.add(item);	
	    }  
		SimpleAdapter adapter = new SimpleAdapter(listItem.mGridView.getContext(), items,
			R.layout.grid_view_item1,
			new String[] {"text" , "image"}, 
			new int[] { R.id.textTime,R.id.imgFile}) 
		{    
			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				View v = super.getView(position, convertView, parent);
				ImageView iv = (ImageView)v.findViewById(R.id.imgFile);
				TextView tv = (TextView)v.findViewById(R.id.textTime);
				LinearLayout.LayoutParams para;
				// Cell width is a third of the screen width minus 40 px with a 16:9 height; a
				// width of 1080 gives 320 by 180.
				para = new LinearLayout.LayoutParams(gl_width/3-40, (gl_width/3-40)*9/16);
				iv.setLayoutParams(para);
				try {
					String strFileName = items.get(position).get("text").toString();
					String tmpFileName;
					// Every "avi" or "mp4" in the text becomes "jpg"; text with neither gives an
					// empty name.
					if (strFileName.contains("avi"))
						tmpFileName =  strFileName.replace("avi","jpg");
					else if (strFileName.contains("mp4"))
						tmpFileName =  strFileName.replace("mp4","jpg");
					else
						tmpFileName = "";
					if (gl_type==4)
					{
						File f = new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP+"/"+tmpFileName);
						if (f.exists())
						{
							// Files of 100 bytes or less get the default image; a missing file
							// leaves the image set by SimpleAdapter's binding.
							if (f.length()>100)
							{
					      	    // The whole file is read into memory just to check its last two
					      	    // bytes.
					      	    byte[] bytes = new byte[(int)f.length()];
								try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f))) {
									buf.read(bytes, 0, bytes.length);	
				   	    		    // only show thumbnails that end with the JPEG end-of-image marker
				   	    		    if((bytes[bytes.length-2]&0xFF)==0xFF && (bytes[bytes.length-1]&0xFF)==0xD9)
				   	    		    {
										Picasso.with(mContext).load(f).resize(160,90).into(iv);
				   	    		    }
		 					    } catch (Exception e) {
		         	      		    Picasso.with(mContext).load(R.drawable.def_video_img).into(iv);
		 				 		}								
							}else
							{
								Picasso.with(mContext).load(R.drawable.def_video_img).into(iv);								
							}
						}
						
					}else
					{
						File f = new File(MessageService.PROTECT_THUMBNAILPICTURE_TEMP+"/"+tmpFileName);
						if (f.exists())
						{
							if (f.length()>100)
							{
					      	    byte[] bytes = new byte[(int)f.length()];
								try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f))) {
									buf.read(bytes, 0, bytes.length);	
				   	    		    // only show thumbnails that end with the JPEG end-of-image marker
				   	    		    if((bytes[bytes.length-2]&0xFF)==0xFF && (bytes[bytes.length-1]&0xFF)==0xD9)
				   	    		    {
										Picasso.with(mContext).load(f).resize(160,90).into(iv);
				   	    		    }
		 					    } catch (Exception e) {
		         	      		    Picasso.with(mContext).load(R.drawable.def_video_img).into(iv);
		 				 		}								
							}else
							{
								Picasso.with(mContext).load(R.drawable.def_video_img).into(iv);								
							}
						}						
					}
					tv.setText(strFileName);
				}catch(Exception e)
				{
					// Any failure in this block hides the thumbnail view.
					iv.setVisibility(View.GONE);
				}
				
				return v;
			}    	 
		};
		listItem.mGridView.setAdapter(adapter); 
		listItem.mGridView.setScrollingCacheEnabled(false);
		listItem.mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, final int arg2, long arg3) {
				Intent intentShow = new Intent("BROADCAST_DOWNLOAD_SHOW_PICTURE");
				intentShow.putExtra("filename",listInfo.getGridViewName(arg2));
				// Position flattens row and cell as row times 9 plus cell, so row 2, cell 4 gives
				// 22.
				intentShow.putExtra("position", listposition*9+arg2);
				mContext.sendBroadcast(intentShow);
				return true;
			}
		});
		
		listItem.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				Intent intent = new Intent("BROADCAST_DOWNLOAD");
				intent.putExtra("filename",listInfo.getGridViewName(arg2));
				intent.putExtra("position", listposition*9+arg2);
				mContext.sendBroadcast(intent);
			}});
		return convertView;		
	}

	/**
	 * Converts dp to pixels rounded to the nearest whole pixel; 10 dp at density 2.0 gives 20.
	 */
	private float getPixels(int dp) {
		final float scale = mContext .getResources().getDisplayMetrics().density;
		int px = (int) (dp * scale + 0.5f);
		return px;
	}
}
