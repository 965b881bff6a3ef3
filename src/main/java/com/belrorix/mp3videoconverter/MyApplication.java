package com.belrorix.mp3videoconverter;

import android.app.Application;
import android.os.Environment;

import com.code.library.utils.LogUtils;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;

/**
 * Application: holds the FFmpeg instance and the app's folder on external storage.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    private FFmpeg ffmpeg;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // FFmpeg.getInstance masks getApplicationInfo().flags down to FLAG_DEBUGGABLE (its debug
        // check writes with &=); the flags are put back so the app's info stays as installed.
        int flags = getApplicationInfo().flags;
        ffmpeg = FFmpeg.getInstance(this);
        getApplicationInfo().flags = flags;
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    LogUtils.e("ffmpeg loadBinary failed");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            LogUtils.e("ffmpeg not supported: " + e.getMessage());
        } catch (LinkageError e) {
            // The CPU check uses a native helper that some hosts cannot load (UnsatisfiedLinkError;
            // NoClassDefFoundError once its class has failed to initialise).
            LogUtils.e("ffmpeg cpu check failed: " + e.getMessage());
        }
    }

    public FFmpeg getFfmpeg() {
        return ffmpeg;
    }

    public String getMP3_PATH() {
        return Environment.getExternalStorageDirectory() + "/MP3VideoConverter/MP3";
    }

    public void initDir() {
        File dir = new File(getMP3_PATH());
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
