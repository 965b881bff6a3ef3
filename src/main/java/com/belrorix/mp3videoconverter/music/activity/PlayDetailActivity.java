/*
 * Shows the song PlayManager currently holds, its elapsed time and progress, and offers previous,
 * next, play/pause and a play-mode switch. The screen registers with the shared PlayManager on
 * resume and unregisters on pause, so updates arrive only while it is visible. onResume also
 * redraws from the manager's current song and rule. The play mode cycles list loop, single loop,
 * random and back to list loop. Each new mode is applied to the manager and saved as an index
 * under "rule" in the SharedPreferences named after the package.
 */
package com.belrorix.mp3videoconverter.music.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorix.mp3videoconverter.R;
import com.belrorix.mp3videoconverter.widjet.ProgressBar;
import com.code.library.activity.BaseActivity;
import com.pelsanex.media.manager.PlayManager;
import com.pelsanex.media.manager.ruler.Rule;
import com.pelsanex.media.manager.ruler.Rulers;
import com.pelsanex.media.model.Album;
import com.pelsanex.media.model.Song;
import com.pelsanex.media.model.SongAndDownloadEntry;
import com.pelsanex.media.utils.MediaUtils;

import java.util.List;

/**
 * The now-playing screen: the current song, its progress, play/pause, previous, next and the play mode.
 */
public class PlayDetailActivity extends BaseActivity implements View.OnClickListener, PlayManager.Callback, PlayManager.ProgressCallback {

    /**
     * RULES and RULE_NAMES are parallel, so index i of one matches index i of the other; ruleId
     * maps a rule back to that index.
     */
    private static final Rule[] RULES = {Rulers.RULER_LIST_LOOP, Rulers.RULER_SINGLE_LOOP, Rulers.RULER_RANDOM};
    private static final int[] RULE_NAMES = {R.string.media_mode_list_loop, R.string.media_mode_single_loop, R.string.media_mode_random};

    private TextView nameTv, timeTv, modeTv;
    private ProgressBar progressBar;
    private ImageView playPauseIv;

    @Override
    protected void initialize() {
        setContentView(R.layout.activity_play_detail);
    }

    @Override
    protected void initView() {
        nameTv = (TextView) findViewById(R.id.play_detail_name);
        timeTv = (TextView) findViewById(R.id.play_detail_time);
        modeTv = (TextView) findViewById(R.id.play_detail_mode);
        progressBar = (ProgressBar) findViewById(R.id.play_detail_progress);
        playPauseIv = (ImageView) findViewById(R.id.play_detail_play_pause);

        findViewById(R.id.play_detail_back).setOnClickListener(this);
        findViewById(R.id.play_detail_previous).setOnClickListener(this);
        findViewById(R.id.play_detail_next).setOnClickListener(this);
        playPauseIv.setOnClickListener(this);
        modeTv.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Callbacks are not delivered while paused, so the screen is refreshed here from the
        // manager's current song and rule.
        PlayManager manager = PlayManager.getInstance(context);
        manager.registerCallback(this);
        manager.registerProgressCallback(this);
        showSong(manager.getCurrentSong());
        modeTv.setText(RULE_NAMES[ruleId(manager.getRule())]);
    }

    @Override
    protected void onPause() {
        // Unregisters both callbacks registered in onResume, so the manager stops calling back
        // into a hidden screen.
        super.onPause();
        PlayManager.getInstance(context).unregisterCallback(this);
        PlayManager.getInstance(context).unregisterProgressCallback(this);
    }

    @Override
    public void onClick(View v) {
        PlayManager manager = PlayManager.getInstance(context);
        int id = v.getId();
        if (id == R.id.play_detail_back) {
            finish();
        } else if (id == R.id.play_detail_previous) {
            manager.previous();
        } else if (id == R.id.play_detail_next) {
            manager.next();
        } else if (id == R.id.play_detail_play_pause) {
            // The icon is not changed here; onPlayStateChanged sets it from isPlaying().
            manager.dispatch();
        } else if (id == R.id.play_detail_mode) {
            // From single loop (1) the next index is 2, random; from random (2), (2 + 1) % 3 = 0
            // wraps back to list loop.
            int next = (ruleId(manager.getRule()) + 1) % RULES.length;
            manager.setRule(RULES[next]);
            // Stored as the index into RULES; apply writes to disk asynchronously.
            getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putInt("rule", next).apply();
            modeTv.setText(RULE_NAMES[next]);
        }
    }

    /**
     * Any rule other than single loop or random, including null, maps to 0, list loop.
     */
    private int ruleId(Rule rule) {
        if (rule == Rulers.RULER_SINGLE_LOOP) return 1;
        if (rule == Rulers.RULER_RANDOM) return 2;
        return 0;
    }

    /**
     * A null song clears the name and shows a zero duration; progress restarts at 0 until the next
     * onProgress.
     */
    private void showSong(Song song) {
        nameTv.setText(song != null ? song.getDisplayName() : "");
        int duration = song != null ? song.getDuration() : 0;
        timeTv.setText(MediaUtils.formatTime(0) + " / " + MediaUtils.formatTime(duration));
        progressBar.setProgress(0);
        playPauseIv.setSelected(PlayManager.getInstance(context).isPlaying());
    }

    @Override
    public void onPlayStateChanged(int state, Song song) {
        // A newly initialized song redraws the whole screen; any other state refreshes only the
        // name and the play/pause icon.
        if (state == PlayManager.STATE_INITIALIZED) {
            showSong(song);
        } else {
            if (song != null) nameTv.setText(song.getDisplayName());
            playPauseIv.setSelected(PlayManager.getInstance(context).isPlaying());
        }
    }

    @Override
    public void onProgress(int progress, int duration) {
        // The bar's max follows the song's duration and is set before the progress, so the new
        // value is drawn against the right max.
        if (progressBar.getMax() != duration) progressBar.setMax(duration);
        progressBar.setProgress(progress);
        timeTv.setText(MediaUtils.formatTime(progress) + " / " + MediaUtils.formatTime(duration));
    }

    @Override
    public void onPlayRuleChanged(Rule rule) {
        modeTv.setText(RULE_NAMES[ruleId(rule)]);
    }

    /**
     * List, album and shutdown events do not change this screen.
     */
    @Override
    public void onPlayListPrepared(List<Song> songs) {
    }

    @Override
    public void onPlayListPrepared(SongAndDownloadEntry songAndDownloadEntry) {
    }

    @Override
    public void onAlbumListPrepared(List<Album> albums) {
    }

    @Override
    public void onShutdown() {
    }
}
