package nl.mirilor.shopspaar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.logentries.android.AndroidLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

// Important information :
//
// How to add a new field
// 1. Increment DATABASE VERSION below
// 2. Add KEY_FIELD name below
// 3. Add field name with type to TABLE_CREATE definition
// 4. Add field name to COLUMNS array below
//
// Old Data Destroyed and recreated with new table.
public class VADataModel extends SQLiteOpenHelper {
    // Override the OnCreate and OnUpgrade to add new Version (Increment Database Version Number)
	private static final int DATABASE_VERSION = 2; 
    
	// Database configuration
	private static final String DATABASE_NAME = "ScanHistoryDB";
    private static final String TABLE_NAME = "ScanHistory";
    
    // ScanHistory table column names
    private static final String KEY_ID = "id";
    private static final String KEY_SHOP_NAME = "shopName"; 
    private static final String KEY_GPS_LATITUDE = "gpsLatitude"; 
    private static final String KEY_GPS_LONGITUDE = "gpsLongitude"; 
    private static final String KEY_USER_ID = "userID"; 		      
    private static final String KEY_SHOP_ICON = "shopIcon"; 
    private static final String KEY_SHOP_CODE = "shopCode"; 
    private static final String KEY_ALERTED_TWICE = "alertedTwice"; 
    private static final String KEY_SIGHTING_NO = "SightingNo"; 
    
    private static final String KEY_SCAN_TYPE = "scanType";
    private static final String KEY_SCAN_DATE_TIME = "scanDateTime";
    
    private static final String KEY_SYNC_STATUS = "syncStatus";
    private static final String KEY_SYNC_MESSAGE = "syncMessage";
    private static final String KEY_SYNC_LAST_DATE_TIME= "syncLastDateTime";
    
	private static final String KEY_ERROR_COUNT = "errorCount"; 		      
	private static final String KEY_ERROR_MESSAGE = "errorMessage"; 
	
	/**
	 * Dates are stored as text in this fixed-width, largest-unit-first pattern, so the
	 * "scanDateTime >= ?" filters below compare strings in the same order as time. Any other
	 * pattern would break those window queries and the parsing on read.
	 */
	private static SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 	
	
    //Create ScanHistory database table
    private static final String TABLE_CREATE;
    static {
    	StringBuilder sb = new StringBuilder();
    	sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
        // Column order here need not match COLUMNS, because reads go through the COLUMNS
        // projection. Keep the NOT NULL columns in step with what addScanItem puts.
        sb.append(KEY_ID).append(" integer NOT NULL PRIMARY KEY AUTOINCREMENT,").
        	append(KEY_SCAN_TYPE).append(" varchar(10) NOT NULL,").
        	append(KEY_SCAN_DATE_TIME).append(" datetime NOT NULL,").
        	append(KEY_SHOP_CODE).append(" varchar(255),").
        	append(KEY_SHOP_ICON).append(" varchar(255),").
        	append(KEY_SHOP_NAME).append(" varchar(255),").
        	append(KEY_SYNC_STATUS).append(" integer NOT NULL,").
        	append(KEY_SYNC_MESSAGE).append(" varchar(512),").
        	append(KEY_SYNC_LAST_DATE_TIME).append(" datetime,").
        	append(KEY_GPS_LATITUDE).append(" double DEFAULT 0.0,").
        	append(KEY_GPS_LONGITUDE).append(" double DEFAULT 0.0,").
        	append(KEY_USER_ID).append(" varchar(255) NOT NULL,").
        	append(KEY_ALERTED_TWICE).append(" boolean NOT NULL,").
        	append(KEY_ERROR_COUNT).append(" integer NOT NULL,").        			
        	append(KEY_ERROR_MESSAGE).append(" varchar(512),").
        	append(KEY_SIGHTING_NO).append(" integer NOT NULL").
        append(");");
        
        TABLE_CREATE = sb.toString();
    }

	
    // ScanHistory table fields array
    private static final String[] COLUMNS = {KEY_ID, KEY_SCAN_TYPE, KEY_SCAN_DATE_TIME, KEY_SHOP_CODE, KEY_SHOP_ICON, KEY_SHOP_NAME, KEY_SYNC_STATUS, KEY_SYNC_MESSAGE, KEY_SYNC_LAST_DATE_TIME, KEY_GPS_LATITUDE, KEY_GPS_LONGITUDE, KEY_USER_ID, KEY_ALERTED_TWICE, KEY_ERROR_COUNT, KEY_ERROR_MESSAGE,KEY_SIGHTING_NO};

    //AndroidLogger for Logentries support
    private AndroidLogger logger;

	/**
	 * No database is opened here. It is created or upgraded on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	VADataModel(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. Later schema changes reach existing
        // installs through onUpgrade.
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// - Old Data Destroyed and recreated with new table.
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Any version change drops the table and all stored scans, whatever the old and new
        // numbers are.
        this.onCreate(db);
    }
    
    /**
     * Add ScanItem to database.
     * 
     * @param scanItem The scanItem object to add.
     */
    public long addScanItem(ScanHistory scanItem) {
		// Opening for write may run onCreate or onUpgrade first.
		SQLiteDatabase db = this.getWritableDatabase();
		
		Log.d("SENDSCAN","--> STORE RECORD IN DB: " + scanItem.toString());

		ContentValues values = new ContentValues();
		// scanType and scanDateTime are NOT NULL, so a null in either makes the insert fail.
		values.put(KEY_SCAN_TYPE, scanItem.scanType);
		values.put(KEY_SCAN_DATE_TIME, dateFormat.format(scanItem.scanDateTime));
		values.put(KEY_SHOP_CODE, scanItem.shopCode); 
		values.put(KEY_SHOP_ICON, scanItem.shopIcon);
		values.put(KEY_SHOP_NAME, scanItem.shopName); 
		values.put(KEY_SYNC_STATUS, scanItem.syncStatus);		
		values.put(KEY_SYNC_MESSAGE, scanItem.syncMessage);
		// When syncLastDateTime is null, the column is left out and stays NULL on insert.
		if (scanItem.syncLastDateTime != null)
			values.put(KEY_SYNC_LAST_DATE_TIME, dateFormat.format(scanItem.syncLastDateTime));
		values.put(KEY_GPS_LATITUDE, scanItem.gpsLatitude);
		values.put(KEY_GPS_LONGITUDE, scanItem.gpsLongitude);
		// userID is NOT NULL, so the item must carry one or the insert fails.
		values.put(KEY_USER_ID, scanItem.userID);
		values.put(KEY_ALERTED_TWICE, scanItem.alertedTwice);
		values.put(KEY_SIGHTING_NO, scanItem.sightingNo);
		// New rows always start with no errors, whatever the item carries.
		values.put(KEY_ERROR_COUNT, 0);
		values.put(KEY_ERROR_MESSAGE, "");
		
		// insert returns the new row id, or -1 if the row could not be stored.
		long id = db.insert(TABLE_NAME, null, values);
		// The handle is closed after each write, so every call opens the database afresh.
		db.close();
		return id;
    }
    
    /**
     * Update ScanRecord item in database.
     * 
     * @param scanItem ScanRecord item to update.
     */
    public boolean updateScanItem(ScanHistory scanItem) {
    	SQLiteDatabase db = this.getWritableDatabase();

    	ContentValues values = new ContentValues();
		values.put(KEY_SCAN_TYPE, scanItem.scanType); 
		// scanDateTime is formatted without a null check, so every updated item must carry one.
		values.put(KEY_SCAN_DATE_TIME, dateFormat.format(scanItem.scanDateTime));
		values.put(KEY_SHOP_CODE, scanItem.shopCode); 
		values.put(KEY_SHOP_ICON, scanItem.shopIcon);
		values.put(KEY_SHOP_NAME, scanItem.shopName); 
		values.put(KEY_SYNC_STATUS, scanItem.syncStatus);		
		values.put(KEY_SYNC_MESSAGE, scanItem.syncMessage);
		
		// On update, leaving the column out keeps the stored value, so a null here never clears an
		// earlier sync time.
		if(scanItem.syncLastDateTime != null) {
			values.put(KEY_SYNC_LAST_DATE_TIME, dateFormat.format(scanItem.syncLastDateTime));
		}
		values.put(KEY_GPS_LATITUDE, scanItem.gpsLatitude);
		values.put(KEY_GPS_LONGITUDE, scanItem.gpsLongitude);
		values.put(KEY_USER_ID, scanItem.userID);
		values.put(KEY_ALERTED_TWICE, scanItem.alertedTwice);
		values.put(KEY_SIGHTING_NO, scanItem.sightingNo);
		values.put(KEY_ERROR_COUNT, scanItem.errorCount);
		values.put(KEY_ERROR_MESSAGE, scanItem.errorMessage);
		
		// Rows are matched by id alone; all other columns are overwritten from the item.
		long result = db.update(TABLE_NAME, values, KEY_ID + " = ?", new String[] { String.valueOf(scanItem.id) });
		db.close();
		
		// True only if the row with this id was found and changed. An id with no row gives false.
		return result == 1 ? true : false;
    }
    
    /**
     * Gets the scanItem with the id property equals to the given 'id'
     * 
     * @param id ScanItem id to retrieve.
     * @return ScanHistory object.
     */
    public ScanHistory getScanItem(long id) {
    	
    	SQLiteDatabase db = this.getReadableDatabase();

		// Get scanitem cursor by id.
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, " id = ?", new String[] {String.valueOf(id)}, null, null, null, null);
        ScanHistory scanItem = null;
	
		// If we got results get the first one
		if (cursor != null && cursor.getCount() == 1) {
			cursor.moveToFirst();
			scanItem = new ScanHistory();
			// Cursor columns are read by position in COLUMNS order, from 0 for id to 15 for
			// sightingNo. Reordering COLUMNS means changing every index in the four readers below.
			scanItem.id = Integer.parseInt(cursor.getString(0));
			scanItem.scanType = cursor.getString(1);
			// A date that fails to parse is dropped silently and scanDateTime keeps its prior
			// value.
			try { 
			    scanItem.scanDateTime = dateFormat.parse(cursor.getString(2)); 
			} catch ( java.text.ParseException e ) { 
			}
			scanItem.shopCode = cursor.getString(3); 
			scanItem.shopIcon = cursor.getString(4);
			scanItem.shopName = cursor.getString(5); 
			// syncStatus, errorCount and sightingNo are NOT NULL columns, so their text always
			// parses as an int.
			scanItem.syncStatus = Integer.parseInt(cursor.getString(6));		
			scanItem.syncMessage = cursor.getString(7);
			try {
				if (cursor.getString(8) != null) scanItem.syncLastDateTime = dateFormat.parse(cursor.getString(8)); 
			} catch ( java.text.ParseException e ) { 
			}
			// The GPS columns default to 0.0 when no value is given on insert.
			scanItem.gpsLatitude = Double.parseDouble(cursor.getString(9));
			scanItem.gpsLongitude = Double.parseDouble(cursor.getString(10)); 
			scanItem.userID = cursor.getString(11);
			// Booleans are stored as 1/0
			scanItem.alertedTwice = cursor.getInt(12) == 1;
			scanItem.errorCount = Integer.parseInt(cursor.getString(13));	
			scanItem.errorMessage = cursor.getString(14); 
			scanItem.sightingNo = Integer.parseInt(cursor.getString(15));
		}
		if (cursor != null) cursor.close();
		return scanItem;
	}

	/**
     * Gets the last scanRecord with the shopCode and userID property and timer, return 'null' if not found
     * 
     * @param shopCode String shopCode. 
     * @param userID String. 
     * 
     * @return ScanHistory object.
     * @return null if no object
     */
    public ScanHistory getLastScanItem(String shopCode, String userID, Context cContext) {
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	ScanHistory scanItem = null;
    	
 		// Get scanitem cursor by shopCode and userID within the visit delay.
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, " shopCode = ? and userID = ? and scanDateTime >= ?" , new String[] {shopCode, userID, dateFormat.format( new Date( System.currentTimeMillis() - ( VASettingsManager.getVisitDelay(cContext) * 1000 ) ) ) }, null, null, KEY_ID + " desc", "1");
 
		// If we got results get the first one
		if (cursor != null && cursor.getCount() == 1) {
			cursor.moveToFirst();
			scanItem = new ScanHistory();
			scanItem.id = Integer.parseInt(cursor.getString(0));
			scanItem.scanType = cursor.getString(1);
			try { 
			    scanItem.scanDateTime = dateFormat.parse(cursor.getString(2)); 
			} catch ( java.text.ParseException e ) { 
			}
			scanItem.shopCode = cursor.getString(3); 
			scanItem.shopIcon = cursor.getString(4);
			scanItem.shopName = cursor.getString(5); 
			scanItem.syncStatus = Integer.parseInt(cursor.getString(6));		
			scanItem.syncMessage = cursor.getString(7);
			try {
				if (cursor.getString(8) != null) scanItem.syncLastDateTime = dateFormat.parse(cursor.getString(8)); 
			} catch ( java.text.ParseException e ) { 
			}
			scanItem.gpsLatitude = Double.parseDouble(cursor.getString(9));
			scanItem.gpsLongitude = Double.parseDouble(cursor.getString(10)); 
			scanItem.userID = cursor.getString(11);
			scanItem.alertedTwice = cursor.getInt(12) == 1;
			scanItem.errorCount = Integer.parseInt(cursor.getString(13));	
			scanItem.errorMessage = cursor.getString(14); 
			scanItem.sightingNo = Integer.parseInt(cursor.getString(15));			
		}
		if (cursor != null) cursor.close();
		return scanItem;	
    }

	/**
	 * Get all scanHistoryItems which are not sync with the API.
	 * 
	 * @return List of scanHistoryItems.
	 */
	public List<ScanHistory> getScansToSync(String userID) {
		
		List<ScanHistory> scanItems = new LinkedList<ScanHistory>();
		SQLiteDatabase db = this.getReadableDatabase();
		
		// Get ScanHistoryItems to sync from the database.
		Cursor cursor = db.query(TABLE_NAME, COLUMNS, " syncStatus <= ? and userID = ?", new String[] { String.valueOf(1), userID }, null, null, KEY_ID + " asc", null);
		ScanHistory scanItem = null;
		
		// Loop through each scanItem and add to list
		if (cursor.moveToFirst()) {
			do {

				scanItem = new ScanHistory();
				scanItem.id = Integer.parseInt(cursor.getString(0));
				scanItem.scanType = cursor.getString(1);
				try { 
				    scanItem.scanDateTime = dateFormat.parse(cursor.getString(2)); 
				} catch ( java.text.ParseException e ) { 
				}
				scanItem.shopCode = cursor.getString(3); 
				scanItem.shopIcon = cursor.getString(4);
				scanItem.shopName = cursor.getString(5); 
				scanItem.syncStatus = Integer.parseInt(cursor.getString(6));		
				scanItem.syncMessage = cursor.getString(7);
				try {
					if (cursor.getString(8) != null) scanItem.syncLastDateTime = dateFormat.parse(cursor.getString(8)); 
				} catch ( java.text.ParseException e ) { 
				}
				scanItem.gpsLatitude = Double.parseDouble(cursor.getString(9));
				scanItem.gpsLongitude = Double.parseDouble(cursor.getString(10)); 
				scanItem.userID = cursor.getString(11);
				scanItem.alertedTwice = cursor.getInt(12) == 1;
				scanItem.errorCount = Integer.parseInt(cursor.getString(13));	
				scanItem.errorMessage = cursor.getString(14); 
				scanItem.sightingNo = Integer.parseInt(cursor.getString(15));
				
				scanItems.add(scanItem);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return scanItems;
	}

	/**
	 * Get the last items.
	 * 
	 * @param userID UserID to retrieve the last 6 records for.
	 * @return List of last six ScanHistoryItems.
	 */
	public List<ScanHistory> getLastSixScanItems(String userID) {
		
		List<ScanHistory> scanItems = new LinkedList<ScanHistory>();
		SQLiteDatabase db = this.getReadableDatabase();
		 
		// The 6 last items.
		Cursor cursor = db.query(TABLE_NAME, COLUMNS, " sightingNo = 1 and syncStatus <= ?  and userID = ?" , new String[] {String.valueOf(2), userID }, null, null, KEY_ID + " desc", "6");
		ScanHistory scanItem = null;
		
		// Loop through each scanItem and add to list
		if (cursor.moveToFirst()) {
			do {
				scanItem = new ScanHistory();
				scanItem.id = Integer.parseInt(cursor.getString(0));
				scanItem.scanType = cursor.getString(1);
				try { 
				    scanItem.scanDateTime = dateFormat.parse(cursor.getString(2)); 
				} catch ( java.text.ParseException e ) { 
				}
				scanItem.shopCode = cursor.getString(3); 
				scanItem.shopIcon = cursor.getString(4);
				scanItem.shopName = cursor.getString(5); 
				scanItem.syncStatus = Integer.parseInt(cursor.getString(6));		
				scanItem.syncMessage = cursor.getString(7);
				try {
					if (cursor.getString(8) != null) scanItem.syncLastDateTime = dateFormat.parse(cursor.getString(8)); 
				} catch ( java.text.ParseException e ) { 
				}
				scanItem.gpsLatitude = Double.parseDouble(cursor.getString(9));
				scanItem.gpsLongitude = Double.parseDouble(cursor.getString(10)); 
				scanItem.userID = cursor.getString(11);
				scanItem.alertedTwice = cursor.getInt(12) == 1;
				scanItem.errorCount = Integer.parseInt(cursor.getString(13));	
				scanItem.errorMessage = cursor.getString(14);
				scanItem.sightingNo = Integer.parseInt(cursor.getString(15));
			
				scanItems.add(scanItem);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return scanItems;
	}

	/**
     * Check if a record with the shopCode exists within the timespan.
     * 
     * @param shopCode String shopCode provided by scanner
     * @param userID String logged in users ID.
     * @param timeDelta Int check timespan in seconds
     * @param onlyFirstScan boolean consider only the scan with the given sighting number
     * @param cContext Context for the settings
     * 
     * @param sightingNo Int the sighting number.
     * @return boolean true or false.
     */
	public boolean hasScan(String shopCode, String userID, int timeDelta, boolean onlyFirstScan, Context cContext, int sightingNo) {
		
		SQLiteDatabase db = this.getReadableDatabase();
    	Cursor cursor = null;
    	
	    // Get scanitem cursor by shopCode and userID within the timespan.
    	if (onlyFirstScan) {
            // Rows with three or more errors are ignored, as if the scan never happened.
            cursor = db.query(TABLE_NAME, new String[] { KEY_ID }, " sightingNo = ? and shopCode = ? and userID = ? and scanDateTime >= ? and errorCount < 3", new String[] {String.valueOf(sightingNo), shopCode, userID, dateFormat.format( new Date( System.currentTimeMillis() - ( timeDelta * 1000 ) ) ) }, null, null, null, null);
    	} else {
            cursor = db.query(TABLE_NAME, new String[] { KEY_ID }, " shopCode = ? and userID = ? and scanDateTime >= ? and errorCount < 3", new String[] {shopCode, userID, dateFormat.format( new Date( System.currentTimeMillis() - ( timeDelta * 1000 ) ) ) }, null, null, null, null);
    	}

		// A null cursor counts as no rows.
		boolean found = ( cursor != null ? cursor.getCount() : 0 ) > 0;
		if (cursor != null) cursor.close();
		return found;
	}
	
	/**
     * Check if a record with the shopCode exists within the timespan.
     * 
     * @param shopCode String shopCode provided by scanner
     * @param userID String logged in users ID.
     * @param timeDelta Int check timespan in seconds
     * @param onlyFirstScan boolean consider only the first scan(sightingNo = 1)
     * @param cContext Context for the logger
     * 
     * @return boolean true or false.
     */
	public boolean hasScan(String shopCode, String userID, int timeDelta, boolean onlyFirstScan, Context cContext) {
		
		SQLiteDatabase db = this.getReadableDatabase();
    	Cursor cursor = null;
    	
	    // Get scanitem cursor by shopCode and userID within the timespan.
    	if (onlyFirstScan) {
            // Same checks as the method above, but with the sighting number fixed at 1. This
            // overload also logs the outcome.
            cursor = db.query(TABLE_NAME, new String[] { KEY_ID }, " sightingNo = 1 and shopCode = ? and userID = ? and scanDateTime >= ? and errorCount < 3", new String[] {shopCode, userID, dateFormat.format( new Date( System.currentTimeMillis() - ( timeDelta * 1000 ) ) ) }, null, null, null, null);
    	} else {
            cursor = db.query(TABLE_NAME, new String[] { KEY_ID }, " shopCode = ? and userID = ? and scanDateTime >= ? and errorCount < 3", new String[] { shopCode, userID, dateFormat.format( new Date( System.currentTimeMillis() - ( timeDelta * 1000 ) ) ) }, null, null, null, null);
    	}

    	// The logger is built on each call from a string resource, so cContext must not be null
    	// here.
    	logger = AndroidLogger.getLogger(cContext, cContext.getString(R.string.logentries_key), false);
	    
        if (cursor != null){
	        // The logged cutoff is computed again here, so it can differ slightly from the one
	        // used in the query.
	        logger.debug("VADataModel hasScanBLE Records: " + cursor.getCount() + " shopCode = " + shopCode +" and userID = " + userID +" and scanDateTime >= " + dateFormat.format( new Date( System.currentTimeMillis() - ( timeDelta * 1000 ) ) ) + " and errorCount < 3");
        }else{
	        logger.debug("VADataModel hasScanBLE Records: " + 0 + " shopCode = " + shopCode +" and userID = " + userID +" and scanDateTime >= " + dateFormat.format( new Date( System.currentTimeMillis() - ( timeDelta * 1000 ) ) ) + " and errorCount < 3");        	
        }
	    
		boolean found = ( cursor != null ? cursor.getCount() : 0 ) > 0;
		if (cursor != null) cursor.close();
		return found;
    }

    /**
     * is alertedTwice
     * 
     * @param shopCode String shopCode provided by scanner
     * @param userID String logged in users ID.
     * @param cContext Context for the settings
     * 
     * @return boolean return 'true' or 'false' if already alerted
     */
	public boolean isAlertedBefore(String shopCode, String userID, Context cContext) {
		
		SQLiteDatabase db = this.getReadableDatabase();
    	
		// Get first-sighting records within the visit delay.
        Cursor cursor = db.query(TABLE_NAME, new String[] { KEY_ALERTED_TWICE }, " sightingNo = 1 and shopCode = ? and userID = ? and scanDateTime >= ?", new String[] {shopCode, userID, dateFormat.format( new Date( System.currentTimeMillis() - ( VASettingsManager.getVisitDelay(cContext) * 1000 ) ) ) }, null, null, null, null);
		
        boolean returnValue = false;
	    // With no first-sighting row in the window, the answer is false.
	    if (cursor.moveToFirst()) {
	    	if (cursor.getInt(0) == 1) {
	    		returnValue = true;
	    	} else {
	    		returnValue = false;
	    	}
        }
	    cursor.close();
	    return returnValue;
	}
    
	/**
	 * Set user did alert before
	 * 
	 * @param shopCode String shopCode provided by scanner
     * @param userID String logged in users ID.
     * @param cContext Context for the settings
     * 
     * @return boolean Returns true if exactly one scan record was updated.
	 */
	public boolean setAlertedBefore(String shopCode, String userID, Context cContext) {
		
		SQLiteDatabase db = this.getWritableDatabase();

    	ContentValues values = new ContentValues();
		values.put(KEY_ALERTED_TWICE, true);
		
		// Every first-sighting row in the visit window gets flagged. The result is true only when
		// exactly one row matched, so two matching rows still update but return false.
		long result = db.update(TABLE_NAME, values, " sightingNo = 1 and shopCode = ? and userID = ? and scanDateTime >= ?", new String[] {shopCode, userID, dateFormat.format( new Date( System.currentTimeMillis() - ( VASettingsManager.getVisitDelay(cContext) * 1000 ) ) ) });
				
		db.close();
		
		return result == 1 ? true : false; 
	}
	
	/**
	 * Get name of last scanned item.
	 * 
	 * @param shopCode String shopCode provided by scanner
     * @param userID String logged in users ID.
     * @param cContext Context for the settings
     * 
	 * @return String Returns empty string if no scan record to showAlert message.
	 */
	public String getPreviousScanBeaconName(String shopCode, String userID, Context cContext) {
		
		SQLiteDatabase db = this.getReadableDatabase();
    	
		// Get scan records within the visit delay.
        Cursor cursor = db.query(TABLE_NAME, new String[] { KEY_SHOP_NAME }, " shopCode = ? and userID = ? and scanDateTime >= ?", new String[] {shopCode, userID, dateFormat.format( new Date( System.currentTimeMillis() - ( VASettingsManager.getVisitDelay(cContext) * 1000 ) ) ) }, null, null, null, null);

        // Returns the shop name of the first matching row in the visit window, or an empty string
        // when none matches.
        String returnValue = "";
        if (cursor.moveToFirst()) {
        	returnValue = cursor.getString(0);
        }
        cursor.close();
        return returnValue;
	}	
	
    
}
