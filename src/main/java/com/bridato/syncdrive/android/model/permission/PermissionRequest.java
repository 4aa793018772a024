/*
 * Pairs a request code with the permissions to ask for; it is made through Builder and handed to
 * PermissionManager.requestPermission.
 */
package com.bridato.syncdrive.android.model.permission;

/**
 * A request for runtime permissions, answered in the activity's onRequestPermissionsResult with
 * its request code.
 */
public class PermissionRequest {

    private final int requestCode;
    private final String[] permissions;

    /**
     * Package-private, so code outside this package makes requests through Builder; the array is
     * stored by reference, not copied.
     */
    PermissionRequest(int requestCode, String[] permissions) {
        this.requestCode = requestCode;
        this.permissions = permissions;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public static class Builder {
        private final int requestCode;
        private String[] permissions;

        public Builder(int requestCode) {
            this.requestCode = requestCode;
        }

        public Builder setPermissions(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * If setPermissions was never called, the request carries a null permissions array.
         */
        public PermissionRequest build() {
            return new PermissionRequest(requestCode, permissions);
        }
    }
}
