/*
 * Callback pair reporting whether a requested permission was granted or denied.
 */
package com.lanratec.smartsports.utils.permission;

public interface PermissionResult {
    void onGranted();

    void onDenied();

}
