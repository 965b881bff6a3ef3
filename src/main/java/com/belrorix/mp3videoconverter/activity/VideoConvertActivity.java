/*
 * Converts a chosen video's audio track into an MP3 or AAC file with ffmpeg and records the result
 * as a completed music entry. initialize reads the starting path from the VIDEO_PATH extra,
 * initView fills the screen from it, and onClick routes the buttons: pick another video (returned
 * through onActivityResult), rename, choose format or bitrate, or convert. Convert first checks
 * DownloadManager for the same name, then convert reads the video's metadata, builds ffmpeg
 * arguments from the screen's values and runs them while ConvertDialog shows the percentage
 * getProgress derives. videoLengthInSec carries the duration from convert to getProgress.
 */
package com.belrorix.mp3videoconverter.activity;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.code.library.activity.BaseActivity;
import com.code.library.toast.ToastFactory;
import com.code.library.utils.FileUtil;
import com.code.library.utils.LogUtils;
import com.code.library.utils.SharedConfig;
import com.code.library.utils.StringUtils;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.belrorix.mp3videoconverter.AppConfig;
import com.belrorix.mp3videoconverter.AppConstant;
import com.belrorix.mp3videoconverter.MyApplication;
import com.belrorix.mp3videoconverter.R;
import com.belrorix.mp3videoconverter.dialog.ConvertDialog;
import com.norvevex.downloader.DownloadConfig;
import com.norvevex.downloader.DownloadManager;
import com.norvevex.downloader.entities.DownloadEntry;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 视频编辑
 */
public class VideoConvertActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Path of the video to convert; starts from the VIDEO_PATH extra and is replaced by
     * onActivityResult when another video is picked.
     */
    private String video_path;
    private File video_file;
    private TextView text_videopath;
    private TextView text_videoname;
    private TextView text_format;
    private TextView text_bit;
    /**
     * Bitrate choices passed to ffmpeg's -b:a; index 0, 128k, is the default shown on open.
     */
    private String[] bits = new String[]{"128k", "256k", "192k"};
    /**
     * Format choices; index 0 (MP3) selects the MP3 settings in both the format dialog and
     * convert, and any other choice uses AAC.
     */
    private String[] formats = new String[]{"MP3", "AAC"};
    /**
     * Holds the output extension that is appended to the name for both the duplicate check and the
     * output file; the format dialog switches it between AppConfig.MP3 and AppConfig.M4A.
     */
    private TextView text_endstr;

    @Override
    protected void initialize() {
        setContentView(R.layout.activity_video_convert);
        video_path = getIntent().getStringExtra("VIDEO_PATH");
        // video_file is kept in step with video_path; its name fills the name field and its
        // absolute path is stored in the converted entry.
        video_file = new File(video_path);
    }

    @Override
    protected void initView() {
        getTitleBar();
        titleBack.setOnClickListener(this);
        titleText.setText("Convert");
        titleAction.setVisibility(View.GONE);

        findViewById(R.id.btn_select).setOnClickListener(this);
        findViewById(R.id.btn_changename).setOnClickListener(this);
        findViewById(R.id.text_bit).setOnClickListener(this);
        findViewById(R.id.btn_convert).setOnClickListener(this);
        text_endstr = (TextView) findViewById(R.id.text_endstr);
        text_videopath = (TextView) findViewById(R.id.text_videopath);
        text_videoname = (TextView) findViewById(R.id.text_videoname);
        text_format = (TextView) findViewById(R.id.text_format);
        text_format.setOnClickListener(this);
        text_bit = (TextView) findViewById(R.id.text_bit);

        text_videopath.setText(video_path);
        text_bit.setText(bits[0]);
        text_format.setText(formats[0]);
        // The editable name starts as the video's file name without its extension, e.g. clip.mp4
        // gives clip.
        text_videoname.setText(FileUtil.getFileNameNoEx(video_file.getName()));

        // The ad block runs only while the ISCOMMITER flag is false, which is also the value when
        // it was never saved.
        boolean isCommit = SharedConfig.getInstance(activity).readBoolean("ISCOMMITER", false);
        if (!isCommit){
            final LinearLayout ad_linear = (LinearLayout) findViewById(R.id.ad_linear);
            final NativeExpressAdView adView = new NativeExpressAdView(context);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 90));

            // I set my parameters for the request and build it
            AdRequest request = new AdRequest.Builder()
                    .build();

            adView.loadAd(request);
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The view is added only after it has loaded, and only while it has no parent,
                    // because adding a view that already has a parent throws if onAdLoaded fires
                    // again.
                    if (adView.getParent() == null) {
                        ad_linear.addView(adView);
                    }
                }
            });
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_convert:
                // This is the name checked for duplicates, e.g. "clip" and ".mp3" become
                // "clip.mp3".
                String name = text_videoname.getText().toString() + text_endstr.getText().toString();
                LogUtils.i("name===" + name);
                // A converted file of the same name already recorded by DownloadManager blocks the
                // conversion.
                boolean isContainName = DownloadManager.getInstance(context).isContainName(name);
                LogUtils.i("isContainName===" + isContainName);
                if (isContainName) {
                    ToastFactory.showLongToast(context, "Music already Converted! Go to the music list to find");
                } else {
                    convert();
                }
                break;
            case R.id.title_back:
                finish();
                break;
            case R.id.btn_select:
                Intent intent = new Intent(activity, SelectVideoActivity.class);
                // The chosen video comes back in onActivityResult under the same request code.
                startActivityForResult(intent, AppConstant.REQUEST_CODE.SELECT_VIDEO);
                break;
            case R.id.btn_changename:
                showRenameDialog(text_videoname.getText().toString());
                break;
            case R.id.text_format:
                new MaterialDialog.Builder(this)
                        .items(formats)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                text_format.setText(text);
                                // Position 0 is MP3: the bitrate can be chosen and the extension
                                // becomes AppConfig.MP3. AAC disables the bitrate field and
                                // switches the extension to AppConfig.M4A; the value the field
                                // last held still goes into the AAC command.
                                if (position == 0) {
                                    text_bit.setEnabled(true);
                                    text_endstr.setText(AppConfig.MP3);
                                } else {
                                    text_bit.setEnabled(false);
                                    text_endstr.setText(AppConfig.M4A);
                                }
                            }
                        })
                        .show();
                break;
            case R.id.text_bit:
                new MaterialDialog.Builder(this)
                        .items(bits)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                text_bit.setText(text);
                            }
                        })
                        .show();
                break;


        }
    }

    /**
     * 转换
     */
    private ConvertDialog dialog;
    /**
     * Checks the path, reads the video's audio flag and duration, and starts ffmpeg only when the
     * video has audio lasting at least one whole second. Progress, cancel, success and failure are
     * handled through ConvertDialog and the callbacks registered here.
     */
    private void convert() {
        if (TextUtils.isEmpty(video_path)) {
            ToastFactory.showToast(context, "The video path can not be empty");
            return;
        }
        String mp3_name = null;
        String format = text_format.getText().toString();
        // The output bears the name the screen shows: text_videoname with text_endstr's
        // extension, e.g. "clip" and ".mp3" give "clip.mp3", as the duplicate check names it.
        mp3_name = text_videoname.getText().toString() + text_endstr.getText().toString();

        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // The retriever is released right after the two values are read; both are kept as strings.
        mmr.setDataSource(video_path);
        String hasAudio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtils.i("hasAudio===" + hasAudio);
        LogUtils.i("duration===" + duration);
        // The retriever reports "yes" for the audio flag; null or any other value takes the else
        // branch and shows a toast.
        if (!TextUtils.isEmpty(hasAudio) && hasAudio.equals("yes")) {
            // Duration comes in milliseconds and toSeconds truncates, so 1500 ms gives 1 and
            // anything under 1000 ms gives 0, which is rejected below; a positive value also keeps
            // getProgress from dividing by zero.
            videoLengthInSec = TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(duration));
            LogUtils.i("videoLengthInSec===" + videoLengthInSec);
            if (videoLengthInSec <= 0) {
                ToastFactory.showLongToast(context, "This video does not contain audio");
                return;
            }
            // The output goes into the application's MP3 folder under the name shown on screen.
            final String mp3_file = MyApplication.getInstance().getMP3_PATH() + File.separator + mp3_name;
            final String[] complexCommand;
            // Both commands overwrite an existing output (-y), drop the video stream (-vn) and
            // resample to 44100 Hz stereo at the chosen bitrate; the MP3 one forces the mp3 muxer,
            // the other encodes with the aac codec.
            if (!TextUtils.isEmpty(format) && format.equals(formats[0])) {
                complexCommand = new String[]{"-threads", "4", "-y", "-i", video_path, "-vn", "-ar", "44100", "-ac", "2", "-b:a", text_bit.getText().toString(), "-f", "mp3", mp3_file};
            } else {
                complexCommand = new String[]{"-threads", "4", "-y", "-i", video_path, "-vn", "-ar", "44100", "-ac", "2", "-b:a", text_bit.getText().toString(), "-c:a", "aac", mp3_file};
            }
            // Final copy so the anonymous handler can use the name.
            final String finalMp3_name = mp3_name;
            try {
                dialog = new ConvertDialog(context);
                // Cancel closes the dialog and kills the running ffmpeg process.
                dialog.setOnbtnConverClick(new ConvertDialog.OnbtnConverClick() {
                    @Override
                    public void Onclick(Dialog p) {
                        // 取消
                        p.dismiss();
                        MyApplication.getInstance().getFfmpeg().killRunningProcesses();
                    }
                });
                dialog.Myshow();
                MyApplication.getInstance().getFfmpeg().execute(complexCommand, new FFmpegExecuteResponseHandler() {
                    @Override
                    public void onSuccess(String message) {
                        // The finished file is stored as a completed DownloadEntry of type
                        // AppConfig.MUSIC whose source is the video's absolute path, so it is
                        // recorded alongside the downloads.
                        DownloadEntry newEntry = new DownloadEntry("", video_file.getAbsolutePath(), DownloadConfig.getConfig().getDownloadPath(finalMp3_name), finalMp3_name, false, false, AppConfig.MUSIC);
                        newEntry.status = DownloadEntry.DownloadStatus.completed;
                        newEntry.isChecked = false;
                        // Total and current length are both the output file's size cast to int,
                        // which marks the entry as fully done.
                        newEntry.totalLength = (int)(new File(mp3_file).length());
                        newEntry.currentLength = (int)(new File(mp3_file).length());
                        DownloadManager.getInstance(context).newOrUpdate(newEntry);
                        context.sendBroadcast(new Intent("DOWNLOAD_COMPLETE"));
                        ToastFactory.showLongToast(context, "Convert Success");
                        dialog.dismiss();
                        // If ffmpeg still reports a running command, it is killed before
                        // VideoManageActivity opens; this activity then finishes so Back does not
                        // return to it.
                        if (MyApplication.getInstance().getFfmpeg().isFFmpegCommandRunning()) {
                            MyApplication.getInstance().getFfmpeg().killRunningProcesses();
                            System.gc();
                        }
                        startActivity(new Intent(activity, VideoManageActivity.class));

                        finish();
                    }

                    @Override
                    public void onProgress(String message) {
                        // Each ffmpeg output line is turned into a percentage; lines without
                        // progress show 0%.
                        dialog.settext(String.valueOf(getProgress(message)) + "%");
                        LogUtils.i("onProgress===" + message);
                    }

                    @Override
                    public void onFailure(String message) {
                        LogUtils.i("onFailure===" + message);
                        // On failure only the dialog closes; the screen stays so the user can
                        // change settings and retry.
                        dialog.dismiss();
                        ToastFactory.showLongToast(context, "Convert Failed");
                    }

                    @Override
                    public void onStart() {
                        LogUtils.i("onStart");
                    }

                    @Override
                    public void onFinish() {
                        LogUtils.i("onFinish");
                    }
                });
            } catch (FFmpegCommandAlreadyRunningException e) {
                // Thrown when another ffmpeg command is still running: nothing converts, so the
                // dialog just shown is closed.
                LogUtils.e("e===" + e.getMessage());
                dialog.dismiss();
            }

        } else {
            ToastFactory.showLongToast(context, "This video does not contain audio");
        }

    }

    /**
     * The capture is hours, minutes and whole seconds. For "time=00:01:30.50" it captures
     * "00:01:30", so the fractional part never reaches parseLong. "time=N/A", as ffmpeg prints
     * before the first timestamp, does not match.
     */
    Pattern pattern = Pattern.compile("time=(\\d+:\\d+:\\d+)");

    /**
     * Whole-second duration of the video being converted, set by convert before ffmpeg starts and
     * used as the divisor in getProgress.
     */
    long videoLengthInSec;

    /**
     * Reads ffmpeg's elapsed time from a progress line and scales it by videoLengthInSec. Only
     * lines containing speed are parsed; e.g. time=00:01:30 with a 180-second video gives (0*3600
     * + 1*60 + 30) * 100 / 180 = 50. A line without a match returns 0, and integer division rounds
     * down.
     */
    private long getProgress(String s) {
        long percent = 0;
        if (s.contains("speed")) {
            Matcher matcher = pattern.matcher(s);
            if (!matcher.find()) {
                return percent;
            }
            String[] arrayTime = String.valueOf(matcher.group(1)).split(":");
            long currentTime = TimeUnit.HOURS.toSeconds(Long.parseLong(arrayTime[0]))
                    + TimeUnit.MINUTES.toSeconds(Long.parseLong(arrayTime[1]))
                    + Long.parseLong(arrayTime[2]);
            percent = currentTime * 100 / videoLengthInSec;
            LogUtils.i("percent==" + percent);
        }
        return percent;

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result of SelectVideoActivity carries the new path in the PATH extra.
        if (resultCode == RESULT_OK && requestCode == AppConstant.REQUEST_CODE.SELECT_VIDEO) {
            // Only the path and name change here; format, bitrate and extension stay as they were.
            video_path = data.getStringExtra("PATH");
            video_file = new File(video_path);
            text_videopath.setText(video_path);
            text_videoname.setText(FileUtil.getFileNameNoEx(video_file.getName()));
            final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(video_path);
            String hasAudio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            LogUtils.i("hasAudio===" + hasAudio);
            // A video without audio only gets a warning; the path is kept, and convert rejects it
            // again when asked to convert.
            if (TextUtils.isEmpty(hasAudio) || !hasAudio.equals("yes")) {
                ToastFactory.showLongToast(context, "This video is no audio");
            }

        }
    }


    private boolean isNameCanConvert(String name) {
        if (text_format.getText().toString().equals(formats[0])) {
            return !TextUtils.isEmpty(name) && name.endsWith(AppConfig.MP3);
        }
        if (text_format.getText().toString().equals(formats[1])) {
            return !TextUtils.isEmpty(name) && name.endsWith(AppConfig.M4A);
        }
        return false;
    }


    /**
     * Edits the base name without its extension. On Confirm the new name is taken only if it is
     * non-empty and the name plus AppConfig.MP3 is not already recorded by DownloadManager;
     * otherwise a file-exists toast shows.
     */
    private void showRenameDialog(String video_name) {
        new MaterialDialog.Builder(activity)
                .backgroundColor(context.getResources().getColor(R.color.white))
                .title(R.string.rename)
                .titleColor(context.getResources().getColor(R.color.darkGray))
                .inputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME|InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .contentColor(context.getResources().getColor(R.color.darkGray))
                .positiveText(R.string.confirm)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String fileName = dialog.getInputEditText().getText().toString();
                        boolean isContainName = DownloadManager.getInstance(context).isContainName(fileName + AppConfig.MP3);
                        if (!StringUtils.isEmpty(fileName) && !isContainName) {
                            text_videoname.setText(fileName);
                        } else {
                            ToastFactory.showLongToast(context, context.getString(R.string.file_already_exist));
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
                .input(getResources().getString(R.string.input), video_name, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // With alwaysCallInputCallback this runs on every change, so Confirm is
                        // disabled exactly while the field is empty.
                        if (TextUtils.isEmpty(input)) {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        } else {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        }
                    }
                })
                .show();
    }


}
