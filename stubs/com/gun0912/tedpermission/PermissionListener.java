/*
 * Stand-in for TedPermission 2.x's PermissionListener (not served): what the check reports back.
 */
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
