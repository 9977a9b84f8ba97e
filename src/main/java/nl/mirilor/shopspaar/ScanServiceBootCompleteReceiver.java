/*
 * Starts ScanGEOBLEService whenever this receiver gets a broadcast, without checking the intent
 * action, but only if VASettingsManager.getAutomatischSparen returns true.
 */
package nl.mirilor.shopspaar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScanServiceBootCompleteReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (VASettingsManager.getAutomatischSparen(context)) {
            context.startService(new Intent(context, ScanGEOBLEService.class));
        }
    }
}
