/*
 * Robolectric tests of the Licence screen and its static helpers: the trial countdown and expiry,
 * normalising and checking a stored key, refusing the phone-state permission, saving the key
 * field, backing up and restoring the key, and choosing a device id. Every test starts from setUp,
 * which makes RxJava io work run in place on the calling thread and grants READ_PHONE_STATE;
 * tearDown puts RxJava back. open starts the activity with the auto-validate extra, then drains
 * the main looper so that dialogs and toasts posted during startup already exist when the checks
 * run. Trial age is set by writing the install time into the app's preferences before the screen
 * is opened.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * A 32-character key; adding one more character gives the wrong-length case.
     */
    private static final String KEY = "ABCD1234EFGH5678IJKL9012MNOP3456";
    /**
     * Opaque ARGB colour that the status text, and the remaining text of a trial near its end, are
     * expected to use.
     */
    private static final int RED = 0xFFC62828;

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = Util.getPrefs(app);
        // the checks' background work runs in place
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<Licence> open(boolean autoValidate) {
        Intent intent = new Intent(app, Licence.class).putExtra("net.ixletro.android.taskerm.EXTRA_AUTO_VALIDATE", autoValidate);
        ActivityController<Licence> controller = Robolectric.buildActivity(Licence.class, intent).setup();
        idle();
        return controller;
    }

    private void installedDaysAgo(long days) {
        // Whole days in milliseconds plus one extra minute, so the install lies just past the day
        // mark; 4 days ago on a 7-day trial shows "3 days".
        prefs.edit().putLong(LicenceSettings.Keys.installTime, System.currentTimeMillis() - days * 86400000L - 60000).commit();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int colour(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private static String dialogTexts() {
        // Collects the messages of shown AlertDialogs, each followed by a newline; other dialogs
        // are skipped.
        StringBuilder texts = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) texts.append(shadowOf((AlertDialog) dialog).getMessage()).append('\n');
        }
        return texts.toString();
    }

    @Test
    public void trialCountsFromFirstStartAndLaterGoesOn() {
        // the install time was recorded when the app started
        Licence licence = open(false).get();
        assertEquals("Not Validated (Trial)", text(licence, R.id.text_status));
        assertEquals(RED, colour(licence, R.id.text_status));
        assertEquals("7 days", text(licence, R.id.text_remaining));
        // A fresh trial shows its remaining days in another colour; after four days it turns red.
        assertNotEquals(RED, colour(licence, R.id.text_remaining));
        assertEquals("Buy", text(licence, R.id.button_validate));
        assertEquals("Later", text(licence, R.id.button_exit));

        licence.findViewById(R.id.button_exit).performClick();
        assertTrue(licence.isFinishing());
        // Later closes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(licence).getResultCode());

        installedDaysAgo(4);
        licence = open(false).get();
        assertEquals("3 days", text(licence, R.id.text_remaining));
        assertEquals(RED, colour(licence, R.id.text_remaining));
    }

    @Test
    public void trialOverExitsWithResultTwo() {
        // One install time lies exactly seven days in the past and one lies two days in the
        // future; both are expected to count as expired.
        long[] installTimes = {System.currentTimeMillis() - 7 * 86400000L, System.currentTimeMillis() + 2 * 86400000L};
        for (long installTime : installTimes) {
            prefs.edit().putLong(LicenceSettings.Keys.installTime, installTime).commit();
            Licence licence = open(false).get();
            assertEquals("Trial Expired", text(licence, R.id.text_status));
            assertEquals("Exit", text(licence, R.id.button_exit));
            // The result code is already 2 when the screen opens, before Exit is pressed.
            assertEquals(2, shadowOf(licence).getResultCode());
            licence.findViewById(R.id.button_exit).performClick();
            assertTrue(licence.isFinishing());
            assertEquals(2, shadowOf(licence).getResultCode());
        }
    }

    @Test
    public void storedKeyIsValidatedAndRefusedWithTheDeviceId() {
        // A fixed Android id, so the refusal dialog's device id can be checked.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed0123");
        // The stored key is lowercase with spaces inserted; opening the screen stores it back in
        // uppercase with the spaces removed.
        prefs.edit().putString("lcl", KEY.toLowerCase().replace("1234", " 1234 ")).commit();
        Licence licence = open(true).get();
        assertEquals(KEY, prefs.getString("lcl", null));
        // The server check fails here, and the message shows the device id; no validated key is
        // written.
        assertTrue(dialogTexts().contains("licence server not available (this device's id: 5eed0123)"));
        assertFalse(prefs.contains(LicenceSettings.Keys.licenceKey));

        // a background check just ran: a check from the screen is held off for a minute
        Licence.validateLicence(licence);
        open(true);
        // The pattern accepts 59 or 60 because a second may have passed since the check.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("A check was just made; please wait (59|60) seconds"));
    }

    @Test
    public void keyOfWrongLengthIsRefused() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed0123");
        prefs.edit().putString("lcl", KEY + "7").commit();
        open(true);
        // A key of 33 characters is refused before any server check, so no dialog shows the device
        // id.
        assertEquals("A licence key has exactly 32 characters", ShadowToast.getTextOfLatestToast());
        assertFalse(dialogTexts().contains("5eed0123"));
    }

    @Test
    public void refusedPhoneStatePermissionExitsWithResultTwo() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Licence licence = open(false).get();
        // The screen's first fragment is taken as the permission request and answered with a
        // denial; request code 111 is simply passed through.
        Fragment request = licence.getFragmentManager().getFragments().get(0);
        request.onRequestPermissionsResult(111, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(licence.isFinishing());
        assertEquals(2, shadowOf(licence).getResultCode());
    }

    @Test
    public void backWithEmptyFieldClearsKeyAndPauseStoresText() {
        prefs.edit().putString("lcl", KEY).commit();
        ActivityController<Licence> controller = open(false);
        EditText keyField = controller.get().findViewById(R.id.text_key);
        keyField.setText("typed key");
        // Pausing stores the field's text under "lcl", even when it is not a key.
        controller.pause().resume();
        assertEquals("typed key", prefs.getString("lcl", null));

        // A field holding only a space counts as empty, so Back stores "" as the key.
        keyField.setText(" ");
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("", prefs.getString("lcl", null));
    }

    @Test
    public void keyBackupRestoresIntoFreshPrefs() throws Exception {
        // External storage must read as mounted for the backup file to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        prefs.edit().putString("lcl", KEY).commit();
        Licence.storeLicence(app);
        File backup = Licence.getLicenceFile(prefs);
        // The key does not appear in the backup file as plain text.
        assertFalse(new String(Files.readAllBytes(backup.toPath())).contains(KEY));

        SharedPreferences fresh = app.getSharedPreferences("fresh", Context.MODE_PRIVATE);
        Licence.restoreLicence(prefs, fresh);
        assertEquals(KEY, fresh.getString("lcl", null));

        // only a 32-character key is restored
        prefs.edit().putString("lcl", "SHORT").commit();
        Licence.storeLicence(app);
        SharedPreferences other = app.getSharedPreferences("other", Context.MODE_PRIVATE);
        Licence.restoreLicence(prefs, other);
        assertFalse(other.contains("lcl"));
    }

    @Test
    public void deviceIdIsFirstValidOfMeidImeiDeviceIdAndroidId() {
        // Privileged phone state is granted so that MEID and IMEI can be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PRIVILEGED_PHONE_STATE);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d");
        telephony.setMeid("A0001");
        telephony.setImei("35001");
        telephony.setDeviceId("D001");
        // Order tried: MEID, IMEI, device id, then Android id; "000000", an empty IMEI and a null
        // device id are each skipped in turn.
        assertEquals("A0001", Licence.getDeviceId(app).b());
        telephony.setMeid("000000");
        assertEquals("35001", Licence.getDeviceId(app).b());
        telephony.setImei("");
        assertEquals("D001", Licence.getDeviceId(app).b());
        telephony.setDeviceId(null);
        assertEquals("a1d", Licence.getDeviceId(app).b());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0");
        // An Android id of "0" is still returned but counts as invalid.
        assertTrue(Licence.isInvalidDeviceId(Licence.getDeviceId(app).b()));

        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Without READ_PHONE_STATE the read throws a RuntimeException with this message instead of
        // falling back to another id.
        try {
            Licence.getDeviceId(app).b();
            throw new AssertionError("read without the permission");
        } catch (RuntimeException e) {
            assertEquals("Needs Phone State permissions", e.getMessage());
        }
    }

    @Test
    public void buyShowsPurchaseInformation() {
        Licence licence = open(false).get();
        ((Button) licence.findViewById(R.id.button_validate)).performClick();
        idle();
        assertEquals(app.getString(R.string.dc_buy_market), dialogTexts().trim());
    }
}
