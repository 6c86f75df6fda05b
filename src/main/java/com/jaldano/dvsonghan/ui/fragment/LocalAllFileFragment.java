/*
 * Lists camera files of one type from a folder on external storage, grouped by the day they were
 * last modified, and lets the user open, delete or rename them. setType must be called before
 * initData, which maps the type to one or two file suffixes and calls update. update scans the
 * folder, rebuilds the day map and sets a fresh FileListAdapter, which draws each day as a row of
 * thumbnail tiles. A tap opens a player or a photo viewer. A long press opens a dialog whose
 * delete and rename actions call update again, so the list shows the change.
 */
package com.jaldano.dvsonghan.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.player.PlayerActivity;
import com.drasatix.Const;
import com.squareup.picasso.Picasso;
import com.selletor.library.app.dialog.LoadingDialog;
import com.selletor.library.app.ui.fragmet.base.BaseFragment;
import com.selletor.library.app.utils.DateUtil;
import com.selletor.library.app.utils.DebugLog;
import com.selletor.library.app.utils.TipsUtils;
import com.selletor.library.app.utils.UIUtil;
import com.ui.CamAlertDialog;
import com.ui.PhotoShowActivity;
import com.jaldano.dvsonghan.R;
import com.jaldano.dvsonghan.entity.ListFile;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalAllFileFragment extends BaseFragment{
	/**
	 * Filled by ButterKnife.inject in initUI and set back to null in onDestroyView, so both fields
	 * are usable only while the view exists.
	 */
	@InjectView(R.id.image_no_data)
	ImageView imageNoData;
	@InjectView(R.id.listView)
	ListView listView;
	/**
	 * Returns this so it can be chained after construction. rootPath becomes the external storage
	 * directory plus "/SMARP_DCam/" plus type; the catch falls back to the same folder without the
	 * type.
	 */
	public LocalAllFileFragment setType(String type) {
		try {
			this.type = type;
			rootPath = Environment.getExternalStorageDirectory() + "/SMARP_DCam/"+type;
		} catch (Exception e) {
			e.printStackTrace();
			rootPath = Environment.getExternalStorageDirectory() + "/SMARP_DCam";
		}
		return this;
	}
	private String type;
	private String rootPath;
	/**
	 * A file matches if its name ends with either suffix. Both hold the same value except for the
	 * "record" type, which accepts two extensions.
	 */
	private String suffix;
	private String suffix1;
	@Override
	protected void initUI(View view) {
		ButterKnife.inject(this, view);
	}

	@Override
	protected void parserBundle(Bundle bundle) {

	}

	@Override
	protected void initData() {
		// A null or unrecognised type leaves both suffixes null. endsWith(null) then throws inside
		// getFileDirectory's try, so a folder holding any regular file yields null and the no-data
		// image shows.
		if (type != null) {
			if (type.equalsIgnoreCase("picture")) {
				suffix = ".jpg";
				suffix1 = ".jpg";
			} else if (type.equalsIgnoreCase("record")) {
				suffix = ".avi";
				suffix1 = ".mp4";
			} else if (type.equalsIgnoreCase("protect")) {
				suffix = ".avi";
				suffix1 = ".avi";
			} else if (type.equalsIgnoreCase("phone_record")) {
				suffix = ".avi";
				suffix1 = ".avi";
			}
		}
		DebugLog.i("rootPath="+rootPath);
		update();
	}


	/**
	 * Called on first load and after each delete or rename. A new adapter is built every time and
	 * is set even when the map is null, which the adapter treats as zero rows.
	 */
	private void update(){
		if(rootPath!=null){
			fileMap = getFileDirectory(new File(rootPath));
			if(fileMap==null||fileMap.size()==0){
				imageNoData.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}else{
				imageNoData.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
			mFileListAdapter = new FileListAdapter(context, fileMap);
			listView.setAdapter(mFileListAdapter);
		}
	}

	private LinkedHashMap<String, List<ListFile>> fileMap;
	private FileListAdapter mFileListAdapter;


	// get list file by a File rootFile
	private LinkedHashMap<String,List<ListFile>> getFileDirectory(File rootFile){
		// Returns null when listFiles returns null (the folder is missing or is not a directory),
		// or when an exception happens before the map is created. An exception after that point
		// returns the days built so far. Only the top folder is scanned; subfolders such as
		// thumbnail are skipped.
		LinkedHashMap<String,List<ListFile>> fileDirectory = null;
		try{
			List<File> fileListFiles = new ArrayList<File>();
			File[] files = rootFile.listFiles();
			if (files == null){
				return null;
			}
			for (File file : files) {

				if (!file.isDirectory() && file.isFile()) {
					if ((file.getName().endsWith(suffix)) || (file.getName().endsWith(suffix1))) {
						fileListFiles.add(file);
					}

				}
			}

			// Sorts oldest first. For example, files modified at times 300, 100 and 200 come out
			// as 100, 200, 300, so the days, and the files within each day, appear in ascending
			// order.
			Collections.sort(fileListFiles, new Comparator<File>() {
				public int compare(File lhs, File rhs) {
					long ll = lhs.lastModified();
					long lr = rhs.lastModified();
					return ll > lr ? 1 : (ll < lr ? -1 : 0);
				}
			});

			fileDirectory = new LinkedHashMap<String, List<ListFile>>();
			for (int i = 0; i < fileListFiles.size(); i++) {
				File f = fileListFiles.get(i);
				String fileday = DateUtil.getStringTime("yyyy-MM-dd", f.lastModified());
				List<ListFile> l = fileDirectory.get(fileday);
				if (l == null) {
					l = new ArrayList<ListFile>();
				}
				l.add(new ListFile(f,type));
				// Putting an existing key again keeps its original place in a LinkedHashMap, so
				// each day stays where it was first seen.
				fileDirectory.put(fileday, l);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return fileDirectory;
	}

	@Override
	protected void initEvent() {

	}

	@Override
	protected int initFragmentLayout() {
		return R.layout.activity_file_manager2;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the injected views so no reference to them remains after the view is destroyed.
		ButterKnife.reset(this);
	}

	/**
	 * One row per day, with the date, a file count and a grid of tiles. positionKeys mirrors the
	 * map's order, so row position maps to a day key.
	 */
	class FileListAdapter extends BaseAdapter {

		private LinkedHashMap<String,List<ListFile>> map;
		/**
		 * Built in the constructor in the map's iteration order; getView uses it to turn a row
		 * position into a day key.
		 */
		private List<String> positionKeys;
		private final LayoutInflater inflater;
		private Context ctx;
		private List<ListFile> allListFile  = new ArrayList<ListFile>();
		public FileListAdapter( Context ctx, LinkedHashMap<String, List<ListFile>> map) {
			super();
			this.ctx=ctx;
			this.map = map;
			this.inflater = LayoutInflater.from(ctx);
			this.positionKeys = new ArrayList<String>();
			if(map!=null){

				Iterator<Map.Entry<String,List<ListFile>>> iter = map.entrySet().iterator();
				while (iter.hasNext()){
					Map.Entry<String,List<ListFile>> entry = iter.next();
					positionKeys.add(entry.getKey());
					allListFile.addAll(entry.getValue());
				}
			}

		}

		@Override
		public int getCount() {
			// One row per day, not per file.
			return map == null ? 0 : map.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call instead of reusing convertView, so the grid
			// always starts with no tiles left over from another row.
			convertView = inflater.inflate(R.layout.item_all_file, null, false);
			TextView tvCount = (TextView) convertView.findViewById(R.id.tvCount);
			TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);
			GridLayout gridList = (GridLayout) convertView.findViewById(R.id.gridList);
			gridList.setTag(position);

			String key = positionKeys.get(position);
			List<ListFile> val = map.get(key);
			final int count = val.size();

			tvDate.setText(key);
			// The counter word differs between video lists and picture lists. count includes
			// zero-length files, even though the loop below gives them no tile.
			if(suffix.equals(".avi")||suffix1.equals(".mp4")){
				tvCount.setText(count + "个");
			}else{
				tvCount.setText(count+"张");
			}
			int i = 0;
			while(i<val.size()){
				final File file = val.get(i).getFile();
				// Zero-length files are skipped, so they get no tile and cannot be opened, deleted
				// or renamed from this list.
				if(file.length()==0){
					i++;
					continue;
				}
				final String path = file.getAbsolutePath();
				ImageView img = new ImageView(context);
				TextView text = new TextView(context);
				LinearLayout gridItemLayout = new LinearLayout(context);
				LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				gridItemLayout.setOrientation(LinearLayout.VERTICAL);
				gridItemLayout.setLayoutParams(lp);
				img.setTag(path);
				// Fits three tiles per screen width, less 8dp each, with a height of 70% of the
				// width. For example, with UIUtil.width 1080 and 8dp converting to 24px, the width
				// is 360 - 24 = 336 and the height is (int) 235.2 = 235.
				int maxWidth = UIUtil.width/3-UIUtil.dip2px(context, 8);
				int maxHeight = (int)(maxWidth*0.7);
				LinearLayout.LayoutParams vp= new LinearLayout.LayoutParams(maxWidth, maxHeight);
				img.setLayoutParams(vp);

				// The default drawable set here stays if no image file exists. Otherwise Picasso
				// replaces it with the image scaled to 160 by 90.
				if(suffix.equals(".avi")||suffix1.equals(".mp4")){
					img.setImageResource(R.drawable.def_video_img);
				}else{
					img.setImageResource(R.drawable.def_photo_img);
				}

				img.setPadding(UIUtil.dip2px(context, 5),
						UIUtil.dip2px(context, 5), UIUtil.dip2px(context, 5), UIUtil.dip2px(context, 5));

				String filePath = file.getParent();
				String fileName = file.getName();
				if(suffix.equals(".avi")||suffix1.equals(".mp4")){
					// A video's thumbnail is read from the thumbnail subfolder, named by replacing
					// suffix or suffix1 with ".jpg". If that file is missing, the default drawable
					// stays.
					File f = new File(filePath + "/thumbnail/" + fileName.replace(suffix, ".jpg").replace(suffix1, ".jpg"));
					if(f.exists()){
						Picasso.with(ctx).load(f).resize(160, 90).into(img);
					}
				} else{
					// A picture uses the file itself as its thumbnail.
					if(file.exists()){
						Picasso.with(ctx).load(file).resize(160, 90).into(img);
					}
				}
				RelativeLayout.LayoutParams tp= new RelativeLayout.LayoutParams(maxWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
				text.setLayoutParams(tp);
				text.setTextSize(10);

				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The extension of this tile's path, not the list type, chooses between
						// the player and the photo viewer. The player also gets the whole day's
						// list, zero-length files included, cast to Serializable.
						if(path.endsWith(".avi")||path.endsWith(".mp4")){
							Intent it = new Intent(context, PlayerActivity.class);
							it.putExtra("playFile", path);
							it.putExtra("allListFile", (Serializable) val);
							startActivity(it);
						}else{
							Intent i = new Intent(context, PhotoShowActivity.class);
							i.putExtra("filename",path);
							startActivity(i);
						}
					}
				});
				img.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View view) {
						// A long press opens the delete or rename dialog; it does not delete at
						// once.
						deleteFile(file);
						return true;
					}
				});
				
				text.setText(file.getName());
				gridItemLayout.addView(img);
				gridItemLayout.addView(text);
				gridList.addView(gridItemLayout);
				i++;
			}
			return convertView;

		}
	}
	/**
	 * Cancel does nothing. Rename opens openRenameDialog with the file's absolute path. Delete
	 * runs File.delete on a background thread while a loading dialog shows; onPostExecute then
	 * runs on the main thread, reports the result, closes the loading dialog and calls update.
	 */
	private void deleteFile(final File file) {
		new AlertDialog.Builder(context)
				.setTitle(getString(R.string.title_warning))
				.setMessage(getString(R.string.file_deal_message) + "\n" + file.getName())
				.setNegativeButton(context.getString(R.string.cancel), null)
				.setNeutralButton(getString(R.string.rename), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openRenameDialog(getString(R.string.rename), "",
								file.getAbsolutePath());
					}

				})
				.setPositiveButton(context.getString(R.string.delete),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new AsyncTask<Void, Void, Boolean>() {
									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										LoadingDialog.show(context, context.getString(R.string.deleting));
									}

									@Override
									protected Boolean doInBackground(Void... params) {
										return file.delete();
									}

									@Override
									protected void onPostExecute(Boolean result) {
										TipsUtils.toast(context, result ? context.getString(R.string.delete_success): context.getString(R.string.delete_fail));
										LoadingDialog.dismiss();
										update();
										super.onPostExecute(result);
									}

								}.execute();
							}
						}).show();
	}
	private void openRenameDialog(String title, String message,
								String filePath) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(
				getActivity());
		builder.setTitle(title);

		View choose_view = getActivity().getLayoutInflater().inflate(
				R.layout.rename_dialog, null);
		final EditText edt_rename = (EditText) choose_view
				.findViewById(R.id.edt_rename);
		// The field starts with the current name minus its extension.
		String[] tmpSplit = filePath.split("/");
		// Uses the last path segment, split at its last dot. For example, "IMG_01.jpg" gives
		// "IMG_01" and "jpg", and "a.b.avi" gives "a.b" and "avi".
		final String[] tmpSplitName = tmpSplit[tmpSplit.length - 1].split("\\.(?=[^.]*$)");
		edt_rename.setText(tmpSplitName[0]);
		builder.setView(choose_view);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Three inputs are refused, each with the same toast and no rename: text
						// that is blank after trimming, text equal to the current base name, or a
						// name whose target file already exists.
						if (edt_rename.getText().toString().trim().equals("")) {
							Toast.makeText(
									getActivity(),
									getString(R.string.please_input_another_name),
									Toast.LENGTH_SHORT)
									.show();
						} else if (tmpSplitName[0].equals(edt_rename.getText()
								.toString())) {
							Toast.makeText(
									getActivity(),
									getString(R.string.please_input_another_name),
									Toast.LENGTH_SHORT)
									.show();
						} else {
							// tmpSplitName[1] exists because every listed file ends in a suffix
							// that starts with a dot.
							File tmpNewNameFile = new File(
									Environment.getExternalStorageDirectory()
											+ "/SMARP_DCam/" + type
											+ "/"
											+ edt_rename.getText().toString() + "." + tmpSplitName[1]);
							if (tmpNewNameFile.exists()) {
								Toast.makeText(
										getActivity(),
										getString(R.string.please_input_another_name),
										Toast.LENGTH_SHORT).show();
							} else {
								// The typed name is passed on untrimmed, and the extension gets
								// its leading dot back here.
								boolean res = renameFile(type,
										tmpSplitName[0], edt_rename.getText().toString(), "." + tmpSplitName[1]);

								if (res) {
									Toast.makeText(getActivity(),
											getString(R.string.rename_success),
											Toast.LENGTH_SHORT).show();
									// update rebuilds the list, so the tile shows the new name.
									update();
								} else {
									Toast.makeText(getActivity(),
											getString(R.string.rename_fail),
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});

		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.show();
	}

	// path: file type folder, e.g. picture; secondName: extension such as .jpg
	public static boolean renameFile(String path, String oldName,
									 String newName,String secondName) {
		// Returns true only when the main file was renamed. It returns false when the type folder
		// under Const.download_path is missing, when the target name already exists or when the
		// source does not. For example, path "record", oldName "a", newName "b" and secondName
		// ".avi" rename a.avi to b.avi and then thumbnail/a.jpg to b.jpg.
		File dir = new File(Const.download_path + "/" + path);
		File thumbnailDir = new File(Const.download_path + "/" + path
				+ "/thumbnail/");
		boolean res = false;
		if (dir.exists()) {
			File from = new File(dir, oldName + secondName);
			File thumFrom = new File(thumbnailDir, oldName + ".jpg");
			File to = new File(dir, newName + secondName);
			File thumto = new File(thumbnailDir, newName + ".jpg");
			if (to.exists())
				res = false;
			else if (from.exists()) {
				res = from.renameTo(to);
				// The thumbnail is renamed only after the main file succeeds. Its own result is
				// ignored, so a missing thumbnail does not change res.
				if (thumbnailDir.exists() && res)
					thumFrom.renameTo(thumto);
			}
		}
		return res;
	}


}
