/*
 * Drives the login screen the way a user would. open builds the activity with setup and idles so
 * its startup work finishes; type focuses a field before setting its text; signIn fills both
 * fields, clicks the button and idles again. The tests cover the form's own checks, login and
 * registration against the service, the switch between the two modes, automatic login from a
 * stored account with and without a network, and the forgotten-password page. Success is judged by
 * the next started activity being the scan screen and by the settings that were stored.
 */
package nl.mirilor.shopspaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class VALoginViewControllerTest extends AppTestBase {

    private VALoginViewController open() {
        VALoginViewController activity = Robolectric.buildActivity(VALoginViewController.class).setup().get();
        idle();
        return activity;
    }

    /** Types into a field, as a user does, which gives it focus. */
    private void type(VALoginViewController activity, int field, String text) {
        shadowOf(activity).setCurrentFocus(activity.findViewById(field));
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private void signIn(VALoginViewController activity, String email, String password) {
        type(activity, R.id.email, email);
        type(activity, R.id.password, password);
        // performClick runs the click handler at once, and idle then delivers the results of the
        // work it started.
        activity.findViewById(R.id.sign_in_button).performClick();
        idle();
    }

    private void assertScanScreenOpened() {
        // getNextStartedActivity removes the intent it returns, so each call sees a later start,
        // and null means none was started.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VAScanViewController.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startShowsTheFormWithTheStoredEmail() {
        // With only an email stored, the screen shows the form filled in with that email.
        VASettingsManager.setUserEmail("jan@example.nl", app);
        VALoginViewController activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_status).getVisibility());
        assertEquals("jan@example.nl", ((EditText) activity.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void loginStoresTheSettingsAndOpensTheScanScreen() {
        String email = registerUser();
        // Each setting gets a value that login must overwrite, so the asserts prove it was
        // written: visit duration 1 becomes 21600, max sightings 1 becomes 4, RSSI 0 becomes -80
        // and points 7 become 0.
        VASettingsManager.removeUseremailUseridAndPassword(app);
        VASettingsManager.setEstimatedVisitDuration(1, app);
        VASettingsManager.setScanMaxSigthings(1, app);
        VASettingsManager.setRSSI(0, app);
        VASettingsManager.setGespaardePunten(7, app);

        VALoginViewController activity = open();
        signIn(activity, email, PASSWORD);

        assertScanScreenOpened();
        assertTrue(activity.isFinishing());
        assertEquals(email, VASettingsManager.getUserEmail(app));
        assertEquals(PASSWORD, VASettingsManager.getPassword(app));
        assertEquals(21600, VASettingsManager.getEstimatedVisitDuration(app));
        assertEquals(4, VASettingsManager.getScanMaxSigthings(app));
        assertEquals(-80, VASettingsManager.getRSSI(app));
        assertEquals(0, VASettingsManager.getGespaardePunten(app));
    }

    @Test
    public void theFormsChecksShowAToastAndSendNothing() {
        VALoginViewController activity = open();
        // Each case fails one check: a missing email, an email without @, and a missing password.
        String[][] cases = {
                {"", PASSWORD, "Email adres is verplicht"},
                {"jan.example.nl", PASSWORD, "Email adres is ongeldig"},
                {"jan@example.nl", "", "Wachtwoord is verplicht"}};
        for (String[] form : cases) {
            signIn(activity, form[0], form[1]);
            assertEquals(form[2], ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, activity.findViewById(R.id.login_status).getVisibility());
        }
        // None of the three cases led to a started activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aRefusalShowsTheServicesText() {
        String email = registerUser();
        VASettingsManager.removeUseremailUseridAndPassword(app);
        VALoginViewController activity = open();

        signIn(activity, email, "fout");

        // The toast shows the service's message without the 1! prefix that VAAPIModel returns.
        assertEquals("Onbekend e-mailadres of onjuist wachtwoord.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A refused login stores no user ID, because the account was cleared beforehand.
        assertEquals("", VASettingsManager.getUserID(app));
    }

    @Test
    public void registerSwitchesTheFormAndRegisters() {
        VALoginViewController activity = open();
        Button signIn = activity.findViewById(R.id.sign_in_button);
        Button register = activity.findViewById(R.id.registreer_button);
        EditText password = activity.findViewById(R.id.password);

        // Each click toggles the mode: the first switches to registration and the second back
        // again. A third click, below, leaves registration on for the sign-up.
        register.performClick();
        assertEquals("Registreren", signIn.getText().toString());
        assertEquals("Terug naar inloggen", register.getText().toString());
        assertEquals("Kies een wachtwoord", password.getHint().toString());
        register.performClick();
        assertEquals("Inloggen", signIn.getText().toString());
        assertEquals("Nieuw account", register.getText().toString());
        assertEquals("Wachtwoord", password.getHint().toString());
        register.performClick();

        String email = newEmail();
        signIn(activity, email, PASSWORD);
        assertScanScreenOpened();
        assertEquals(email, VASettingsManager.getUserEmail(app));
        assertTrue(VASettingsManager.getUserID(app).length() > 0);

        // After the account is cleared, registering the same email again is refused with the
        // service's text.
        VASettingsManager.removeUseremailUseridAndPassword(app);
        VALoginViewController again = open();
        again.findViewById(R.id.registreer_button).performClick();
        signIn(again, email, PASSWORD);
        assertEquals("Er bestaat al een account met dit e-mailadres.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoLoginOpensTheScanScreenWithoutAForm() {
        registerUser();
        VALoginViewController activity = open();
        // With a full account stored, the screen never shows its form layout, so no login form
        // view is found.
        assertNull(activity.findViewById(R.id.login_form));
        assertScanScreenOpened();
    }

    @Test
    public void autoLoginWithoutConnectionStillOpensTheScanScreen() {
        registerUser();
        // Even with no active network, the stored account leads straight to the scan screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open();
        assertScanScreenOpened();
    }

    @Test
    public void aRefusedAutoLoginShowsTheForm() {
        String email = registerUser();
        // A stored password that does not match makes the automatic login fail, so the form
        // appears filled with the stored email.
        VASettingsManager.setUseremailUseridAndPassword(email, "oud-wachtwoord", "1", app);
        VALoginViewController activity = open();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        assertEquals(email, ((EditText) activity.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void forgotPasswordOpensThePageWithTheTypedEmail() {
        VALoginViewController activity = open();
        // An empty email opens the bare page; a typed email is URL-encoded into the email
        // parameter, with + as %2B and @ as %40.
        type(activity, R.id.email, "");
        activity.findViewById(R.id.wachtwoord_vergeten_button).performClick();
        assertEquals("https://service.example/wachtwoord-vergeten", shadowOf(app).getNextStartedActivity().getDataString());

        type(activity, R.id.email, "jan+1@example.nl");
        activity.findViewById(R.id.wachtwoord_vergeten_button).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://service.example/wachtwoord-vergeten?email=jan%2B1%40example.nl", page.getDataString());
    }
}
