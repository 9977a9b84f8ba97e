/*
 * Drives VAScanViewController under Robolectric the way a user would. Each test shapes the device
 * through the shadow helpers below, opens the screen with open(), and checks the outcome: which of
 * the five status views shows, whether ScanGEOBLEService was started or stopped, the stored scans,
 * toasts, opened pages and the action-bar points. The system managers in the fields are shared by
 * every helper. The controller and activity fields are replaced on each open(), so any helper that
 * reads the screen must run after it. scanQr goes through the real ScannerActivity: it draws the
 * code as a QR image into a camera preview frame and hands the scanner's result back between pause
 * and resume.
 */
package nl.mirilor.shopspaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class VAScanViewControllerTest extends AppTestBase {

    /**
     * assertStatus expects exactly one of these views VISIBLE and the other four GONE. A status
     * view that is not listed here is not checked at all.
     */
    private static final int[] STATUS = {R.id.shop_spaar_aan_image, R.id.rlSparenUit, R.id.shop_spaar_niet_mogelijk_image,
            R.id.shop_spaar_niet_mogelijk_ble_image, R.id.shop_spaar_niet_mogelijk_internet_image};

    /**
     * These are taken from app when the test instance is built, and the helpers change the device
     * through their shadows.
     */
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final BluetoothAdapter bluetooth = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    /**
     * Captured once, before any test sets the active network to null. setOnline(true) and the
     * tests that restore the network put this same object back.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();
    /**
     * A second VADataModel on the same application. It is used only to read what the screen
     * stored, through scans() and getScansToSync.
     */
    private final VADataModel dataModel = new VADataModel(app);
    /**
     * open() replaces these without destroying the previous controller.
     */
    private ActivityController<VAScanViewController> controller;
    private VAScanViewController activity;

    /** A logged-in user on a device with Bluetooth LE switched on, online, and GPS off. */
    @Before
    public void logIn() {
        registerUser();
        // The "on" status needs both the LE feature and an enabled adapter;
        // openingShowsTheStatusAndStartsOrStopsTheService takes each away in turn.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        setBluetooth(true);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setGps(false);
    }

    private void setBluetooth(boolean on) {
        shadowOf(bluetooth).setEnabled(on);
        // The enabled flag and the adapter state are set together so they agree whichever one the
        // screen reads.
        shadowOf(bluetooth).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
    }

    private void setGps(boolean on) {
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        idle();
    }

    private void setOnline(boolean online) {
        // Offline is modelled as a null active network. The broadcast sets EXTRA_NO_CONNECTIVITY
        // to the negation of online, so an open screen can react without being reopened.
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online));
        idle();
    }

    private void fixAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix, stamped with the current time, to the listeners registered with the
        // location manager for GPS.
        shadowOf(location).simulateLocation(fix);
        idle();
    }

    private void open() {
        // setup() runs create, start, postCreate, resume and visible. By the time it returns, the
        // screen has chosen its status and made any service start or stop.
        controller = Robolectric.buildActivity(VAScanViewController.class).setup();
        activity = controller.get();
        idle();
    }

    private void assertStatus(int shown) {
        for (int id : STATUS) {
            // For example, assertStatus(R.id.rlSparenUit) needs that view VISIBLE and the other
            // four GONE; INVISIBLE on any of them fails.
            assertEquals(id == shown ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    /** Whether the scan service was started since the last look. */
    private boolean serviceStarted() {
        boolean started = false;
        // Drains the queue of started-service intents. A second call therefore returns false
        // unless the service was started again in between.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Uses |= instead of returning on a match, so the whole queue is emptied even after
            // the service is found.
            started |= intent.getComponent().getClassName().equals(ScanGEOBLEService.class.getName());
        }
        return started;
    }

    private boolean serviceStopped() {
        boolean stopped = false;
        // Drains the stopped-service queue in the same way as serviceStarted.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped |= intent.getComponent().getClassName().equals(ScanGEOBLEService.class.getName());
        }
        return stopped;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The points counter in the action bar. */
    private String points() {
        return ((TextView) activity.getWindow().getDecorView().findViewById(R.id.points_count)).getText().toString();
    }

    private String nextPage() {
        // Returns null when no activity was started, which is how pagesOpenInTheBrowser checks
        // that a page is still waiting for a GPS fix.
        Intent page = shadowOf(app).getNextStartedActivity();
        return page == null ? null : page.getDataString();
    }

    /** Scans a code the way a user does: the button, then the code shown to ScannerActivity's camera. */
    private void scanQr(String code) throws Exception {
        activity.findViewById(R.id.handmatig_scannen_button).performClick();
        // The click must request ScannerActivity for a result. The same request intent builds the
        // scanner and later routes its result back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), request.intent.getComponent().getClassName());

        ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class, request.intent).setup();
        // Reads the scanner's camera through its field name, so renaming mCamera in
        // ScannerActivity breaks this helper with a reflection error.
        Camera camera = ReflectionHelpers.getField(scanner.get(), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.width, size.height);
        // A YUV 4:2:0 preview frame holds width*height luma bytes followed by half as many chroma
        // bytes. For example, 640x480 gives 307200 + 153600 = 460800 bytes. Only the luma plane is
        // filled; the chroma bytes stay 0.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // encode returns a matrix of exactly the preview size, so x and y index the matrix
                // and the frame alike. Dark modules become luma 0 and light ones 255.
                frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // A decoded code finishes the scanner. If decoding failed, this assert stops the test
        // before an empty result is handed back.
        assertTrue(scanner.get().isFinishing());

        // The result is delivered between pause and resume, the order in which Android returns a
        // result to an activity that was covered by the one it started.
        controller.pause();
        shadowOf(activity).receiveResult(request.intent, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        controller.resume();
        idle();
    }

    private List<ScanHistory> scans() {
        return dataModel.getLastSixScanItems(VASettingsManager.getUserID(app));
    }

    @Test
    public void openingShowsTheStatusAndStartsOrStopsTheService() {
        open();
        assertStatus(R.id.shop_spaar_aan_image);
        assertTrue(serviceStarted());

        // Each open() builds a new screen over the same settings. Each setting is put back before
        // the next case, so only one condition differs at a time.
        VASettingsManager.setAutomatischSparen(false, app);
        open();
        assertStatus(R.id.rlSparenUit);
        assertTrue(serviceStopped());
        assertFalse(serviceStarted());
        VASettingsManager.setAutomatischSparen(true, app);

        // The network is removed without a broadcast, because here the new screen picks the status
        // as it opens.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open();
        assertStatus(R.id.shop_spaar_niet_mogelijk_internet_image);
        assertTrue(serviceStopped());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        setBluetooth(false);
        open();
        assertStatus(R.id.shop_spaar_niet_mogelijk_ble_image);
        assertTrue(serviceStopped());
        // With Bluetooth off, the screen also asks the user to switch it on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Bluetooth is still off at this point. Without the LE feature, the general "not possible"
        // status wins over the Bluetooth one, and no start follows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        open();
        assertStatus(R.id.shop_spaar_niet_mogelijk_image);
        assertFalse(serviceStarted());
    }

    @Test
    public void twoScannedShopsShowAsLogoOrNameWithTheNewBalance() throws Exception {
        open();
        scanQr("SHOP-BAKKER");
        scanQr("SHOP-BLOEM");
        // Reopening reads the scan history again after both scans.
        open();

        assertEquals("Bloemenhuis Flora", text(R.id.logo_1_text));
        // The first slot shows the newest shop as its name with the shop_onbekend drawable. Slots
        // 2 and 3 stay empty although two shops were scanned.
        assertEquals(R.drawable.shop_onbekend, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.logo_1_image)).getDrawable()).getCreatedFromResId());
        assertEquals("", text(R.id.logo_2_text));
        assertEquals("", text(R.id.logo_3_text));
        // The balance is 10 after the first shop (see the single-scan test) and 15 after the
        // second.
        assertEquals("15", points());
    }

    @Test
    public void aManualScanWithoutGpsIsSentAtOnceAndWelcomed() throws Exception {
        open();
        scanQr("SHOP-BAKKER");

        ScanHistory scan = scans().get(0);
        // Without GPS the scan is sent at once, which shows here as syncStatus 2 and a latitude of
        // 0. The welcome panel and one sound follow straight away.
        assertEquals(2, scan.syncStatus);
        assertEquals(0, scan.gpsLatitude, 0);
        assertEquals(1, sounds.size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlWelkomBij).getVisibility());
        assertEquals("Bakkerij De Korenschoof", text(R.id.welkom_bij_text));
        // The first logo slot is still empty on this screen instance; only the points counter is
        // updated.
        assertEquals("", text(R.id.logo_1_text));
        assertEquals("10", points());

        // Advancing the main looper by 30 seconds runs the delayed hide of the welcome panel,
        // after which the tip-a-friend panel shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.GONE, activity.findViewById(R.id.rlWelkomBij).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlTipEenVriend).getVisibility());
    }

    @Test
    public void aManualScanWithGpsWaitsForTheFirstFixOrForGpsToGo() throws Exception {
        setGps(true);
        open();
        scanQr("SHOP-SLAGER");
        // With GPS on, the scan is stored with syncStatus 0 and is not welcomed while no fix has
        // arrived.
        assertEquals(0, scans().get(0).syncStatus);
        assertEquals(View.GONE, activity.findViewById(R.id.rlWelkomBij).getVisibility());

        // The first fix fills in the waiting scan's coordinates, sends it and shows the welcome.
        fixAt(52.09, 5.12);
        ScanHistory scan = scans().get(0);
        assertEquals(2, scan.syncStatus);
        assertEquals(52.09, scan.gpsLatitude, 0);
        assertEquals(5.12, scan.gpsLongitude, 0);
        assertEquals("Slagerij Van Dam", text(R.id.welkom_bij_text));

        scanQr("SHOP-BLOEM");
        // This time GPS goes off before any fix arrives, and the waiting scan is then sent without
        // coordinates.
        setGps(false);
        scan = scans().get(0);
        assertEquals("Bloemenhuis Flora", scan.shopName);
        assertEquals(2, scan.syncStatus);
        assertEquals(0, scan.gpsLatitude, 0);
    }

    @Test
    public void closingTheScreenStopsWaitingForAFix() throws Exception {
        setGps(true);
        open();
        scanQr("SHOP-SLAGER");
        controller.pause().stop().destroy();
        // Destroying the screen while it waits for a fix must leave no location listener behind.
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void leavingTheScannerWithBackStoresNothing() {
        open();
        activity.findViewById(R.id.handmatig_scannen_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, request.intent).setup().get();
        scanner.onBackPressed();
        // Back from the scanner gives RESULT_CANCELED, which the screen must treat as no scan.
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());

        controller.pause();
        shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        controller.resume();
        assertTrue(scans().isEmpty());
    }

    @Test
    public void aRefusedCodeShowsTheServicesText() throws Exception {
        open();
        scanQr("ONBEKEND");
        // The refusal text of the service reaches the user as a toast. No welcome panel and no
        // sound follow a refused code.
        assertEquals("Deze code hoort niet bij een Shop & Spaar winkel.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.rlWelkomBij).getVisibility());
        assertEquals(0, sounds.size());
    }

    @Test
    public void aCodeScannedAgainWithinTheVisitDelayIsOnlyWelcomedBack() throws Exception {
        open();
        scanQr("SHOP-BAKKER");
        scanQr("SHOP-BAKKER");
        // The second scan of the same code adds no history entry and only shows the welcome-back
        // toast.
        assertEquals(1, scans().size());
        assertEquals("Welkom terug bij Bakkerij De Korenschoof.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unsentScansAreSentWhenTheNetworkComesBack() throws Exception {
        storeScan("SHOP-BAKKER");
        storeScan("SHOP-BLOEM");
        // Opened offline, so the first logo slot stays empty after opening.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open();
        assertEquals("", text(R.id.logo_1_text));
        List<Boolean> onMainThread = new CopyOnWriteArrayList<Boolean>();
        // Each task run by the overridden AsyncTask executor records whether its thread has the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(upload -> {
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            upload.run();
        });

        setOnline(true);
        // Polls for up to 100 × 50 ms = 5 seconds, calling idle() after each sleep. It stops as
        // soon as the newest shop shows in the first slot.
        for (int wait = 0; wait < 100 && !"Bloemenhuis Flora".equals(text(R.id.logo_1_text)); wait++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("Bloemenhuis Flora", text(R.id.logo_1_text));
        assertTrue(dataModel.getScansToSync(VASettingsManager.getUserID(app)).isEmpty());
        // Two recorded tasks, one for each stored scan, and neither ran on the main thread.
        assertEquals(Arrays.asList(false, false), onMainThread);
    }

    @Test
    public void pagesOpenInTheBrowser() {
        open();
        activity.findViewById(R.id.tip_een_vriend_button).performClick();
        // The tip-a-friend page carries the user id as a query parameter.
        assertEquals("https://service.example/tip-een-vriend?userid=" + VASettingsManager.getUserID(app), nextPage());
        shadowOf(activity).clickMenuItem(R.id.action_informatie);
        assertEquals("https://service.example/informatie", nextPage());
        shadowOf(activity).clickMenuItem(R.id.action_shop_spaar_locaties);
        assertEquals("https://service.example/locaties", nextPage());
        shadowOf(activity).clickMenuItem(R.id.action_punten_inwisselen);
        assertEquals("https://service.example/punten-inwisselen", nextPage());

        // With GPS on, the locations page does not open on the click. It opens on the next fix,
        // with that fix's coordinates as lat and lon.
        setGps(true);
        shadowOf(activity).clickMenuItem(R.id.action_shop_spaar_locaties);
        assertNull(nextPage());
        fixAt(52.5, 4.75);
        assertEquals("https://service.example/locaties?lat=52.5&lon=4.75", nextPage());
        // The redeem page waits in the same way and takes the fix that follows the click, not the
        // earlier one.
        shadowOf(activity).clickMenuItem(R.id.action_punten_inwisselen);
        fixAt(51.25, 6.5);
        assertEquals("https://service.example/punten-inwisselen?lat=51.25&lon=6.5", nextPage());
    }

    @Test
    public void logOutForgetsTheAccountButTheEmail() {
        String email = VASettingsManager.getUserEmail(app);
        open();
        serviceStarted();
        shadowOf(activity).clickMenuItem(R.id.action_uitloggen);

        assertTrue(serviceStopped());
        // Logging out empties the user id and password but keeps the email. It then opens the
        // login screen and finishes this one.
        assertEquals("", VASettingsManager.getUserID(app));
        assertEquals("", VASettingsManager.getPassword(app));
        assertEquals(email, VASettingsManager.getUserEmail(app));
        assertEquals(VALoginViewController.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothAndNetworkChangesUpdateTheStatusAndTheService() {
        open();
        // Drains the start made by open(), so the later serviceStarted() sees only the restart
        // after Bluetooth comes back.
        serviceStarted();

        // Only the broadcast reports Bluetooth off; the adapter's shadow stays on, so the status
        // follows the broadcast's EXTRA_STATE.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertStatus(R.id.shop_spaar_niet_mogelijk_ble_image);
        assertTrue(serviceStopped());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertStatus(R.id.shop_spaar_aan_image);
        assertTrue(serviceStarted());

        setOnline(false);
        assertStatus(R.id.shop_spaar_niet_mogelijk_internet_image);
        assertTrue(serviceStopped());
    }

    @Test
    public void aFailedServiceStartSwitchesSavingOffAndItsButtonBackOn() {
        open();
        serviceStarted();
        // A separate service instance is made to throw from startForeground. onStartCommand,
        // called with a null intent, then takes the failure path.
        ScanGEOBLEService service = Robolectric.buildService(ScanGEOBLEService.class).create().get();
        shadowOf(service).setThrowInStartForeground(new IllegalStateException("geen voorgrond"));
        service.onStartCommand(null, 0, 1);
        idle();

        // The failure switches automatic saving off in the settings, shows the "saving off"
        // status, stops the service and shows a toast.
        assertFalse(VASettingsManager.getAutomatischSparen(app));
        assertStatus(R.id.rlSparenUit);
        assertTrue(serviceStopped());
        assertEquals("Het is tijdelijk niet mogelijk om te sparen. Probeer het later nog eens.", ShadowToast.getTextOfLatestToast());

        // The switch-on button undoes all of this: the setting, the status, and a new service
        // start.
        activity.findViewById(R.id.automatisch_sparen_aanzetten_button).performClick();
        assertTrue(VASettingsManager.getAutomatischSparen(app));
        assertStatus(R.id.shop_spaar_aan_image);
        assertTrue(serviceStarted());
    }
}
