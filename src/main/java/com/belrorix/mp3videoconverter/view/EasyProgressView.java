/*
 * A full-size white overlay that shows one of three states: a spinning refresh image while
 * loading, a failure image with retry text, or an empty-data prompt. start, error and empty switch
 * between these states only while the overlay itself is visible. hide clears every state and hides
 * the overlay, so show must be called before the next state change takes effect.
 */
package com.belrorix.mp3videoconverter.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.code.library.utils.StringUtils;
import com.code.library.utils.SystemUtils;
import com.belrorix.mp3videoconverter.R;

public class EasyProgressView extends RelativeLayout {
    private TextView textView;
    private ImageView progressBar;
    private LinearLayout linearLayout;
    private String emptyPrompt;
    /**
     * Loaded from R.anim.rotate and given a linear interpolator, so the rotation runs at a
     * constant speed.
     */
    private Animation anim;
    /**
     * Starts true even before start is first called; error, empty and hide set it false, and start
     * sets it back to true.
     */
    private boolean isProgressing=true;

    /**
     * A code-created instance has no XML prompt, so initView falls back to the default string.
     */
    public EasyProgressView(Context context) {
        super(context);
        initView(context);
    }

    public EasyProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EasyProgressView);
        // When emptyPrompt is missing or empty, initView falls back to the default prompt.
        emptyPrompt = array.getString(R.styleable.EasyProgressView_emptyPrompt);
        // The TypedArray is recycled once the prompt is read; initView runs after this so its
        // fallback check sees the XML value.
        array.recycle();
        initView(context);
    }
    private void initView(Context context) {
        if (StringUtils.isEmpty(emptyPrompt)) {
            emptyPrompt =context.getString(R.string.sorry_no_data_for_the_time_being);
        }
        anim = AnimationUtils.loadAnimation(context,R.anim.rotate);
        LinearInterpolator lin = new LinearInterpolator();
        anim.setInterpolator(lin);
        setBackgroundColor(context.getResources().getColor(R.color.white));
        // Being clickable makes the overlay consume touches, so they don't reach the views behind
        // it.
        setClickable(true);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        // This one params object is shared by several children.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
        progressBar = new ImageView(context);
        progressBar.setLayoutParams(lp);
        progressBar.setImageResource(R.drawable.img_refresh);
        // Every child starts GONE, so nothing but the white background shows until start, error or
        // empty is called.
        progressBar.setVisibility(GONE);
        linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setVisibility(GONE);
        ImageView imageVIew = new ImageView(context);
        imageVIew.setImageResource(R.drawable.img_failed);
        imageVIew.setLayoutParams(lp);
        linearLayout.addView(imageVIew);
        final TextView error = new TextView(context);
        error.setLayoutParams(lp);
        error.setText(R.string.failed_to_load_and_click_retry);
        error.setTextColor(context.getResources().getColor(R.color.Gray6));
        error.setTextSize(SystemUtils.dp2sp(context,13));
        error.setPadding(0,SystemUtils.dp2px(context,8),0,0);
        linearLayout.addView(error);
        textView = new TextView(context);
        textView.setLayoutParams(lp);
        textView.setText(emptyPrompt);
        textView.setTextColor(context.getResources().getColor(R.color.Gray6));
        textView.setTextSize(SystemUtils.dp2sp(context, 14));
        textView.setVisibility(GONE);
        // Children are added in this order, so progressBar is drawn last and sits on top.
        addView(textView);
        addView(linearLayout);
        addView(progressBar);
    }

    /**
     * Changes only the text shown; the emptyPrompt field keeps its earlier value.
     */
    public void setEmptyPrompt(String emptyPrompt){
        textView.setText(emptyPrompt);
    }

    public boolean isProgressing(){
        return  isProgressing;
    }

    public void start(){
        // Ignored while the overlay is hidden: calling start after hide does nothing until show is
        // called.
        if(getVisibility()==VISIBLE){
            isProgressing=true;
            textView.setVisibility(GONE);
            linearLayout.setVisibility(GONE);
            progressBar.setVisibility(VISIBLE);
            progressBar.startAnimation(anim);
        }
    }

    public void hide(){
        isProgressing=false;
        textView.setVisibility(GONE);
        linearLayout.setVisibility(GONE);
        // clearAnimation ends the rotation begun in start before the image is hidden.
        progressBar.clearAnimation();
        progressBar.setVisibility(GONE);
        this.setVisibility(GONE);
    }

    public void show(){
        // Only the overlay becomes visible; its children stay GONE from hide until start, error or
        // empty picks a state.
        this.setVisibility(VISIBLE);
    }

    public void error(){
        // Like start, this does nothing while the overlay is hidden.
        if(getVisibility()==VISIBLE){
            isProgressing=false;
            textView.setVisibility(GONE);
            linearLayout.setVisibility(VISIBLE);
            progressBar.clearAnimation();
            progressBar.setVisibility(GONE);
        }
    }

    public void empty(){
        if(getVisibility()==VISIBLE){
            isProgressing=false;
            textView.setVisibility(VISIBLE);
            linearLayout.setVisibility(GONE);
            progressBar.clearAnimation();
            progressBar.setVisibility(GONE);
        }
    }

    /**
     * The listener fires on a click anywhere in the failure layout, which fills the overlay but is
     * visible only after error.
     */
    public void setReLoadingListener(OnClickListener listener){
        linearLayout.setOnClickListener(listener);
    }
}
