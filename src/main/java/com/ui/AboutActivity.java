/*
 * Shows the app's own version: initUI asks the package manager for this package's versionName and
 * puts it into the version format string, and initEvent makes the left title view go back.
 */
package com.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.jaldano.dvsonghan.R;
import com.selletor.library.app.ui.activity.base.BaseActivity;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}

	@Override
	protected void initUI() {
		setTitle(R.string.about);
		// Looking up our own package should always succeed; if it does not, the error is printed
		// and the version text keeps whatever the layout gave it.
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.version, version));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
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
