/*
 * A one-button notice dialog whose OK button dismisses it. The message starts as the download_tips
 * string and can be replaced with setTips. onCreate copies the message into text_tips once, so
 * setTips must come before the first show. Back presses and outside taps do not close it.
 */
package com.belrorix.mp3videoconverter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.code.library.utils.SystemUtils;
import com.belrorix.mp3videoconverter.R;

public class DownloadTipsDialog extends Dialog {

    private Context context;
    private View view;
    private ImageView img;
    private TextView text_tips;
    private String tips;
    public DownloadTipsDialog(@NonNull Context context) {
        super(context,R.style.PromptDialogStyle);
        this.context=context;
        tips =context.getResources().getString(R.string.download_tips);
    }
    /**
     * Returns this for chaining; after the first show the visible text no longer follows this
     * field.
     */
    public  DownloadTipsDialog setTips(String s){
        tips =s;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view =LayoutInflater.from(context).inflate(R.layout.dialog_downloadtips,null);
        // 240 dp is converted to pixels for the device density, so the content is never narrower
        // than that width.
        view.setMinimumWidth(SystemUtils.dp2px(context,240.0F));
        view.findViewById(R.id.btn_OK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        text_tips=(TextView) view.findViewById(R.id.text_tips);
        text_tips.setText(tips);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(view);
    }

    /**
     * Plain show(); the cancel flags were already fixed in onCreate.
     */
    public void Myshow(){
        show();
    }
}
