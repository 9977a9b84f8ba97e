/*
 * Tests the background scan service by starting it for a freshly registered user and then playing
 * the device's part. Place entries, place exits and beacon sightings are fed into the listeners
 * the service registered, and the main looper is idled so results arrive. Assertions read back the
 * stored scans, saved points, notifications, toasts and played sounds, and which services a boot
 * broadcast starts.
 */
package nl.mirilor.shopspaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gimbal.android.Beacon;
import com.gimbal.android.BeaconEventListener;
import com.gimbal.android.BeaconManager;
import com.gimbal.android.BeaconSighting;
import com.gimbal.android.Place;
import com.gimbal.android.PlaceEventListener;
import com.gimbal.android.PlaceManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class ScanGEOBLEServiceTest extends AppTestBase {

    private final VADataModel dataModel = new VADataModel(app);
    private ServiceController<ScanGEOBLEService> service;
    private String userID;

    @Before
    public void startScanService() {
        registerUser();
        userID = VASettingsManager.getUserID(app);
        // startCommand delivers onStartCommand with no flags and start ID 1. After that, the tests
        // find the service's listeners on the place and beacon managers.
        service = Robolectric.buildService(ScanGEOBLEService.class).create().startCommand(0, 1);
    }

    /** The device's side: the listener the service registered last. */
    private PlaceEventListener places() {
        // The managers are shared singletons, so the newest listener is taken, which is the one
        // from this test's service.
        List<PlaceEventListener> listeners = PlaceManager.getInstance().getListeners();
        return listeners.get(listeners.size() - 1);
    }

    private void enter(String placeName) {
        places().onEntry(new Place(placeName, "id-" + placeName), System.currentTimeMillis());
        // idle delivers the results that the service's background work posts to the main looper,
        // so the assertions see them.
        idle();
    }

    private void sight(String beaconName, int rssi) {
        List<BeaconEventListener> listeners = BeaconManager.getInstance().getListeners();
        listeners.get(listeners.size() - 1).onBeaconSighting(new BeaconSighting(new Beacon(beaconName), rssi));
        idle();
    }

    @Test
    public void theServiceRunsInTheForegroundUntilDestroyed() {
        // The foreground notification must carry ID 199 and the ongoing flag.
        assertEquals(199, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Shop & Spaar automatisch sparen staat aan", shadowOf(running).getContentText().toString());
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        PlaceEventListener listener = places();
        // Destroying the service must remove the listener captured before, so later entries no
        // longer reach it.
        service.destroy();
        assertFalse(PlaceManager.getInstance().getListeners().contains(listener));
    }

    @Test
    public void aPlaceEntryIsStoredSentAndWelcomedOnTheScanScreen() {
        ActivityController<VAScanViewController> screen = Robolectric.buildActivity(VAScanViewController.class).setup();
        // The scan screen is set up and resumed first, so the welcome appears on the screen itself
        // rather than as a notification; compare the next test.
        enter("GFMARKT");

        List<ScanHistory> scans = dataModel.getLastSixScanItems(userID);
        assertEquals(1, scans.size());
        // A place entry is stored with scan type GF, and status 2 shows it was sent; the 20 points
        // are the balance saved after sending it.
        assertEquals("GF", scans.get(0).scanType);
        assertEquals(2, scans.get(0).syncStatus);
        assertEquals(20, VASettingsManager.getGespaardePunten(app));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.rlWelkomBij).getVisibility());
        assertEquals("Weekmarkt Centrum", ((TextView) screen.get().findViewById(R.id.welkom_bij_text)).getText().toString());
        // Exactly one sound was played for the welcome, as recorded by the media info provider set
        // up in AppTestBase.
        assertEquals(1, sounds.size());
    }

    @Test
    public void withTheScanScreenNotShowingTheEntryGivesAWelcomeNotification() {
        // Pausing puts the screen in the background, so the welcome goes out as notification 299
        // instead.
        Robolectric.buildActivity(VAScanViewController.class).setup().pause();
        enter("GFMARKT");

        Notification welcome = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(299);
        assertEquals("Welkom bij Shop & Spaar locatie: Weekmarkt Centrum", shadowOf(welcome).getContentText().toString());
        // The notification sound is the app's raw money_sound resource, addressed as an
        // android.resource URI in the app's package.
        assertEquals("android.resource://nl.mirilor.shopspaar/" + R.raw.money_sound, welcome.sound.toString());
    }

    @Test
    public void aRepeatedEntryTheSameScanDayIsWelcomedBackOnce() {
        enter("GFMARKT");
        // The second entry on the same day gives the welcome-back toast; the third adds no toast,
        // and neither stores an extra first sighting.
        enter("GFMARKT");
        assertEquals("Welkom terug bij Weekmarkt Centrum.", ShadowToast.getTextOfLatestToast());
        enter("GFMARKT");

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, dataModel.getLastSixScanItems(userID).size());
    }

    @Test
    public void aPlaceExitIsSentAsADeparture() {
        // The entry time is a minute before the exit, giving the visit a 60-second span.
        long entered = System.currentTimeMillis() - 60000;
        places().onExit(new Place("GFBAKKER", "id-GFBAKKER"), entered, System.currentTimeMillis());
        idle();

        ScanHistory exit = dataModel.getLastScanItem("GFBAKKER", userID, app);
        // An exit is stored as sighting number 2 and is sent like an entry, which fills in the
        // shop name.
        assertEquals(2, exit.sightingNo);
        assertEquals(2, exit.syncStatus);
        assertEquals("Bakkerij De Korenschoof", exit.shopName);
    }

    @Test
    public void onlyABeaconStrongerThanTheStoredRssiIsSent() {
        // At -80 the beacon is not stronger than the stored RSSI of -80, so nothing is stored. At
        // -62 it is stronger, and the reading is kept in the scan type.
        sight("BEACON-KAAS", -80);
        assertNull(dataModel.getLastScanItem("BEACON-KAAS", userID, app));

        sight("BEACON-KAAS", -62);
        ScanHistory beacon = dataModel.getLastScanItem("BEACON-KAAS", userID, app);
        assertEquals("Beacon#RSSI#-62", beacon.scanType);
        assertEquals(2, beacon.syncStatus);
        assertEquals("Kaashandel Gouda", beacon.shopName);
    }

    @Test
    public void afterBootTheServiceStartsOnlyWithAutomaticSavingOn() {
        // Automatic saving is on after registration, so boot starts the service; once it is
        // switched off, the next boot starts none.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(ScanGEOBLEService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        VASettingsManager.setAutomatischSparen(false, app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
