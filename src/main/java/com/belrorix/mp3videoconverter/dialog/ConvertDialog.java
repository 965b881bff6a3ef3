/*
 * A full-screen conversion progress dialog. onCreate inflates dialog_convert and keeps the percent
 * label for settext. If a callback was registered, it wires btn_cancel to OnbtnConverClick. It
 * also requests a native express ad and adds it to ad_linear once it loads. Myshow makes the
 * dialog non-cancelable and shows it, and that first show triggers onCreate.
 */
package com.belrorix.mp3videoconverter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.code.library.utils.LogUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.belrorix.mp3videoconverter.R;

public class ConvertDialog extends Dialog {
    private Context context;
    public ConvertDialog(Context context) {
        super(context,R.style.Dialog_Fullscreen);
        this.context=context;

    }
    /**
     * Read only inside onCreate, so it has to be set before the first show for btn_cancel to
     * respond.
     */
    private OnbtnConverClick onbtnConverClick;

    public void setOnbtnConverClick(OnbtnConverClick onbtnConverClick) {
        this.onbtnConverClick = onbtnConverClick;
    }

    public interface  OnbtnConverClick{
        void Onclick(Dialog dialog);
    }
    private TextView text_convert_percent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View  view=LayoutInflater.from(context).inflate(R.layout.dialog_convert,null);
        text_convert_percent=(TextView) view.findViewById(R.id.text_convert_percent);
        // With no callback, btn_cancel gets no click handler at all.
        if (onbtnConverClick!=null){
            view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onbtnConverClick.Onclick(ConvertDialog.this);
                }
            });

        }
        final LinearLayout ad_linear=(LinearLayout) view.findViewById(R.id.ad_linear);

        final NativeExpressAdView  adView = new NativeExpressAdView(context);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Full container width and a height of 320 dp.
        adView.setAdSize(new AdSize(AdSize.FULL_WIDTH,320));

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The parent check keeps a later onAdLoaded call from re-adding the view, which
                // would throw IllegalStateException for a child that already has a parent.
                if (adView.getParent() == null) {
                    ad_linear.addView(adView);
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // The error code is only logged; ad_linear stays empty.
                LogUtils.i("errorcode==="+i);
            }
        });

        setContentView(view);

    }


    public void Myshow(){
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
    }




    /**
     * text_convert_percent is assigned in onCreate, so call this only after the dialog has been
     * shown once.
     */
    public void settext(String percent){
        text_convert_percent.setText(percent);


    }
}
