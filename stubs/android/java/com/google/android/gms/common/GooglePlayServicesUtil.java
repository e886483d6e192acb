// Stand-in for Google Play services' GooglePlayServicesUtil: there is no Play services app here to repair.
package com.google.android.gms.common;

import android.app.Activity;

public class GooglePlayServicesUtil {

    /** Shows no dialog (nothing can be repaired here) and says so by returning false. */
    public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
        return false;
    }
}
