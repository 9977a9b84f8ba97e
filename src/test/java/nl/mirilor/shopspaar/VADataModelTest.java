/*
 * Tests the scan-history store directly, without the network. The add helper builds a row with a
 * given shop, user, sighting number, status and age, writes it and reads it back by its new ID.
 * The tests then check updates, the time-windowed lookups for existing and alerted scans, the
 * unsent and recent-scan queries with their ordering, and that every reader closes its cursor.
 */
package nl.mirilor.shopspaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;

public class VADataModelTest extends AppTestBase {

    private final VADataModel dataModel = new VADataModel(app);

    /**
     * ageSeconds moves the scan time into the past, so 3600 makes a scan one hour old. Returning
     * the row read back gives the test the ID the store assigned.
     */
    private ScanHistory add(String shopCode, String userID, int sightingNo, int syncStatus, long ageSeconds) {
        ScanHistory scan = new ScanHistory();
        scan.scanType = "QR";
        scan.shopCode = shopCode;
        scan.shopName = "Winkel " + shopCode;
        scan.scanDateTime = new Date(System.currentTimeMillis() - ageSeconds * 1000);
        scan.userID = userID;
        scan.sightingNo = sightingNo;
        scan.syncStatus = syncStatus;
        return dataModel.getScanItem(dataModel.addScanItem(scan));
    }

    @Test
    public void addUpdateAndReadBack() {
        ScanHistory scan = add("A", "u1", 1, 0, 0);
        assertEquals("A", scan.shopCode);
        assertEquals(0, scan.errorCount);

        scan.gpsLatitude = 52.1;
        scan.gpsLongitude = 5.2;
        scan.syncStatus = 2;
        scan.errorCount = 2;
        scan.alertedTwice = true;
        assertTrue(dataModel.updateScanItem(scan));

        ScanHistory read = dataModel.getScanItem(scan.id);
        assertEquals(52.1, read.gpsLatitude, 0);
        assertEquals(5.2, read.gpsLongitude, 0);
        assertEquals(2, read.syncStatus);
        assertEquals(2, read.errorCount);
        assertTrue(read.alertedTwice);
        // An ID past every stored row reads back as null rather than throwing.
        assertNull(dataModel.getScanItem(scan.id + 100));
    }

    @Test
    public void hasScanLooksOnlyInsideTheWindowAtTheSightingAndBelowThreeErrors() {
        add("A", "u1", 1, 0, 3600);
        // The scan is an hour old, so a two-hour window finds it and a half-hour window does not.
        // Asking for sighting 2 misses this first sighting, and another user's lookup never
        // matches.
        assertTrue(dataModel.hasScan("A", "u1", 7200, true, app, 1));
        assertFalse(dataModel.hasScan("A", "u1", 1800, true, app, 1));
        assertFalse(dataModel.hasScan("A", "u1", 7200, true, app, 2));
        assertFalse(dataModel.hasScan("A", "u2", 7200, true, app));
        assertTrue(dataModel.hasScan("A", "u1", 7200, false, app));

        ScanHistory failed = add("B", "u1", 1, 0, 0);
        failed.errorCount = 3;
        dataModel.updateScanItem(failed);
        // A scan with three errors is left out, even inside the window.
        assertFalse(dataModel.hasScan("B", "u1", 7200, true, app, 1));
    }

    @Test
    public void scansToSyncAreTheUsersUnsentOnesOldestFirst() {
        ScanHistory first = add("A", "u1", 1, 0, 0);
        ScanHistory second = add("B", "u1", 2, 1, 0);
        add("C", "u1", 1, 2, 0);
        add("D", "u1", 1, 3, 0);
        add("E", "u2", 1, 0, 0);

        // Only the user's rows with status 0 or 1 are returned, in the order they were added;
        // statuses 2 and 3 and other users' rows are excluded.
        List<ScanHistory> toSync = dataModel.getScansToSync("u1");
        assertEquals(2, toSync.size());
        assertEquals(first.id, toSync.get(0).id);
        assertEquals(second.id, toSync.get(1).id);
    }

    @Test
    public void lastSixAreTheNewestFirstSightingsNotFailed() {
        for (int i = 1; i <= 7; i++) {
            add("S" + i, "u1", 1, 2, 0);
        }
        add("EXIT", "u1", 2, 2, 0);
        add("FAILED", "u1", 1, 3, 0);

        // With seven first sightings listed newest first, S7 comes first and S1, the seventh, is
        // cut off. The exit (sighting 2) and the failed row (status 3) are never counted.
        List<ScanHistory> lastSix = dataModel.getLastSixScanItems("u1");
        assertEquals(6, lastSix.size());
        assertEquals("S7", lastSix.get(0).shopCode);
        assertEquals("S2", lastSix.get(5).shopCode);
    }

    @Test
    public void alertedBeforeAndPreviousNameLookInsideTheVisitDelay() {
        // A row 43260 seconds old falls outside the window these lookups use, so all three find
        // nothing; the rows below, at 60 and 0 seconds, fall inside it.
        add("OLD", "u1", 1, 2, 43200 + 60);
        assertFalse(dataModel.setAlertedBefore("OLD", "u1", app));
        assertEquals("", dataModel.getPreviousScanBeaconName("OLD", "u1", app));
        assertNull(dataModel.getLastScanItem("OLD", "u1", app));

        add("A", "u1", 1, 2, 60);
        // The newest row for A is the exit, which getLastScanItem returns; the name comes from
        // these rows, all called Winkel A.
        ScanHistory exit = add("A", "u1", 2, 2, 0);
        assertFalse(dataModel.isAlertedBefore("A", "u1", app));
        // setAlertedBefore returns true once it has a row inside the window to mark, and
        // isAlertedBefore then sees the mark.
        assertTrue(dataModel.setAlertedBefore("A", "u1", app));
        assertTrue(dataModel.isAlertedBefore("A", "u1", app));
        assertEquals("Winkel A", dataModel.getPreviousScanBeaconName("A", "u1", app));
        assertEquals(exit.id, dataModel.getLastScanItem("A", "u1", app).id);
    }

    /** The cursors still open, by the close guards that Robolectric keeps. */
    private static long openCursors() {
        // String.valueOf turns a missing message into the text null, so contains is never called
        // on null.
        return ShadowCloseGuard.getErrors().stream().filter(guard -> String.valueOf(guard.getMessage()).contains("Cursor")).count();
    }

    @Test
    public void everyReaderClosesItsCursor() {
        // Counting before and after leaves out guard errors from earlier tests; calling every
        // reader once must not raise the count.
        long open = openCursors();
        ScanHistory scan = add("A", "u1", 1, 0, 0);
        dataModel.getLastScanItem("A", "u1", app);
        dataModel.getScansToSync("u1");
        dataModel.getLastSixScanItems("u1");
        dataModel.hasScan("A", "u1", 60, true, app, 1);
        dataModel.hasScan("A", "u1", 60, true, app);
        dataModel.isAlertedBefore("A", "u1", app);
        dataModel.getPreviousScanBeaconName("A", "u1", app);
        assertEquals(open, openCursors());
    }
}
