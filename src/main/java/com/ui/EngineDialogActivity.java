package com.ui;

import android.app.Activity;
import android.os.Bundle;

import com.jaldano.dvsonghan.R;

/**
 * The hidden engineering screen, shown as a dialog with its title.
 */
public class EngineDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.engine_mode);
		setContentView(R.layout.activity_engine_dialog);
	}
}
