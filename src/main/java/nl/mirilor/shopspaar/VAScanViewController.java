/*
 * Drives the main screen of the saving app. It picks the top status panel from the Bluetooth LE
 * support and state, the network state and the stored automatic-saving setting, and through
 * setTopView it also starts or stops ScanGEOBLEService. A manual QR scan returns through
 * onActivityResult and is handled in onResume: a new code is stored, waits for a GPS fix when GPS
 * is on, and is uploaded by a ScanCode task, while a known code only gets a welcome-back toast.
 * When the network comes back, unsent scans are uploaded one at a time on a background thread. The
 * fields isOnline, bluetoothOn, mCurrentShopID and the two menu flags carry state between the
 * broadcast, location and menu callbacks.
 */
package nl.mirilor.shopspaar;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.logentries.android.AndroidLogger;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Also the LocationListener for all three GPS requests it makes: a manual scan, the locations menu
 * item and the use-points menu item.
 */
public class VAScanViewController extends Activity implements LocationListener{
    private static final String TAG = VAScanViewController.class.getSimpleName();

	private static final long MINIMUM_TIME_BETWEEN_UPDATE = 16;
	private static final long REQUESTED_INTERVAL = 500;
	/**
	 * Request code matched in onActivityResult; a RESULT_OK there starts the scan service.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Request code for ScannerActivity; its RESULT_OK result carries the scanned code in the
	 * "QRCode" extra.
	 */
	private static final int SCANNER_INTENT_CODE = 99;
	/**
	 * Pixel widths read from the layout in onCreate and used only there to compute side margins.
	 */
	private int bottomButtonWidth;
	private int screenWidth;
	private int bottomButtonMarginUnit;
	private int topButtonWidth;
	private int topButtonMarginUnit;
	private int bottomWelkomImageHeight;
	/**
	 * Set in onActivityResult and read and cleared in onResume, which runs after it, so a returned
	 * scan is handled exactly once.
	 */
	private boolean backFromScanner = false;
	/**
	 * Seeded in onCreate and then kept current by connectivity broadcasts; together with
	 * bluetoothOn it decides which top panel is shown.
	 */
	private boolean isOnline = false;
	private boolean bluetoothOn = false;
	/**
	 * Holds the code returned by the scanner until onResume handles it, then goes back to "".
	 */
	private String QRCodeFromScanner = "";
	private TextView mWelkomBijText;

	private BluetoothAdapter mBluetoothAdapter;
	private Menu mOptionsMenu;
	private LocationManager mLocationManager;

	private VADataModel mDataModel;
	private VASyncModel mSyncModel;
	/**
	 * Stored ID of a manual scan that is waiting for a GPS fix; a value above 0 means a scan is
	 * pending, and it is set to 0 once that scan is sent.
	 */
	private long mCurrentShopID;
	private DataUpdateReceiver dataUpdateReceiver;
	private AndroidLogger logger;
	private boolean mIsScanningManually;
	/**
	 * Each is true while its menu action waits for a GPS fix, and is cleared by the
	 * onLocationChanged branch that serves it.
	 */
	private boolean mMenuUsePoints;
	private boolean mMenuShowLocations;
	
	/**
	 * One receiver handles both Bluetooth state changes and connectivity changes, because onCreate
	 * registers it with two filters; the single unregisterReceiver in onDestroy removes both
	 * registrations.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra yields ERROR, which falls through to the default branch and
				// shows the not-possible panel.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				Log.d("SENDSCAN","--> ACTION: " + action + "state: " + state + " extra state " + BluetoothAdapter.EXTRA_STATE);
				switch (state) {
					// Matches the STATE_ON choice in onCreate: the stored setting first, then the
					// network, and setTopView starts or stops the service to match the panel.
					case BluetoothAdapter.STATE_ON:
							bluetoothOn = true;
							if (VASettingsManager.getAutomatischSparen(getApplicationContext())) {
								if(isOnline){
									// toon shop&spaar automatisch aan
									setTopView(R.string.TOP_VIEW_SHOP_SPAAR_AAN);
								} else {
									//bluetooth aan maar niet online 
									setTopView(R.string.TOP_VIEW_AUTOMATISCH_NIET_MOGELIJK_INTERNET);
								}
							} else {
								// Toon shop&spaar uit
								setTopView(R.string.TOP_VIEW_SHOP_SPAAR_UIT);
							}
						break;
					// The panel is left as it is; the STATE_ON broadcast that follows updates it.
					case BluetoothAdapter.STATE_TURNING_ON:
						break;
					case BluetoothAdapter.STATE_OFF:
					case BluetoothAdapter.STATE_TURNING_OFF:
							bluetoothOn = false;
							setTopView(R.string.TOP_VIEW_AUTOMATISCH_NIET_MOGELIJK_BLE);
						break;
					default:
						bluetoothOn = false;
						// Shop&spaar automatisch niet mogelijk
						setTopView(R.string.TOP_VIEW_AUTOMATISCH_NIET_MOGELIJK);
					break;
				}
			}
			else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				Bundle extras = intent.getExtras();				
				// A broadcast without extras is ignored, so isOnline keeps its old value.
				if (extras!=null) {
					ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

					// Only a change from offline to online is handled here, so repeated connected
					// broadcasts don't start another sync; a connected broadcast while already
					// online matches neither branch and changes nothing.
					if ( ni!=null && ni.isConnected() && !isOnline) {
					 	if (!isOnline) {
					        Log.d("SENDSCAN","--> ONLINE <--");
					        isOnline = true;
					        if(bluetoothOn){
					        	// toon shop&spaar automatisch aan
								setTopView(R.string.TOP_VIEW_SHOP_SPAAR_AAN);
					        } else {
					        	setTopView(R.string.TOP_VIEW_AUTOMATISCH_NIET_MOGELIJK_BLE);
					        }
					        // Runs after the panel update, so scans stored while offline are
					        // uploaded as soon as the network returns.
					        syncScanItems();
						}
					} else if ( ni == null || !ni.isConnected() ) {
					    Log.d("SENDSCAN","--> OFFLINE <--");
					    isOnline = false;
					    if(bluetoothOn){
							//bluetooth aan maar niet online 
							setTopView(R.string.TOP_VIEW_AUTOMATISCH_NIET_MOGELIJK_INTERNET);
					    } else {
					    	setTopView(R.string.TOP_VIEW_AUTOMATISCH_NIET_MOGELIJK_BLE);
					    }
					    
					}
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so that it applies to the window being
		// built.
		this.setTheme(R.style.AppThemeBar);
		super.onCreate(savedInstanceState);
		
		// Seeded here so that a connectivity broadcast that reports the state already known does
		// not count as an offline-to-online change.
		isOnline = VASyncModel.isInternetReachable(this);
		
		// intialize the logging service
		logger = AndroidLogger.getLogger(this, getString(R.string.logentries_key),false);
		
		setContentView(R.layout.activity_vascan_view_controller);
		
		setTitle("Shop & Spaar");
		
		// Density turns dp into pixels: with density 2.0, the 10 dp bottom margin below becomes 20
		// px.
		final float scale = getResources().getDisplayMetrics().density;
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics(); 
		screenWidth = displayMetrics.widthPixels;
		topButtonWidth = findViewById(R.id.handmatig_scannen_button).getLayoutParams().width;
		bottomButtonWidth = findViewById(R.id.tip_een_vriend_button).getLayoutParams().width;
		// Splits the free width into thirds; for example, a screen of 1080 px and a button of 480
		// px give (1080 - 480) / 3 = 200, so the left margin is 400 and the right margin is 200.
		topButtonMarginUnit = Math.round((screenWidth - topButtonWidth)/3);
		bottomButtonMarginUnit = Math.round((screenWidth - bottomButtonWidth)/3);
		setMargins(findViewById(R.id.handmatig_scannen_button),topButtonMarginUnit * 2, 0, topButtonMarginUnit, Math.round(10 * scale));
		setMargins(findViewById(R.id.tip_een_vriend_button),bottomButtonMarginUnit * 2, 0, bottomButtonMarginUnit, Math.round(10 * scale));
		// Top margin is screenWidth / 9.6 minus 14 dp; at 1080 px and density 3 this gives 112.5 -
		// 42 = 70.5, which rounds to 71 px.
		setMargins(findViewById(R.id.welkom_bij_text),0, (int)Math.round(screenWidth/9.6 - (16 - 2) * scale) , 0, 0);
		
		IntentFilter filterInternet = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, filterInternet);
		
		// Without API 19 or usable BLE, only manual scanning is offered and no Bluetooth receiver
		// is registered.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && bleAvailable()) {
			// Register receiver and listen for state changes
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(mReceiver, filter);
			
			// check bluetooth status
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		    mBluetoothAdapter = bluetoothManager.getAdapter();

			// With no adapter, no top panel is chosen here and the layout's own visibilities stay
			// as they are.
			if (mBluetoothAdapter!=null) {
				// If Bluetooth is not enabled, ask the user to enable it
				if (!mBluetoothAdapter.isEnabled()) {
					// Show the bluetooth-off view
					setTopView(R.string.TOP_VIEW_AUTOMATISCH_NIET_MOGELIJK_BLE);

					// The user's answer arrives in onActivityResult; turning Bluetooth on also
					// fires the STATE_CHANGED broadcast that updates the panel.
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				} else {
					if (mBluetoothAdapter!=null) {
						switch (mBluetoothAdapter.getState()) {
							case BluetoothAdapter.STATE_ON:
									bluetoothOn = true;
									if (VASettingsManager.getAutomatischSparen(getApplicationContext())) {
										if(isOnline){
											// toon shop&spaar automatisch aan
											setTopView(R.string.TOP_VIEW_SHOP_SPAAR_AAN);
										} else {
											//bluetooth aan maar niet online 
											setTopView(R.string.TOP_VIEW_AUTOMATISCH_NIET_MOGELIJK_INTERNET);
										}
									} else {
										// Toon shop&spaar uit
										setTopView(R.string.TOP_VIEW_SHOP_SPAAR_UIT);
									}
								break;
							// Shows the Bluetooth panel, which stops the service, until the
							// STATE_ON broadcast replaces it.
							case BluetoothAdapter.STATE_TURNING_ON:
									setTopView(R.string.TOP_VIEW_AUTOMATISCH_NIET_MOGELIJK_BLE);
								break;
							case BluetoothAdapter.STATE_OFF:
							case BluetoothAdapter.STATE_TURNING_OFF:
									bluetoothOn = false;
									setTopView(R.string.TOP_VIEW_AUTOMATISCH_NIET_MOGELIJK_BLE);
								break;
							default:
								bluetoothOn = false;
								// Shop&spaar automatisch niet mogelijk
								setTopView(R.string.TOP_VIEW_AUTOMATISCH_NIET_MOGELIJK);
							break;
						}
			        } else {
						// Shop&spaar automatisch niet mogelijk
						setTopView(R.string.TOP_VIEW_AUTOMATISCH_NIET_MOGELIJK);
			        }
				}
			} 
		} else {
			//Het is niet mogelijk om automatisch te sparen op deze telefoon!
			setTopView(R.string.TOP_VIEW_AUTOMATISCH_NIET_MOGELIJK);
		}
		
		findViewById(R.id.tip_een_vriend_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	tipEenVriend();
            }
        });
		findViewById(R.id.handmatig_scannen_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	handmatigScannen();
            }
        });
	
		findViewById(R.id.handmatig_scannen_annuleren_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	handmatigScannenAnnuleren();
            }
        });
		findViewById(R.id.automatisch_sparen_aanzetten_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	automatischSparenAanzetten();
            }
        });

		// Kept in a field because setBottomView writes the shop name into it.
		mWelkomBijText = (TextView)findViewById(R.id.welkom_bij_text);
        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        
        mDataModel = new VADataModel(this);
        mSyncModel = new VASyncModel();
        
        setBottomView(R.string.BOTTOM_VIEW_TIP_EEN_VRIEND);
        // -1 is not above 0, so the location callbacks see no pending manual scan.
        mCurrentShopID = -1;
        mIsScanningManually = false;
        mMenuUsePoints = false;
        mMenuShowLocations = false;
	}
	

	public void showUpdatePermissionsUI() {
	}

	private void checkContextConnectorStatus() {
	}
	
	/**
	 * Only changes views whose layout params support margins; for any other view it does nothing.
	 * requestLayout makes the new margins take effect.
	 */
	private void setMargins (View v, int l, int t, int r, int b) {
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
	        p.setMargins(l, t, r, b);
	        v.requestLayout();
		}
	}
	
	@Override
	public void onDestroy(){
		// Removing updates cancels any GPS request that is still waiting, since all three flows
		// share this listener.
		super.onDestroy();
		// A fix still awaited is no longer needed.
		mLocationManager.removeUpdates(this);
		// Unregister broadcast listeners
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; the catch absorbs it.
			this.unregisterReceiver(this.mReceiver);
		}
		catch (Exception e){
		
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // startScanService checks its own conditions again, so turning Bluetooth on does not start
	  // the service by itself.
	  if (requestCode == REQUEST_ENABLE_BT && resultCode==RESULT_OK) {
		  // activate services
		  startScanService();
	  }
	  
	  // A RESULT_OK from the scanner is expected to carry extras with "QRCode"; the scan is only
	  // recorded here and handled in onResume.
	  if (requestCode == SCANNER_INTENT_CODE && resultCode==RESULT_OK){
		  backFromScanner = true;
		  QRCodeFromScanner = data.getExtras().getString("QRCode");
	  }
	}
	
	public void onPause() {
	      super.onPause();
	      // Pairs with onResume: the listening flag goes false and the data receiver is
	      // unregistered while the screen is not in front.
	      VASettingsManager.setActivityListening(false,getApplicationContext());
	      
	      if(dataUpdateReceiver != null)
	    		unregisterReceiver(dataUpdateReceiver);
	}
	
	@Override
	public void onStop() {
	    super.onStop();  // Always call the superclass method first
	    
	}
	
	@Override
	public void onStart() {
	    super.onStart();  // Always call the superclass method first
	    
	}
	
	public void onResume() {
	      super.onResume();
	      
	      if (backFromScanner){
	    	  backFromScanner = false;
	    	  // Asks the data model whether this user already has a scan of the code, given the
	    	  // stored visit delay; the result decides between a new scan and a welcome-back
	    	  // message.
	    	  boolean hasScans = mDataModel.hasScan(QRCodeFromScanner, VASettingsManager.getUserID(this), VASettingsManager.getVisitDelay(this), true, this, 1);
	    	  
	    	  if (!hasScans){
	        	  // A new manual scan starts with zero coordinates and no shop name;
	        	  // onLocationChanged fills in the coordinates later if GPS delivers a fix.
	        	  ScanHistory scanItemQR = new ScanHistory();
		      	  scanItemQR.scanType = "QR";
		      	  scanItemQR.shopCode = QRCodeFromScanner;
		      	  scanItemQR.shopName = "";
		      	  scanItemQR.scanDateTime = new Date();
		      	  scanItemQR.gpsLatitude = 0;
		      	  scanItemQR.gpsLongitude = 0;
		      	  scanItemQR.sightingNo = 1;
		      	  scanItemQR.errorCount = 0;
		      	  scanItemQR.errorMessage = "";
		      	  scanItemQR.userID = VASettingsManager.getUserID(getApplicationContext());
		    	  // addScanItem returns the stored ID, and reading the row back gives an item that
		    	  // carries that ID.
		    	  scanItemQR = mDataModel.getScanItem(mDataModel.addScanItem(scanItemQR));
		    	  mCurrentShopID = scanItemQR.id;
		      	  
		      	  // With GPS on, the first fix arrives in onLocationChanged, which sends the scan;
		      	  // minimum time 0 and distance 0 ask for fixes as soon as they are available.
		      	  if (mLocationManager.isProviderEnabled( LocationManager.GPS_PROVIDER)) {
						// gps is available start requesting coordinates.
						mLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0.0f, this);
		      	   	} else {
		      		  // GPS is not turned on, send the scan without coordinates.
					  new ScanCode(false).execute(scanItemQR);
		      	   	}
	    	  } else {
	    		  // The known-code branch marks the code as alerted before showing the toast.
	    		  mDataModel.setAlertedBefore(QRCodeFromScanner, VASettingsManager.getUserID(this),this);

	    		  // #SHOPNAAM# is replaced by the name from the earlier scan; for example, a
	    		  // previous name "Bakker" gives "Welkom terug bij Bakker.".
	    		  String alertText = "Welkom terug bij #SHOPNAAM#.";
				  String previousBeaconName = mDataModel.getPreviousScanBeaconName(QRCodeFromScanner, VASettingsManager.getUserID(this), this);
				  
				  // An empty earlier name falls back to the plain greeting, so no raw placeholder
				  // is ever shown.
				  if (!previousBeaconName.isEmpty()) {
					  alertText = alertText.replace("#SHOPNAAM#", mDataModel.getPreviousScanBeaconName(QRCodeFromScanner, VASettingsManager.getUserID(this), this));
				  } else {
					  alertText = "Welkom terug.";
				  }
				  
				  Toast toast = Toast.makeText(this, alertText, Toast.LENGTH_LONG);
				  toast.show();

				  setBottomView(R.string.BOTTOM_VIEW_TIP_EEN_VRIEND);
			  }
	    	QRCodeFromScanner = "";	
	      }
	      
	      // The receiver object is created once and reused across pause and resume cycles.
	      if(dataUpdateReceiver == null)
	    	dataUpdateReceiver = new DataUpdateReceiver();
	      
	      // Both actions go to the same receiver object; the one unregisterReceiver call in
	      // onPause removes its registrations.
	      IntentFilter intentFilter = new IntentFilter("RefreshData");
	      registerReceiver(dataUpdateReceiver, intentFilter);
	      
	      IntentFilter intentFilter1 = new IntentFilter("ServiceStartError");
	      registerReceiver(dataUpdateReceiver, intentFilter1);
	      
	      //SET VA ACTIVITY LISTENING TO TRUE!
		  VASettingsManager.setActivityListening(true,getApplicationContext());
		  
	      // Refreshes the logo slots and the points count in the menu whenever the screen comes
	      // back into view.
	      updateLogos();
	}
	
	public void startScanService(){
		// Needs all three at once: API 19 or higher, usable BLE and the automatic-saving setting
		// on. Otherwise it only logs why the service was not started.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && bleAvailable() && VASettingsManager.getAutomatischSparen(this)){
			logger.debug("VAScanViewController CAN-START userid: " + VASettingsManager.getUserID(getApplicationContext()) + " useremail: " + VASettingsManager.getUserEmail(getApplicationContext()) + " SDK_INT: " + android.os.Build.VERSION.SDK_INT + " >= 19 bleavailable: " + bleAvailable() + " automatisch sparen: " + VASettingsManager.getAutomatischSparen(this));
			startService(new Intent(this, ScanGEOBLEService.class));
		} else {
			logger.debug("VAScanViewController CAN-NOT-START userid: " + VASettingsManager.getUserID(getApplicationContext()) + " useremail: " + VASettingsManager.getUserEmail(getApplicationContext()) + " SDK_INT: " + android.os.Build.VERSION.SDK_INT + " >= 19 bleavailable: " + bleAvailable() + " automatisch sparen: " + VASettingsManager.getAutomatischSparen(this));
		}
	}
	
	public void stopScanService(){
		// Stops unconditionally; stopService on a service that is not running has no effect.
		logger.debug("VAScanViewController SERVICE-STOP userid: " + VASettingsManager.getUserID(getApplicationContext()) + " useremail: " + VASettingsManager.getUserEmail(getApplicationContext()));
		stopService(new Intent(this, ScanGEOBLEService.class));
	}

	/**
	 * One fix serves only the first matching case, in this order: show locations, use points, then
	 * the pending manual scan. All three requests share this listener, so updates are only removed
	 * when no other request still waits for a fix.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Got a new location, cool.
		if (location != null && mMenuShowLocations) {
			if (!mMenuUsePoints && mCurrentShopID == 0) mLocationManager.removeUpdates(this);
			// #LAT# and #LON# in the URL template are replaced with the URL-encoded coordinates,
			// and the flag is then cleared so that later fixes skip this branch.
			OpenWebURL.openWebsite(getString(R.string.URL_SHOW_LOCATIONS_LAT_LON).replace("#LAT#", VASyncModel.URLEncodeStringFromString(String.valueOf(location.getLatitude()))).replace("#LON#", VASyncModel.URLEncodeStringFromString(String.valueOf(location.getLongitude()))), this);
			mMenuShowLocations = false;
			return;
		}
		
		if (location != null && mMenuUsePoints) {
			if (mCurrentShopID == 0) mLocationManager.removeUpdates(this);
			// Same URL building as the locations branch, with the use-points template.
			OpenWebURL.openWebsite(getString(R.string.URL_USE_POINTS_LAT_LON).replace("#LAT#", VASyncModel.URLEncodeStringFromString(String.valueOf(location.getLatitude()))).replace("#LON#", VASyncModel.URLEncodeStringFromString(String.valueOf(location.getLongitude()))), this);
			mMenuUsePoints = false;
			return;
		}
		
		if (location != null && mCurrentShopID > 0) {
			// The listener is removed first so that this scan is sent once, even if more fixes are
			// queued.
			mLocationManager.removeUpdates(this);
			ScanHistory scanItem = mDataModel.getScanItem(mCurrentShopID);
		    scanItem.gpsLatitude = location.getLatitude();
		    scanItem.gpsLongitude = location.getLongitude();
		    // syncStatus is set to 1 and saved with the coordinates before the upload starts.
		    scanItem.syncStatus = 1;
		    mDataModel.updateScanItem(scanItem);
		    
		    // Send the scan
		 	new ScanCode(false).execute(scanItem);
		  	// Resetting to 0 means a later fix cannot send the same scan again.
		  	mCurrentShopID = 0;
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		// We need to send this scan without GPS data.
		if (mCurrentShopID > 0) {
			mLocationManager.removeUpdates(this);
			ScanHistory scanItem = mDataModel.getScanItem(mCurrentShopID);
		    scanItem.syncStatus = 1;
		    mDataModel.updateScanItem(scanItem);
		    
		    // Send the scan
		 	new ScanCode(false).execute(scanItem);
		  	mCurrentShopID = 0;
		}
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		// DON'T CARE
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// DON'T CARE
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vascan_view_controller, menu);
		
		// The first menu item's action view shows the saved points in the default locale format,
		// for example 12345 as "12.345" in a Dutch locale; updateLogos calls
		// invalidateOptionsMenu, which rebuilds the menu and refreshes this count.
		TextView pointsView = (TextView) menu.getItem(0).getActionView().findViewById(R.id.points_count);
		pointsView.setText(NumberFormat.getInstance().format(VASettingsManager.getGespaardePunten(this)));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_handmatig_scannen:
				handmatigScannen();
				return true;
			case R.id.action_informatie:
				OpenWebURL.openWebsite(getString(R.string.URL_INFORMATION), this);
				return true;
			case R.id.action_shop_spaar_locaties:
				// A GPS fix is only awaited when GPS is on and the internet can be reached;
				// otherwise the page opens without coordinates.
				if (mLocationManager.isProviderEnabled( LocationManager.GPS_PROVIDER) && VASyncModel.isInternetReachable(this)) {
					mMenuShowLocations = true;
					mLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0.0f, this);
				} else{
					OpenWebURL.openWebsite(getString(R.string.URL_SHOW_LOCATIONS), this);
				}
				return true;
			case R.id.action_punten_inwisselen:
				if (mLocationManager.isProviderEnabled( LocationManager.GPS_PROVIDER) && VASyncModel.isInternetReachable(this)) {
					mMenuUsePoints = true;
					mLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0.0f, this);
				} else{
					OpenWebURL.openWebsite(getString(R.string.URL_USE_POINTS), this);
				}
				return true;
			case R.id.action_uitloggen:
				// Uitloggen
				stopScanService();
				// The email is read before the stored credentials are removed, then written back
				// so that the login screen still has it.
				String sEmail = VASettingsManager.getUserEmail(this);
				
				VASettingsManager.removeUseremailUseridAndPassword(this);
				// Store email for login
				VASettingsManager.setUserEmail(sEmail, this);
				Intent intent = new Intent(getApplicationContext(), VALoginViewController.class);
				startActivity(intent);
			
				// Finishing removes this screen, so the login screen is shown in its place.
				finish();
				
				return true;
			}
		return super.onOptionsItemSelected(item);
	}
	
	public boolean onPrepareOptionsMenu (Menu menu){
		return super.onPrepareOptionsMenu(menu);
	}

    public boolean bleAvailable() {
    	boolean bleSupported = false;
    	
    	// The pipes around each entry stop partial matches: RELEASE "4.4.2" becomes "|4.4.2|",
    	// which is found, while "4.4.4" becomes "|4.4.4|", which is not.
    	String excludedVersions = "|4.4||4.4.1||4.4.2|";
    	
    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !excludedVersions.contains("|" + android.os.Build.VERSION.RELEASE + "|")){
    		bleSupported = true;
    	} 
    	// Use this check to determine whether BLE is supported on the device. Then
	    // you can selectively disable BLE-related features.
    	if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || !bleSupported) {
	        return false;
    	}
    	
    	return true;
    }
    
	/**
	 * Hides the shared not-possible container first, then shows only the parts that belong to the
	 * chosen id. The Bluetooth, internet and off panels stop the scan service, the on panel starts
	 * it, and the plain not-possible panel does neither.
	 */
	protected void setTopView(int selectedView){
		findViewById(R.id.rlShopSpaarNietMogelijk).setVisibility(View.GONE);
		
		if (selectedView == R.string.TOP_VIEW_AUTOMATISCH_NIET_MOGELIJK){
			findViewById(R.id.rlShopSpaarNietMogelijk).setVisibility(View.VISIBLE);
			findViewById(R.id.shop_spaar_niet_mogelijk_image).setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.handmatig_scannen_button).getLayoutParams();
			// addRule with a verb that is already set replaces its anchor, so the manual scan
			// button lines up with the bottom of the most recently shown image.
			params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.shop_spaar_niet_mogelijk_image);
			findViewById(R.id.handmatig_scannen_button).setLayoutParams(params);
		} else {
			findViewById(R.id.shop_spaar_niet_mogelijk_image).setVisibility(View.GONE);
		}
		
		if (selectedView == R.string.TOP_VIEW_AUTOMATISCH_NIET_MOGELIJK_BLE){
			findViewById(R.id.rlShopSpaarNietMogelijk).setVisibility(View.VISIBLE);
			findViewById(R.id.shop_spaar_niet_mogelijk_ble_image).setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.handmatig_scannen_button).getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.shop_spaar_niet_mogelijk_ble_image);
			findViewById(R.id.handmatig_scannen_button).setLayoutParams(params);
			
			stopScanService();
		} else {
			findViewById(R.id.shop_spaar_niet_mogelijk_ble_image).setVisibility(View.GONE);
		}
		
		if (selectedView == R.string.TOP_VIEW_AUTOMATISCH_NIET_MOGELIJK_INTERNET){
			findViewById(R.id.rlShopSpaarNietMogelijk).setVisibility(View.VISIBLE);
			findViewById(R.id.shop_spaar_niet_mogelijk_internet_image).setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.handmatig_scannen_button).getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.shop_spaar_niet_mogelijk_internet_image);
			findViewById(R.id.handmatig_scannen_button).setLayoutParams(params);
			
			stopScanService();
		} else {
			findViewById(R.id.shop_spaar_niet_mogelijk_internet_image).setVisibility(View.GONE);
		}
		
		
		if (selectedView == R.string.TOP_VIEW_SHOP_SPAAR_AAN){
			findViewById(R.id.shop_spaar_aan_image).setVisibility(View.VISIBLE);

			// start BLE & GEOFENCE services
			startScanService();
		} else {
			findViewById(R.id.shop_spaar_aan_image).setVisibility(View.GONE);
		}
		
		if (selectedView == R.string.TOP_VIEW_SHOP_SPAAR_UIT){
			findViewById(R.id.rlSparenUit).setVisibility(View.VISIBLE);
			
			stopScanService();
		} else {
			findViewById(R.id.rlSparenUit).setVisibility(View.GONE);
		} 
	}
	
	protected void setBottomView(int selectedView){
		setBottomView(selectedView, "");
	}
	
	/**
	 * Shows only the bottom panel that matches the id; the welcome text gets the given name only
	 * for the welcome panel and is cleared otherwise.
	 */
	protected void setBottomView(int selectedView, String Deelnemer){
		if (selectedView == R.string.BOTTOM_VIEW_TIP_EEN_VRIEND){
			findViewById(R.id.rlTipEenVriend).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.rlTipEenVriend).setVisibility(View.GONE);
		}
		if (selectedView == R.string.BOTTOM_VIEW_SHOP_SPAAR_WELKOM){
			findViewById(R.id.rlWelkomBij).setVisibility(View.VISIBLE);
			mWelkomBijText.setText(Deelnemer);
			
		} else {
			findViewById(R.id.rlWelkomBij).setVisibility(View.GONE);
			mWelkomBijText.setText("");
		}
		if (selectedView == R.string.BOTTOM_VIEW_SCANNEN_ANNULEREN) {
			findViewById(R.id.rlHandmatigScannen).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.rlHandmatigScannen).setVisibility(View.GONE);
		}
	}
	
	protected void tipEenVriend(){
		// #USERID# in the URL template is replaced with the URL-encoded user ID.
		OpenWebURL.openWebsite(getString(R.string.URL_TIP_FRIEND).replace("#USERID#", VASyncModel.URLEncodeStringFromString(VASettingsManager.getUserID(this))), this);
	}

	protected void automatischSparenAanzetten(){
		// Sla het op
		VASettingsManager.setAutomatischSparen(true, this);
		
		// The setting is saved first, so the checks in startScanService, which the on panel
		// triggers, already see it as enabled.
		setTopView(R.string.TOP_VIEW_SHOP_SPAAR_AAN);
	}

	protected void handmatigScannen(){
		// The result comes back through onActivityResult and is handled in onResume.
		Intent scannerIntent = new Intent(getApplicationContext(), ScannerActivity.class);
		startActivityForResult(scannerIntent, SCANNER_INTENT_CODE);
	}
	
	protected void handmatigScannenAnnuleren(){
		
	}
	
	protected void syncScanItems(){
		// Null or empty lists start no thread. The Handler is made on the calling thread, and
		// syncFinished is posted to it.
		if (VASyncModel.isInternetReachable(this)) {
			// Check if there are items not-yet synced
			List<ScanHistory> itemsToScan = mDataModel.getScansToSync(VASettingsManager.getUserID(this));
			
			// if there are sync them
			if (itemsToScan !=null && !itemsToScan.isEmpty()){
				Handler mHandler = new Handler();
				SyncItems SyncItemsThread = new SyncItems();
				SyncItemsThread.setParent(this);
				SyncItemsThread.setHandler(mHandler);
				SyncItemsThread.setSyncItems(itemsToScan);
				SyncItemsThread.start();
			}
		}
	}

    /**
     * setParent, setHandler and setSyncItems must all be called before start, because run reads
     * all three fields.
     */
    private class SyncItems extends Thread {
    	private Handler handler;
    	VAScanViewController parent;
    	List<ScanHistory> scanItems;

    	public void setParent(VAScanViewController vascanviewcontroller) {
    		parent = vascanviewcontroller;
    	}

    	public void setHandler(Handler mHandler) {
    		handler = mHandler;
    	}
    	
    	public void setSyncItems(List<ScanHistory> syncItems) {
    		scanItems = syncItems;
    	}
    	
    	public void run() {

    		// The loop runs on this Thread. Each ScanCode is awaited with get() before the next one
    		// starts, so uploads go strictly one at a time; only syncFinished is posted to the
    		// Handler created on the main thread.
    		Runnable mUpdateResults = new Runnable( ) {
    			public void run() {
    				// Haal alle niet-gestuurde scans op
    				// dit moeten'ie alsnog gaan sturen
    				for (int i = 0; i < scanItems.size(); i++) {
    					// The network is checked again for each item, so items reached while
    					// offline are skipped until a later sync.
    					if (VASyncModel.isInternetReachable(parent)){
	    					ScanHistory scanItem = scanItems.get(i);
							
	    					try {
								// The exceptions are discarded so that one failed item does not
								// stop the rest; true means each success is only logged, with no
								// sound or panel.
								new ScanCode(true).execute(scanItem).get();
							} catch (InterruptedException e) {
							} catch (ExecutionException e) {
							}
    					}
	    			}
    				
    				handler.post(new Runnable() {
    					public void run() {
    						parent.syncFinished();
    					}
    				});
    			}
    		};
    		mUpdateResults.run();
    	}
    }
    
    /**
     * Reached through the Handler, so the views are updated on the thread that created it.
     */
    private void syncFinished(){
    	updateLogos();
    }
	
    /**
     * Uploads one scan. An empty result means success; anything else is an error string in the
     * form "code!message".
     */
    private class ScanCode extends AsyncTask<ScanHistory, Void, String> {
	  ScanHistory scanHistoryItem;
	  boolean fullSynchronization;
	  
	  public ScanCode(boolean fullSync){
		  fullSynchronization = fullSync;
	  }
	  
	  protected String doInBackground(ScanHistory... scanItem) {
			logger.debug("VAScanViewController doInBackground  userid: " + VASettingsManager.getUserID(getApplicationContext()) + " useremail: " + VASettingsManager.getUserEmail(getApplicationContext()) + " scanItem: " + scanItem[0]);
	    String resultString =  VAAPIModel.SyncScanItem(scanItem[0], getApplicationContext());

	    // Saved for onPostExecute, which runs after doInBackground and reads the shop name from
	    // it.
	    scanHistoryItem = scanItem[0];
	    return resultString;
	  }

	  protected void onPostExecute(String sData) {
		if (sData.isEmpty()){
			logger.debug("VAScanViewController onPostExecute-SUCCESS  userid: " + VASettingsManager.getUserID(getApplicationContext()) + " useremail: " + VASettingsManager.getUserEmail(getApplicationContext()) + " sData: " + sData);
		} else {
			logger.error("VAScanViewController onPostExecute-ERROR  userid: " + VASettingsManager.getUserID(getApplicationContext()) + " useremail: " + VASettingsManager.getUserEmail(getApplicationContext()) + " sData: " + sData);
		}
		  
		// Full-sync uploads stop after logging; only single scans give feedback to the user.
		if (!fullSynchronization) {
			if (sData.isEmpty()){
		  		PlaySound.play(getApplicationContext(),R.raw.money_sound);
		      				
		  		// Show welkom bij
		  		setBottomView(R.string.BOTTOM_VIEW_SHOP_SPAAR_WELKOM, scanHistoryItem.shopName);
		  		// Update logos
		  		updateLogos();
		  				
		  		// Set handler for hiding welkom bij
		  		Handler myHandler = new Handler();
		  		// After 30 seconds mHideWelkomBij swaps the welcome panel back to the tip panel.
		  		myHandler.postDelayed(mHideWelkomBij, 30000);
			} else {
		      	
		      	// Error
		      	try {
					// For example, "12!Onbekende code" shows the message "Onbekende code", and
					// code "99" counts as success; a result without "!" has no second element, so
					// the catch below shows the generic message.
					String[] sError = sData.split("!");
									
					// Oh dear, got an error...
					if (!sError[0].equals("99")){
						Toast toast = Toast.makeText(getApplicationContext(), sError[1], Toast.LENGTH_LONG);
						toast.show();
					} else {
						// Error code 99 is handled like a successful scan
						PlaySound.play(getApplicationContext(),R.raw.money_sound);
					    
				  		// Show welkom bij
				  		setBottomView(R.string.BOTTOM_VIEW_SHOP_SPAAR_WELKOM, scanHistoryItem.shopName);
				  		// Update logos
				  		updateLogos();
				  				
				  		// Set handler for hiding welkom bij
				  		Handler myHandler = new Handler();
				  		myHandler.postDelayed(mHideWelkomBij, 30000 );
					}
				} catch (Exception e){
					Toast toast = Toast.makeText(getApplicationContext(), "Er is een onbekende fout opgetreden, probeer het later nogmaals", Toast.LENGTH_LONG);
					toast.show();
				}
			} 
		}
		  
	  }
	}
    
    /**
     * Receives broadcasts sent to this screen while it is registered between onResume and onPause.
     */
    private class DataUpdateReceiver extends BroadcastReceiver{
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		
    		// RefreshData
    		if (intent.getAction().equals("RefreshData")){
    			// A RefreshData broadcast gives the same feedback as a successful single scan,
    			// using the shop name from the "shopName" extra.
    			String sShopName = intent.getStringExtra("shopName");
    			// Play sound
				PlaySound.play(getApplicationContext(),R.raw.money_sound);
			    
		  		// Show welkom bij
		  		setBottomView(R.string.BOTTOM_VIEW_SHOP_SPAAR_WELKOM, sShopName);
		  		// Update logos
		  		updateLogos();
		  				
		  		// Set handler for hiding welkom bij
		  		Handler myHandler = new Handler();
		  		myHandler.postDelayed(mHideWelkomBij, 30000 );
    		} else
    		// ServiceStartError
    		if (intent.getAction().equals("ServiceStartError")){
	      		// On a service start failure, automatic saving is turned off in the settings
	      		// before the off panel is shown, and that panel also stops the service.
	      		VASettingsManager.setAutomatischSparen(false, getApplicationContext());
      			setTopView(R.string.TOP_VIEW_SHOP_SPAAR_UIT);
      			
      			String alertText = "Het is tijdelijk niet mogelijk om te sparen. Probeer het later nog eens.";

				  Toast toast = Toast.makeText(getApplicationContext(), alertText, Toast.LENGTH_LONG);
					  toast.show();
    		}
    	}
    } 

	// update logos on screen
	protected void updateLogos() {
		// Rebuilds the menu so that the points count in it shows the current value.
		invalidateOptionsMenu();
		
		// At most six of the latest scans fill logo slots 1 to 6 in list order.
		List<ScanHistory> scanItems = mDataModel.getLastSixScanItems(VASettingsManager.getUserID(this));
		
		// clear the unused logo slots
		switch (scanItems.size()){
			// Slots after the last item are cleared; for example, 2 items clear slots 3 to 6 and
			// the loop then fills slots 1 and 2, while 6 items clear nothing.
			case 0:
				((ImageView)findViewById(R.id.logo_1_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_1_text)).setText("");
				((ImageView)findViewById(R.id.logo_2_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_2_text)).setText("");
				((ImageView)findViewById(R.id.logo_3_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_3_text)).setText("");
				((ImageView)findViewById(R.id.logo_4_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_4_text)).setText("");
				((ImageView)findViewById(R.id.logo_5_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_5_text)).setText("");
				((ImageView)findViewById(R.id.logo_6_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_6_text)).setText("");
			break;
			case 1:
				((ImageView)findViewById(R.id.logo_2_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_2_text)).setText("");
				((ImageView)findViewById(R.id.logo_3_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_3_text)).setText("");
				((ImageView)findViewById(R.id.logo_4_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_4_text)).setText("");
				((ImageView)findViewById(R.id.logo_5_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_5_text)).setText("");
				((ImageView)findViewById(R.id.logo_6_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_6_text)).setText("");
			break;
			case 2:
				((ImageView)findViewById(R.id.logo_3_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_3_text)).setText("");
				((ImageView)findViewById(R.id.logo_4_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_4_text)).setText("");
				((ImageView)findViewById(R.id.logo_5_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_5_text)).setText("");
				((ImageView)findViewById(R.id.logo_6_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_6_text)).setText("");
			break;
			case 3:
				((ImageView)findViewById(R.id.logo_4_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_4_text)).setText("");
				((ImageView)findViewById(R.id.logo_5_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_5_text)).setText("");
				((ImageView)findViewById(R.id.logo_6_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_6_text)).setText("");
			break;
			case 4:
				((ImageView)findViewById(R.id.logo_5_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_5_text)).setText("");
				((ImageView)findViewById(R.id.logo_6_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_6_text)).setText("");
			break;
			case 5:
				((ImageView)findViewById(R.id.logo_6_image)).setImageResource(android.R.color.transparent);
				((TextView)findViewById(R.id.logo_6_text)).setText("");
			break;
		}
		
		for (int i=0; i<scanItems.size();i++){
			ScanHistory scanItem = scanItems.get(i);
			
			// Slot 1 is the default here, and the switch replaces it for indexes 1 to 5.
			ImageView imageToChange = (ImageView)findViewById(R.id.logo_1_image);
			TextView labelToChange = (TextView)findViewById(R.id.logo_1_text);
			
			switch (i){
				case 0:
					imageToChange = (ImageView)findViewById(R.id.logo_1_image);
					labelToChange = (TextView)findViewById(R.id.logo_1_text);
				break;
				case 1:
					imageToChange = (ImageView)findViewById(R.id.logo_2_image);
					labelToChange = (TextView)findViewById(R.id.logo_2_text);
				break;
				case 2:
					imageToChange = (ImageView)findViewById(R.id.logo_3_image);
					labelToChange = (TextView)findViewById(R.id.logo_3_text);
				break;
				case 3:
					imageToChange = (ImageView)findViewById(R.id.logo_4_image);
					labelToChange = (TextView)findViewById(R.id.logo_4_text);
				break;
				case 4:
					imageToChange = (ImageView)findViewById(R.id.logo_5_image);
					labelToChange = (TextView)findViewById(R.id.logo_5_text);
				break;
				case 5:
					imageToChange = (ImageView)findViewById(R.id.logo_6_image);
					labelToChange = (TextView)findViewById(R.id.logo_6_text);
				break;
			}

			
			// An icon URL is loaded with Picasso, showing the unknown-shop image while loading and
			// on failure, and leaves the label empty; without an icon, the shop name is shown
			// under the unknown-shop image.
			if (scanItem.shopIcon!=null && !scanItem.shopIcon.isEmpty()){
				Picasso.with(this)
				.load(scanItem.shopIcon)
				.placeholder(R.drawable.shop_onbekend)
				.error(R.drawable.shop_onbekend)
				.into(imageToChange);
				labelToChange.setText("");
				imageToChange.setVisibility(View.VISIBLE);
				labelToChange.setVisibility(View.VISIBLE);
			} else {
				imageToChange.setImageResource(R.drawable.shop_onbekend);
				labelToChange.setText(scanItem.shopName);
				imageToChange.setVisibility(View.VISIBLE);
				labelToChange.setVisibility(View.VISIBLE);
			}
			
			
		}
	}
	
	// Hide welkom bij
	private Runnable mHideWelkomBij = new Runnable() {
	   @Override 
	    public void run() {

		   // The tip panel only comes back if the welcome panel is still visible, so a panel that
		   // replaced it in the meantime is left alone.
		   if (findViewById(R.id.rlWelkomBij).getVisibility()==View.VISIBLE){
			   setBottomView(R.string.BOTTOM_VIEW_TIP_EEN_VRIEND);
		   }
	    }
	};
}
