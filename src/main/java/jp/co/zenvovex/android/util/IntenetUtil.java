/*
 * Reduces the active network to one short label through ConnectivityManager. A missing service, no
 * active network, or a network not yet connected all give NONE.
 */
package jp.co.zenvovex.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class IntenetUtil {
    /** The active network as the support mail shows it: WIFI, MOBILE(subtype) or NONE. */
    public static String getNetworkStateString(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // For example, a mobile LTE network gives MOBILE(LTE).
        return info.getTypeName() + "(" + info.getSubtypeName() + ")";
    }
}
