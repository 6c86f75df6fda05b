/*
 * Blank fragment that inflates activity_file and binds its views, with every other lifecycle hook
 * empty.
 */
package com.jaldano.dvsonghan.ui.fragment;

import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import com.selletor.library.app.ui.fragmet.base.BaseFragment;
import com.jaldano.dvsonghan.R;

public class TempFragment extends BaseFragment{


    @Override
    protected void initUI(View rootView) {
        ButterKnife.inject(this, rootView);
    }

    @Override
    protected void parserBundle(Bundle savedInstanceState) {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected int initFragmentLayout() {
        // The layout id is activity_file, not a fragment layout.
        return R.layout.activity_file;
    }
}
