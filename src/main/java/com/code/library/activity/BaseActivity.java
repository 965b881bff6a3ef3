/*
 * Fixes the order of an activity's setup: onCreate stores this activity as context and activity,
 * then calls initialize, initView and initData in that order. Subclasses set their layout in
 * initialize, so the views exist when initView runs. getTitleBar must be called after the layout
 * is set, or the title fields stay null.
 */
package com.code.library.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.belrorix.mp3videoconverter.R;

/**
 * Base of every screen: initialize() sets the layout, then initView() and initData() run.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected Context context;
    protected Activity activity;
    protected View titleBack;
    protected TextView titleText;
    protected View titleAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the hooks run, so subclasses can use context and activity in any of them.
        context = this;
        activity = this;
        initialize();
        initView();
        initData();
    }

    protected abstract void initialize();

    protected abstract void initView();

    /**
     * Optional hook that does nothing by default.
     */
    protected void initData() {
    }

    /**
     * Fills the title bar fields from the included layout_title_bar.
     */
    protected void getTitleBar() {
        titleBack = findViewById(R.id.title_back);
        titleText = (TextView) findViewById(R.id.title_text);
        titleAction = findViewById(R.id.title_action);
    }
}
