/*
 * Network and URL helpers. isInternetReachable asks ConnectivityManager for the active network,
 * records the result through VASettingsManager and then returns it. The other two methods
 * percent-encode and decode strings with Uri.
 */
package nl.mirilor.shopspaar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public class VASyncModel {

    public static boolean isInternetReachable(Context cContext) {

        ConnectivityManager conMgr = (ConnectivityManager) cContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        VASettingsManager.setInternetActive(activeNetwork != null && activeNetwork.isConnected(), cContext);

        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uri.encode leaves letters, digits and _-!.~'()* as they are and turns everything else into
     * UTF-8 percent escapes; for example, a space becomes %20.
     */
    public static String URLEncodeStringFromString(String sURL) {
        return (Uri.encode(sURL));
    }

    public static String URLDecodeStringFromString(String sURL) {
        return (Uri.decode(sURL));
    }

}
