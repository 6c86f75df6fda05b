/*
 * Binds a list in which each row shows a date title, an item count and a nested grid of
 * thumbnails. getView reuses row views through a holder stored in the view tag, builds a fresh
 * SimpleAdapter from the row's ListViewData and sizes each cell from the screen width passed to
 * the constructor. Thumbnails come from files under MessageService.PIC_THUMBNAILPICTURE_TEMP and
 * are loaded with Picasso. Taps and long presses on a cell send broadcasts carrying the file name
 * and a combined position.
 */
package com.component.gridviewlist;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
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

public class ListViewAdapter2 extends BaseAdapter
{
	final String LOG_TITLE = "GridViewList => ListViewAdapter";
	
	Context mContext = null; 
	LayoutInflater mInflater = null;
	List<ListViewData> mListViewData = null;
	
	
	/**
	 * Thumbnail cell sizes are derived from gl_width, so it must hold the real screen width in
	 * pixels.
	 */
	int gl_width = 0;
	int gl_height = 0;	

	public ListViewAdapter2(Context context , List<ListViewData> listViewData , int screenWidth , int screenHeight) 
	{
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListViewData = listViewData; 
		
		gl_width = screenWidth;
		gl_height = screenHeight;
	}

	@Override
	public int getCount() 
	{
		return mListViewData.size();
	}

	@Override
	public Object getItem(int index) 
	{
		return mListViewData.get(index);
	}

	@Override
	public long getItemId(int position) 
	{
		// Every row reports id 0, so nothing can rely on getItemId.
		return 0;
	}
	
	

	@Override
	public View getView(final int listposition, View convertView, ViewGroup parent) 
	{
		ListAdapterItem listItem = null;
		
		// A row view without a holder tag is treated as new and is inflated again.
		if( convertView != null && convertView.getTag() != null ) 
		{
			listItem = (ListAdapterItem) convertView.getTag();
		} 
		else 
		{
			convertView = mInflater.inflate( R.layout.list_view_adapter, null);
			listItem = new ListAdapterItem(convertView);
			convertView.setTag( listItem );
		}
		
		final ListViewData listInfo = (ListViewData) getItem(listposition);
		
		String title = listInfo.getTitle();
		int gridViewCount = listInfo.getGridViewCount();
		
		listItem.mTextDate.setText( title );
		listItem.mTextDataNum.setText("" + gridViewCount );
			
		// Each call builds a new list of maps, one per grid cell, keyed "text" for the time string
		// and "image" for the resource bound to imgFile.
		List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
		
		//表格中加入數據
		for(int i = 0 ; i < gridViewCount ; i++)
		{
			Map<String,Object> item = new HashMap<String, Object>();
			
			item.put( "text", listInfo.getGridViewTime(i) );
			item.put( "image", 0 );
			items.add(item);
		}
		
		//SimpleAdapter自動包入要顯示在VIEW上面的資料 (表格圖片跟時間)
		SimpleAdapter adapter = new SimpleAdapter(
			listItem.mGridView.getContext(), 
			items, 
			R.layout.grid_view_picture_item, 
			new String[]{"text","image"}, 
			new int[]{R.id.textTime,R.id.imgFile}
		)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)  
			{
				View v = super.getView(position, convertView, parent);
				
				//find an ImageView
				ImageView iv = (ImageView) v.findViewById(R.id.imgFile);
				TextView tv = (TextView) v.findViewById(R.id.textTime);
				
				//set parameters
				LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
					(gl_width / 3) - 40,				//寬度
					( (gl_width / 3 ) - 40 ) * 9 / 16 	//高度
				);
				// Cells are a third of the width less 40, at 16:9. For example, width 1080 gives
				// 320 by 180, the same size Picasso resizes to.
				iv.setLayoutParams(para);
				// A recycled cell may have been hidden by an earlier failure.
				iv.setVisibility(View.VISIBLE);
				
				//讀取圖片
				try
				{
					// The time string doubles as the thumbnail file name. If any step in this
					// block throws, the outer catch hides the image.
					String strFileName = items.get(position).get("text").toString();
					
					File f = new File( MessageService.PIC_THUMBNAILPICTURE_TEMP + "/" +  strFileName  );
					
					if( f.exists() )
					{
							//讀檔檢查是否壞檔 (取不到最後2個byte)
							byte[] bytes = new byte[ (int) f.length() ];
							
							// The whole file is read so its last two bytes can be checked. An
							// empty file makes index -2 throw, so it falls to the default image.
							try
							{
								BufferedInputStream buf = new BufferedInputStream(new FileInputStream( f ));
								buf.read( bytes , 0 , bytes.length );
								buf.close();
								
								//JPEG 結尾須為 FF D9
								if( bytes[ bytes.length - 2 ] == (byte) 0xFF &&  
									bytes[ bytes.length - 1 ] == (byte) 0xD9 )
								{
									// Picasso is called only when the file ends with the JPEG end
									// marker FF D9. Otherwise this branch starts no load.
									Picasso.with(mContext)
									.load(f)
									.resize(320, 180)
									.into(iv);
								}
							}
							catch (Exception e) 
							{
								Log.d("Morgan", "ListViewAdapter2 BufferedInputStream exception =" + e.toString() );
								
								Picasso.with(mContext)
								.load( R.drawable.def_photo_img )
								.into(iv);
							}
					}
					else
					{
						Picasso.with(mContext)
						.load( R.drawable.def_photo_img )
						.into(iv);
					}
	                
	                tv.setText( strFileName );
				}
				catch (Exception e)
				{
					// Hiding the ImageView keeps a failed cell from showing a stale or broken
					// picture. The cell is made visible again at the top of the next bind.
					iv.setVisibility(View.GONE);
				}
									
				return v;
			}
		};

		listItem.mGridView.setAdapter(adapter);
		
		listItem.mGridView.setScrollingCacheEnabled(false);
		
		listItem.mGridView.setOnItemLongClickListener(
			new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						final View view, int position, long id) 
				{
					//點按顯示大圖		
					String fileName = listInfo.getGridViewName(position);

					// Returning true consumes the long press, so the item click listener below
					// does not also fire.
					Intent intent = new Intent( "BROADCAST_DOWNLOAD_SHOW_PICTURE" );
					intent.putExtra("filename", fileName);
					// The broadcast position is the row index times 9 plus the cell index. For
					// example, row 2, cell 4 gives 22.
					intent.putExtra("position", ( listposition * 9 + position ));
					
					Log.d("morgan", "adapter onitemLong listposition=" + listposition );
					Log.d("morgan", "adapter onitemLong position=" + position );
					
					mContext.sendBroadcast(intent);	
					
					return true;
				}
			}
		);
		
		
		listItem.mGridView.setOnItemClickListener(
			new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) 
				{
					String fileName = listInfo.getGridViewName(position);

					// A normal tap sends the "BROADCAST_DOWNLOAD" action instead, with the same
					// extras.
					Intent intent = new Intent( "BROADCAST_DOWNLOAD" );
					intent.putExtra("filename", fileName);
					intent.putExtra("position", ( listposition * 9 + position ));
					
					Log.d("morgan", "adapter onitem listposition=" + listposition );
					Log.d("morgan", "adapter onitem position=" + position );
					
					mContext.sendBroadcast(intent);		
				}
			}
		); 
		
		
		
		return convertView;
	}	
	

	
	/**
	 * Holds the three child views, found once when a row is inflated, so reused rows skip
	 * findViewById.
	 */
	class ListAdapterItem
	{
		TextView mTextDate = null;
		TextView mTextDataNum = null;
		GridView mGridView = null;

		public ListAdapterItem( View view )
		{
			mTextDate = (TextView) view.findViewById(R.id.textDate);
			mTextDataNum = (TextView) view.findViewById(R.id.textDataNum);
			mGridView = (GridView) view.findViewById(R.id.gridViewList);
		}
	}
	
	private float getPixels(int dp) 
	{
		// The value is rounded by adding 0.5 before truncation. For example, 7 dp at density 1.5
		// gives 10.5 + 0.5, which is 11 px.
		float scale = mContext.getResources().getDisplayMetrics().density;
        int px = (int) (dp * scale + 0.5f);
        
        return px;
	}
}
