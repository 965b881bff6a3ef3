/*
 * Keeps one PlayManager per application context, driving one lazily created MediaPlayer through a
 * synchronous prepare and start. Every state change goes through setState, which records the
 * state, stops or restarts a once-a-second progress poll, tells the registered Callbacks and
 * refreshes the notification. The play list comes from getTotalListAsync, which reads completed
 * music downloads on a background thread and hands the result back on the main thread. next,
 * previous and the completion listener ask the current Rule to pick a Song from that list. release
 * frees the player, and a later play builds a new one.
 */
package com.pelsanex.media.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.code.library.utils.LogUtils;
import com.norvevex.downloader.DownloadManager;
import com.norvevex.downloader.entities.DownloadEntry;
import com.pelsanex.media.manager.ruler.Rule;
import com.pelsanex.media.manager.ruler.Rulers;
import com.pelsanex.media.model.Album;
import com.pelsanex.media.model.Song;
import com.pelsanex.media.model.SongAndDownloadEntry;
import com.pelsanex.media.receiver.RemoteControlReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays Songs with one MediaPlayer and reports states, progress and the play list on the main thread.
 */
public class PlayManager {

    /**
     * Values passed to onPlayStateChanged and to the notification agent. Only STARTED and PAUSED
     * let dispatch() toggle in place.
     */
    public static final int STATE_ERROR = -1, STATE_IDLE = 0, STATE_INITIALIZED = 1, STATE_PREPARING = 2,
            STATE_PREPARED = 3, STATE_STARTED = 4, STATE_PAUSED = 5, STATE_STOPPED = 6,
            STATE_COMPLETED = 7, STATE_RELEASED = 8;

    /**
     * One id, so each update replaces the shown notification and release cancels it.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * The channel is created on first use in updateNotification, on API 26 and later.
     */
    private static final String CHANNEL_ID = "play";

    private static PlayManager sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mPlayer;
    private Song mSong;
    /**
     * Changed only through setState, so every change also reaches callbacks and the notification.
     */
    private int mState = STATE_IDLE;
    /**
     * Replaced, not mutated, when getTotalListAsync finishes; until then the Rule chooses from an
     * empty list.
     */
    private List<Song> mTotalList = new ArrayList<>();
    private Rule mRule = Rulers.RULER_LIST_LOOP;
    private NotificationAgent mNotificationAgent;
    /**
     * Each dispatch loop iterates a copy, so a callback may register or unregister during its own
     * call.
     */
    private final List<Callback> mCallbacks = new ArrayList<>();
    private final List<ProgressCallback> mProgressCallbacks = new ArrayList<>();

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // The chain stops once playback leaves STARTED or the player is released.
            if (mPlayer == null || mState != STATE_STARTED) return;
            int progress = mPlayer.getCurrentPosition();
            int duration = mPlayer.getDuration();
            for (ProgressCallback callback : new ArrayList<>(mProgressCallbacks)) {
                callback.onProgress(progress, duration);
            }
            // Rescheduled only from here and from setState(STATE_STARTED), which first removes any
            // pending copy, so at most one chain runs.
            mHandler.postDelayed(this, 1000);
        }
    };

    public static synchronized PlayManager getInstance(Context context) {
        // A new application (a new test run in the same process) gets a new manager.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new PlayManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private PlayManager(Context context) {
        mContext = context;
    }

    /** Play/pause the current song. */
    public void dispatch() {
        // Toggles only from STARTED or PAUSED. In any other state, such as COMPLETED, STOPPED or
        // ERROR, the current song plays again from the start; with no song, nothing happens.
        if (mPlayer != null && mState == STATE_STARTED) {
            mPlayer.pause();
            setState(STATE_PAUSED);
        } else if (mPlayer != null && mState == STATE_PAUSED) {
            mPlayer.start();
            setState(STATE_STARTED);
        } else if (mSong != null) {
            play(mSong);
        }
    }

    public void dispatch(Song song, String by) {
        // by serves only this log line.
        LogUtils.i("dispatch " + (song == null ? null : song.getPath()) + " by " + by);
        if (song == null) return;
        // The same song, by Song.equals, while started or paused toggles; any other song, or the
        // same one in another state, restarts playback.
        if (song.equals(mSong) && (mState == STATE_STARTED || mState == STATE_PAUSED)) {
            dispatch();
        } else {
            play(song);
        }
    }

    public void previous() {
        // Passes true where the completion listener passes false. A null from the Rule leaves
        // playback as it is.
        Song song = rule().previous(mSong, mTotalList, true);
        if (song != null) play(song);
    }

    public void next() {
        Song song = rule().next(mSong, mTotalList, true);
        if (song != null) play(song);
    }

    public void stop() {
        if (mPlayer == null) return;
        try {
            // An IllegalStateException from a player that cannot stop in its current state is only
            // logged, and the state still becomes STOPPED.
            mPlayer.stop();
        } catch (IllegalStateException e) {
            LogUtils.i("stop: " + e);
        }
        setState(STATE_STOPPED);
    }

    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            // Clearing the field makes the next play build a fresh player and register the
            // media-button receiver again.
            mPlayer = null;
            audioManager().unregisterMediaButtonEventReceiver(mediaButtonReceiver());
        }
        // STATE_RELEASED makes updateNotification cancel the notification even with no song or
        // agent.
        setState(STATE_RELEASED);
        for (Callback callback : new ArrayList<>(mCallbacks)) {
            callback.onShutdown();
        }
    }

    public Song getCurrentSong() {
        return mSong;
    }

    public void setmSong(Song song) {
        // Sets the song without playing it. When nothing is started or paused, a later dispatch()
        // plays it.
        mSong = song;
    }

    public boolean isPlaying() {
        return mPlayer != null && mState == STATE_STARTED;
    }

    /** Loads the completed music entries (newest first) and their Songs, index-aligned. */
    public void getTotalListAsync(final Callback callback) {
        // Resolved on the calling thread; the query itself runs on the new thread.
        final DownloadManager downloadManager = DownloadManager.getInstance(mContext);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<DownloadEntry> entries = downloadManager.queryAllCompletedEntriesByMusic();
                // Stored rows come oldest first by rowid, so reversing puts the newest download
                // first.
                Collections.reverse(entries);
                final List<Song> songs = new ArrayList<>();
                for (DownloadEntry entry : entries) {
                    // Extracting the duration opens each file on this background thread; an
                    // unreadable file gets duration 0.
                    songs.add(new Song(entry.path, entry.name, readDuration(entry.path)));
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Assigned on the main thread, replacing the list the Rule chooses from.
                        // songs and entries stay index-aligned, so songs[2] plays entries[2].path.
                        mTotalList = songs;
                        callback.onPlayListPrepared(new SongAndDownloadEntry(songs, entries));
                    }
                });
            }
        }).start();
    }

    public void registerCallback(Callback callback) {
        // Duplicates, as judged by the callback's equals, are ignored.
        if (!mCallbacks.contains(callback)) mCallbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    public void registerProgressCallback(ProgressCallback callback) {
        if (!mProgressCallbacks.contains(callback)) mProgressCallbacks.add(callback);
    }

    public void unregisterProgressCallback(ProgressCallback callback) {
        mProgressCallbacks.remove(callback);
    }

    public void setRule(Rule rule) {
        // Callbacks hear the new rule at once. A null rule is passed on as it is, and rule() then
        // falls back to list loop while getRule returns null.
        mRule = rule;
        for (Callback callback : new ArrayList<>(mCallbacks)) {
            callback.onPlayRuleChanged(rule);
        }
    }

    public Rule getRule() {
        return mRule;
    }

    public void setNotificationAgent(NotificationAgent agent) {
        mNotificationAgent = agent;
    }

    private Rule rule() {
        return mRule != null ? mRule : Rulers.RULER_LIST_LOOP;
    }

    private void play(Song song) {
        mSong = song;
        // The player and its listeners are created once; later songs only reset the existing
        // player.
        if (mPlayer == null) {
            // On a phone the system hands media buttons only to a registered receiver.
            audioManager().registerMediaButtonEventReceiver(mediaButtonReceiver());
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setState(STATE_COMPLETED);
                    // Passes false for the automatic advance. A null from the Rule ends playback
                    // in COMPLETED.
                    Song next = rule().next(mSong, mTotalList, false);
                    if (next != null) play(next);
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtils.e("MediaPlayer error " + what + " " + extra);
                    setState(STATE_ERROR);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
        } else {
            // reset returns the used player to idle, which setDataSource requires.
            mPlayer.reset();
        }
        try {
            mPlayer.setDataSource(song.getPath());
            // INITIALIZED is reported before the blocking prepare, so callbacks see it even when
            // preparation then fails.
            setState(STATE_INITIALIZED);
            // Synchronous prepare: start follows only once the file is ready, and the calling
            // thread waits for it.
            mPlayer.prepare();
            mPlayer.start();
            setState(STATE_STARTED);
        } catch (Exception e) {
            // Any failure, from a bad path to an invalid player state, ends in ERROR. mSong stays
            // set, so dispatch() retries the same song.
            LogUtils.e("play " + song.getPath() + ": " + e);
            setState(STATE_ERROR);
        }
    }

    private AudioManager audioManager() {
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    private ComponentName mediaButtonReceiver() {
        return new ComponentName(mContext, RemoteControlReceiver.class);
    }

    private void setState(int state) {
        mState = state;
        // Every change clears the pending progress tick, and only STARTED posts a new one, so
        // ticks stop in every other state.
        mHandler.removeCallbacks(mProgressRunnable);
        if (state == STATE_STARTED) mHandler.post(mProgressRunnable);
        for (Callback callback : new ArrayList<>(mCallbacks)) {
            callback.onPlayStateChanged(state, mSong);
        }
        updateNotification(state);
    }

    private void updateNotification(int state) {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (state == STATE_RELEASED) {
            nm.cancel(NOTIFICATION_ID);
            return;
        }
        // With no agent or no song, no notification is posted, and any earlier one stays shown.
        if (mNotificationAgent == null || mSong == null) return;
        // Created once, only on API 26 and later, where a notification needs a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Play", NotificationManager.IMPORTANCE_LOW));
        }
        nm.notify(NOTIFICATION_ID, mNotificationAgent.getNotification(mContext, this, state, mSong));
    }

    /**
     * Returns the duration in milliseconds from the file's metadata, or 0 when the file cannot be
     * read or has no duration.
     */
    private static int readDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int duration = 0;
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (value != null) duration = Integer.parseInt(value);
        } catch (Exception e) {
            LogUtils.e("duration of " + path + ": " + e);
        }
        // The release has its own try, so a failure there cannot discard a duration already read.
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
        return duration;
    }

    /**
     * Methods run on whichever thread triggers them, such as the caller of play or the player's
     * completion and error listeners. The play-list result is the exception: it is posted to the
     * main thread.
     */
    public interface Callback {
        void onPlayListPrepared(List<Song> songs);

        void onPlayListPrepared(SongAndDownloadEntry songAndDownloadEntry);

        void onAlbumListPrepared(List<Album> albums);

        void onPlayStateChanged(int state, Song song);

        void onShutdown();

        void onPlayRuleChanged(Rule rule);
    }

    public interface ProgressCallback {
        void onProgress(int progress, int duration);
    }

    public interface NotificationAgent {
        Notification getNotification(Context context, PlayManager manager, int state, Song song);
    }
}
