// Replacement for the Grant library, which no registry here serves: the answer to a permission request.
package com.anthonycr.grant;

public abstract class PermissionsResultAction {

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
