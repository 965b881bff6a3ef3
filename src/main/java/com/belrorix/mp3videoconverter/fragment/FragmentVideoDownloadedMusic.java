/*
 * Lists completed music downloads and runs a mini player panel on top of the PlayManager
 * singleton. initialize sets the layout, the status bar and the download manager, and registers a
 * receiver that reloads on a completed download. initView then binds the views and sets the play
 * rule. fetchData asks PlayManager for songs and entries asynchronously; onPlayListPrepared fills
 * the parallel songs list and the adapter, whose rows read songs by adapter position. Playback
 * state and progress arrive through the registered PlayManager callbacks, which onPause removes
 * and a later fetchData registers again.
 */
package com.belrorix.mp3videoconverter.fragment;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.code.library.dialog.ActionSheetDialog;
import com.code.library.fragment.BaseFragment;
import com.code.library.toast.ToastFactory;
import com.code.library.utils.AdapterUtils;
import com.code.library.utils.LogUtils;
import com.code.library.utils.StringUtils;
import com.pelsanex.media.manager.PlayManager;
import com.pelsanex.media.manager.ruler.Rule;
import com.pelsanex.media.manager.ruler.Rulers;
import com.pelsanex.media.model.Album;
import com.pelsanex.media.model.Song;
import com.pelsanex.media.model.SongAndDownloadEntry;
import com.pelsanex.media.utils.MediaUtils;
import com.belrorix.mp3videoconverter.AppConstant;
import com.belrorix.mp3videoconverter.R;
import com.belrorix.mp3videoconverter.activity.SearchActivity;
import com.belrorix.mp3videoconverter.activity.VideoConvertActivity;
import com.belrorix.mp3videoconverter.activity.VideoManageActivity;
import com.belrorix.mp3videoconverter.decoration.DividerItemDecoration;
import com.belrorix.mp3videoconverter.music.activity.PlayDetailActivity;
import com.belrorix.mp3videoconverter.music.adapter.SongDelegate;
import com.belrorix.mp3videoconverter.music.play.SimpleAgent;
import com.belrorix.mp3videoconverter.view.EasyProgressView;
import com.belrorix.mp3videoconverter.widjet.ProgressBar;
import com.norvevex.downloader.DownloadManager;
import com.norvevex.downloader.core.DownloadService;
import com.norvevex.downloader.db.dao.VideoFolderDao;
import com.norvevex.downloader.entities.DownloadEntry;
import com.norvevex.downloader.notify.DataWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentVideoDownloadedMusic extends BaseFragment implements View.OnClickListener, PlayManager.Callback, PlayManager.ProgressCallback {

    private List<DownloadEntry> downloadEntries = new ArrayList<>();
    /**
     * Kept in the same order as the adapter's entries, because each row reads its song with
     * songs.get(adapterPosition).
     */
    private List<Song> songs = new ArrayList<>();
    private DownloadManager mDownloadManager;
    /**
     * Added in onResume and removed in onPause, so download updates redraw the whole list only
     * while the fragment is resumed.
     */
    private DataWatcher watcher = new DataWatcher() {
        @Override
        public void notifyUpdate(DownloadEntry entry) {

            if (adapter != null)
                adapter.notifyDataSetChanged();

        }
    };
    /**
     * A "DOWNLOAD_COMPLETE" broadcast reloads the list through fetchData, which does nothing while
     * an earlier load is still pending.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("DOWNLOAD_COMPLETE".equals(action)) {
                fetchData();
            }

        }
    };
    private RecyclerView mRecyclerView;

    private RelativeLayout emptyLayout;
    private EasyProgressView progressView;
    private MaterialDialog dialog, dialogtemp;
    private Adapter adapter;
    private VideoFolderDao videoFolderDao;
    private DownloadEntry moveEntry;
    private String now_folder;
    private boolean isIdle = true;
    /**
     * isIdle is true only in SCROLL_STATE_IDLE and false while the list is dragged or settling.
     */
    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            isIdle = (newState == RecyclerView.SCROLL_STATE_IDLE);
        }
    };
    private SongDelegate mLastSongDelegate = null;
    /**
     * Set by fetchData and cleared only in onPlayListPrepared(SongAndDownloadEntry), so reload
     * requests made while a result is pending are dropped rather than queued.
     */
    private boolean isloading;
    private boolean isResumed = false;
    public View mMiniPanel;
    public ImageView mMiniThumbIv;
    public ImageView mAvatarIv;
    public View mSongInfoLayout;
    public ImageView mPlayPauseIv;
    public ImageView mPreviousIv;
    public ImageView mNextIv;
    public ProgressBar mMiniPb;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView mMiniTitleTv;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView mMiniArtistAlbumTv;
    /**
     * Shared by the four mini panel views; it picks the action by comparing the clicked view's id
     * with each field's id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int id = v.getId();

            // If the current song's file has been deleted, only a toast is shown. With no current
            // song, the first listed song is set before dispatch, so songs must not be empty in
            // that case.
            if (id == mPlayPauseIv.getId()) {
                Song mSong = PlayManager.getInstance(context).getCurrentSong();
                if (mSong != null && !new File(mSong.getPath()).exists()) {
                    ToastFactory.showLongToast(context, "This music not exist");
                } else {
                    if (mSong == null)
                        PlayManager.getInstance(v.getContext()).setmSong(songs.get(0));
                    PlayManager.getInstance(v.getContext()).dispatch();
                }
            } else if (id == mMiniPanel.getId()) {
                showPlayDetail();
            } else if (id == mPreviousIv.getId()) {
                PlayManager.getInstance(v.getContext()).previous();
            } else if (id == mNextIv.getId()) {
                PlayManager.getInstance(v.getContext()).next();
            }

        }
    };

    /**
     * Runs before initView. The receiver registered here stays on the activity until onDestroy
     * unregisters it.
     */
    @Override
    protected void initialize() {
        initLayout(R.layout.activity_music_folder);
        videoFolderDao = new VideoFolderDao(context);
        downloadEntries = new ArrayList<>();

        // setStatusBarColor only takes effect with translucent status cleared and system bar
        // backgrounds enabled, so both flags are set first.
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.drawer_background));
        }

        mDownloadManager = DownloadManager.getInstance(activity);

        initReceiver();
    }

    /**
     * Only the download observer is attached here. PlayManager callbacks are registered again by
     * the next fetchData call.
     */
    @Override
    public void onResume() {
        super.onResume();

        mDownloadManager.addObserver(watcher);

    }

    /**
     * Undoes what onResume and fetchData registered, so the fragment gets no download or playback
     * callbacks while paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        mDownloadManager.removeObserver(watcher);
        PlayManager.getInstance(getActivity()).unregisterCallback(this);
        PlayManager.getInstance(getActivity()).unregisterProgressCallback(this);
        mRecyclerView.removeOnScrollListener(mScrollListener);
        isResumed = false;
    }

    /**
     * The receiver is registered on the hosting activity, so onDestroy must unregister it on that
     * same activity.
     */
    private void initReceiver() {

        IntentFilter intentFilter = new IntentFilter("DOWNLOAD_COMPLETE");
        intentFilter.addAction("DOWNLOAD_COMPLETE");
        activity.registerReceiver(receiver, intentFilter);

    }

    /**
     * Binds the list, the empty view and the mini player views, then applies the saved play rule
     * through init.
     */
    @Override
    protected void initView() {
        getImgTitleBar();
        emptyLayout = (RelativeLayout) findView(R.id.empty_layout);
        mRecyclerView = (RecyclerView) findView(R.id.recyclerView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(R.drawable.shape_recycler_linear_devider)));
        progressView = (EasyProgressView) findView(R.id.progressView);

        findView(R.id.add_video).setOnClickListener(this);

        mMiniPanel = findView(R.id.main_mini_panel);
        mMiniThumbIv = (ImageView) findView(R.id.main_mini_thumb);
        mSongInfoLayout = findView(R.id.main_mini_song_info_layout);
        mMiniTitleTv = (TextView) findView(R.id.main_mini_title);
        mMiniArtistAlbumTv = (TextView) findView(R.id.main_mini_artist_album);
        mPlayPauseIv = (ImageView) findView(R.id.main_mini_action_play_pause);
        mPreviousIv = (ImageView) findView(R.id.main_mini_action_previous);
        mNextIv = (ImageView) findView(R.id.main_mini_action_next);
        mMiniPb = (ProgressBar) findView(R.id.main_mini_progress_bar);


        mMiniPanel.setOnClickListener(mClickListener);
        mPlayPauseIv.setOnClickListener(mClickListener);
        mPreviousIv.setOnClickListener(mClickListener);
        mNextIv.setOnClickListener(mClickListener);
        // Must run after the views are bound, since it only talks to PlayManager and needs no
        // views itself.
        init();

    }

    /**
     * Starts an asynchronous reload and syncs the mini player with the current PlayManager state.
     * The isloading guard lets only one reload be pending at a time.
     */
    @Override
    public void fetchData() {

        if (!isloading) {
            isloading = true;

            // Both views stay hidden until onPlayListPrepared decides whether to show the list or
            // the empty layout.
            emptyLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            // The result arrives through this fragment's onPlayListPrepared(SongAndDownloadEntry)
            // callback.
            PlayManager.getInstance(context).getTotalListAsync(this);

            mPlayPauseIv.setSelected(PlayManager.getInstance(getActivity()).isPlaying());
            Song song = PlayManager.getInstance(getActivity()).getCurrentSong();
            showSong(song);

            // Registering here and unregistering in onPause means callbacks resume only after
            // fetchData runs again.
            PlayManager.getInstance(getActivity()).registerCallback(this);

            PlayManager.getInstance(getActivity()).registerProgressCallback(this);
            isResumed = true;
        }

    }

    /**
     * Maps the saved "rule" preference to a play rule: 0 is list loop, 1 single loop, 2 random.
     * Any other stored value leaves rule null, and that null is what setRule receives.
     */
    private void init() {
        // Init Rule (Rule is saved in sharedPreference)
        int id = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getInt("rule", 0);
        Rule rule = null;
        switch (id) {
            case 0:
                rule = Rulers.RULER_LIST_LOOP;
                break;
            case 1:
                rule = Rulers.RULER_SINGLE_LOOP;
                break;
            case 2:
                rule = Rulers.RULER_RANDOM;
                break;
        }

        // The notification agent is set on every call together with the rule.
        PlayManager.getInstance(getActivity()).setRule(rule);
        PlayManager.getInstance(getActivity()).setNotificationAgent(new SimpleAgent());

    }

    @Override
    public void onPlayListPrepared(List<Song> songs) {

    }

    /**
     * Reverses both lists so the newest item comes first; Collections.reverse changes the caller's
     * songList in place. The log prints the size of the songs list before it is replaced.
     */
    public void setSongList(List<Song> songList) {

        List<DownloadEntry> downloadEntries = DownloadManager.getInstance(context).queryAllCompletedEntriesByMusic();

        // The entries come straight from the download manager, so their order matches songs only
        // if both sources list the same downloads in the same order.
        Collections.reverse(downloadEntries);

        LogUtils.i("this.songList==" + this.songs.size());

        if (songList != null && songList.size() > 0) {

            // For example, [a, b, c] becomes [c, b, a]. The entries are reversed the same way, so
            // a row's position still picks its matching song.
            Collections.reverse(songList);
            this.songs = songList;
            mMiniPanel.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            if (adapter == null) {
                adapter = new Adapter(R.layout.layout_music_item, downloadEntries);
                mRecyclerView.setAdapter(adapter);
            } else
                adapter.setNewData(downloadEntries);

        } else {
            mMiniPanel.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the asynchronous result of fetchData and feeds the entries to the adapter. The first
     * call creates the adapter, and later calls only swap its data.
     */
    @Override
    public void onPlayListPrepared(SongAndDownloadEntry songAndDownloadEntry) {

        // Cleared before anything else, so a later fetchData can reload even when this result
        // turns out empty.
        isloading = false;

        // This local list is the one the adapter shows. The handler's COMPLETE case works on the
        // downloadEntries field instead.
        List<DownloadEntry> downloadEntries = songAndDownloadEntry.getEntries();

        if (downloadEntries != null && downloadEntries.size() > 0) {

            this.songs = songAndDownloadEntry.getSongs();
            mMiniPanel.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            if (adapter == null) {
                adapter = new Adapter(R.layout.layout_music_item, downloadEntries);
                mRecyclerView.setAdapter(adapter);
            } else
                adapter.setNewData(downloadEntries);

        } else {
            // The RecyclerView stays hidden from fetchData here, so only the empty layout appears.
            mMiniPanel.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onAlbumListPrepared(List<Album> albums) {
    }

    @Override
    public void onPlayStateChanged(int state, Song song) {

        // STATE_ERROR and STATE_RELEASED also reset the mini progress bar, and STATE_INITIALIZED
        // shows the new song. Every other listed state only resyncs the play/pause icon with
        // isPlaying().
        switch (state) {
            case PlayManager.STATE_ERROR:
                mPlayPauseIv.setSelected(PlayManager.getInstance(getActivity()).isPlaying());
                mMiniPb.setProgress(0);
                break;
            case PlayManager.STATE_INITIALIZED:
                showSong(song);
                break;
            case PlayManager.STATE_STARTED:
                mPlayPauseIv.setSelected(PlayManager.getInstance(getActivity()).isPlaying());
                break;
            case PlayManager.STATE_PAUSED:
                mPlayPauseIv.setSelected(PlayManager.getInstance(getActivity()).isPlaying());
                break;
            case PlayManager.STATE_STOPPED:
                mPlayPauseIv.setSelected(PlayManager.getInstance(getActivity()).isPlaying());
                break;
            case PlayManager.STATE_COMPLETED:
                mPlayPauseIv.setSelected(PlayManager.getInstance(getActivity()).isPlaying());
                break;
            case PlayManager.STATE_RELEASED:
                mPlayPauseIv.setSelected(PlayManager.getInstance(getActivity()).isPlaying());
                mMiniPb.setProgress(0);
                break;
        }
    }

    @Override
    public void onShutdown() {

    }

    @Override
    public void onPlayRuleChanged(Rule rule) {

    }

    /**
     * Moves the mini progress bar. For example, duration 180000 and progress 60000 set the max to
     * 180000 and fill one third of the bar.
     */
    @Override
    public void onProgress(int progress, int duration) {

        // The max is reset only when the duration changes, which happens when another song starts.
        if (mMiniPb.getMax() != duration) {
            mMiniPb.setMax(duration);
        }
        mMiniPb.setProgress(progress);
    }

    /**
     * A null song, which happens when nothing has been picked yet, shows the app name and clears
     * the second line.
     */
    private void showSong(Song song) {

        if (song != null) {
            mMiniTitleTv.setText(song.getDisplayName());
            // The second line shows the formatted duration, not artist or album text.
            mMiniArtistAlbumTv.setText(MediaUtils.formatTime(song.getDuration()));
        } else {
            mMiniTitleTv.setText(R.string.app_name);
            mMiniArtistAlbumTv.setText("");
        }
    }

    /**
     * Opens the full player screen. The bottom-in animation is set in both branches, after
     * startActivity.
     */
    private void showPlayDetail() {
        Intent it = new Intent(getActivity(), PlayDetailActivity.class);
        // Scene transitions need API 21. The thumbnail is shared under the transition name from
        // R.string.translation_thumb, which the target screen must use for the same view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Pair<View, String> thumb = new Pair<>((View) mMiniThumbIv, getString(R.string.translation_thumb));
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), thumb);
            startActivity(it, options.toBundle());
        } else {
            startActivity(it);
        }
        getActivity().overridePendingTransition(R.anim.anim_bottom_in, 0);
    }

    /**
     * Runs on the thread that created the fragment. Each message code stands for a background
     * event whose UI work is finished here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case AppConstant.WHAT.COMPLETE:
                    progressView.hide();

                    // Refreshes each entry in the downloadEntries field with the manager's current
                    // copy looked up by id. Entries the manager no longer returns are left
                    // unchanged.
                    for (int i = 0; i < downloadEntries.size(); i++) {
                        DownloadEntry entry = downloadEntries.get(i);

                        DownloadEntry realEntry = mDownloadManager.queryDownloadEntry(entry.id);

                        if (realEntry != null) {
                            // Removing and then inserting at the same index keeps the list size
                            // and positions, so the loop index stays valid.
                            downloadEntries.remove(i);
                            downloadEntries.add(i, realEntry);
                        }
                    }

                    // Only an empty list changes visibility here; a non-empty list leaves the
                    // views as they were.
                    if (downloadEntries.size() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }

                    break;

                case AppConstant.WHAT.DELETED:

                    initData();
                    break;

                case AppConstant.WHAT.IMPORTED:

                    // The reload runs only if the import dialog is still showing, so an import
                    // result that arrives after the dialog closed is ignored.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        initData();
                    }
                    break;
                case AppConstant.WHAT.SAVE_ALUM:
                    ToastFactory.showToast(context, getResources().getString(R.string.saved_to_alum));
                    // SAVE_ALUM assumes dialogtemp has been assigned.
                    dialogtemp.dismiss();

                    break;
            }


        }
    };

    /**
     * Pairs with initialize: the receiver registered there on the activity is unregistered here,
     * and any visible progress view is hidden.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        progressView.hide();
        activity.unregisterReceiver(receiver);
    }

    /**
     * Only the add_video button is handled; it opens SearchActivity with a preset search URL and a
     * WEBSITE label.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.add_video:

                Intent intent = new Intent(activity, SearchActivity.class);
                intent.putExtra("URL", "https://m.soundcloud.com/search?q=artist");
                intent.putExtra("WEBSITE", "SoundCloud");
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    /**
     * Both request codes act only on RESULT_OK, so a cancelled picker changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            // For MOVE_FOLDER_NAME, moveEntry must have been set before the picker was launched;
            // without it, the chosen folder is ignored.
            if (requestCode == AppConstant.REQUEST_CODE.MOVE_FOLDER_NAME) {

                String new_folder_name = data.getStringExtra("FOLDER_NAME");

                if (moveEntry != null) {

                    videoFolderDao.moveToFolder(new_folder_name, moveEntry);
                    initData();
                }

            }

            // Passes the picked file's PATH extra on to VideoConvertActivity as VIDEO_PATH.
            if (requestCode == AppConstant.REQUEST_CODE.SELECT_VIDEO) {

                String video_path = data.getStringExtra("PATH");

                Intent intent = new Intent(activity, VideoConvertActivity.class);
                intent.putExtra("VIDEO_PATH", video_path);
                startActivity(intent);
            }

        }

    }

    /**
     * Renaming is refused while music plays, and the user is told to pause first.
     */
    private void showRenameDialog(final DownloadEntry entry) {
        if (PlayManager.getInstance(context).isPlaying()) {
            ToastFactory.showLongToast(context, "Pause the music before this");
            return;
        }

        // entry.name must contain a dot. For "song.mp3", ex is ".mp3" and the hint is "song", so
        // the user edits only the base name and the extension is added back.
        final String ex = entry.name.substring(entry.name.lastIndexOf("."), entry.name.length());

        LogUtils.i("ex===" + ex);

        String hint = entry.name.substring(0, entry.name.lastIndexOf("."));

        new MaterialDialog.Builder(activity)
                .backgroundColor(context.getResources().getColor(R.color.white))
                .title(R.string.rename)
                .titleColor(context.getResources().getColor(R.color.darkGray))
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .contentColor(context.getResources().getColor(R.color.darkGray))
                .positiveText(R.string.confirm)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        String fileName = dialog.getInputEditText().getText().toString();

                        // Names containing ':' or '/' are rejected, because '/' would place the
                        // file in another directory.
                        if (!fileName.contains(":") && !fileName.contains("/")) {

                            if (!StringUtils.isEmpty(fileName)) {
                                File sourceFile = new File(entry.path);
                                String absolutePath = sourceFile.getAbsolutePath();
                                // Keeps the source directory. For /dir/song.mp3 and input "new",
                                // newFile is /dir/new.mp3.
                                String filePath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
                                File newFile = new File(filePath + File.separator + fileName + ex);

                                // An existing target is never overwritten. If renameTo returns
                                // false, nothing is updated and no message is shown.
                                if (newFile.exists()) {
                                    ToastFactory.showLongToast(context, context.getString(R.string.file_already_exist));
                                } else if (sourceFile.renameTo(newFile)) {
                                    // Once the file is renamed, the entry's name and path are
                                    // updated and persisted before reloading, so the list reads
                                    // the renamed file.
                                    entry.name = newFile.getName();
                                    entry.path = newFile.getAbsolutePath();
                                    DownloadManager.getInstance(context).newOrUpdate(entry);
                                    fetchData();
                                }
                            }
                        } else {
                            ToastFactory.showLongToast(context, "Can not contains : or / ");
                        }

                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .alwaysCallInputCallback()
                .input(getResources().getString(R.string.input), hint, false, new MaterialDialog.InputCallback() {
                    // alwaysCallInputCallback makes this run on every edit, so the confirm button
                    // is disabled whenever the field is empty.
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        if (TextUtils.isEmpty(input)) {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        } else {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        }
                    }
                }).show();
    }

    /**
     * Asks for confirmation, then deletes the entry and reloads. The song is used only to check
     * whether it is the one now playing.
     */
    private void showDeleteDialog(final DownloadEntry entry, final Song song) {

        new MaterialDialog.Builder(activity)
                .title(R.string.prompt)
                .content("Are you sure you want to delete this music?")
                .positiveText(R.string.confirm)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // When the playing song is deleted, playback first moves to the next song.
                        if (song.equals(PlayManager.getInstance(context).getCurrentSong())) {
                            // The cast requires the host activity to be VideoManageActivity. If
                            // its service is null, the cancel step is skipped and playback still
                            // moves on.
                            DownloadService mService = ((VideoManageActivity) activity).getmService();
                            if (mService != null)
                                mService.cancelEntry(entry);
                            PlayManager.getInstance(context).next();
                        }

                        // The list is reloaded right after the delete call through fetchData.
                        DownloadManager.getInstance(context).deleteDownloadEntry(true, entry);
                        fetchData();
                    }
                })
                .negativeText(R.string.cancel)
                .show();

    }

    /**
     * Binds one DownloadEntry per row. Each row reads its Song from the fragment's songs list by
     * adapter position, so both lists must match in length and order.
     */
    class Adapter extends BaseQuickAdapter<DownloadEntry, BaseViewHolder> {

        private OnMoreClickLitener onMoreClickLitener;

        public Adapter(@LayoutRes int layoutResId, @Nullable List<DownloadEntry> data) {
            super(layoutResId, data);
        }

        public void setMoreClickLitener(OnMoreClickLitener onMoreClickLitener) {
            this.onMoreClickLitener = onMoreClickLitener;
        }

        /**
         * The listeners are set again each time a row is bound. The click handlers read
         * helper.getAdapterPosition() when clicked, not when bound, so they follow rows that have
         * moved.
         */
        @Override
        protected void convert(final BaseViewHolder helper, final DownloadEntry entry) {

            RelativeLayout root = (RelativeLayout) AdapterUtils.getAdapterView(helper.getConvertView(), R.id.root);
            ImageView img_video_more = (ImageView) AdapterUtils.getAdapterView(helper.getConvertView(), R.id.img_video_more);
            ImageView adapterView = (ImageView) AdapterUtils.getAdapterView(helper.getConvertView(), R.id.img);

            TextView video_name = (TextView) AdapterUtils.getAdapterView(helper.getConvertView(), R.id.video_name);
            TextView video_size = (TextView) AdapterUtils.getAdapterView(helper.getConvertView(), R.id.video_size);

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Starts playing the song that matches this row.
                    PlayManager.getInstance(context).dispatch(songs.get(helper.getAdapterPosition()), "item click");
                }
            });
            // Returning false leaves the long press unconsumed, so it has no effect of its own.
            root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });

            // The size field shows the matching song's formatted duration, not a file size.
            video_size.setText(MediaUtils.formatTime(songs.get(helper.getAdapterPosition()).getDuration()));

            video_name.setText(entry.name);

            img_video_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    LogUtils.i("posiion===" + helper.getLayoutPosition());

                    new ActionSheetDialog(activity).builder()
                            .setTitle(getResources().getString(R.string.more_operation))
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(true)
                            .addSheetItem(getResources().getString(R.string.rename), ActionSheetDialog.SheetItemColor.GRAY, new ActionSheetDialog.OnSheetItemClickListener() {

                                @Override
                                public void onClick(int which) {
                                    showRenameDialog(entry);
                                }
                            })
                            .addSheetItem(getString(R.string.delete),
                                    ActionSheetDialog.SheetItemColor.Red,
                                    new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            showDeleteDialog(entry, songs.get(helper.getAdapterPosition()));
                                        }
                                    })
                            .addSheetItem(getString(R.string.share), ActionSheetDialog.SheetItemColor.GRAY, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    try {
                                        // The authority is the package name plus ".fileprovider",
                                        // which must match a provider declared for this app. Any
                                        // exception, such as a path outside the provider's
                                        // configured roots, ends in a "Share failed" toast.
                                        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(entry.path));
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        // The read grant lets the receiving app open the content
                                        // URI without storage permission.
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                                        intent.setType("audio/*");
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        ToastFactory.showToast(context, "Share failed");
                                    }
                                }
                            })
                            .show();

                }
            });

        }
    }

    /**
     * Callback that takes the clicked view and its row position; the adapter keeps it through
     * setMoreClickLitener.
     */
    public interface OnMoreClickLitener {
        void onClick(View view, int position);
    }

}
