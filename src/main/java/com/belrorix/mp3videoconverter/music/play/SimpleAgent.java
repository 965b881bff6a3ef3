/*
 * Builds the playback notification PlayManager shows for a song. The title is the song's display
 * name, and the text reads "Playing" in STATE_STARTED and "Paused" in any other state. A tap
 * starts PlayDetailActivity in a new task. setOnlyAlertOnce keeps repeated updates of the
 * notification silent.
 */
package com.belrorix.mp3videoconverter.music.play;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belrorix.mp3videoconverter.R;
import com.belrorix.mp3videoconverter.music.activity.PlayDetailActivity;
import com.pelsanex.media.manager.PlayManager;
import com.pelsanex.media.model.Song;

/**
 * The notification of the playing song; a tap opens the now-playing screen.
 */
public class SimpleAgent implements PlayManager.NotificationAgent {

    @Override
    public Notification getNotification(Context context, PlayManager manager, int state, Song song) {
        Intent intent = new Intent(context, PlayDetailActivity.class);
        // NEW_TASK is needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across
        // notifications; FLAG_IMMUTABLE keeps other apps from altering its intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // "play" is the notification channel id; song must be non-null, since its name is read
        // without a check.
        return new NotificationCompat.Builder(context, "play")
                .setSmallIcon(R.drawable.media_notification)
                .setContentTitle(song.getDisplayName())
                .setContentText(state == PlayManager.STATE_STARTED ? "Playing" : "Paused")
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .build();
    }
}
