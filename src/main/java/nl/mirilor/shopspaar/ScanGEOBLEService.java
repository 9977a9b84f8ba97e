/*
 * Runs as a sticky foreground service that turns Gimbal place entries, place exits and beacon
 * sightings into locally stored scan records and sends each one to the backend through the
 * ScanCode background task. onCreate registers the place and beacon listeners, and onDestroy
 * removes them again. Each listener first asks the data model whether the user already has a scan
 * for the shop since the most recent 4:00. If not, it stores and syncs a new scan; otherwise it
 * may show a one-time welcome-back toast. Location callbacks add coordinates to the scan IDs held
 * in currentShops and sync them again.
 */
package nl.mirilor.shopspaar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.gimbal.android.BeaconEventListener;
import com.gimbal.android.BeaconManager;
import com.gimbal.android.BeaconSighting;
import com.gimbal.android.Gimbal;
import com.gimbal.android.Place;
import com.gimbal.android.PlaceEventListener;
import com.gimbal.android.PlaceManager;
import com.logentries.android.AndroidLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ScanGEOBLEService extends Service implements LocationListener {
		private LocationManager mLocationManager;

		private VADataModel mDataModel;
		private VASyncModel mSyncModel;
		private Context cServiceContext;

		private AndroidLogger logger;

		private PlaceEventListener placeEventListener;
		private BeaconEventListener beaconEventListener;
		private BeaconManager mBeaconManager;

		/**
		 * IDs of stored scan items waiting for a location fix; each is passed to
		 * mDataModel.getScanItem and the list is emptied once a fix arrives or the provider is
		 * disabled.
		 */
		private ArrayList<Integer> currentShops = new ArrayList<Integer>();


		@Override
		public void onCreate() {

			// The logger is created first because every listener and callback below writes to it,
			// including their error paths.
			logger = AndroidLogger.getLogger(this, this.getApplicationContext().getString(R.string.logentries_key), false);
			logger.debug("ScanGEOBLEService onCreate" +
			" userid: " + VASettingsManager.getUserID(getApplicationContext()) +
			" useremail: " + VASettingsManager.getUserEmail(getApplicationContext()));
			// initialize Gimbal SDK with your API key
			Gimbal.setApiKey(this.getApplication(), "YOUR_GIMBAL_API_KEY");

			// The data model must exist before the listeners are registered, since their callbacks
			// use it immediately.
			mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			mDataModel = new VADataModel(this);
			mSyncModel = new VASyncModel();
			cServiceContext = this;
			
			placeEventListener = new com.gimbal.android.PlaceEventListener() {
				@Override
				public void onEntry(Place place, long visitID) {
					try
					{
						logger.debug("ScanGEOBLEService ENTRY" +
						" userid: " + VASettingsManager.getUserID(getApplicationContext()) +
						" useremail: " + VASettingsManager.getUserEmail(getApplicationContext()) +
						" place: " + place.getName() +
						" identifier: " + place.getIdentifier() );
	
						// The place name is used directly as the shop code, and only names
						// starting with "GF" lead to a scan on entry.
						String shopCode = place.getName();
						// Do ScanAction
						if (shopCode.startsWith("GF")) {
							// Computes the seconds elapsed since the most recent 4:00 local time.
							// For example, at 10:15 the cutoff is today's 4:00, giving 22500
							// seconds. At 02:30 today's 4:00 is still ahead, so one day (86400000
							// ms) is subtracted to reach yesterday's 4:00, giving 81000 seconds.
							Calendar cal = Calendar.getInstance();
							Date dt = cal.getTime();
							cal.set(Calendar.HOUR_OF_DAY, 4);
							cal.set(Calendar.MINUTE, 0);
							cal.set(Calendar.SECOND, 0);
							Date dtMidnigth = cal.getTime();
							if (dtMidnigth.after(dt)){
								dtMidnigth = new Date(dtMidnigth.getTime()-86400000);
							}
							// The elapsed seconds and sighting number 1 go to hasScan; a false
							// result means a new entry scan is recorded.
							boolean bHasScan = mDataModel.hasScan(shopCode,
									VASettingsManager.getUserID(getApplicationContext()),(int)((dt.getTime() - dtMidnigth.getTime()) / 1000),
									true, getApplicationContext(),1);
							if (!bHasScan) {
								ScanHistory oScan = new ScanHistory();
	
								oScan.scanType = "GF";
								oScan.shopCode = shopCode;
								// The scan time is built from the visitID value supplied by the
								// place event.
								oScan.scanDateTime = new Date(visitID);
								oScan.userID = VASettingsManager.getUserID(getApplicationContext());
								oScan.sightingNo = 1;
								oScan.gpsLongitude = 0;
								oScan.gpsLatitude = 0;
								oScan.errorCount = 0;
								oScan.errorMessage = "";
								// The stored item is read back by the ID that addScanItem returns,
								// so the sync task works on the item as it was saved.
								long iID = mDataModel.addScanItem(oScan);
								oScan = mDataModel.getScanItem(iID);
								
								
								new ScanCode(false).execute(oScan); // call Internet Access Background execution
							} else {
								// For a repeat visit, the welcome-back toast is shown at most once
								// per shop and user. The alerted flag is set before the toast,
								// even when the activity-listening setting is off and no toast
								// appears.
								boolean bIsAlreadyInformed = mDataModel.isAlertedBefore(shopCode,
										VASettingsManager.getUserID(getApplicationContext()),getApplicationContext());
								if (!bIsAlreadyInformed) {
									mDataModel.setAlertedBefore(shopCode, VASettingsManager
											.getUserID(getApplicationContext()),getApplicationContext());
									ScanHistory oScan = mDataModel.getLastScanItem(shopCode,
											VASettingsManager.getUserID(getApplicationContext()),getApplicationContext());
									
										if (VASettingsManager
												.getActivityListening(getApplicationContext())) {
											String sWelcome = "Welkom terug bij #SHOPNAAM#.";
											// Falls back to a generic greeting when there is no
											// last scan or its shop name is null or empty.
											if((oScan != null) && (oScan.shopName != null) && (!oScan.shopName.equals(""))) sWelcome = sWelcome.replace("#SHOPNAAM#", oScan.shopName);
											else sWelcome = "Welkom terug.";
											
											Toast.makeText(getApplicationContext(), sWelcome, Toast.LENGTH_LONG).show();
										}
								}
	
							}
						}
					}
					catch (Exception ex)
					{
						// Any failure in the entry handling is only logged, so one bad event does
						// not stop later events from being processed.
						logger.error("ScanGEOBLEService ENTRY-ERROR" +
								" android_sdk: " + android.os.Build.VERSION.SDK_INT +
								"  userid: " + VASettingsManager.getUserID(getApplicationContext()) +
								" useremail: " + VASettingsManager.getUserEmail(getApplicationContext()) +
								" error message: " + ex.getMessage() );
					}
					
				}

				@Override
				public void onExit(Place place, long enter, long exit) {
					try
					{
						logger.debug("ScanGEOBLEService EXIT" +
						" userid: " + VASettingsManager.getUserID(getApplicationContext()) +
						" useremail: " + VASettingsManager.getUserEmail(getApplicationContext()) +
						" place: " + place.getName() +
						" identifier: " + place.getIdentifier() );
	
						// Unlike onEntry, exits are not filtered by the "GF" prefix. Every place
						// exit is checked with sighting number 2.
						String shopCode = place.getName();
						// Uses the same 4:00 cutoff as onEntry; for example, an exit at 18:00
						// passes 50400 seconds to hasScan.
						Calendar cal = Calendar.getInstance();
						Date dt = cal.getTime();				
						cal.set(Calendar.HOUR_OF_DAY, 4);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						Date dtMidnigth = cal.getTime();				
						if (dtMidnigth.after(dt)){
							dtMidnigth = new Date(dtMidnigth.getTime()-86400000);
						}
						boolean bHasScan = mDataModel.hasScan(shopCode,
								VASettingsManager.getUserID(getApplicationContext()),
								(int)((dt.getTime()- dtMidnigth.getTime())/1000),true,getApplicationContext(),2);
	
						if (!bHasScan) {
							ScanHistory oScan = new ScanHistory();
							oScan.scanType = "GF";
							oScan.shopCode = shopCode;
							// The exit timestamp from the event becomes the scan time, and
							// sightingNo 2 marks the record as the exit half of the visit.
							oScan.scanDateTime = new Date(exit);
							oScan.userID = VASettingsManager.getUserID(getApplicationContext());
							oScan.sightingNo = 2;
							oScan.errorCount = 0;
							oScan.gpsLongitude = 0;
							oScan.gpsLatitude = 0;
							oScan.errorMessage = "";
	
							long iID = mDataModel.addScanItem(oScan);
							oScan = mDataModel.getScanItem(iID);
								new ScanCode(false).execute(oScan);
						} 
					}
					catch (Exception ex)
					{
						logger.error("ScanGEOBLEService EXIT-ERROR" +
								" android_sdk: " + android.os.Build.VERSION.SDK_INT +
								"  userid: " + VASettingsManager.getUserID(getApplicationContext()) +
								" useremail: " + VASettingsManager.getUserEmail(getApplicationContext()) +
								" error message: " + ex.getMessage() );
					}									
				}
			};

			// The listener is added before monitoring starts, so place events can reach it as soon
			// as monitoring begins.
			PlaceManager.getInstance().addPlaceEventListener(placeEventListener);
			PlaceManager.getInstance().startMonitoring();

			///Beacon event listener
			beaconEventListener = new BeaconEventListener() {

				@Override
				public void onBeaconSighting(BeaconSighting sighting) {
						try
						{
							// the beacon name is used as shop code
							String shopCode = sighting.getBeacon().getName();
							// Only sightings whose RSSI is strictly above the configured threshold
							// count. For example, with a threshold of -80, a reading of -75
							// passes, while -80 or -85 is ignored.
							if(sighting.getRSSI() > VASettingsManager.getRSSI(getApplicationContext())){ 
								Calendar cal = Calendar.getInstance();
								Date dt = cal.getTime();
								cal.set(Calendar.HOUR_OF_DAY, 4);
								cal.set(Calendar.MINUTE, 0);
								cal.set(Calendar.SECOND, 0);
								Date dtMidnigth = cal.getTime();
								if (dtMidnigth.after(dt)){
									dtMidnigth = new Date(dtMidnigth.getTime()-86400000);
								}
								boolean bHasScan = mDataModel.hasScan(shopCode, VASettingsManager
										.getUserID(getApplicationContext()),(int)((dt.getTime()-dtMidnigth.getTime())/1000), true, getApplicationContext(), 1);
								// beacon found / detected ( do scan code) (Beacon will be
								// considered to be shop)
								if (!bHasScan) {
									ScanHistory oScan = new ScanHistory();
									// The scan type includes the measured signal strength, for
									// example "Beacon#RSSI#-72".
									oScan.scanType = "Beacon#RSSI#" + sighting.getRSSI();
									oScan.shopCode = shopCode;
									oScan.scanDateTime = new Date();
									oScan.userID = VASettingsManager
											.getUserID(getApplicationContext());
									oScan.sightingNo = 1;
									oScan.gpsLongitude = 0;
									oScan.gpsLatitude = 0;
									oScan.errorCount = 0;
									oScan.errorMessage = "";
									long iID = mDataModel.addScanItem(oScan);
									oScan = mDataModel.getScanItem(iID);
									
										new ScanCode(false).execute(oScan);
	
								} else {
									// already scanned before
									// If have not been shown already, set alert info on if exist
									boolean bAlertedBefore = mDataModel.isAlertedBefore(shopCode,
											VASettingsManager.getUserID(getApplicationContext()),getApplicationContext());
									if (!bAlertedBefore) {
										// search for last Scan Info and write column which alerted
										// before
										ScanHistory oScan = mDataModel.getLastScanItem(shopCode,
												VASettingsManager.getUserID(getApplicationContext()),getApplicationContext());
											// For beacons, the welcome-back toast and the alerted
											// flag are only handled when the last scan for the
											// shop is an exit record (sightingNo 2). An entry
											// still in progress therefore produces no toast.
											if(oScan.sightingNo == 2){
												mDataModel.setAlertedBefore(shopCode, VASettingsManager
												.getUserID(getApplicationContext()),getApplicationContext());
												
												if (VASettingsManager
														.getActivityListening(getApplicationContext())) {
													String sWelcome = "Welkom terug bij #SHOPNAAM#.";
													if((oScan.shopName != null) && (!oScan.shopName.equals(""))) sWelcome = sWelcome.replace("#SHOPNAAM#", oScan.shopName);
													else sWelcome = "Welkom terug.";
													Toast.makeText(getApplicationContext(), sWelcome, Toast.LENGTH_LONG).show();
												}
											}
									}
								}
							
						}	}catch(Exception ex){
							// Errors are logged with the user's email only and are otherwise
							// swallowed.
							logger.error("Beacon Event Listener ERROR " +
									VASettingsManager.getUserEmail(getApplicationContext()) + ": " + ex.getMessage());
						}
					}
				
			};
			
			// Beacon monitoring is started after its listener is attached, matching the place
			// setup above. onDestroy reverses both.
			BeaconManager.getInstance().addListener(beaconEventListener);
			BeaconManager.getInstance().startMonitoring();

		}

		/**
		 * Estimates distance from the ratio of RSSI to reference transmit power. With txPower -59
		 * and rssi -59, the ratio is 1, giving 0.89976 + 0.111 = 1.01076. With rssi -30, the ratio
		 * is about 0.508, and the result is about 0.508^10 ≈ 0.00115. An rssi of 0 returns -1.
		 */
		protected static double calculateAccuracy(int txPower, double rssi) {
		      if (rssi == 0) {
		          return -1.0; // if we cannot determine accuracy, return -1.
		      }

		      double ratio = rssi*1.0/txPower;
		      if (ratio < 1.0) {
		        return Math.pow(ratio,10);
		      }
		      else {
		        return (0.89976)*Math.pow(ratio,7.7095) + 0.111;
		      }
		    }
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			try
			{
				// Tapping the persistent notification opens VAScanViewController, reusing the
				// existing instance if it is already on top.
				Intent settingsIntent = new Intent(this, VAScanViewController.class);
				settingsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0 , settingsIntent, 0);
				
				NotificationCompat.Builder mBuilder =
				        new NotificationCompat.Builder(this);
				mBuilder.setContentIntent(resultPendingIntent)
				    .setSmallIcon(R.drawable.ic_stat_notify)
				    .setTicker("Shop & Spaar automatisch sparen staat aan")
				    .setWhen(System.currentTimeMillis())
				    .setAutoCancel(false)
				    .setContentTitle("Shop & Spaar")
				    .setContentText("Shop & Spaar automatisch sparen staat aan");
				Notification n;
				// On API 14 and 15 the notification is produced with getNotification(); every
				// other level uses build().
				if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1  ){
					  n = mBuilder.getNotification();
				  }else{
				  n = mBuilder.build();
				  }
				
				// The ongoing flag and startForeground keep the service in the foreground under
				// notification ID 199. ID 299 is used for the per-scan notifications, so the two
				// never replace each other.
				n.flags |= Notification.FLAG_ONGOING_EVENT;
				startForeground(199, n);
			}
			catch (Exception ex)
			{
				logger.error("ScanGEOBLEService STARTSERVICE-ERROR" +
						" android_sdk: " + android.os.Build.VERSION.SDK_INT +
						"  userid: " + VASettingsManager.getUserID(getApplicationContext()) +
						" useremail: " + VASettingsManager.getUserEmail(getApplicationContext()) +
						" error message: " + ex.getMessage() );
				// A "ServiceStartError" broadcast lets other components react when the foreground
				// notification could not be set up.
				sendBroadcast(new Intent("ServiceStartError"));
			}
			// START_STICKY asks the system to recreate the service after it is killed; onCreate
			// then registers the listeners again.
			return START_STICKY;
		}

		@Override
		public void onDestroy() {
			// Monitoring is stopped and the same listener instances created in onCreate are
			// removed, so callbacks stop reaching a destroyed service.
			PlaceManager.getInstance().stopMonitoring();
			PlaceManager.getInstance().removePlaceEventListener(placeEventListener);
			BeaconManager.getInstance().stopMonitoring();
			BeaconManager.getInstance().removeListener(beaconEventListener);
			super.onDestroy();
		}

		@Override
		public IBinder onBind(Intent arg0) {
			// Returning null means the service can only be started, not bound.
			return null;
		}

		@Override
		public void onLocationChanged(Location myLocation) {
			logger.debug("ScanGEOBLEService ONLOCATIONCHANGED" +
					" userid: " + VASettingsManager.getUserID(getApplicationContext()) +
					" useremail: " + VASettingsManager.getUserEmail(getApplicationContext()) +
					" location: " + myLocation +
					" shopid: " + currentShops);
			// Location updates are removed before the scans are processed, so one fix stamps every
			// pending scan once and then the list is cleared.
			if ((myLocation != null) && (currentShops.size() > 0)) {
				// new LocationFound !!!
				// Alert Scan Updates and Sync
				mLocationManager.removeUpdates(this);
	
				for (Integer iShop : currentShops) {
					// mark Shop as location found
					ScanHistory oScan = mDataModel.getScanItem(iShop);
					oScan.gpsLatitude = myLocation.getLatitude();
					oScan.gpsLongitude = myLocation.getLongitude();
					// syncStatus is set to 1 before the update is saved and the item is sent again
					// through ScanCode.
					oScan.syncStatus = 1;
					mDataModel.updateScanItem(oScan);
					new ScanCode(false).execute(oScan);
				}
				currentShops.clear();
			}

		}

		@Override
		public void onProviderDisabled(String provider) {
			logger.debug("ScanGEOBLEService ONPROVIDERDISABLED" +
					" userid: " + VASettingsManager.getUserID(getApplicationContext()) +
					" useremail: " + VASettingsManager.getUserEmail(getApplicationContext()) +
					" shopid: " + currentShops);
			// When the provider is disabled, pending scans are released without coordinates, so
			// they are still synced rather than waiting forever.
			if (currentShops.size() > 0) {
				// Provider Gps or other Location Provider
				mLocationManager.removeUpdates(this);
				for (Integer iShop : currentShops) {
					// mark Shop as NO location found
					ScanHistory oScan = mDataModel.getScanItem(iShop);
					oScan.syncStatus = 1;
					mDataModel.updateScanItem(oScan);
					new ScanCode(false).execute(oScan);
				}
				currentShops.clear();
			}

		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	/**
	 * Async Task that syncs a scan history item to the backend
	 */
	private class ScanCode extends AsyncTask<ScanHistory, Void, String> {

		/**
		 * Holds the item from doInBackground so onPostExecute, which only receives the result
		 * string, can read its sighting number and shop name.
		 */
		ScanHistory scanHistoryItem;
		/**
		 * Every ScanCode created in this class passes false, so onPostExecute always goes on to
		 * the broadcast and notification logic.
		 */
		boolean fullSynchronization;
		public ScanCode(boolean fullSync){
			fullSynchronization = fullSync;
		}

		@Override
		protected String doInBackground(ScanHistory... scanItem) {
			logger.debug("ScanGEOBLEService doInBackground" +
					"  userid: " + VASettingsManager.getUserID(getApplicationContext()) +
					" useremail: " + VASettingsManager.getUserEmail(getApplicationContext()) +
					" scanItem: " + scanItem[0]);
			// The network sync runs on the background thread, and only the first of the varargs
			// items is sent.
			String resultString = VAAPIModel.SyncScanItem(scanItem[0], getApplicationContext());
			scanHistoryItem = scanItem[0];
			return resultString;
		}

		protected void onPostExecute(String sData) {

			// An empty result string is treated as success; any other text is logged as an error
			// and handled below.
			if(sData.isEmpty()){
				logger.debug("ScanGEOBLEService onPostExecute-SUCCESS" +
						"  userid: " + VASettingsManager.getUserID(getApplicationContext()) +
						" useremail: " + VASettingsManager.getUserEmail(getApplicationContext()) +
						" sData: " + sData);
				
			}else{
				logger.error("ScanGEOBLEService onPostExecute-ERROR" +
						"  userid: " + VASettingsManager.getUserID(getApplicationContext()) +
						" useremail: " + VASettingsManager.getUserEmail(getApplicationContext()) +
						" sData: " + sData);
			}
			if (!fullSynchronization) {
				if (sData.isEmpty()) {

					// Only entry records (sightingNo 1) trigger the refresh broadcast and the
					// welcome notification; exit records produce neither.
					if(scanHistoryItem.sightingNo == 1){//send the broadcast to refresh data on background
						Intent inte = new Intent("RefreshData");
						inte.putExtra("shopName", scanHistoryItem.shopName);
						sendBroadcast(inte);
						// The notification is shown only when the activity-listening setting is
						// off. When it is on, the RefreshData broadcast alone updates what is
						// shown.
						if (!VASettingsManager.getActivityListening(getApplicationContext())) {
							Intent settingsIntent = new Intent(getApplicationContext(), VAScanViewController.class);
							settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// Request code 1000 with FLAG_CANCEL_CURRENT replaces any earlier
							// pending intent for this screen, so the newest notification's intent
							// is the one that remains active.
							PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 1000 , settingsIntent,
									PendingIntent.FLAG_CANCEL_CURRENT);

							NotificationManager mNM = (NotificationManager)
								getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
								Notification.Builder builder = new Notification.Builder(getApplicationContext())
								.setContentTitle("Shop & Spaar")
								.setContentText( ((scanHistoryItem.shopName != null) && (!scanHistoryItem.shopName.equals(""))) ? "Welkom bij Shop & Spaar locatie: " + scanHistoryItem.shopName   : "Welkom bij Shop & Spaar locatie")
								.setTicker( ((scanHistoryItem.shopName != null) && (!scanHistoryItem.shopName.equals(""))) ? "Welkom bij Shop & Spaar locatie: " + scanHistoryItem.shopName   : "Welkom bij Shop & Spaar locatie")
								.setSmallIcon(R.drawable.ic_stat_notify)
								.setContentIntent(resultPendingIntent)
								.setAutoCancel(true)
								.setSound(Uri.parse("android.resource://nl.mirilor.shopspaar/" + R.raw.money_sound));
								Notification n;
								if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1  ){
									  n = builder.getNotification();
								  }else{
								  n = builder.build();
								  }
								
							// The fixed ID 299 makes each new welcome notification replace the
							// previous one instead of stacking.
							mNM.notify(299, n);
						}


					}
				}else{
					try {
						// The response code is the text before the first "!". For example,
						// "99!message" gives "99", and a string without "!" is used whole.
						String responseCode = sData.split("!")[0];
						// Code "99" is handled like success: a refresh broadcast and a welcome
						// notification for entry records. Here the intent is opened without the
						// single-top flag.
						if(responseCode.equals("99")){
							if(scanHistoryItem.sightingNo == 1){//send the broadcast to refresh data on background
								Intent inte = new Intent("RefreshData");
								inte.putExtra("shopName", scanHistoryItem.shopName);
								sendBroadcast(inte);
								if (!VASettingsManager.getActivityListening(getApplicationContext())) {
									Intent settingsIntent = new Intent(getApplicationContext(), VAScanViewController.class);
									PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 1000 , settingsIntent,
											PendingIntent.FLAG_CANCEL_CURRENT);
									NotificationManager mNM = (NotificationManager)
										getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
										Notification.Builder builder = new Notification.Builder(getApplicationContext())
										.setContentTitle("Shop & Spaar")
										.setContentText( ((scanHistoryItem.shopName != null) && (!scanHistoryItem.shopName.equals(""))) ? "Welkom bij Shop & Spaar locatie: " + scanHistoryItem.shopName   : "Welkom bij Shop & Spaar locatie")
										.setTicker( ((scanHistoryItem.shopName != null) && (!scanHistoryItem.shopName.equals(""))) ? "Welkom bij Shop & Spaar locatie: " + scanHistoryItem.shopName   : "Welkom bij Shop & Spaar locatie")
										.setSmallIcon(R.drawable.ic_stat_notify)
										.setContentIntent(resultPendingIntent)
										.setAutoCancel(true)
										.setSound(Uri.parse("android.resource://nl.mirilor.shopspaar/" + R.raw.money_sound));
										Notification n;
										if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1  ){
											  n = builder.getNotification();
										  }else{
										  n = builder.build();
										  }
									mNM.notify(299, n);
								}

							}
						}else{// other wrong responses apart from 99
							// For any other error code, entry records still trigger the refresh
							// broadcast, but no notification is shown.
							if(scanHistoryItem.sightingNo == 1){//send the broadcast to refresh data on background
								Intent inte = new Intent("RefreshData");
								inte.putExtra("shopName", scanHistoryItem.shopName);
								sendBroadcast(inte);								
							}
						}
					} catch (Exception e) {

					}
					 

				}
			}
		}
	}

}
