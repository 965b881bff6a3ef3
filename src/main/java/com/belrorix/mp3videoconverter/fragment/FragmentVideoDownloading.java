/*
 * Shows the music downloads that are still in progress, lets the user pause, resume or restart
 * each one, and in an edit mode lets the user tick entries and cancel them. The list comes from
 * DownloadManager in fetchData, which builds an Adapter over the shared field mDownloadEntries.
 * That field is reassigned in several places, and the adapter reads it afresh on every call. Two
 * sources keep the list current: a DataWatcher attached in onResume and detached in onPause, and a
 * "DOWNLOAD_COMPLETE" broadcast receiver registered in initialize and unregistered in onDestroy,
 * so each pair must stay matched. Selection state lives both in each entry's isChecked flag and in
 * the adapter's checkedCount, and the click handlers update the two together.
 */
package com.belrorix.mp3videoconverter.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.code.library.fragment.BaseFragment;
import com.code.library.utils.AdapterUtils;
import com.code.library.utils.LogUtils;
import com.belrorix.mp3videoconverter.R;
import com.belrorix.mp3videoconverter.activity.VideoManageActivity;
import com.norvevex.downloader.DownloadManager;
import com.norvevex.downloader.core.DownloadService;
import com.norvevex.downloader.entities.DownloadEntry;
import com.norvevex.downloader.notify.DataWatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FragmentVideoDownloading extends BaseFragment implements View.OnClickListener {
    private Adapter adapter;
    private ListView listview;
    private RelativeLayout delete_rela;
    private Button btn_all_select;
    private LinearLayout bottom;
    private DownloadManager mDownloadManager;
    /**
     * Starts empty so the adapter and click handlers have a list before fetchData runs. fetchData,
     * the delete handler and the watcher all replace it.
     */
    private ArrayList<DownloadEntry> mDownloadEntries = new ArrayList<DownloadEntry>();
    private ImageView img_dowbload_delete;
    private TextView delete_count;
    private TextView text_delete;
    private RelativeLayout rela_nodata;

    /**
     * Swaps in the object that indexOf matches, so a watcher update can replace a stale entry
     * while keeping its list position. If no element matches, the list is left unchanged.
     */
    public void setItem(List<DownloadEntry> dataEntity, DownloadEntry item) {
        int itemIndex = dataEntity.indexOf(item);
        if(itemIndex != -1) {
            dataEntity.set(itemIndex, item);
        }
    }

    @Override
    protected void initialize() {
        // The manager must exist before registerReceiver, because a broadcast calls fetchData,
        // which uses mDownloadManager.
        mDownloadManager = DownloadManager.getInstance(activity);
        initLayout(R.layout.activity_download_manage);
        // 使用BroadcastReceiver接收广播
        registerReceiver();
    }

    private void registerReceiver() {
        // Matches only the plain action string "DOWNLOAD_COMPLETE", which the receiver below
        // checks again.
        IntentFilter intentFilter = new IntentFilter("DOWNLOAD_COMPLETE");
        activity.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销广播
        activity.unregisterReceiver(receiver);
    }

    @Override
    protected void initView() {
        img_dowbload_delete = (ImageView) findView(R.id.img_dowbload_delete);
        img_dowbload_delete.setOnClickListener(this);
        listview = (ListView) findView(R.id.listview);
        btn_all_select = (Button) findView(R.id.btn_all_select);
        btn_all_select.setOnClickListener(this);
        bottom = (LinearLayout) findView(R.id.bottom);
        delete_rela = (RelativeLayout) findView(R.id.delete_rela);
        delete_rela.setOnClickListener(this);
        text_delete = (TextView) findView(R.id.delete);
        delete_count = (TextView) findView(R.id.delete_count);
        rela_nodata = (RelativeLayout) findView(R.id.rela_nodata);
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    public void fetchData() {
        // The result may contain copies of entries. The loop below swaps each one for the
        // manager's own record, so that status and length updates show up.
        mDownloadEntries = DownloadManager.getInstance(context).queryAllDownloadingEntriesByMusic();
        LogUtils.i("记录：===" + mDownloadEntries.size());
        // With no entries the adapter is not created, so it stays null until a list has entries,
        // and later paths must check it before use. One made earlier is told that its list is now
        // empty.
        if (mDownloadEntries == null || mDownloadEntries.size() == 0) {
            img_dowbload_delete.setVisibility(View.GONE);
            rela_nodata.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            rela_nodata.setVisibility(View.GONE);
            // 如果数据库中已经存在该Entry则进行恢复
            for (int i = 0; i < mDownloadEntries.size(); i++) {
                DownloadEntry entry = mDownloadEntries.get(i);
                DownloadEntry realEntry = mDownloadManager.queryDownloadEntry(entry.id);
                if (realEntry != null) {
                    // Removing and then inserting at the same index replaces the element in place,
                    // so the list's order and size stay the same during the loop. If no record is
                    // found for an entry, the queried copy is kept.
                    mDownloadEntries.remove(i);
                    mDownloadEntries.add(i, realEntry);
                }
            }
            // A new adapter is made on every non-empty fetch. Its edit status, checkedCount and
            // tracked checkboxes therefore start over at their defaults.
            adapter = new Adapter();
            listview.setAdapter(adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Progress callbacks reach the list only while the fragment is resumed. The refresh covers
        // any changes made while it was paused.
        mDownloadManager.addObserver(watcher);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        mDownloadManager.removeObserver(watcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_dowbload_delete://编辑按钮
                if (adapter != null) {
                    // Toggles edit mode. The bottom bar holds the select-all and delete controls.
                    // It is hidden with INVISIBLE, so the layout keeps its space.
                    if (adapter.getStatus() == Adapter.DELETING) {
                        adapter.setStatus(Adapter.UNDELETING);
                        bottom.setVisibility(View.INVISIBLE);
                        img_dowbload_delete.setSelected(false);
                    } else {
                        adapter.setStatus(Adapter.DELETING);
                        bottom.setVisibility(View.VISIBLE);
                        img_dowbload_delete.setSelected(true);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.btn_all_select: // 全选
                // isAllSelect is read directly because the inner class's private field is visible
                // here. setAllSelect also sets every entry's isChecked flag, and the checked count
                // is set to the full list size to match.
                if (adapter.isAllSelect) {
                    adapter.setAllSelect(false);
                    adapter.setCheckedCount(0);
                    // Only checkboxes the adapter has bound while in edit mode are in this set.
                    // Rows not yet bound take their state from entry.isChecked when they are next
                    // drawn.
                    for (CheckBox checkBox : adapter.getCheckBoxes()) {
                        checkBox.setSelected(false);
                    }
                } else {
                    adapter.setAllSelect(true);
                    adapter.setCheckedCount(adapter.getCount());
                    for (CheckBox checkBox : adapter.getCheckBoxes()) {
                        checkBox.setSelected(true);
                    }
                }
                if (!adapter.isAllSelect()) {
                    btn_all_select.setText(getResources().getString(R.string.all_select));
                    delete_count.setText("(0)");
                    delete_count.setTextColor(getResources().getColor(R.color.white04));
                    text_delete.setTextColor(getResources().getColor(R.color.white04));
                } else {
                    btn_all_select.setText(getResources().getString(R.string.cancel_all_select));
                    delete_count.setText("(" + adapter.getCount() + ")");
                    delete_count.setTextColor(getResources().getColor(R.color.white));
                    text_delete.setTextColor(getResources().getColor(R.color.white));
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.delete_rela: // 删除
                if (adapter.getCheckedCount() > 0) {
                    // 删除正在下载、等待、暂停状态的任务
                    DownloadService mService = ((VideoManageActivity) activity).getmService();
                    if (mService != null) {
                        // Removing at index i shifts later entries down by one, so i and len are
                        // both decreased to recheck the same slot. Example: with [A, B, C] where A
                        // and B are checked, A is removed at i=0, i returns to 0, B is removed
                        // there, and C is left.
                        for (int i = 0, len = mDownloadEntries.size(); i < len; i++) {
                            if (mDownloadEntries.get(i).isChecked) {
                                mService.cancelDownload(mDownloadEntries.get(i));
                                mDownloadEntries.remove(i);
                                len--;
                                i--;
                            }
                        }
                    }
                    // 清除checkBoxes中checked引用
                    for (CheckBox checkBox : adapter.getCheckBoxes()) {
                        if (checkBox.isChecked()) {
                            adapter.getCheckBoxes().remove(checkBox);
                        }
                    }
                    adapter.setCheckedCount(0);
                    delete_count.setText("(0)");
                    if(adapter.getCheckedCount() == 0) {
                        delete_count.setTextColor(getResources().getColor(R.color.white04));
                        text_delete.setTextColor(getResources().getColor(R.color.white04));
                    }else {
                        delete_count.setTextColor(getResources().getColor(R.color.white));
                        text_delete.setTextColor(getResources().getColor(R.color.white));
                    }
                    // Reloads from the manager so the list matches what the service now holds. The
                    // adapter reads this field, so the notify below shows the new list without a
                    // new adapter.
                    mDownloadEntries = DownloadManager.getInstance(context).queryAllDownloadingEntriesByMusic();
                    adapter.setAllSelect(false);
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    class Adapter extends BaseAdapter {
        /**
         * Edit-mode flag checked in getView. DELETING shows each row's checkbox, and UNDELETING
         * shows the row's pause/resume button.
         */
        public static final int DELETING = 1; // 删除状态
        public static final int UNDELETING = 0; // 非删除状态

        private int status = UNDELETING; // 默认状态为非删除状态
        private int checkedCount = 0;
        private boolean isAllSelect = false;
        /**
         * Collects the checkboxes bound while in edit mode, so select-all can update rows already
         * on screen. A set keeps a recycled checkbox from being added twice.
         */
        private CopyOnWriteArraySet<CheckBox> checkBoxes = new CopyOnWriteArraySet<>();

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getCheckedCount() {
            return checkedCount;
        }

        public void setCheckedCount(int checkedCount) {
            this.checkedCount = checkedCount;
        }

        public boolean isAllSelect() {
            return isAllSelect;
        }

        /**
         * Sets every entry's checked flag to the same value. It does not change checkedCount, so
         * callers set that separately.
         */
        public void setAllSelect(boolean allSelect) {
            isAllSelect = allSelect;
            if (isAllSelect) {
                for (DownloadEntry entry : mDownloadEntries) {
                    entry.isChecked = true;
                }
            } else {
                for (DownloadEntry entry : mDownloadEntries) {
                    entry.isChecked = false;
                }
            }
        }

        public Set<CheckBox> getCheckBoxes() {
            return checkBoxes;
        }

        @Override
        public int getCount() {
            return mDownloadEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return mDownloadEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the list passes one back. Each bind resets checkbox visibility,
         * the selected state and both click listeners, so a recycled row takes on the new entry's
         * state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_download_manage_item, null);
            }
            final CheckBox checkBox1 = (CheckBox) AdapterUtils.getAdapterView(convertView, R.id.checkBox1);
            final TextView text_name = (TextView) AdapterUtils.getAdapterView(convertView, R.id.text_name);
            final ProgressBar progressBar = (ProgressBar) AdapterUtils.getAdapterView(convertView, R.id.progressBar);
            final TextView text_progress = (TextView) AdapterUtils.getAdapterView(convertView, R.id.text_progress);
            final TextView text_speed = (TextView) AdapterUtils.getAdapterView(convertView, R.id.text_speed);
            final ImageView btn_download_control = (ImageView) AdapterUtils.getAdapterView(convertView, R.id.btn_download_control);
            final DownloadEntry entry = mDownloadEntries.get(position);
            if (entry.isChecked) {
                checkBox1.setSelected(true);
            } else {
                checkBox1.setSelected(false);
            }
            if (status == Adapter.UNDELETING) {
                btn_download_control.setVisibility(View.VISIBLE);
                checkBox1.setVisibility(View.GONE);
            } else {
                btn_download_control.setVisibility(View.GONE);
                if (!checkBoxes.contains(checkBox1)) {
                    checkBoxes.add(checkBox1);
                }
                checkBox1.setVisibility(View.VISIBLE);
                // Toggles based on entry.isChecked and not on the isChecked argument, so the entry
                // flag and checkedCount stay in step. The delete label's colour shows whether
                // anything is checked: the dimmer colour means zero.
                checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (entry.isChecked) {
                            checkBox1.setSelected(false);
                            entry.isChecked = false;
                            checkedCount--;
                        } else {
                            checkBox1.setSelected(true);
                            entry.isChecked = true;
                            checkedCount++;
                        }
                        delete_count.setText("(" + checkedCount + ")");
                        if(checkedCount == 0) {
                            delete_count.setTextColor(getResources().getColor(R.color.white04));
                            text_delete.setTextColor(getResources().getColor(R.color.white04));
                        }else {
                            delete_count.setTextColor(getResources().getColor(R.color.white));
                            text_delete.setTextColor(getResources().getColor(R.color.white));
                        }
                    }
                });
            }
            // A selected control button marks a download that can be resumed (paused or error). An
            // unselected one marks a running download.
            if (entry.status == DownloadEntry.DownloadStatus.paused || entry.status == DownloadEntry.DownloadStatus.error) {
                btn_download_control.setSelected(true);
            } else {
                btn_download_control.setSelected(false);
            }
            // Before setProgress below, the bar still holds the length from this row's previous
            // bind, so the difference is the bytes gained since then. Example: the bar held
            // 1,000,000, and currentLength is now 1,500,000, so 500,000 bytes is formatted with
            // "/s".
            if (progressBar.getProgress() == 0 || entry.status == DownloadEntry.DownloadStatus.paused) {
                text_speed.setText("0KB/s");
            } else {
                text_speed.setText(Formatter.formatShortFileSize(context, entry.currentLength - progressBar.getProgress()) +
                        "/s");
            }
            text_name.setText(entry.name);
            // Max is set before progress, so the progress value is clamped against this entry's
            // total rather than a recycled row's.
            progressBar.setMax(entry.totalLength);
            progressBar.setProgress(entry.currentLength);
            String status_text;
            if (entry.status == DownloadEntry.DownloadStatus.paused) {
                status_text = getResources().getString(R.string.status_paused);
            } else if (entry.status == DownloadEntry.DownloadStatus.waiting) {
                status_text = getResources().getString(R.string.status_waiting);
            } else if (entry.status == DownloadEntry.DownloadStatus.error) {
                status_text = getResources().getString(R.string.status_error);
            } else {
                status_text = getResources().getString(R.string.status_downloading);
            }
            text_progress.setText(status_text + " " +
                    Formatter.formatShortFileSize(activity.getApplicationContext(), entry.currentLength) + "/" +
                    Formatter.formatShortFileSize(activity.getApplicationContext(), entry.totalLength));
            btn_download_control.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // idle and cancelled entries are queued again with add, downloading and
                    // waiting ones are paused, and paused ones are resumed. The button's selected
                    // state is updated at once rather than waiting for the watcher.
                    if (entry.status == DownloadEntry.DownloadStatus.idle || entry.status == DownloadEntry.DownloadStatus.cancelled) {
                        mDownloadManager.add(entry);
                        btn_download_control.setSelected(false);
                    } else if (entry.status == DownloadEntry.DownloadStatus.downloading || entry.status == DownloadEntry.DownloadStatus.waiting) {
                        mDownloadManager.pause(entry);
                        btn_download_control.setSelected(true);
                    } else if (entry.status == DownloadEntry.DownloadStatus.paused) {
                        mDownloadManager.resume(entry);
                        btn_download_control.setSelected(false);
                        // 下载出错，重启下载
                    } else if (entry.status == DownloadEntry.DownloadStatus.error) {
                        // An entry in error is resumed without changing the button, which stays
                        // selected until the next bind shows its new status.
                        mDownloadManager.resume(entry);
                    }
                }
            });
            return convertView;
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reloading the whole list drops finished downloads. The receiver is registered only
            // for this action, and the check here guards it anyway.
            if ("DOWNLOAD_COMPLETE".equals(action)) {
                // 刷新数据
                fetchData();
            }
        }
    };

    private DataWatcher watcher = new DataWatcher() {
        @Override
        public void notifyUpdate(DownloadEntry data) {
            // A completed download no longer appears in the in-progress query, so the list is
            // reloaded rather than updated by one entry.
            if (data.status == DownloadEntry.DownloadStatus.completed) { // 下载完成后，移除下载列表
                mDownloadEntries = DownloadManager.getInstance(context).queryAllDownloadingEntriesByMusic();
                if (mDownloadEntries.size() == 0) {
                    rela_nodata.setVisibility(View.VISIBLE);
                    // The empty-state view offers a way to the activity's first page, and hides
                    // itself before switching.
                    findView(R.id.btn_music_tab).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rela_nodata.setVisibility(View.GONE);
                            ((VideoManageActivity) activity).setCurrentItem(0);
                        }
                    });
                }
            }
            // For any other update, the matching entry is replaced with the received object, so
            // its progress and status are redrawn. If fetchData never found entries, the adapter
            // is null and the update is ignored.
            if (adapter != null) {
                setItem(mDownloadEntries, data);
                adapter.notifyDataSetChanged();
            }
        }
    };
}
