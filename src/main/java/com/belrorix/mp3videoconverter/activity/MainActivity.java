/*
 * Home screen: initView wires three buttons and the settings icon to this class's onClick, starts
 * a native ad load, and may show a rate-the-app dialog, while initData asks for write access to
 * external storage. Permission results come back through onRequestPermissionsResult, which hands
 * them to MPermissions; the generated MainActivity$$PermissionProxy then calls
 * requestSdcardSuccess or requestSdcardFailed. Picking a video returns through onActivityResult,
 * which forwards the chosen path to the conversion screen. initView's findViewById calls depend on
 * the layout set in initialize having been applied first.
 */
package com.belrorix.mp3videoconverter.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.code.library.activity.BaseActivity;
import com.code.library.utils.CommandAppUtil;
import com.code.library.utils.LogUtils;
import com.code.library.utils.SharedConfig;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.belrorix.mp3videoconverter.AppConstant;
import com.belrorix.mp3videoconverter.MyApplication;
import com.belrorix.mp3videoconverter.R;
import com.norvevex.downloader.DownloadManager;
import com.norvevex.downloader.entities.DownloadEntry;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Rating counter read from SharedConfig in initView and written back incremented, so it counts
     * launches that meet the download condition.
     */
    private int comment_index;

    @Override
    protected void initialize() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void initView() {
        findViewById(R.id.btn_video_mp3).setOnClickListener(this);
        findViewById(R.id.btn_song_download).setOnClickListener(this);
        findViewById(R.id.btn_files).setOnClickListener(this);
        findViewById(R.id.img_setting).setOnClickListener(this);
        final LinearLayout ad_linear= (LinearLayout) findViewById(R.id.ad_linear);
        final NativeExpressAdView adView = new NativeExpressAdView(context);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // FULL_WIDTH stretches the ad across its container; 320 is the height in dp.
        adView.setAdSize(new AdSize(AdSize.FULL_WIDTH,320));
        AdRequest adRequest=new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // the ad view is only added to the layout once an ad has loaded
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // onAdLoaded can fire again when the ad refreshes, and adding a view that already
                // has a parent throws IllegalStateException, so this check keeps it to a single
                // add.
                if (adView.getParent() == null) {
                    ad_linear.addView(adView);
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                LogUtils.i("errorcode==="+i);
            }
        });
        boolean isCommit = SharedConfig.getInstance(activity).readBoolean(AppConstant.KEY.ISCOMMITER, false);
        boolean isCommiterNew = SharedConfig.getInstance(activity).readBoolean(AppConstant.KEY.ISCOMMITERNEW, false);
        // If either flag is true, the prompt logic is skipped entirely, counter included.
        if (!isCommit&&!isCommiterNew) {
            List<DownloadEntry> completedEntries = DownloadManager.getInstance(context).queryAllCompletedEntries();
            // At least three completed downloads are required before the counter moves at all.
            if (completedEntries.size() >= 3) {
                comment_index = SharedConfig.getInstance(context).readInt(AppConstant.KEY.COMMENT_INDEX, 0);
                // Trace from a fresh counter: qualifying launches store 1, 2, then 3, and the
                // fourth launch reads 3 and shows the dialog.
                if (comment_index >= 3) {
                    new MaterialDialog.Builder(context)
                            .title("Rate App")
                            .content("Successfully download or convert music! Rate Now")
                            .positiveText("Rate Now")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Opens the app's own package via CommandAppUtil and sets the
                                    // flag that stops future prompts.
                                    CommandAppUtil.command(context, activity.getPackageName());
                                    SharedConfig.getInstance(activity).writeData(AppConstant.KEY.ISCOMMITERNEW,true);
                                }
                            }).negativeText("Next time").onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            SharedConfig.getInstance(context).writeData(AppConstant.KEY.COMMENT_INDEX, 0);
                        }
                    }).dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            SharedConfig.getInstance(context).writeData(AppConstant.KEY.COMMENT_INDEX, 0);
                        }
                    }).build().show();
                }
                // show() returns before the user acts, so this write of comment_index + 1 (4 in
                // the trace above) happens first. Next time or dismissal then overwrites it with
                // 0, starting another cycle of four launches.
                SharedConfig.getInstance(context).writeData(AppConstant.KEY.COMMENT_INDEX, comment_index + 1);
            }
        }
    }


    @Override
    protected void initData() {
        super.initData();
        // Asked on each initData call; MPermissions delivers the outcome under the same request
        // code.
        MPermissions.requestPermissions(this, AppConstant.REQUEST_CODE.REQUECT_CODE_SDCARD, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // MPermissions must see the result first so it can route it through the proxy to the
        // annotated methods below.
        MPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @PermissionGrant(AppConstant.REQUEST_CODE.REQUECT_CODE_SDCARD)
    public void requestSdcardSuccess() {
        // App directories are created only after write access is granted.
        MyApplication.getInstance().initDir();
    }

    @PermissionDenied(AppConstant.REQUEST_CODE.REQUECT_CODE_SDCARD)
    public void requestSdcardFailed() {
        // Both the confirm and cancel buttons repeat the same permission request, so the user is
        // asked again either way.
        new MaterialDialog.Builder(activity).title(R.string.Permission).content(R.string.Permission_tips).positiveText(R.string.confirm).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                MPermissions.requestPermissions(activity, AppConstant.REQUEST_CODE.REQUECT_CODE_SDCARD, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                MPermissions.requestPermissions(activity, AppConstant.REQUEST_CODE.REQUECT_CODE_SDCARD, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }).show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_setting:
                startActivity(new Intent(activity, SettingActivity.class));
                break;
            case R.id.btn_video_mp3:
                Intent intent = new Intent(activity, SelectVideoActivity.class);
                // Started for a result so onActivityResult can receive the chosen file path.
                startActivityForResult(intent, AppConstant.REQUEST_CODE.SELECT_VIDEO);
                break;
            case R.id.btn_song_download:
                Intent intent2 = new Intent(activity, SearchActivity.class);
                startActivity(intent2);
                break;
            case R.id.btn_files:
                startActivity(new Intent(activity, VideoManageActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requsetCode, int resultCode, Intent data) {
        super.onActivityResult(requsetCode, resultCode, data);
        switch (requsetCode) {
            case AppConstant.REQUEST_CODE.SELECT_VIDEO:
                // RESULT_OK is -1, Android's success code; a cancelled pick (0) starts nothing.
                // The selected path arrives under PATH and is passed on under VIDEO_PATH.
                if (resultCode == AppConstant.RESULT_CODE.RESULT_OK) {
                    Intent intent = new Intent(activity, VideoConvertActivity.class);
                    intent.putExtra(AppConstant.KEY.VIDEO_PATH, data.getStringExtra(AppConstant.KEY.PATH));
                    startActivity(intent);
                }
                break;
        }
    }
}
