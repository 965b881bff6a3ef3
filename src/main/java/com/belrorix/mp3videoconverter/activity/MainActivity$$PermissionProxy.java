/*
 * Implements the MPermissions proxy for MainActivity: grant and denied each switch on the request
 * code and call the MainActivity method carrying the matching annotation.
 */
package com.belrorix.mp3videoconverter.activity;

import com.belrorix.mp3videoconverter.AppConstant;
import com.zhy.m.permission.PermissionProxy;

/**
 * Routes permission results to MainActivity. Any code other than REQUEST_CODE.REQUECT_CODE_SDCARD
 * is ignored.
 */
public class MainActivity$$PermissionProxy implements PermissionProxy<MainActivity> {
    @Override
    public void grant(MainActivity source, int requestCode) {
        switch (requestCode){
              case AppConstant.REQUEST_CODE.REQUECT_CODE_SDCARD:
        source.requestSdcardSuccess();
              break;
        }
    }
    @Override
    public void denied(MainActivity source, int requestCode) {
        switch (requestCode){
              case AppConstant.REQUEST_CODE.REQUECT_CODE_SDCARD:
        source.requestSdcardFailed();
              break;
        }
    }
    @Override
    public void rationale(MainActivity source, int requestCode) {
    }

    @Override
    public boolean needShowRationale(int requestCode) {
        // Reports for every request code that no rationale is needed.
        return false;
    }
}
