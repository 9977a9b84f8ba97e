package nl.mirilor.shopspaar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import webservice.AppsService;

/**
 * Runs the app in Robolectric against the web-service stand-in, which each test starts on this
 * machine. AsyncTasks run at once on the calling thread; their results arrive on idle().
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {

    static final String PASSWORD = "geheim123";
    private static final AtomicInteger accounts = new AtomicInteger();
    private AppsService service;

    protected final Application app = RuntimeEnvironment.getApplication();
    /** The sounds the app played. */
    protected final List<DataSource> sounds = new ArrayList<DataSource>();

    @Before
    public void startService() throws Exception {
        service = AppsService.start();
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Before
    public void setUpDevice() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            sounds.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String newEmail() {
        return "klant" + accounts.incrementAndGet() + "." + System.nanoTime() + "@example.nl";
    }

    /** Registers a new account through the app, which stores it as the logged-in user. */
    String registerUser() {
        String email = newEmail();
        String result = VAAPIModel.Registreer(email, PASSWORD, app);
        if (!result.isEmpty()) {
            throw new AssertionError(result);
        }
        return email;
    }

    /** Stores an unsent QR scan of the logged-in user, as the scan screen does. */
    ScanHistory storeScan(String shopCode) {
        VADataModel dataModel = new VADataModel(app);
        ScanHistory scan = new ScanHistory();
        scan.scanType = "QR";
        scan.shopCode = shopCode;
        scan.scanDateTime = new Date();
        scan.userID = VASettingsManager.getUserID(app);
        scan.sightingNo = 1;
        return dataModel.getScanItem(dataModel.addScanItem(scan));
    }
}
