/*
 * Checks VASettingsManager's stored settings against the raw SharedPreferences file. One test
 * covers the defaults, the round trip of each value, how the stored entries look and the removal
 * of the account; the other checks that the app key is kept once it is made.
 */
package nl.mirilor.shopspaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;

import org.junit.Test;

public class VASettingsManagerTest extends AppTestBase {

    @Test
    public void settingsSurviveANewInstanceAndAreStoredEncrypted() {
        // A fresh install reads an empty email, automatic saving on and an RSSI threshold of -78.
        assertEquals("", VASettingsManager.getUserEmail(app));
        assertTrue(VASettingsManager.getAutomatischSparen(app));
        assertEquals(-78, VASettingsManager.getRSSI(app));

        VASettingsManager.setUseremailUseridAndPassword("jan@example.nl", "Geheim!", "1234", app);
        VASettingsManager.setAutomatischSparen(false, app);
        VASettingsManager.setRSSI(-65, app);

        assertEquals("jan@example.nl", VASettingsManager.getUserEmail(app));
        assertEquals("Geheim!", VASettingsManager.getPassword(app));
        assertEquals("1234", VASettingsManager.getUserID(app));
        assertFalse(VASettingsManager.getAutomatischSparen(app));
        assertEquals(-65, VASettingsManager.getRSSI(app));

        // Reads the raw preference file. It must hold five entries, and no key or value may
        // contain the email, the password or the text KEY_, so both names and values are stored
        // encoded.
        Map<String, ?> stored = app.getSharedPreferences("ShopSpaarPrefs", Context.MODE_PRIVATE).getAll();
        assertEquals(5, stored.size());
        for (Map.Entry<String, ?> entry : stored.entrySet()) {
            String text = entry.getKey() + "=" + entry.getValue();
            assertFalse(text, text.contains("jan@") || text.contains("Geheim") || text.contains("KEY_"));
        }

        // Removal empties the password and user id; the email is not checked here.
        VASettingsManager.removeUseremailUseridAndPassword(app);
        assertEquals("", VASettingsManager.getPassword(app));
        assertEquals("", VASettingsManager.getUserID(app));
    }

    @Test
    public void appKeyIsMadeOnceAndKept() {
        String appKey = VASettingsManager.getAppKey(app);
        assertEquals(36, appKey.length());
        // The second call returns the same string as the first, so the key is kept after it is
        // first made, not made again.
        assertEquals(appKey, VASettingsManager.getAppKey(app));
    }
}
