// Small working replacement for the MPermissions library (not served): the per-activity router
// that MPermissions finds as <Activity>$$PermissionProxy.
package com.zhy.m.permission;

public interface PermissionProxy<T> {
    void grant(T source, int requestCode);

    void denied(T source, int requestCode);

    void rationale(T source, int requestCode);

    boolean needShowRationale(int requestCode);
}
