/*
 * Builds a fragment's view once per instance and reuses it. The first onCreateView keeps the
 * inflater and container and sets context and activity to the host. It then calls initialize,
 * which must call initLayout to inflate the layout into view, followed by initView and initData.
 * Later calls detach the kept view from its old parent and return it without running the hooks
 * again. fetchData runs on every onResume.
 */
package com.code.library.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrorix.mp3videoconverter.R;

/**
 * Base of the fragments: initialize() calls initLayout(), then initView() and initData() run once;
 * fetchData() runs on every resume.
 */
public abstract class BaseFragment extends Fragment {
    protected Context context;
    protected Activity activity;
    protected View view;
    protected View titleBack;
    protected TextView titleText;
    protected View titleAction;
    private LayoutInflater inflater;
    private ViewGroup container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            // the view is built once per instance; a recreated view reuses it
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            return view;
        }
        // Kept so initLayout can use them; they must be set before initialize runs.
        this.inflater = inflater;
        this.container = container;
        context = activity = getActivity();
        initialize();
        initView();
        initData();
        // If initialize never called initLayout, view is still null and the fragment has no UI.
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchData();
    }

    protected abstract void initialize();

    protected abstract void initView();

    protected void initData() {
    }

    public void fetchData() {
    }

    protected void initLayout(int layoutId) {
        // attachToRoot is false, so the container supplies layout params while the fragment
        // manager attaches the returned view.
        view = inflater.inflate(layoutId, container, false);
    }

    /**
     * Usable only after initLayout has run; before that, view is null.
     */
    public View findView(int id) {
        return view.findViewById(id);
    }

    protected void getImgTitleBar() {
        titleBack = findView(R.id.title_back);
        titleText = (TextView) findView(R.id.title_text);
        titleAction = findView(R.id.title_action);
    }
}
