/*
 * Shows the settings screen, whose title bar goes back and whose two rows open a mail draft or a
 * rating dialog. initialize sets the layout, initView wires the back button and both rows to the
 * one onClick, and onClick picks the action by the clicked view's id.
 */
package com.belrorix.mp3videoconverter.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.code.library.activity.BaseActivity;
import com.code.library.toast.ToastFactory;
import com.code.library.utils.CommandAppUtil;
import com.belrorix.mp3videoconverter.R;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void initialize() {
        setContentView(R.layout.activity_setting);
    }
    @Override
    protected void initView() {
        getTitleBar();

        titleBack.setOnClickListener(this);
        titleText.setText(getResources().getString(R.string.setting));
        titleAction.setVisibility(View.GONE);
        findViewById(R.id.page_feedback).setOnClickListener(this);
        findViewById(R.id.rate_us).setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_back:
                finish();
                break;
            case R.id.page_feedback:
                // startActivity throws ActivityNotFoundException when no app can handle the
                // intent; it is caught here and a toast tells the user no mail client is
                // installed.
                try{
                    // ACTION_SENDTO with the address from R.string.myemail as its data lets only
                    // apps that handle that URI, normally mail clients, take the intent; the
                    // subject is prefilled.
                    Intent data = new Intent(Intent.ACTION_SENDTO);
                    data.setData(Uri.parse(getString(R.string.myemail)));
                    data.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.setting_submit_app));
                    startActivity(data);
                } catch (Exception e){
                    e.printStackTrace();
                    ToastFactory.showLongToast(context ,getString(R.string.you_have_not_yet_installed_mailbox_client));
                }
                break;
            case R.id.rate_us:
                new MaterialDialog.Builder(activity)
                        .title(R.string.rate_us)
                        .content("Five-star rating can reduce 60% of ads")
                        .positiveText("Rate Now")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Only the positive button calls CommandAppUtil.command with this
                                // app's package name; Cancel just closes the dialog.
                                CommandAppUtil.command(context,getPackageName());
                            }
                        })
                        .negativeText("Cancel")
                        .show();
                break;
        }
    }
}
