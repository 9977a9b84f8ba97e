/*
 * Wraps the app's JSON web-service calls: Login and Registreer post credentials and, on success,
 * copy the server's visit time, maximum sightings, credits, user id and optional RSSI into
 * VASettingsManager, while SyncScanItem posts one ScanHistory record to an endpoint chosen by its
 * scan type and sighting number. Each call first checks VASyncModel.isInternetReachable, sends the
 * request with DefaultHttpClient, reads a 200 body line by line, then parses it in a separate
 * step. Results come back as strings: empty means success, "1!" prefixes a server-reported error
 * text, "99!" marks no internet, and the localized communication error covers the other failures.
 */
package nl.mirilor.shopspaar;

import android.content.Context;

import com.logentries.android.AndroidLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class VAAPIModel 
{

	// Logger
	public static AndroidLogger logger;
	
	//////// FUNCTIES WEBSERVICES
	
	public static boolean isDebugVersion()
	{
		// Hard-wired to false, so getVersionIdentifier uses the "an-v" prefix.
		return false;
	}  
	
	
	/**
	 * Builds the identifier sent as the first part of appKey from a prefix plus the package
	 * versionName, e.g. versionName 2.1 gives "an-v2.1".
	 */
	public static String getVersionIdentifier(Context context)
	{
		try
		{
			if (isDebugVersion())
				return "testan-v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			else
				return "an-v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (Exception ex)
		{
			// If the package info can't be read, falls back to a fixed identifier that has no
			// version in it.
			return "testan"; 
		}
	
	}
	
	
	/**
	 * Authenticates against AuthenticateUser and blocks the calling thread until the request and
	 * parsing finish; see the class overview for the meaning of the returned string.
	 */
	public static String Login(String sEmail, String sPassword, Context cContext)
	{
		// Stays empty unless a failure path below sets it, so an empty return means the
		// credentials were accepted and stored.
		String sReturn = ""; 
		
		// eerst testen of internet beschikbaar is 
		if (VASyncModel.isInternetReachable(cContext))
		{
		
			InputStream inputStream = null;
		    // Collects the response body; it stays empty when the request fails, which makes the
		    // later parse throw and return the communication error.
		    StringBuilder sb=new StringBuilder();
		    
		    //============================Http Post Data=======================================
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost("https://service.example/webservices/apps.svc/AuthenticateUser");

		    
		    try
		    {
		        JSONObject json=new JSONObject();
		        //Post Data
		        json.accumulate("appKey", VAAPIModel.getVersionIdentifier(cContext) + "-" + VASettingsManager.getAppKey(cContext));
		        json.accumulate("email", sEmail);
		        json.accumulate("password", sPassword);

		        // dan de execute na de HttpPost 
		        StringEntity se = new StringEntity(json.toString());
		        httppost.setEntity(se);

		        httppost.setHeader("Accept", "application/json");
		        httppost.setHeader("Content-type", "application/json");

		        // Executes synchronously; any I/O or protocol exception lands in the catch below.
		        HttpResponse httpResponse = httpclient.execute(httppost);
		        int responseCode = httpResponse.getStatusLine().getStatusCode();
		        // Only a 200 body is read; other codes set the error message but still fall
		        // through to the parse step, which then fails on the empty body with the same
		        // message.
		        if (responseCode == 200)
		        {     
		            HttpEntity httpEntity = httpResponse.getEntity();
		            inputStream = httpEntity.getContent();		        
		            BufferedReader reader = new BufferedReader(new  InputStreamReader(inputStream));
		            String line = null;
		            while ((line = reader.readLine()) != null) {
		                sb.append(line);
		            }
		            
		        }
		        else
		        {
		        	// error servercommunicatie (niet 200 terug)
					sReturn = cContext.getString(R.string.error_communicatie_server); 
		        }
		            
		        
		    }
		    catch(Exception e)
		    {
		    	// server gaf geen antwoord (exception)
				sReturn = cContext.getString(R.string.error_communicatie_server); 
		    }

		    // This second stage runs whatever the first stage did, and its outcome decides the
		    // final sReturn.
		    try
		    {
		    	String sResult = sb.toString(); 
	    	
			    JSONObject jObj = new JSONObject(sResult);
			    
		    	// kijk of JSON een root AuthenticateUserResult heeft (zo niet is er iets misgegaan bij de communicatie met server) 
			    if (jObj.optString("AuthenticateUserResult") != "")
			    {
				    // The nested result is read as a string and parsed again, so it works whether
				    // the server sends it as an object or as a JSON string.
				    jObj = new JSONObject(jObj.getString("AuthenticateUserResult"));
	
				    int resultCode = jObj.getInt("ResultCode");
			    
				    // ResultCode 0 means accepted; any other value returns the server's ResultText
				    // prefixed with "1!".
				    if (resultCode == 0) 
				    {
				    	// authenticate is goed gegaan, controleer de returns 
				    	int visitTime = jObj.getInt("ResultTime");
				    	// All four required fields are read before any setting is written, so a
				    	// missing one throws into the catch below and leaves the stored settings
				    	// untouched.
				    	int maxSightings = jObj.getInt("ResultMaxSightings");
				    	String userid = jObj.getString("ResultUser");
				    	int Punten = jObj.getInt("ResultCredits");
	
				    	// ResultRssi is optional; the stored RSSI keeps its old value when the
				    	// server omits it.
				    	if (jObj.has("ResultRssi"))
				    	{
				    		int RSSI = jObj.getInt("ResultRssi");
				    		VASettingsManager.setRSSI(RSSI, cContext); 
				    	}
				    	
				    	VASettingsManager.setEstimatedVisitDuration(visitTime, cContext);
				    	VASettingsManager.setScanMaxSigthings(maxSightings, cContext);
				    	VASettingsManager.setGespaardePunten(Punten, cContext); 
				    	// Stores the email, password and server-assigned user id together;
				    	// SyncScanItem later logs the stored id and email.
				    	VASettingsManager.setUseremailUseridAndPassword(sEmail, sPassword, userid, cContext);
				    }
				    else if (resultCode != 0)
				    {
				    	sReturn = "1!" + jObj.getString("ResultText");
				    }
			    }
			    else
			    {
		    		// geen root standaard-error 
		    		sReturn = cContext.getString(R.string.error_communicatie_server);			    	
			    }   
		    }
		    catch(Exception e)
		    {
		    	// probleem met ophalen data uit result (standaard error) 
		    	sReturn = cContext.getString(R.string.error_communicatie_server); 
		    }

		}
		else
		{
			// The "99!" prefix marks the no-internet case for the caller.
			sReturn = "99!Het is niet mogelijk in te loggen zonder internet verbinding."; 
		}
		
	    return sReturn; 
		
	}	
	
	
	
	/**
	 * Same two-stage flow as Login but against RegisterUser; a successful registration stores the
	 * returned settings and credentials exactly as a login does.
	 */
	public static String Registreer(String sEmail, String sPassword, Context cContext)
	{
		String sReturn = ""; 
		
		if (VASyncModel.isInternetReachable(cContext))
		{
			InputStream inputStream = null;
		    StringBuilder sb=new StringBuilder();
		    
		    //============================Http Post Data=======================================
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost("https://service.example/webservices/apps.svc/RegisterUser");
		    
		    try
		    {
		        JSONObject json=new JSONObject();
		        //Post Data
		        json.accumulate("appKey", VAAPIModel.getVersionIdentifier(cContext) + "-" + VASettingsManager.getAppKey(cContext));
		        json.accumulate("email", sEmail);
		        json.accumulate("password", sPassword);

		        // dan de execute na de HttpPost 
		        StringEntity se = new StringEntity(json.toString());
		        httppost.setEntity(se);

		        httppost.setHeader("Accept", "application/json");
		        httppost.setHeader("Content-type", "application/json");

		        HttpResponse httpResponse = httpclient.execute(httppost);
		        int responseCode = httpResponse.getStatusLine().getStatusCode();
		        if (responseCode == 200)
		        {     
		            HttpEntity httpEntity = httpResponse.getEntity();
		            inputStream = httpEntity.getContent();		        
		            BufferedReader reader = new BufferedReader(new  InputStreamReader(inputStream));
		            String line = null;
		            while ((line = reader.readLine()) != null) {
		                sb.append(line);
		            }
		            
		        }
		        else
		        {
		        	// error servercommunicatie (niet 200 terug)
					sReturn = cContext.getString(R.string.error_communicatie_server); 
		        }
		            
		        
		    }
		    catch(Exception e)
		    {
		    	// server gaf geen antwoord (exception)
				sReturn = cContext.getString(R.string.error_communicatie_server); 
		    }

		    try
		    {
		    	String sResult = sb.toString(); 
	    	
			    JSONObject jObj = new JSONObject(sResult);
			    
		    	// kijk of JSON een root RegisterUserResult heeft (zo niet is er iets misgegaan bij de communicatie met server) 
			    if (!jObj.optString("RegisterUserResult").isEmpty())
			    {
				    jObj = new JSONObject(jObj.getString("RegisterUserResult"));
	
				    int resultCode = jObj.getInt("ResultCode");
			    
				    if (resultCode == 0) 
				    {
				    	// registreren is goed gegaan, controleer de returns 
				    	int visitTime = jObj.getInt("ResultTime");
				    	int maxSightings = jObj.getInt("ResultMaxSightings");
				    	String userid = jObj.getString("ResultUser");
				    	int Punten = jObj.getInt("ResultCredits");
	
				    	if (jObj.has("ResultRssi"))
				    	{
				    		int RSSI = jObj.getInt("ResultRssi");
				    		VASettingsManager.setRSSI(RSSI, cContext); 
				    	}
				    	
				    	VASettingsManager.setEstimatedVisitDuration(visitTime, cContext);
				    	VASettingsManager.setScanMaxSigthings(maxSightings, cContext);
				    	VASettingsManager.setGespaardePunten(Punten, cContext); 
				    	VASettingsManager.setUseremailUseridAndPassword(sEmail, sPassword, userid, cContext);
				    }
				    else if (resultCode != 0)
				    {
				    	// A nonzero ResultCode returns the server's own reason with the "1!"
				    	// prefix, and no settings are written.
				    	sReturn = "1!" + jObj.getString("ResultText");
				    }
			    }
			    else
			    {
		    		// geen root standaard-error 
		    		sReturn = cContext.getString(R.string.error_communicatie_server);			    	
			    }   
		    }
		    catch(Exception e)
		    {
		    	// probleem met ophalen data uit result (standaard error) 
		    	sReturn = cContext.getString(R.string.error_communicatie_server); 
		    }
		    
		   
		}
		else
		{
			// No request is sent; the "99!" prefix tells the caller the device was offline.
			sReturn = "99!Het is niet mogelijk in te registreren zonder internet verbinding."; 
		}
		
	    return sReturn; 

	}
	
	
	/**
	 * Sends one scan record and updates its sync state through VADataModel: success sets
	 * syncStatus 2 plus the returned shop logo and name, while failures raise errorCount until it
	 * reaches 3, after which the next failure sets syncStatus 3. The item is changed in place, so
	 * the caller sees the new fields.
	 */
	public static String SyncScanItem(ScanHistory scanItem, Context cContext)
	{
		// Re-creates the shared static logger on every call from the key in the string resources.
		logger = AndroidLogger.getLogger(cContext, cContext.getString(R.string.logentries_key), false);
		logger.debug("VAAPIModel SyncScanItem-START userid: " + VASettingsManager.getUserID(cContext) + " useremail: " + VASettingsManager.getUserEmail(cContext) + " scanItem: " + scanItem + " internetReachable: " + VASyncModel.isInternetReachable(cContext));

		String sReturn = ""; 
		// Keeps one failed call from being counted twice: an HTTP error leaves the body empty, so
		// the parse stage fails too, but only the first failure increments errorCount.
		boolean bErrorCountUpdated = false;
		
		// Alleen synchroniseren als internet beschikbaar is
		if (VASyncModel.isInternetReachable(cContext))
		{
		    StringBuilder sb=new StringBuilder();
		    
		    HttpClient httpclient = new DefaultHttpClient();
		    
		    String webService = "";
			try
			{
				// QR scans go to ScanQrCode; with sightingNo 1, GF goes to ScanPlaceArrive and any
				// other type to ScanBeaconArrive; every non-QR item with another sightingNo,
				// beacons included, goes to ScanPlaceDepart.
				String json = "" ; 
				
				// QR-code scan
				if (scanItem.scanType.equals("QR"))
		 		{
		 			webService = "https://service.example/webservices/apps.svc/ScanQrCode"; 
		 			JSONObject jObjRequest = new JSONObject();

			        //Post Data
		 			jObjRequest.accumulate("appKey", VAAPIModel.getVersionIdentifier(cContext) + "-" + VASettingsManager.getAppKey(cContext));
		 			jObjRequest.accumulate("userId", scanItem.userID);
		 			jObjRequest.accumulate("qrCode", scanItem.shopCode);
		 			jObjRequest.accumulate("latitude", scanItem.gpsLatitude);
		 			jObjRequest.accumulate("longitude", scanItem.gpsLongitude);
		 			// Epoch time in seconds with a fraction, e.g. 1500 ms becomes 1.5.
		 			jObjRequest.accumulate("timeStamp", (scanItem.scanDateTime.getTime()/1000.0));
		 			
		 			json = jObjRequest.toString(); 
		 		}
				// beacon- of geofence-scan
		 		else
		 		{
		 			// sightingNo 1 bij een beacon of geofence is altijd een arrive
		 			if (scanItem.sightingNo == 1 && scanItem.scanType.equals("GF"))
		 				webService = "https://service.example/webservices/apps.svc/ScanPlaceArrive";
		 			else if (scanItem.sightingNo == 1 && !scanItem.scanType.equals("GF"))
		 				webService = "https://service.example/webservices/apps.svc/ScanBeaconArrive";
		 			else
		 				webService = "https://service.example/webservices/apps.svc/ScanPlaceDepart";
		            
		 			JSONObject jObjRequest = new JSONObject();
			        
		 			//Post Data
		 			jObjRequest.accumulate("appKey", VAAPIModel.getVersionIdentifier(cContext) + "-" + VASettingsManager.getAppKey(cContext));
		 			jObjRequest.accumulate("userId", scanItem.userID);
		 			
		 			// The same shopCode is sent as placeName for geofences and as beaconCode for
		 			// every other non-QR type.
		 			if (scanItem.scanType.equals("GF"))
		 				jObjRequest.accumulate("placeName", scanItem.shopCode);
		 			else
		 				jObjRequest.accumulate("beaconCode", scanItem.shopCode);
				        				        		 			
		 			jObjRequest.accumulate("timeStamp", (scanItem.scanDateTime.getTime()/1000.0));
		 			jObjRequest.accumulate("latitude", scanItem.gpsLatitude);
		 			jObjRequest.accumulate("longitude", scanItem.gpsLongitude);
		 			
		 			// First sightings whose type starts with "Beacon" also send an RSSI, taken as
		 			// the third '#'-separated part of scanType; fewer than three parts throws and
		 			// is counted as a failure.
		 			if (scanItem.sightingNo == 1 && scanItem.scanType.startsWith("Beacon"))
		 			{
		 				String[] splitResult = scanItem.scanType.split("#");
		 			
		 				jObjRequest.accumulate("rssi", splitResult[2]);
		 			}
		 			json = jObjRequest.toString();
		        }

				logger.debug("VAAPIModel SyncScanItem-JSON userid: " + VASettingsManager.getUserID(cContext) + " useremail: " + VASettingsManager.getUserEmail(cContext) + " JSON: " + json);
				
				InputStream inputStream = null;  
				// Reset so that the parse stage sees only this response's body.
				sb = new StringBuilder();
		        
				HttpClient httpClient = new DefaultHttpClient();
		    	HttpPost httpPost = new HttpPost(webService);
		    	StringEntity se = new StringEntity(json);
		        httpPost.setEntity(se);

		        httpPost.setHeader("Accept", "application/json");
		        httpPost.setHeader("Content-type", "application/json");

				HttpResponse httpResponse = httpClient.execute(httpPost);

		        int responseCode = httpResponse.getStatusLine().getStatusCode();
		        
		        // A non-200 code is handled like an exception: set the message, then count the
		        // failure or mark the item as failed.
		        if (responseCode == 200)
		        {
		        	HttpEntity httpEntity = httpResponse.getEntity();
		            inputStream = httpEntity.getContent();		        
		            BufferedReader reader = new BufferedReader(new  InputStreamReader(inputStream));
		            String line = null;
		            while ((line = reader.readLine()) != null) {
		                sb.append(line);
		            }
		        }
		        else
		        {
		        	// error servercommunicatie (niet 200 terug)
	 	        	sReturn = cContext.getString(R.string.error_communicatie_server); 

					// Worked case: errorCount 2 becomes 3 with this message; on a later failing
					// call 3 is no longer below 3, so syncStatus becomes 3 and the count stays at
					// 3.
					if (scanItem.errorCount < 3)
					{
						if (!bErrorCountUpdated)
						{
							scanItem.errorCount += 1; 
							scanItem.errorMessage = sReturn; 
							bErrorCountUpdated = true; 
						}
						
					}
					else
						scanItem.syncStatus = 3; 
					
		        }
			}
			catch (Exception e)
			{
	 	        	sReturn = cContext.getString(R.string.error_communicatie_server); 
					if (scanItem.errorCount < 3)
					{
						if (!bErrorCountUpdated)
						{
							scanItem.errorCount += 1; 
							scanItem.errorMessage = sReturn; 
							bErrorCountUpdated = true;
						}
					}
					else
						scanItem.syncStatus = 3; 
			}
			
        	// item in scanHistory bijwerken, het kan zijn dat sync is mislukt en syncStatus en/of foutgegevens aangepast zijn; sla dit op.... 
	 		VADataModel dataModel = new VADataModel(cContext); 
	 		
			// Runs even after a failed request; the empty body then throws, and the catch saves
			// the already-counted item.
			try
		    {
		    	String sResult = sb.toString(); 
		    	
		    	logger.debug("VAAPIModel SyncScanItem-RESULT userid: " + VASettingsManager.getUserID(cContext) + " useremail: " + VASettingsManager.getUserEmail(cContext) + " sResult: " + sResult);

		    	JSONObject jObjResult = new JSONObject(sResult);
			
				// Expects the root key that matches the endpoint chosen earlier, using the same
				// scan type and sightingNo tests; a missing or empty root counts as a
				// communication failure.
				if ((scanItem.scanType.equals("QR")) ? !jObjResult.optString("ScanQrCodeResult").equals("") : (scanItem.sightingNo == 1 && scanItem.scanType.equals("GF") ? !jObjResult.optString("ScanPlaceArriveResult").equals("") : (scanItem.sightingNo == 1 && !scanItem.scanType.equals("GF") ? !jObjResult.optString("ScanBeaconArriveResult").equals("") : !jObjResult.optString("ScanPlaceDepartResult").equals("")))) 
			    {
		    		if (scanItem.scanType.equals("QR"))
		    			jObjResult = new JSONObject(jObjResult.getString("ScanQrCodeResult"));
		    		else
		    			if (scanItem.sightingNo == 1 && scanItem.scanType.equals("GF"))
		    				jObjResult = new JSONObject(jObjResult.getString("ScanPlaceArriveResult"));
		    			else
		    				if (scanItem.sightingNo == 1 && !scanItem.scanType.equals("GF"))
		    					jObjResult = new JSONObject(jObjResult.getString("ScanBeaconArriveResult"));
		    				else
		    					jObjResult = new JSONObject(jObjResult.getString("ScanPlaceDepartResult"));
		    		
				    // 0 marks success, and a value above 0 is a server-side rejection whose
				    // ResultText is returned with "1!".
				    int resultCode = jObjResult.getInt("ResultCode");
			    
				    // 0 = geen fout 
				    if (resultCode == 0) 
				    {
				    	// 0 is geen fout en dus item maar op 2 (sync.voltooid)
				    	scanItem.syncStatus = 2; 
				    	// The server's logo and name replace the locally stored shop details
				    	// before the item is saved.
				    	scanItem.shopIcon = jObjResult.getString("ResultLogo");
				    	scanItem.shopName = jObjResult.getString("ResultName");
				    	dataModel.updateScanItem(scanItem);
				    	
				    	// update (nieuw) aantal punten 
				    	if (scanItem.sightingNo==1 && !jObjResult.getString("ResultCredits").isEmpty())
				    	{
					    	// Credits are refreshed only on a first sighting with a non-empty
					    	// ResultCredits, and a negative value leaves the stored total
					    	// unchanged.
					    	int Punten = jObjResult.getInt("ResultCredits");
					    	if (Punten > -1)
					    	{
					    		VASettingsManager.setGespaardePunten(Punten, cContext); 
					    	}
				    	}
				    }
				    // een foutcode > 0
				    else if (resultCode > 0)
				    {
						// Same counting rule as for transport errors, but the stored message is
						// the server's ResultText instead of the generic one.
						if (scanItem.errorCount < 3)
						{
							if (!bErrorCountUpdated)
							{
								scanItem.errorCount += 1; 
								scanItem.errorMessage = jObjResult.getString("ResultText");
								bErrorCountUpdated = true;
							}
						}
						else
							scanItem.syncStatus = 3; 
				    	dataModel.updateScanItem(scanItem);
				    	
				    	// terug geven aan caller procedure indien resultcode > 0
				    	sReturn = "1!" + jObjResult.getString("ResultText");
				    }
			    }
			    else
			    {
		    		// geen ROOT standaard-error 
		    		sReturn = cContext.getString(R.string.error_communicatie_server);			    	
					// A body without the expected root is counted like a transport failure and
					// then saved.
					if (scanItem.errorCount < 3)
					{
						if (!bErrorCountUpdated)
						{
							scanItem.errorCount += 1; 
							scanItem.errorMessage = sReturn;
							bErrorCountUpdated = true;
						}
					}
					else
						scanItem.syncStatus = 3; 
			    	dataModel.updateScanItem(scanItem);
		    	
			    }   
		    }
		    catch(Exception e)
		    {
		    	// probleem met ophalen data uit result (standaard error) 
		    	sReturn = cContext.getString(R.string.error_communicatie_server);
				// Reached when the body is empty or malformed or a required field is missing; if a
				// transport failure already set bErrorCountUpdated, only the save happens.
				if (scanItem.errorCount < 3)
				{
					if (!bErrorCountUpdated)
					{
						scanItem.errorCount += 1; 
						scanItem.errorMessage = sReturn;
						bErrorCountUpdated = true;
					}
				}
				else
					scanItem.syncStatus = 3; 
		    	dataModel.updateScanItem(scanItem);
		    }
		        
		} 
		else // if (VASyncModel.isInternetReachable(cContext))
		{
			// No request is made and the item is neither changed nor saved.
			sReturn = "99!Het synchroniseren is niet gelukt."; 
		
		}
		
		// Logs the final return value together with the stored user id and email.
		logger.debug("VAAPIModel SyncScanItem-RETURN userid: " + VASettingsManager.getUserID(cContext) + " useremail: " + VASettingsManager.getUserEmail(cContext) + " sReturn: " + sReturn);

		return sReturn; 
		
	}


	/**
	 * Always returns an empty string.
	 */
	public static String getReceiverID()
	{
		return ""; 
	}	
	
}
