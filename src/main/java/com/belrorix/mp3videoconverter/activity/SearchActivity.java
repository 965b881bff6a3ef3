/*
 * Runs an in-app web browser that opens a passed-in address or a custom search page, keeps typed
 * searches in a local database, and lets the user queue audio files noticed while pages load.
 * search() sets up the WebView: its client clears the captured audio state when each page starts,
 * records loaded resource URLs that contain "mp3" but not ".m3u8", and after each resource asks
 * page script to hand document.title to a JavaScript bridge object. The bridge runs off the UI
 * thread, so it posts to mHandler, which selects and shakes the download button. Tapping that
 * button builds a VideoInfo from the captured title and URL and opens DownloadDialog, whose
 * Download callback queues a DownloadEntry and plays a fly-to-icon animation. Requests to YouTube
 * hosts get a bundled HTML page instead, and the search history appears in a RecyclerView overlay
 * backed by DBController.
 */
package com.belrorix.mp3videoconverter.activity;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.code.library.activity.BaseActivity;
import com.code.library.toast.ToastFactory;
import com.code.library.utils.AdapterUtils;
import com.code.library.utils.AnimationUtils;
import com.code.library.utils.LogUtils;
import com.code.library.utils.MediaUtils;
import com.code.library.utils.SharedConfig;
import com.code.library.utils.SystemUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.belrorix.mp3videoconverter.AppConfig;
import com.belrorix.mp3videoconverter.AppConstant;
import com.belrorix.mp3videoconverter.R;
import com.belrorix.mp3videoconverter.bean.UrlInfo;
import com.belrorix.mp3videoconverter.bean.VideoInfo;
import com.belrorix.mp3videoconverter.decoration.DividerItemDecoration;
import com.belrorix.mp3videoconverter.dialog.DownloadDialog;
import com.belrorix.mp3videoconverter.dialog.DownloadTipsDialog;
import com.norvevex.downloader.DownloadConfig;
import com.norvevex.downloader.DownloadManager;
import com.norvevex.downloader.db.DBController;
import com.norvevex.downloader.entities.DownloadEntry;
import com.norvevex.downloader.entities.SearchHistoryEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements OnClickListener {
    private ProgressBar progressBar;
    private EditText edittext;
    private ImageView img_download;
    private WebView mWebView;
    protected int screenWidth;
    protected int screenHeight;
    private ImageView img_downloading;
    private RelativeLayout rela_all;
    private String url;
    private String website;
    /**
     * Set to an empty string by setDownloadUnable, including once before the first page loads, so
     * it is not left null after initView.
     */
    private String mUrl;
    private boolean isVideo = false;
    private String xnxxLowUrl;
    private String xnxxHighUrl;
    private boolean isVimeo = false;
    private boolean isFirst = true;
    /**
     * Search terms are appended URL-encoded after the trailing "q=", and the bare value also
     * serves as the start page when no address is passed and as the home page.
     */
    private String GOOGLE_CUSTOM_URL = "https://cse.google.com/cse?cx=YOUR_CSE_ID&num=10&q=";
    private RecyclerView recyclerView;
    /**
     * Replaced by the database query result in initData and refreshSearchData; after the first
     * load the adapter receives each new list through setNewData.
     */
    private ArrayList<SearchHistoryEntry> searchHistoryEntries = new ArrayList<SearchHistoryEntry>();
    private Adapter adapter;
    /**
     * mp3_title and mp3_url are written by WebView callbacks and by the bridge thread, and cleared
     * in onPageStarted; the download button builds a VideoInfo only when both are non-empty.
     */
    private String mp3_title;
    private String mp3_url;
    private String text_search;

    /**
     * Normalises the "URL" extra so that a missing or empty extra falls back to the search page,
     * which means url is non-empty when initView reads it.
     */
    @Override
    protected void initialize() {
        setContentView(R.layout.activity_search);
        url = getIntent().getStringExtra("URL");
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("http")) {
                int index = url.indexOf("http");
                url = url.substring(index, url.length());
            }
        } else {
            url = GOOGLE_CUSTOM_URL;
        }
        searchHistoryEntries = new ArrayList<SearchHistoryEntry>();
        website = getIntent().getStringExtra("WEBSITE");
        // The pixel sizes are read once here and later used by loadAnim to place and move the
        // flying dot.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    @Override
    protected void initView() {
        rela_all = (RelativeLayout) findViewById(R.id.rela_all);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(R.drawable.shape_recycler_linear_devider)));
        img_downloading = (ImageView) findViewById(R.id.img_downloading);
        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.img_search).setOnClickListener(this);
        img_downloading.setOnClickListener(this);
        findViewById(R.id.img_previous).setOnClickListener(this);
        findViewById(R.id.img_refresh).setOnClickListener(this);
        findViewById(R.id.img_clear).setOnClickListener(this);
        findViewById(R.id.img_next).setOnClickListener(this);
        findViewById(R.id.img_home).setOnClickListener(this);
        edittext = (EditText) findViewById(R.id.edittext);
        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        img_download = (ImageView) findViewById(R.id.img_download);
        img_download.setOnClickListener(this);
        img_download.setSelected(false);
        mWebView = (WebView) findViewById(R.id.webview);

        // Starts with the download button unselected and mUrl set before any page loads.
        setDownloadUnable();

        if (!TextUtils.isEmpty(url)) {
            search(url);
        } else {
            edittext.setFocusable(true);
            edittext.setFocusableInTouchMode(true);
            edittext.requestFocus();
        }

        //让软键盘的搜索数据起作用
        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchOnclick();
                }
                return false;
            }
        });

        edittext.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Shows the history overlay again as soon as the user starts editing, but only
                // when at least one saved search exists.
                if (searchHistoryEntries != null && searchHistoryEntries.size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Loads every saved search into a new adapter, then attaches the header and footer once; later
     * refreshes only replace the data.
     */
    @Override
    protected void initData() {
        super.initData();
        searchHistoryEntries = DBController.getInstance(context).querySearchHistoryAll();
        adapter = new Adapter(R.layout.adapter_search_history_item, searchHistoryEntries);
        recyclerView.setAdapter(adapter);
        addHeaderAndFooter();
    }

    /**
     * The header holds the ad container and the footer holds the button that closes the history
     * overlay.
     */
    private void addHeaderAndFooter() {
        View heanderView = LayoutInflater.from(context).inflate(R.layout.header_search, null);
        View footerView = LayoutInflater.from(context).inflate(R.layout.footer_search, null);
        adapter.addHeaderView(heanderView);
        adapter.addFooterView(footerView);
        footerView.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.setVisibility(View.GONE);
            }
        });
        //广告布局
        boolean isCommit = SharedConfig.getInstance(activity).readBoolean("ISCOMMITER", false);
        if (!isCommit) {
            final LinearLayout ad_linear = (LinearLayout) heanderView.findViewById(R.id.ad_linear);
            final NativeExpressAdView adView = new NativeExpressAdView(context);
            adView.setAdUnitId("YOUR_AD_UNIT_ID");
            adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 90));
            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // onAdLoaded can fire again when a new ad arrives, and Android rejects adding
                    // a view that already has a parent, so the view is attached only the first
                    // time.
                    if (adView.getParent() == null) {
                        ad_linear.addView(adView);
                    }
                }
            });
        }
    }

    /**
     * Re-reads all entries from the database and hands the new list to the adapter, so additions
     * and removals show at once.
     */
    private void refreshSearchData() {
        searchHistoryEntries = DBController.getInstance(context).querySearchHistoryAll();
        adapter.setNewData(searchHistoryEntries);
    }

    /**
     * Resumes the WebView that onPause paused and sets the download button's visibility from
     * isVimeo.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isFirst = true;
        mWebView.onResume();
        if (isVimeo) {
            img_download.setVisibility(View.GONE);
        } else {
            img_download.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        mWebView.onPause();
        super.onPause();
    }

    /**
     * Destroys the WebView before the activity itself is torn down.
     */
    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }

    /**
     * Each call sets the shared url field, reapplies settings, chrome client, bridge and page
     * client to the same WebView, and then loads the address.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void search(String temp) {
        url = temp;
        mWebView.requestFocus();
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed-content setting exists only from API 21, so older devices keep the WebView
            // default.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar stays visible while progress is under 100 and is hidden when a load
                // reports 100.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // The bridge is registered under "local_obj", the same name the javascript: URL in
        // onLoadResource calls.
        InJavaScriptLocalObj jsInterface = new InJavaScriptLocalObj();
        mWebView.addJavascriptInterface(jsInterface, "local_obj");

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A new page: the song seen on the last one is no longer offered.
                mp3_url = null;
                mp3_title = null;
                // Clears mUrl and deselects the button, so the new page starts with nothing
                // offered for download.
                setDownloadUnable();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Runs after every resource, so the bridge may be called many times per page; the
                // title check inside the bridge keeps the button from being signalled repeatedly.
                view.loadUrl("javascript:window.local_obj.getSoundCloudTitle(document.title)");
                // For example ".../track.mp3" is kept, but ".../stream.mp3.m3u8" is skipped
                // because it contains ".m3u8"; a later match overwrites an earlier one, so the
                // most recent URL wins.
                if (url.contains("mp3")) {
                    LogUtils.i("mp3===" + url);
                    if (!TextUtils.isEmpty(url)) {
                        if (!url.contains(".m3u8")) {
                            mp3_url = url;
                        }
                    }
                }

            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Returning null lets the WebView fetch the resource normally; only addresses on
                // YouTube hosts are answered with the bundled asset page as UTF-8 HTML.
                WebResourceResponse response = null;
                if (url.contains("youtube.com") || url.contains("youtu.be")) {
                    LogUtils.i("currentUrl===" + url);
                    InputStream inputStream = null;
                    try {
                        inputStream = getAssets().open("html/youtube_not_supported.html");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    response = new WebResourceResponse("text/html", "utf-8", inputStream);
                }
                return response;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String currentUrl = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    currentUrl = request.getUrl().toString();
                }
                WebResourceResponse response = null;
                if (currentUrl.contains("youtube.com") || currentUrl.contains("youtu.be")) {
                    InputStream inputStream = null;
                    try {
                        inputStream = getAssets().open("html/youtube_not_supported.html");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    response = new WebResourceResponse("text/html", "utf-8", inputStream);
                }
                return response;
            }
        });
        mWebView.loadUrl(temp);
    }

    private void setDownloadEnable(String url) {
        LogUtils.i("url===" + url);
        if (url.startsWith("blob:")) {
            return;
        }
        if (!mUrl.equals(url) && !url.contains("/ad?") && !url.equals("https://www.vine.co/") && !url.contains("dailymotion.com/cdn")) {
            String mimeType = MediaUtils.getMimeType(url);
            LogUtils.i("mimeType===" + mimeType);
            if (TextUtils.isEmpty(mimeType)) {
                LogUtils.i("Empty mimeType===" + mimeType);
            } else {
                if (mimeType.equals("video/3gpp") || mimeType.equals("video/mp4")) {
                    mUrl = url;
                    LogUtils.i("mUrl===" + mUrl);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            img_download.setSelected(true);
                            AnimationUtils.nope(img_download, SystemUtils.dp2px(context, 10))
                                    .setDuration(1000).start();
                        }
                    });
                } else {
                    LogUtils.i("疑似视频地址===" + url);
                }
            }
        }
    }

    /**
     * Resets the download state: the button is deselected and mUrl is emptied.
     */
    private void setDownloadUnable() {
        mUrl = "";
        img_download.setSelected(false);
    }

    /**
     * The back key walks back through the WebView's history and closes the activity only when no
     * earlier page remains; returning true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread; the bridge and the download callback send messages here instead of touching views
     * directly.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // SUCCESS follows a queued download and plays the dot animation.
                case AppConstant.WHAT.SUCCESS:
                    loadAnim();
                    break;
                // SOUNDCLOUD comes from the bridge once a title and an audio URL are both known;
                // it selects the button and shakes it by 10 dp for one second.
                case AppConstant.WHAT.SOUNDCLOUD:
                    img_download.setSelected(true);
                    AnimationUtils.nope(img_download, SystemUtils.dp2px(context, 10))
                            .setDuration(1000).start();
                    break;
                case AppConstant.WHAT.UNDOWNLOAD:
                    setDownloadUnable();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Flies a dot from the bottom of the screen to the downloads icon, then pulses that icon.
     */
    private void loadAnim() {
        final ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.img_message_dot);
        // The dot is added to the root layout and brought to the front so it draws above the
        // WebView while it moves.
        rela_all.addView(imageView);
        imageView.bringToFront();
        LogUtils.i("screenHeight===" + screenHeight);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Starts the dot 200 px from the left and 300 px above the bottom edge of the screen.
        layoutParams.setMargins(200, screenHeight - 300, 0, 0);
        imageView.setLayoutParams(layoutParams);
        // Waits 200 ms after adding the dot before the move begins.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Moves the dot to x = screenWidth − 120 and y = 60 pixels over 800 ms, with
                // easing at both ends.
                imageView.animate()
                        .x(screenWidth - 120)
                        .y(60)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setDuration(800)
                        .setListener(new AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Removes the dot when it arrives, then after 300 ms scales the
                                // downloads icon 1 → 2 → 2 → 1 on both axes over 500 ms.
                                rela_all.removeView(imageView);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ObjectAnimator.ofFloat(img_downloading, "scaleX", 1, 2, 2, 1)
                                                .setDuration(500).start();
                                        ObjectAnimator.ofFloat(img_downloading, "scaleY", 1, 2, 2, 1)
                                                .setDuration(500).start();
                                    }
                                }, 300);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }
                        });
            }
        }, 200);
    }

    private void showAlertDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Warning")
                .setMessage("Youtube video can not be downloaded because of its terms")
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                this.finish();
                break;
            case R.id.img_search:
                if (TextUtils.isEmpty(edittext.getText().toString())) {
                    ToastFactory.showToast(context, "Search data is empty");
                } else {
                    searchOnclick();
                }
                break;
            case R.id.img_clear:
                edittext.setText("");
                edittext.setSelection(0);
                break;
            case R.id.img_downloading:
                Intent intent = new Intent(activity, VideoManageActivity.class);
                // Passes 1 under the key exactly as spelled, for the manager activity to read.
                intent.putExtra("CURREUNT_ITEM", 1);
                startActivity(intent);
                break;
            case R.id.img_download:
                // An unselected button means no audio was detected, so only the tips dialog opens.
                if (!img_download.isSelected()) {
                    new DownloadTipsDialog(context).show();
                } else {
                    VideoInfo videoInfo = null;
                    // Needs both a title and an audio URL; otherwise videoInfo stays null and
                    // nothing opens.
                    if (!TextUtils.isEmpty(mp3_title) && !TextUtils.isEmpty(mp3_url)) {
                        LogUtils.i("mp3_title===" + mp3_title.trim());
                        // Keeps the text before the first whole word "by", e.g. "Song Name by
                        // Artist" gives "Song Name " with its trailing space, because trim runs
                        // before the split.
                        String videmName = mp3_title.trim().split("\\bby\\b")[0];
                        // Slashes are removed, e.g. "AC/DC Live" becomes "ACDC Live", so the name
                        // cannot add a path separator to the download path.
                        if (videmName.contains("/")) {
                            videmName = videmName.replaceAll("/", "");
                        }
                        LogUtils.i("videmName===" + videmName);

                        videoInfo = new VideoInfo();
                        videoInfo.setWebsite("");
                        videoInfo.setVideoname(videmName + AppConfig.MP3);
                        List<UrlInfo> urlInfos = new ArrayList<>();
                        UrlInfo urlInfo = new UrlInfo();
                        urlInfo.setFormat("MP3");
                        urlInfo.setUrl(mp3_url);
                        urlInfos.add(urlInfo);
                        videoInfo.setUrlInfos(urlInfos);
                    }
                    if (videoInfo != null) {
                        DownloadDialog downloadDialog = new DownloadDialog(context, videoInfo);
                        downloadDialog.Myshow();
                        downloadDialog.setOnclickListner(new DownloadDialog.OnclickListner() {
                            @Override
                            public void Download(Dialog dialog, String url, String name) {
                                dialog.dismiss();
                                // Looks up an existing entry by file name to avoid reusing a name
                                // that is already queued.
                                DownloadEntry entrytmep = DownloadManager.getInstance(context)
                                        .queryDownloadEntry(name);
                                // The file's type is chosen by its suffix: names ending in
                                // AppConfig.MP3 count as music and anything else as video.
                                String type = name.endsWith(AppConfig.MP3) ? AppConfig.MUSIC : AppConfig.VIDEO;
                                DownloadEntry entry;
                                if (entrytmep != null) {
                                    // A duplicate name gets a millisecond timestamp prefix, e.g.
                                    // "Song.mp3" becomes "12345-Song.mp3", and the new name is
                                    // used for both the file path and the entry.
                                    String viName = System.currentTimeMillis() + "-" + name;
                                    entry = new DownloadEntry("", url,
                                            DownloadConfig.getConfig().getDownloadPath(viName), viName, false, false, type);
                                } else {
                                    entry = new DownloadEntry("", url,
                                            DownloadConfig.getConfig().getDownloadPath(name), name, false, false, type);
                                }
                                DownloadManager.getInstance(context).add(entry);
                                // Tells the handler the entry was queued so it plays the
                                // fly-to-icon animation.
                                mHandler.sendEmptyMessage(AppConstant.WHAT.SUCCESS);
                            }

                            @Override
                            public void cancel(Dialog dialog, String url) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
                break;
            // Behaves like the back key: it goes back in page history, or closes the activity when
            // there is none.
            case R.id.img_previous:
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
                break;
            case R.id.img_refresh:
                isFirst = true;
                mWebView.reload();
                break;
            case R.id.img_next:
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
                break;
            // Clears the download state first, because the search page is loaded directly and not
            // through search().
            case R.id.img_home:
                setDownloadUnable();
                mWebView.loadUrl(GOOGLE_CUSTOM_URL);
                break;
            default:
                break;
        }
    }

    /**
     * Any text starting with "http" (which also covers "https") is opened as an address; other
     * text becomes a query, e.g. "cats dogs" loads the search URL with "cats%20dogs" appended.
     */
    private void searchOnclick() {
        text_search = edittext.getText().toString();
        recyclerView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(text_search)) {
            if (text_search.startsWith("http") || text_search.startsWith("https")) {
                search(text_search);
            } else {
                String searchUrl = GOOGLE_CUSTOM_URL + Uri.encode(text_search);
                LogUtils.i("searchUrl===" + searchUrl);
                search(searchUrl);
            }
            // The raw text is saved in both fields through newOrUpdate and the list is re-read;
            // the keyboard is hidden even when the text was empty.
            SearchHistoryEntry searchHistoryEntry = new SearchHistoryEntry(text_search, text_search);
            DBController.getInstance(context).newOrUpdate(searchHistoryEntry);
            refreshSearchData();
        }
        SystemUtils.hideInputmethod(edittext);
    }

    /**
     * Shows each saved search as a row with its own remove button and tap action, reading and
     * writing the activity's list, field text and WebView directly.
     */
    class Adapter extends BaseQuickAdapter<SearchHistoryEntry, BaseViewHolder> {

        public Adapter(int layoutResId, List<SearchHistoryEntry> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, final SearchHistoryEntry item) {
            helper.setText(R.id.text_str, item.str);
            // Deleting an entry removes it from the database and reloads the whole list, and the
            // rows are rebuilt from that list.
            final Button btn_remove = (Button) AdapterUtils.getAdapterView(helper.getConvertView(), R.id.btn_remove);
            btn_remove.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DBController.getInstance(context).deleteByEntry(item);
                    refreshSearchData();
                }
            });

            // Tapping a row fills the search field and runs the text through the search page;
            // unlike searchOnclick it does not check for an http prefix and does not save the
            // entry again.
            View root = AdapterUtils.getAdapterView(helper.getConvertView(), R.id.root);
            root.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    text_search = item.str;
                    edittext.setText(text_search);
                    recyclerView.setVisibility(View.GONE);
                    String searchUrl = GOOGLE_CUSTOM_URL + Uri.encode(text_search);
                    search(searchUrl);
                }
            });

        }
    }

    /**
     * Its annotated method is exposed to page script as window.local_obj and runs on a WebView
     * thread, not the UI thread.
     */
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void getSoundCloudTitle(String title) {
            LogUtils.i("getSoundCloudTitle===" + title);
            LogUtils.i("mp3_url===" + mp3_url);
            String mp3_mimeType = MediaUtils.getMimeType(mp3_url);
            if (mp3_mimeType != null) {
                LogUtils.i("mp3_mimeType===" + mp3_mimeType);
                if (!TextUtils.isEmpty(title)) {
                    // Posts only when the title differs from the last accepted one and an audio
                    // URL is known; storing the title prevents repeated signals on the same page,
                    // and onPageStarted clears it so a new page with the same title signals again.
                    if (!title.equals(mp3_title) && !TextUtils.isEmpty(mp3_url)) {
                        mp3_title = title;
                        Message message = new Message();
                        message.what = AppConstant.WHAT.SOUNDCLOUD;
                        message.obj = mp3_url;
                        mHandler.sendMessage(message);
                    }
                }
            }
        }
    }

}
