/*
 * A rating prompt built through the nested Builder: the Builder creates one CommenDialog up front,
 * gathers settings through chained setters, and create() inflates dialog_commen into it. create()
 * fills the image, title, message and one action button, and routes that button and the
 * img_rate_cancel view to the CommentListner. It then applies the two cancel flags and sets the
 * content view. Neither flag is on unless the caller turns it on, because initData clears both in
 * the constructor. show() runs create() and shows the same instance that create() returned.
 */
package com.belrorix.mp3videoconverter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorix.mp3videoconverter.R;

/**
 * Dialog themed with PromptDialogStyle whose content view is supplied by Builder.create(), so its
 * onCreate only defers to the superclass.
 */
public class CommenDialog extends Dialog {
    private Context context;
    public CommenDialog(Context context) {
        super(context, R.style.PromptDialogStyle);
        this.context=context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface OnClickListener {
          void onClick(Dialog dialog , int id);
    }

    public static final int BUTTON_1 = 1;
    public static final int BUTTON_2 = 2;
    public static final int BUTTON_3 = 3;

    /**
     * 评分监听
     */
    public interface CommentListner{

         /**
          * Invoked by the rate button's click handler with the builder's dialog; create() does not
          * dismiss the dialog, so the listener decides whether to close it.
          */
         void onConfirm(Dialog dialog);

         /**
          * Invoked when the img_rate_cancel view is tapped; as with onConfirm, the dialog stays
          * open unless the listener dismisses it.
          */
         void onCancel(Dialog dialog);

    }


    /**
     * Holds exactly one CommenDialog for its whole life; each setter returns this for chaining,
     * and every create() call reconfigures and returns that same object.
     */
    public static class Builder {
        private CommenDialog dialog;
        private Context context;
        public Builder(Context context){
            dialog=new CommenDialog(context);
            this.context=context;
            // Runs after the dialog field is assigned, so the builder starts with cancelable and
            // canceledOnTouchOutside both false until a setter overrides them.
            initData();
        }
        private void  initData(){
            cancelable=false;
            canceledOnTouchOutside=false;
        }

        public Context getContext() {
            return context;
        }

        private CommenDialog.OnClickListener button1Listener, button2Listener, button3Listener;
        /**
         * Must be set before the user taps either control, because both click handlers in create()
         * call it directly.
         */
        private CommentListner commentListner;
        /**
         * Passed to img.setImageResource in create(); stays 0 if setResourceId is never called.
         */
        private int resourceId;

        public Builder setOncommentListner(CommentListner commentListner){
            this.commentListner=commentListner;
            return this;
        }
        private CharSequence title, message, button1Text, button2Text, button3Text;
        private Drawable icon;
        private int button1TextColor, button2TextColor, button3TextColor;
        private  int messageGravity;

        public Builder setMessageGravity(int gravity){
            this.messageGravity=gravity;
            return this;
        }

        /**
         * Default label for btn_rate; create() writes whichever value is current when it runs, so
         * setButtonText must come before create().
         */
        private CharSequence buttonText="RATE 5 STARS";
        public Builder setButtonText(CharSequence buttonText){
            this.buttonText=buttonText;
            return this;
        }
        private float titleSize=0, messageSize, button1Size, button2Size,button3Size;

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int resId) {
            // The string is resolved at once through the context's resources, so a resId that is
            // not a string resource makes getString throw Resources.NotFoundException here, not at
            // show time.
            this.title = context.getResources().getString(resId);
            return this;
        }
        public Builder setResourceId(int resourceId) {
            this.resourceId = resourceId;
            return this;
        }

        private int titleColor;

        public Builder setTitleColor(int titleColor) {
            this.titleColor = titleColor;
            return this;
        }
        public Builder setTitleSize(float titleSize) {
            this.titleSize = titleSize;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder setIcon(int resId) {
            // Loads the drawable immediately with Resources.getDrawable(int), which likewise
            // throws for an unknown id.
            this.icon = context.getResources().getDrawable(resId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int resId) {
            this.message = context.getResources().getString(resId);
            return this;
        }

        public Builder setMessageColor(int messageColor) {
            this.messageColor = messageColor;
            return this;
        }

        public Builder setMessageSize(float messageSize) {
            this.messageSize = messageSize;
            return this;
        }

        private int messageColor;

        public Builder setButton1(CharSequence text, CommenDialog.OnClickListener listener) {
            this.button1Text = text;
            this.button1Listener = listener;
            return this;
        }

        public Builder setButton1(int resId, CommenDialog.OnClickListener listener) {
            this.button1Text = context.getResources().getString(resId);
            this.button1Listener = listener;
            return this;
        }

        public Builder setButton1TextColor(int color) {
            this.button1TextColor = color;
            return this;
        }

        public Builder setButton1Size(float button1Size) {
            this.button1Size = button1Size;
            return this;
        }

        public Builder setButton2(CharSequence text, CommenDialog.OnClickListener listener) {
            this.button2Text = text;
            this.button2Listener = listener;
            return this;
        }

        public Builder setButton2(int resId, CommenDialog.OnClickListener listener) {
            this.button2Text = context.getResources().getString(resId);
            this.button2Listener = listener;
            return this;
        }

        public Builder setButton2TextColor(int color) {
            this.button2TextColor = color;
            return this;
        }

        public Builder setButton2Size(float button2Size) {
            this.button2Size = button2Size;
            return this;
        }

        public Builder setButton3(CharSequence text, CommenDialog.OnClickListener listener) {
            this.button3Text = text;
            this.button3Listener = listener;
            return this;
        }

        public Builder setButton3(int resId, CommenDialog.OnClickListener listener) {
            this.button3Text = context.getResources().getString(resId);
            this.button3Listener = listener;
            return this;
        }

        public Builder setButton3TextColor(int color) {
            this.button3TextColor = color;
            return this;
        }

        public Builder setButton3Size(float button3Size) {
            this.button3Size = button3Size;
            return this;
        }

        /**
         * Both start false via initData and are copied onto the dialog in create().
         */
        private boolean cancelable, canceledOnTouchOutside;

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }


        private View view;
        private int viewStyle;

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setViewStyle(int viewStyle) {
            this.viewStyle = viewStyle;
            return this;
        }

        private boolean titleBold, messageBold;

        public Builder setTitleBold(boolean titleBold) {
            this.titleBold = titleBold;
            return this;
        }

        public Builder setMessageBold(boolean messageBold) {
            this.messageBold = messageBold;
            return this;
        }

        private DialogInterface.OnCancelListener onCancelListener;
        public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            this.onCancelListener = onCancelListener;
            return this;
        }

        /**
         * dialog is assigned in the constructor and never cleared in this class, so this branch
         * runs every time and the null return below is not reached through the builder.
         */
        public CommenDialog create() {
            if (dialog != null) {
                // Inflated with a null parent, so layout_* attributes on the layout's root are not
                // applied; the view becomes the dialog content through setContentView further
                // down.
                View mView = LayoutInflater.from(context).inflate(R.layout.dialog_commen, null);
                ImageView img=(ImageView) mView.findViewById(R.id.img);
                TextView mTitle=(TextView) mView.findViewById(R.id.title);
                TextView mMessage=(TextView) mView.findViewById(R.id.message);
                Button btn_rate=(Button) mView.findViewById(R.id.btn_rate);
                btn_rate.setText(buttonText);
                // The anonymous handlers capture the builder's dialog field, so the listener
                // receives the same instance that create() returns.
                btn_rate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commentListner.onConfirm(dialog);
                    }
                });

                mView.findViewById(R.id.img_rate_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commentListner.onCancel(dialog);
                    }
                });
                // Title and message take the values current at this moment; setters called after
                // create() do not reach the shown views until create() runs again.
                img.setImageResource(resourceId);
                mTitle.setText(title);
                mMessage.setText(message);
                // Without a setter call these are the false defaults from initData, so back
                // presses and outside taps leave the dialog open.
                dialog.setCancelable(cancelable);
                dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
                dialog.setContentView(mView);
                return dialog;
            }
            return null;
        }
        /**
         * Builds through create() and shows the result, then returns the dialog field, which is
         * the object just shown.
         */
        public CommenDialog show(){
            create().show();
            return dialog;
        }
    }

}
