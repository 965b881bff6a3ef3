package com.belrorix.mp3videoconverter.activity;

import com.zhy.m.permission.PermissionProxy;

/**
 * Routes permission results to MainActivity. 38 is REQUEST_CODE.REQUECT_CODE_SDCARD, and any other
 * code is ignored.
 */
public class MainActivity$$PermissionProxy implements PermissionProxy<MainActivity> {
    @Override
    public void grant(MainActivity source, int requestCode) {
        switch (requestCode){
              case 38:
        source.requestSdcardSuccess();
              break;
        }
    }
    @Override
    public void denied(MainActivity source, int requestCode) {
        switch (requestCode){
              case 38:
        source.requestSdcardFailed();
              break;
        }
    }
    @Override
    public void rationale(MainActivity source, int requestCode) {
    }

    /**
     * This returns false for every code, and rationale() does nothing.
     */
    @Override
    public boolean needShowRationale(int requestCode) {
        return false;
    }
}
