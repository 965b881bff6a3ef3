/*
 * Shows a found video's name, one full-width button per downloadable format, and a cancel button.
 * The constructor inflates the layout and creates the buttons. setOnclickListner may be called
 * after construction, because each click reads the listener field at that moment. A format button
 * passes that format's url and the video name to Download. Cancel passes the first format's url,
 * or null when there are none, and the dialog dismisses itself only when no listener is set.
 */
package com.belrorix.mp3videoconverter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrorix.mp3videoconverter.R;
import com.belrorix.mp3videoconverter.bean.UrlInfo;
import com.belrorix.mp3videoconverter.bean.VideoInfo;

import java.util.List;

/**
 * Shows a found video's name and one button per format; the listener is read at click time.
 */
public class DownloadDialog extends Dialog {
    private VideoInfo videoInfo;
    private OnclickListner listener;

    /**
     * Both callbacks receive the dialog because, with a listener set, the dialog never closes
     * itself; implementations dismiss it.
     */
    public interface OnclickListner {
        void Download(Dialog dialog, String url, String name);

        void cancel(Dialog dialog, String url);
    }

    public DownloadDialog(Context context, VideoInfo videoInfo) {
        super(context, R.style.PromptDialogStyle);
        this.videoInfo = videoInfo;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_download, null);
        ((TextView) view.findViewById(R.id.text_name)).setText(videoInfo.getVideoname());
        LinearLayout linear_format = (LinearLayout) view.findViewById(R.id.linear_format);
        // getUrlInfos must not be null here; an empty list yields no format buttons.
        for (final UrlInfo urlInfo : videoInfo.getUrlInfos()) {
            Button button = new Button(context);
            button.setText(urlInfo.getFormat());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.Download(DownloadDialog.this, urlInfo.getUrl(), DownloadDialog.this.videoInfo.getVideoname());
                    }
                }
            });
            linear_format.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    List<UrlInfo> urlInfos = DownloadDialog.this.videoInfo.getUrlInfos();
                    // Dismissing is left to the listener; the url passed is the first format's, or
                    // null for an empty list.
                    listener.cancel(DownloadDialog.this, urlInfos.isEmpty() ? null : urlInfos.get(0).getUrl());
                } else {
                    dismiss();
                }
            }
        });
        setContentView(view);
    }

    public void setOnclickListner(OnclickListner listener) {
        this.listener = listener;
    }

    public void Myshow() {
        show();
    }
}
