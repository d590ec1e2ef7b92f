/*
 * Defers a permission result: the request code, permission names and grant results captured at
 * construction go unchanged to the activity's permission handler when the runnable runs.
 */
package ru.landaria.player;

class AbsMainActivity$10 implements Runnable {
    AbsMainActivity$10(AbsMainActivity activity, int requestCode, String[] permissions, int[] grantResults) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }

    @Override
    public void run() {
        activity.handlePermissionRequest(requestCode, permissions, grantResults);
    }

    final AbsMainActivity activity;
    final int requestCode;
    final String[] permissions;
    final int[] grantResults;
}
