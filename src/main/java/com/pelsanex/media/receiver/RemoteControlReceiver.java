/*
 * Turns media-button broadcasts into PlayManager calls. The KeyEvent carried in EXTRA_KEY_EVENT is
 * read, and only its key-up action triggers previous, next, play/pause dispatch or stop. A press
 * sends both a down and an up event, so each press acts once.
 */
package com.pelsanex.media.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.pelsanex.media.manager.PlayManager;

public class RemoteControlReceiver extends BroadcastReceiver {

    private static final String TAG = RemoteControlReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logs the action and the whole intent at verbose level for every broadcast received.
        Log.v(TAG, "onReceive "+intent.getAction()+" "+intent.toString());

        Bundle extras = intent.getExtras();
        extras.keySet();

        KeyEvent event = (KeyEvent) extras.getParcelable(Intent.EXTRA_KEY_EVENT);
        if(event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    PlayManager.getInstance(context).previous();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    PlayManager.getInstance(context).next();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    PlayManager.getInstance(context).dispatch();
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    // Stop runs before release; the other keys leave PlayManager unreleased.
                    PlayManager.getInstance(context).stop();
                    PlayManager.getInstance(context).release();
                    break;
                default:
                    break;
            }
        }

    }
}
