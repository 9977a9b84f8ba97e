/*
 * Keeps the app's settings behind static getters and setters over preference files. Most values go
 * through SecurePreferences, which each method creates afresh, so this class caches nothing
 * between calls. The activity-listening flag instead uses a plain SharedPreferences file opened
 * with MODE_MULTI_PROCESS. Every setter writes with commit(), so the value is on disk when the
 * call returns, and every getter supplies a default when its key is absent. The stored email and
 * password drive the auto-login in VALoginViewController.
 */
package nl.mirilor.shopspaar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class VASettingsManager  {

    private static final String KEY_PREFS_NAME = "ShopSpaarPrefs";
    /**
     * These key strings name entries in the store. Renaming one leaves earlier saved values under
     * the old name, so its getter returns the default instead.
     */
    private static final String KEY_USEREMAIL = "KEY_USEREMAIL";
    private static final String KEY_USERPASSWORD = "KEY_USERPASSWORD";
    private static final String KEY_USERID = "KEY_USERID";
    private static final String KEY_AUTOMATISCHSPAREN = "KEY_AUTOMATISCHSPAREN";
    private static final String KEY_INTERNET_ACTIVE = "KEY_INTERNET_ACTIVE";
    private static final String KEY_RSSI = "KEY_RSSI";
    private static final String KEY_APPID = "KEY_APPID";
    private static final String KEY_PUNTEN = "KEY_PUNTEN";
    private static final String KEY_DELAY = "KEY_DELAY";
    private static final String KEY_SCAN_VISIT_DURATION = "SCANVISITDURATION";
    private static final String KEY_SCAN_DISTANCE = "SCANDISTANCE";
    private static final String KEY_SCAN_SEND_INTERVAL = "SCANSENDINTERVAL";
    private static final String KEY_SCAN_MAX_SIGHTINGS = "SCANMAXSIGHTINGS";
    private static final String KEY_ACTIVITY_LISTENING = "KEY_ACTIVITY_LISTENING";

    /**
     * The arguments come in the order email, password, user id. All three go into one editor, so a
     * single commit stores them together.
     */
    public static void setUseremailUseridAndPassword(String username, String password, String userid, Context cContext) {

        SharedPreferences UserSettings = new SecurePreferences(cContext);

        SharedPreferences.Editor editor = UserSettings.edit();
        editor.putString(KEY_USEREMAIL, username);
        editor.putString(KEY_USERID, userid);
        editor.putString(KEY_USERPASSWORD, password);
        editor.commit();
    }

    /**
     * Clears all three credential keys in one commit. Afterwards getUserEmail and getPassword
     * return "", so the next start of VALoginViewController shows the form.
     */
    public static void removeUseremailUseridAndPassword(Context cContext) {

        SharedPreferences UserSettings = new SecurePreferences(cContext);

        SharedPreferences.Editor editor = UserSettings.edit();
        editor.remove(KEY_USEREMAIL);
        editor.remove(KEY_USERPASSWORD);
        editor.remove(KEY_USERID);
        editor.commit();
    }

    /**
     * Returns "" rather than null when nothing is stored, which lets callers call isEmpty on the
     * result directly.
     */
    public static String getUserEmail(Context cContext) {

        SecurePreferences UserSettings = new SecurePreferences(cContext);
        return UserSettings.getString(KEY_USEREMAIL, "");
    }

    public static void setUserEmail(String username, Context cContext) {

        SharedPreferences UserSettings = new SecurePreferences(cContext);

        SharedPreferences.Editor editor = UserSettings.edit();
        editor.putString(KEY_USEREMAIL, username);
        editor.commit();
    }

    /**
     * Defaults to true until a value has been written with setAutomatischSparen.
     */
    public static boolean getAutomatischSparen(Context cContext) {

        SecurePreferences UserSettings = new SecurePreferences(cContext);
        return UserSettings.getBoolean(KEY_AUTOMATISCHSPAREN, true);
    }

    public static void setAutomatischSparen(boolean automatischsparen, Context cContext) {

        SharedPreferences UserSettings = new SecurePreferences(cContext);

        SharedPreferences.Editor editor = UserSettings.edit();
        editor.putBoolean(KEY_AUTOMATISCHSPAREN, automatischsparen);
        editor.commit();
    }

    /**
     * Kept in its own file, "ActivityListening", rather than in SecurePreferences.
     * MODE_MULTI_PROCESS makes Android reload the file when another process has changed it. The
     * getter and setter use the same file name and mode, and any change must keep them matching.
     */
    public static boolean getActivityListening(Context cContext) {

        SharedPreferences UserSettings = cContext.getSharedPreferences("ActivityListening", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return UserSettings.getBoolean(KEY_ACTIVITY_LISTENING, true);
    }

    public static void setActivityListening(boolean bActivityListening, Context cContext) {

        SharedPreferences UserSettings = cContext.getSharedPreferences("ActivityListening", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = UserSettings.edit();
        editor.putBoolean(KEY_ACTIVITY_LISTENING, bActivityListening);
        editor.commit();
    }

    /**
     * Defaults to true; VASyncModel.isInternetReachable overwrites it on every check.
     */
    public static boolean getInternetActive(Context cContext) {

        SecurePreferences UserSettings = new SecurePreferences(cContext);
        return UserSettings.getBoolean(KEY_INTERNET_ACTIVE, true);
    }

    public static void setInternetActive(boolean internet_active, Context cContext) {

        SharedPreferences UserSettings = new SecurePreferences(cContext);

        SharedPreferences.Editor editor = UserSettings.edit();
        editor.putBoolean(KEY_INTERNET_ACTIVE, internet_active);
        editor.commit();

    }

    /**
     * Returns "" when unset; within this class only setUseremailUseridAndPassword writes this key.
     */
    public static String getUserID(Context cContext) {

        SecurePreferences UserSettings = new SecurePreferences(cContext);
        return UserSettings.getString(KEY_USERID, "");
    }

    public static String getPassword(Context cContext) {

        SecurePreferences UserSettings = new SecurePreferences(cContext);
        return UserSettings.getString(KEY_USERPASSWORD, "");
    }

    public static void setRSSI(int rssi, Context cContext) {

        SharedPreferences UserSettings = new SecurePreferences(cContext);

        SharedPreferences.Editor editor = UserSettings.edit();
        editor.putInt(KEY_RSSI, rssi);
        editor.commit();

    }

    /**
     * Returns -78 when setRSSI has never been called.
     */
    public static int getRSSI(Context cContext) {

        SecurePreferences UserSettings = new SecurePreferences(cContext);
        return UserSettings.getInt(KEY_RSSI, -78);
    }


    public static int getVisitDelay(Context cContext) {

        SecurePreferences UserSettings = new SecurePreferences(cContext);
        return UserSettings.getInt(KEY_DELAY, 43200);
    }

    public static void setGespaardePunten(int punten, Context cContext) {

        SharedPreferences UserSettings = new SecurePreferences(cContext);

        SharedPreferences.Editor editor = UserSettings.edit();
        editor.putInt(KEY_PUNTEN, punten);
        editor.commit();
    }

    /**
     * Returns 0 until setGespaardePunten has stored a count.
     */
    public static int getGespaardePunten(Context cContext) {

        SecurePreferences UserSettings = new SecurePreferences(cContext);
        return UserSettings.getInt(KEY_PUNTEN, 0);
    }


    public static void setEstimatedVisitDuration(int durationInSeconds, Context cContext) {

        SharedPreferences UserSettings = new SecurePreferences(cContext);

        SharedPreferences.Editor editor = UserSettings.edit();
        editor.putInt(KEY_SCAN_VISIT_DURATION, durationInSeconds);
        editor.commit();
    }

    /**
     * Falls back to 21600 when setEstimatedVisitDuration has never stored a value.
     */
    public static int getEstimatedVisitDuration(Context cContext) {

        SecurePreferences UserSettings = new SecurePreferences(cContext);
        return UserSettings.getInt(KEY_SCAN_VISIT_DURATION, 21600);
    }


    public static void setScanDistance(int distanceInCentimeters, Context cContext) {

        SharedPreferences UserSettings = new SecurePreferences(cContext);

        SharedPreferences.Editor editor = UserSettings.edit();
        editor.putInt(KEY_SCAN_DISTANCE, distanceInCentimeters);
        editor.commit();
    }

    public static int getScanDistance(Context cContext) {

        SecurePreferences UserSettings = new SecurePreferences(cContext);
        return UserSettings.getInt(KEY_SCAN_DISTANCE, 21600);
    }

    public static int getScanSendInterval(Context cContext) {

        SecurePreferences UserSettings = new SecurePreferences(cContext);
        return UserSettings.getInt(KEY_SCAN_SEND_INTERVAL, 15);
    }


    public static void setScanMaxSigthings(int noOffSightingsToSend, Context cContext) {

        SharedPreferences UserSettings = new SecurePreferences(cContext);

        SharedPreferences.Editor editor = UserSettings.edit();
        editor.putInt(KEY_SCAN_MAX_SIGHTINGS, noOffSightingsToSend);
        editor.commit();
    }

    /**
     * Defaults to 4 when setScanMaxSigthings has never been called.
     */
    public static int getScanMaxSigthings(Context cContext) {

        SecurePreferences UserSettings = new SecurePreferences(cContext);
        return UserSettings.getInt(KEY_SCAN_MAX_SIGHTINGS, 4);
    }

    /**
     * Returns an identifier that is created on first use. When KEY_APPID is absent, a random UUID
     * string is generated, committed and read back from the store. Later calls then return the
     * same value until the preferences are cleared.
     */
    public static String getAppKey(Context cContext) {

        SecurePreferences UserSettings = new SecurePreferences(cContext);

        String uniqueID = UserSettings.getString(KEY_APPID, null);

        if (uniqueID == null) {

            uniqueID = UUID.randomUUID().toString();

            SharedPreferences.Editor editor = UserSettings.edit();
            editor.putString(KEY_APPID, uniqueID);
            editor.commit();

            uniqueID = UserSettings.getString(KEY_APPID, "");
        }
        return uniqueID;
    }


}
