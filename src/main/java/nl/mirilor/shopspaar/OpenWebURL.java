/*
 * Opens a URL by starting an ACTION_VIEW intent for it, so whatever app handles the link shows the
 * page.
 */
package nl.mirilor.shopspaar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class OpenWebURL {

    /**
     * Opens the page in the browser.
     */
    public static void openWebsite(String sURL, Context cContext) {
        cContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sURL)));
    }

}
