// Replacement for the Grant library, which no registry here serves: asks for the manifest's
// permissions that are not granted yet, and answers from the results.
package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionsManager {
    private static final PermissionsManager instance = new PermissionsManager();
    private PermissionsResultAction pending;

    public static PermissionsManager getInstance() {
        return instance;
    }

    public void requestAllManifestPermissionsIfNecessary(Activity activity, PermissionsResultAction action) {
        List<String> missing = new ArrayList<>();
        try {
            for (String permission : activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (missing.isEmpty()) {
            action.onGranted();
        } else {
            // Only one pending action is kept here, so a second request before the answer replaces
            // the first; the Grant library keeps a list of pending actions.
            pending = action;
            activity.requestPermissions(missing.toArray(new String[0]), 1);
        }
    }

    public void notifyPermissionsChange(String[] permissions, int[] grantResults) {
        PermissionsResultAction action = pending;
        if (action == null || permissions.length == 0) {
            return;
        }
        pending = null;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                action.onDenied(permissions[i]);
                return;
            }
        }
        action.onGranted();
    }
}
