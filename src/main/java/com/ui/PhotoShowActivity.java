/*
 * The title is the file name after the last slash, and BitmapFactory decodes the whole file at
 * once.
 */
package com.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.jaldano.dvsonghan.R;

/**
 * Shows the picture at the path in the extra "filename".
 */
public class PhotoShowActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_show);
		String filename = getIntent().getStringExtra("filename");
		// For "/x/picture/p2.jpg" the title is "p2.jpg"; a path with no slash gives -1 + 1 = 0, so
		// the whole string.
		setTitle(filename.substring(filename.lastIndexOf('/') + 1));
		((ImageView) findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeFile(filename));
	}
}
