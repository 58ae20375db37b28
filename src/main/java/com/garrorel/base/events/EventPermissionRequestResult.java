/*
 * Holds the three arguments of a permission result as final fields, where grantResults[i] answers
 * permissions[i]; the arrays are stored as given, not copied.
 */
package com.garrorel.base.events;

/**
 * The answer to a runtime permission request, posted on EventBus.
 */
public class EventPermissionRequestResult {
    public final int requestCode;
    public final String[] permissions;
    public final int[] grantResults;

    public EventPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }
}
