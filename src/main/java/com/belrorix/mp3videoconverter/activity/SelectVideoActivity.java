/*
 * Lets the user pick one video from the device's MediaStore and hands its file path back to the
 * caller. BaseActivity's onCreate calls initialize to set the layout, then initView. initView
 * binds the title bar, fills two parallel lists from a query sorted by date added, and shows the
 * names in a ListView. A tap returns the path at the same position as the tapped name under the
 * extra "PATH" with RESULT_OK. The back button finishes without a result.
 */
package com.belrorix.mp3videoconverter.activity;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.code.library.activity.BaseActivity;
import com.belrorix.mp3videoconverter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's videos, newest first; a tap returns the chosen path under "PATH".
 */
public class SelectVideoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * paths and names are filled together, one entry each per cursor row, so index i in both lists
     * refers to the same video; the item click handler relies on this.
     */
    private List<String> paths = new ArrayList<>();
    private List<String> names = new ArrayList<>();

    @Override
    protected void initialize() {
        setContentView(R.layout.activity_select_video);
    }

    @Override
    protected void initView() {
        getTitleBar();
        titleBack.setOnClickListener(this);
        titleText.setText("Select Video");
        titleAction.setVisibility(View.GONE);
        // Must run before the empty-state check below, which reads the lists this fills.
        loadVideos();
        ListView listview = (ListView) findViewById(R.id.listview);
        listview.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra("PATH", paths.get(position)));
                finish();
            }
        });
        // The empty message shows when the query found no rows or returned a null cursor.
        findViewById(R.id.text_empty).setVisibility(paths.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void loadVideos() {
        // Column 0 is the file path (DATA) and column 1 the display name, in the order of the
        // projection; rows come newest first.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME},
                null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        // A null cursor leaves both lists empty, so the screen shows only the empty message.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            paths.add(cursor.getString(0));
            names.add(cursor.getString(1));
        }
        cursor.close();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_back) {
            finish();
        }
    }
}
