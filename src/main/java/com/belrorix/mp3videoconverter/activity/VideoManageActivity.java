/*
 * Shows a two-tab screen that pages between a fragment of finished music and a fragment of active
 * downloads, with the starting tab taken from an intent extra. While the activity is resumed it
 * holds a binding to the download service and hands the service out through getmService, and it
 * releases the binding on pause. initView reads currnetItem, which initialize fills from the
 * intent, so initialize must run first for the extra to take effect. After the pager is built,
 * initView requests a banner ad and may show one rating or sharing dialog, chosen from the number
 * of completed downloads and flags kept in shared preferences. Later intents and a conversion
 * result change the visible tab through setCurrentItem.
 */
package com.belrorix.mp3videoconverter.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.code.library.activity.BaseActivity;
import com.code.library.utils.CommandAppUtil;
import com.code.library.utils.LogUtils;
import com.code.library.utils.ShareUtils;
import com.code.library.utils.SharedConfig;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.belrorix.mp3videoconverter.AppConstant;
import com.belrorix.mp3videoconverter.R;
import com.belrorix.mp3videoconverter.dialog.CommenDialog;
import com.belrorix.mp3videoconverter.fragment.FragmentVideoDownloadedMusic;
import com.belrorix.mp3videoconverter.fragment.FragmentVideoDownloading;
import com.norvevex.downloader.DownloadManager;
import com.norvevex.downloader.core.DownloadService;
import com.norvevex.downloader.entities.DownloadEntry;

import java.util.List;

public class VideoManageActivity extends BaseActivity implements View.OnClickListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * initView replaces this placeholder with a two-element array whose order must match
     * fragments: index 0 is music, index 1 is downloading.
     */
    private String[] titles = new String[2];
    /**
     * Filled in initView and handed by reference to PageAdapter, so the adapter and the activity
     * share the same instances.
     */
    private Fragment[] fragments = new Fragment[2];


    /**
     * Stays null until onServiceConnected runs, so any caller of getmService must handle null
     * right after a resume.
     */
    private DownloadService mService;
    /**
     * Holds the return value of bindService and decides whether unbindPlayService calls
     * unbindService.
     */
    private boolean isBound;
    /**
     * Tab index read from the "CURREUNT_ITEM" extra, default 0: 0 is the music page and 1 is the
     * downloading page.
     */
    private int currnetItem = 0;

    /**
     * Returns whatever onServiceConnected last stored. Neither unbindPlayService nor
     * onServiceDisconnected resets the field.
     */
    public DownloadService getmService() {
        return mService;
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder is the service's own MyBinder, which holds only when the
            // service runs in this process.
            mService = ((DownloadService.MyBinder) service).getService();
            LogUtils.i("service===" + service.toString());
        }

        // Leaves mService as it is, so the old reference remains after a disconnect.
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. isBound is false when the system
     * refused the binding.
     */
    private void bindService() {
        Intent bindIntent = new Intent(context, DownloadService.class);
        isBound = context.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
    }

    private void unbindPlayService() {
        // Each bind is undone, also one whose connection has not arrived yet.
        if (isBound) {
            context.unbindService(connection);
            isBound = false;
        }
    }

    /**
     * Binds on every resume and unbinds on every pause, so the connection exists only while the
     * screen is in the foreground and is made again each time it returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bindService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindPlayService();
    }

    @Override
    protected void initialize() {
        setContentView(R.layout.activity_video_manage);
        currnetItem = getIntent().getIntExtra("CURREUNT_ITEM", 0);
    }

    @Override
    protected void initView() {
        super.getTitleBar();
        titleBack.setOnClickListener(this);
        titleText.setText("Video Manage");
        titleAction.setVisibility(View.GONE);
        // getCount uses titles.length, so both arrays must keep two entries in the same order.
        titles = new String[]{"Music", getResources().getString(R.string.downloading)};
        fragments[0] = new FragmentVideoDownloadedMusic();
        fragments[1] = new FragmentVideoDownloading();
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new PageAdapter(getSupportFragmentManager(), titles, fragments));
        // A limit of 2 covers the single neighbouring page, so both fragments stay alive while the
        // user swipes between them.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Tab 1 is opened only when at least one download is in progress. For example, an extra of
        // 1 with an empty or null list opens tab 0, while an extra of 0 goes straight to the
        // pager.
        if (currnetItem == 1) {
            List<DownloadEntry> list = DownloadManager.getInstance(context).queryAllDownloadingEntries();
            if (list != null && list.size() > 0) {
                viewPager.setCurrentItem(currnetItem);
            } else {
                viewPager.setCurrentItem(0);
            }
        } else {
            viewPager.setCurrentItem(currnetItem);
        }

        final LinearLayout ad_linear = (LinearLayout) findViewById(R.id.ad_linear);


        // The ad view is built in code and only enters the layout once an ad has loaded, so no
        // empty banner space appears while the request is pending.
        final NativeExpressAdView adView = new NativeExpressAdView(context);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 90));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // onAdLoaded may fire again for the same view. Adding a view that already has a
                // parent throws IllegalStateException, so the parent check keeps it to one
                // addView.
                if (adView.getParent() == null) {
                    ad_linear.addView(adView);
                }
            }
        });
        // Runs once per initView, so the prompts are considered each time the activity is created.
        commentAndGuideShare();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike initView, this passes the extra to the pager without checking for downloads in
        // progress, so a value of 1 always opens the downloading tab.
        currnetItem = intent.getIntExtra("CURREUNT_ITEM", 0);
        setCurrentItem(currnetItem);
    }

    /**
     * 设备下载好的条目达到3个时的评论，达到10、20、30、50、70、100时的分享，都是只出现一次，之后不再出现
     */
    private void commentAndGuideShare() {
        List<DownloadEntry> downloadEntries = DownloadManager.getInstance(context).queryAllCompletedEntries();
        // Below three completed entries nothing is shown. The list's size is read directly, so the
        // query must return a non-null list.
        if (downloadEntries.size() >= 3) {
            boolean isCommit = SharedConfig.getInstance(activity).readBoolean("ISCOMMITER", false);
            boolean isCommiterNew = SharedConfig.getInstance(activity).readBoolean("ISCOMMITERNEW", false);
            // Either flag skips the rating prompt for good and moves on to the share milestones.
            // Only the confirm button sets ISCOMMITERNEW.
            if (isCommit || isCommiterNew) {
                guideShare();
            } else {
                final Boolean is_comment_show = SharedConfig.getInstance(context).readBoolean("COMMENT_SHOWN", false);
                if (!is_comment_show) {
                    // The flag is written before the dialog is shown, so closing it with either
                    // button still counts as shown. For example, at 5 completed entries the first
                    // visit shows the rating dialog, and the next visit goes to guideShare, which
                    // does nothing below 10.
                    SharedConfig.getInstance(context).writeData("COMMENT_SHOWN", true);
                    CommenDialog.Builder builder = new CommenDialog.Builder(context)
                            .setResourceId(R.drawable.img_rate)
                            .setCancelable(false)
                            .setCanceledOnTouchOutside(false)
                            .setTitle("Amazing!")
                            .setMessage("Successfully download or convert songs! Rate Now");
                    builder.setOncommentListner(new CommenDialog.CommentListner() {
                        @Override
                        public void onConfirm(Dialog dialog) {
                            dialog.dismiss();
                            // ISCOMMITERNEW is written after the command call, so an exception
                            // thrown there would leave the flag unset. COMMENT_SHOWN has already
                            // been written, though.
                            CommandAppUtil.command(context, activity.getPackageName());
                            SharedConfig.getInstance(activity).writeData("ISCOMMITERNEW", true);
                        }

                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                        }
                    }).create().show();
                } else {
                    guideShare();
                }
            }
        }
    }


    /**
     * Counts completed entries and maps them to a band: [10,20), [20,30), [30,50), [50,70),
     * [70,100) or 100 and above. SHARE_COUNT stores the lower bound of the last band whose dialog
     * was answered. The dialog appears when the stored value differs from the current band. For
     * example, 25 entries with SHARE_COUNT 10 fall in band 20; 10 differs from 20, so the dialog
     * shows, and either button writes 20, so it stays hidden until the count reaches 30.
     */
    private void guideShare() {
        List<DownloadEntry> downloadEntries = DownloadManager.getInstance(context).queryAllCompletedEntries();
        int entry_size = downloadEntries.size();
        // Fewer than 10 completed entries match no branch, so no dialog appears.
        if (entry_size >= 10 && entry_size < 20) {
            int share_count = SharedConfig.getInstance(context).readInt("SHARE_COUNT", 0);
            if (share_count != 10) {
                CommenDialog.Builder builder = new CommenDialog.Builder(context)
                        .setResourceId(R.drawable.img_rate)
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .setButtonText("Tell friend now!")
                        .setTitle("Amazing!")
                        .setMessage("You have already downloaded more than ten songs. ");
                builder.setOncommentListner(new CommenDialog.CommentListner() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        // The share text ends with the app's own package name, so it points to
                        // whichever build is running.
                        ShareUtils.shareText(activity, "This App is Amazing! It Can download many songs!! https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                        // Both buttons write the same value, so dismissing the dialog marks the
                        // band as done just as sharing does.
                        SharedConfig.getInstance(context).writeData("SHARE_COUNT", 10);
                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                        SharedConfig.getInstance(context).writeData("SHARE_COUNT", 10);
                    }
                }).create().show();
            }
        } else if (entry_size >= 20 && entry_size < 30) {
            int share_count = SharedConfig.getInstance(context).readInt("SHARE_COUNT", 0);
            if (share_count != 20) {
                CommenDialog.Builder builder = new CommenDialog.Builder(context)
                        .setResourceId(R.drawable.img_rate)
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .setButtonText("Tell friend now!")
                        .setTitle("Amazing!")
                        .setMessage("You have already downloaded more than twenty songs. ");
                builder.setOncommentListner(new CommenDialog.CommentListner() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        ShareUtils.shareText(activity, "This App is Amazing! It Can download many songs!! https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                        SharedConfig.getInstance(context).writeData("SHARE_COUNT", 20);
                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                        SharedConfig.getInstance(context).writeData("SHARE_COUNT", 20);
                    }
                }).create().show();
            }
        } else if (entry_size >= 30 && entry_size < 50) {
            int share_count = SharedConfig.getInstance(context).readInt("SHARE_COUNT", 0);
            if (share_count != 30) {
                CommenDialog.Builder builder = new CommenDialog.Builder(context)
                        .setResourceId(R.drawable.img_rate)
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .setButtonText("Tell friend now!")
                        .setTitle("Amazing!")
                        .setMessage("You have already downloaded more than thirty songs. ");
                builder.setOncommentListner(new CommenDialog.CommentListner() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        ShareUtils.shareText(activity, "This App is Amazing! It Can download many songs!! https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                        SharedConfig.getInstance(context).writeData("SHARE_COUNT", 30);
                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                        SharedConfig.getInstance(context).writeData("SHARE_COUNT", 30);
                    }
                }).create().show();
            }
        } else if (entry_size >= 50 && entry_size < 70) {
            int share_count = SharedConfig.getInstance(context).readInt("SHARE_COUNT", 0);
            if (share_count != 50) {
                CommenDialog.Builder builder = new CommenDialog.Builder(context)
                        .setResourceId(R.drawable.img_rate)
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .setButtonText("Tell friend now!")
                        .setTitle("Amazing!")
                        .setMessage("You have already downloaded more than fifty songs. ");
                builder.setOncommentListner(new CommenDialog.CommentListner() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        ShareUtils.shareText(activity, "This App is Amazing! It Can download many songs!! https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                        SharedConfig.getInstance(context).writeData("SHARE_COUNT", 50);
                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                        SharedConfig.getInstance(context).writeData("SHARE_COUNT", 50);
                    }
                }).create().show();
            }
        } else if (entry_size >= 70 && entry_size < 100) {
            int share_count = SharedConfig.getInstance(context).readInt("SHARE_COUNT", 0);
            if (share_count != 70) {
                CommenDialog.Builder builder = new CommenDialog.Builder(context)
                        .setResourceId(R.drawable.img_rate)
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .setButtonText("Tell friend now!")
                        .setTitle("Amazing!")
                        .setMessage("So Amazing!! You have already downloaded more than seventy songs. ");
                builder.setOncommentListner(new CommenDialog.CommentListner() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        ShareUtils.shareText(activity, "This App is Amazing! It Can download many songs!! https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                        SharedConfig.getInstance(context).writeData("SHARE_COUNT", 70);
                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                        SharedConfig.getInstance(context).writeData("SHARE_COUNT", 70);
                    }
                }).create().show();
            }
        } else if (entry_size >= 100) {
            int share_count = SharedConfig.getInstance(context).readInt("SHARE_COUNT", 0);
            if (share_count != 100) {
                CommenDialog.Builder builder = new CommenDialog.Builder(context)
                        .setResourceId(R.drawable.img_rate)
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .setButtonText("Tell friend now!")
                        .setTitle("Amazing!")
                        .setMessage("Oh My god!!! You have already downloaded more than one hundred songs. Share this App to your friends?");
                builder.setOncommentListner(new CommenDialog.CommentListner() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        ShareUtils.shareText(activity, "This App is Amazing! It Can download many songs!! https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                        SharedConfig.getInstance(context).writeData("SHARE_COUNT", 100);
                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                        SharedConfig.getInstance(context).writeData("SHARE_COUNT", 100);
                    }
                }).create().show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's back button is handled. Any other view that uses this listener is
        // ignored.
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any CONVERT result switches to the downloading tab, whatever the result code is and
        // even when data is null.
        if (requestCode == AppConstant.REQUEST_CODE.CONVERT) {
            setCurrentItem(1);
        }
    }

    /**
     * Serves the two pre-built fragments and their titles from arrays shared with the activity,
     * rather than creating pages on demand.
     */
    class PageAdapter extends FragmentPagerAdapter {
        private String[] titles;
        private Fragment[] fragments;

        public PageAdapter(FragmentManager fm, String[] titles, Fragment[] fragments) {
            super(fm);
            this.titles = titles;
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance created in initView instead of building a new fragment, so the
            // activity's fragments array and the pager refer to the same objects.
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside titles. The title is uppercased on every call, for
            // example "Music" is shown as "MUSIC".
            return titles[position % titles.length].toUpperCase();
        }

        @Override
        public int getCount() {
            // The page count comes from titles, so fragments must hold at least as many entries or
            // getItem would go past its end.
            return titles.length;
        }
    }

    /**
     * Needs viewPager, which is set in initView, and does not update currnetItem, so
     * getCurrnetItem can differ from the page shown afterwards.
     */
    public void setCurrentItem(int i) {
        viewPager.setCurrentItem(i);
    }

    /**
     * Returns the index last read from an intent extra, not the page on screen. For example,
     * initView may fall back to tab 0 while this still returns 1.
     */
    public int getCurrnetItem() {
        return currnetItem;
    }
}
