/*
 * Hosts the local downloads screen: initUI sets the title and puts a new MainLocalFileFragment,
 * which does all the listing, into the flContent container, and initEvent makes the left title
 * view go back.
 */
package com.ui;

import android.content.Intent;
import android.os.Bundle;

import com.jaldano.dvsonghan.R;
import com.jaldano.dvsonghan.ui.fragment.MainLocalFileFragment;
import com.selletor.library.app.ui.activity.base.BaseActivity;

/**
 * The files downloaded to the phone, by type.
 */
public class FileTypeManagerActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_type_manager);
	}

	@Override
	protected void initUI() {
		setTitle(R.string.fragment_title_local_file);
		// replace, not add, so the container holds only this fragment after the commit.
		getSupportFragmentManager().beginTransaction().replace(R.id.flContent, new MainLocalFileFragment()).commit();
	}

	@Override
	protected void parserIntent(Intent intent) {
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initEvent() {
		setLeftViewWillBack();
	}
}
