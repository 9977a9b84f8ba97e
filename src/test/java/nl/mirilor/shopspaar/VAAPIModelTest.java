/*
 * Tests VAAPIModel's calls to the web service that AppTestBase starts: login, registration and
 * sending stored scans. An empty result means success, while a numeric code and an exclamation
 * mark prefix a failure message. Each test then reads back the settings or the scan row to check
 * what the call stored.
 */
package nl.mirilor.shopspaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

public class VAAPIModelTest extends AppTestBase {

    private final VADataModel dataModel = new VADataModel(app);

    @Test
    public void loginStoresTheAccountAndScanSettings() {
        String email = registerUser();
        // Clearing the account and setting RSSI to 0 means the asserts below can only pass if
        // login wrote them again, RSSI included, as -80.
        VASettingsManager.removeUseremailUseridAndPassword(app);
        VASettingsManager.setRSSI(0, app);

        assertEquals("", VAAPIModel.Login(email, PASSWORD, app));
        assertEquals(email, VASettingsManager.getUserEmail(app));
        assertEquals(PASSWORD, VASettingsManager.getPassword(app));
        assertTrue(VASettingsManager.getUserID(app).length() > 0);
        assertEquals(-80, VASettingsManager.getRSSI(app));
        // A refusal comes back as 1! followed by the service's message.
        assertEquals("1!Onbekend e-mailadres of onjuist wachtwoord.", VAAPIModel.Login(email, "fout", app));
        assertEquals("1!Er bestaat al een account met dit e-mailadres.", VAAPIModel.Registreer(email, PASSWORD, app));
    }

    @Test
    public void aSyncedScanGetsTheShopAndTheNewBalanceOncePerDay() {
        registerUser();
        ScanHistory scan = storeScan("SHOP-SLAGER");

        assertEquals("", VAAPIModel.SyncScanItem(scan, app));
        ScanHistory stored = dataModel.getScanItem(scan.id);
        assertEquals(2, stored.syncStatus);
        assertEquals("Slagerij Van Dam", stored.shopName);
        assertEquals("https://service.example/logos/slager.png", stored.shopIcon);
        assertEquals(15, VASettingsManager.getGespaardePunten(app));

        // A second scan of the same shop on the same day is still accepted, but the balance stays
        // at 15.
        assertEquals("", VAAPIModel.SyncScanItem(storeScan("SHOP-SLAGER"), app));
        assertEquals(15, VASettingsManager.getGespaardePunten(app));
    }

    @Test
    public void aRefusalIsReturnedAndCountedInTheRow() {
        registerUser();
        ScanHistory scan = storeScan("ONBEKEND");

        assertEquals("1!Deze code hoort niet bij een Shop & Spaar winkel.", VAAPIModel.SyncScanItem(scan, app));
        ScanHistory stored = dataModel.getScanItem(scan.id);
        assertEquals(1, stored.errorCount);
        assertEquals("Deze code hoort niet bij een Shop & Spaar winkel.", stored.errorMessage);
    }

    @Test
    public void failedSendsAreCountedAndTheThirdMarksTheScanFailed() {
        registerUser();
        ScanHistory scan = storeScan("SHOP-BAKKER");
        // With the service stopped, every send fails with a 99! result. The finally block restarts
        // it so that the @After stop still has a service to stop.
        stopService();
        try {
            for (int send = 1; send <= 3; send++) {
                assertTrue(VAAPIModel.SyncScanItem(scan, app).startsWith("99!"));
                assertEquals(send, dataModel.getScanItem(scan.id).errorCount);
                // The status stays 0 after sends one and two and becomes 3 on the third; for
                // example, send 2 expects errorCount 2 and status 0.
                assertEquals(send < 3 ? 0 : 3, dataModel.getScanItem(scan.id).syncStatus);
            }
        } finally {
            try {
                startService();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
