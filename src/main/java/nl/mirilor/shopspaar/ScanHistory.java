package nl.mirilor.shopspaar;

import java.util.Date;

public class ScanHistory 
{
	public int id;
	
	// Scan Type 
	// QR = QR-code scan
	// GF = GeoFence scan
	// anders = Beacon scan
	public String scanType; 
	
	// Scan Datum en Tijd
	public Date scanDateTime;
	// Shop code
	public String shopCode;
	
	// Shop icon 
	public String shopIcon;
	
	// Shop naam 
	public String shopName; 
	
	// Sync. status, o.a.:
	// 2 = sync voltooid
	// 3 = sync gefaald
	public int syncStatus;
	
	// Sync status text 
	public String syncMessage;
	
	// Sync laatste synchronisatie poging datum / tijd 
	public Date syncLastDateTime;
	
	// Latitude en longitude van geo-locatie 
	public double gpsLatitude; 
	public double gpsLongitude; 
	
	// User ID 
	public String userID;
	
	public boolean alertedTwice; 
	
	// Error count 
	public int errorCount;
	public String errorMessage;
	
	// SightingNo 
	public int sightingNo;	
	
	// database velden
	private static final String KEY_ID = "id";
	private static final String KEY_USER_ID = "userID";
	private static final String KEY_GPS_LATITUDE = "gpsLatitude";
	private static final String KEY_GPS_LONGITUDE = "gpsLongitude";
	private static final String KEY_SCAN_DATE_TIME = "scanDateTime";
	private static final String KEY_SHOP_CODE = "shopCode";
	private static final String KEY_SHOP_ICON = "shopIcon";
	private static final String KEY_SHOP_NAME = "shopName";
	private static final String KEY_SCAN_TYPE = "scanType";
	private static final String KEY_SYNC_STATUS = "syncStatus";
	private static final String KEY_SYNC_MESSAGE = "syncMessage";
	private static final String KEY_SYNC_LAST_DATE_TIME = "syncLastDateTime";
	private static final String KEY_ALERTED_TWICE = "alertedTwice";
	private static final String KEY_ERROR_COUNT = "errorCount";
	private static final String KEY_ERROR_MESSAGE = "errorMessage";
	private static final String KEY_SIGHTING_NO = "sightingNo";

	@Override
	public String toString()
	{
		return "ScanHistory [id=" + id + ", scanType=" + scanType + ", scanDateTime=" + scanDateTime + ", shopCode=" + shopCode + ", shopIcon=" + shopIcon + ", shopName=" + shopName + ", syncStatus=" + syncStatus + ", syncMessage=" + syncMessage + ", syncLastDateTime=" + syncLastDateTime
				+ ", gpsLatitude=" + gpsLatitude + ", gpsLongitude=" + gpsLongitude + ", userID=" + userID + ", alertedTwice=" + alertedTwice + ", errorCount=" + errorCount + ", errorMessage=" + errorMessage + ", sightingNo=" + sightingNo + ", ]";
	}

}
