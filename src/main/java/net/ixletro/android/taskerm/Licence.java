package net.ixletro.android.taskerm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import c.a.l_2;

import com.fenvolia.taskerm.dialog.ProgressDialog2;
import com.fenvolia.taskerm.dialog.ProgressDialogArgs;
import com.fenvolia.taskerm.licensing.LicenceChecker;
import com.fenvolia.taskerm.licensing.LicenseStatus;
import com.fenvolia.taskerm.rx.RxScheduler;
import com.fenvolia.taskerm.securesettings.SecureSettingType;
import com.fenvolia.taskerm.securesettings.SecureSettings;
import com.fenvolia.taskerm.securesettings.StringSecureSettingRequest;
import com.fenvolia.taskerm.util.DeviceInfo;
import com.fenvolia.taskerm.util.PermissionResult;
import com.fenvolia.taskerm.util.Permissions;
import com.fenvolia.taskerm.util.TaskerApp;
import com.fenvolia.taskerm.util.ValidationError;
import com.fenvolia.taskerm.util.ValidationResult;

import java.io.File;

/**
 * Licence screen. It shows the trial or licensed state, takes a key, and starts validation or
 * release-key checks. It is also the listener for the checks it starts.
 */
public class Licence extends MyActivity implements View.OnClickListener, LicenceValidator.Listener {
    private static ProgressDialog progressDialog;
    /**
     * Static so the 60-second throttle in runLicenceCheck still holds if the activity is
     * recreated. Only background checks (no progress dialog) set it.
     */
    private static long lastCheckMillis;

    private TextView statusText;
    private TextView remainingText;
    private EditText keyField;
    private TextView keyReadOnlyText;
    private Button validateButton;
    private Button exitButton;
    private TableRow remainingRow;
    private TableRow keyRow;
    private boolean validating = false;

    private SharedPreferences prefs;

    public static boolean hasStoredLicence(SharedPreferences prefs) {
        // Any non-empty value under "lcl" counts as a stored licence. No format check is applied
        // here.
        return prefs.getString("lcl", "").length() > 0;
    }

    private static void saveLicence(SharedPreferences prefs, String storedLicence) {
        // The key is trimmed before the comparison, so a key that differs only by surrounding
        // whitespace causes no write.
        storedLicence = storedLicence.trim();
        // commit() writes synchronously, so it is skipped when the value is unchanged. This
        // matters because onPause calls it every time.
        if (!prefs.getString("lcl", "").equals(storedLicence)) {
            prefs.edit().putString("lcl", storedLicence).commit();
        }
    }

    public static void validateLicence(Context context) {
        runLicenceCheck(context, null, false, 0);
    }

    public static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private static void runLicenceCheck(Context context, final LicenceValidator.Listener listener, boolean showProgressDialog, final int checkType) {
        // Check type 1 returns at once. Only 0 (licence) and 2 (release key) do any work.
        if(checkType==1) return;
        // Example: a last check 45 s ago gives 45, so the warning says to wait 15 more seconds.
        // While lastCheckMillis is still 0 the value is huge and the check always runs.
        long secondsSinceLastCheck = (System.currentTimeMillis()-lastCheckMillis)/1000;
        // Only user-started checks, the ones with a dialog, are throttled. Background checks
        // always run.
        if(showProgressDialog && secondsSinceLastCheck<60) {
            Util.flashWarning(context, R.string.licence_just_did_check, new Object[]{60L - secondsSinceLastCheck});
        } else {
            // Only background checks stamp the time. A user check within a minute of one is
            // refused, and user checks never restamp it.
            if(!showProgressDialog) lastCheckMillis = System.currentTimeMillis();
            ProgressDialog2 progressDialog2 = showProgressDialog? ProgressDialog2.show(new ProgressDialogArgs(context, R.string.dt_contact_val_server, R.string.dc_please_wait)):null;
            // The permission check, device-id lookup and licence check block, so they run off the
            // main thread. UI results are posted back with runOnMain.
            RxScheduler.runInBackground(()->performCheck(context, checkType, listener, progressDialog2));
        }
    }

    private static void performCheck(Context context, int checkType, LicenceValidator.Listener listener, ProgressDialog2 progressDialog2) {
        LicenceChecker checker = ((TaskerApp)context.getApplicationContext()).getLicenceChecker();

        switch (checkType) {
            case 0: {
                // With no phone state permission the check stops here. The listener is not called,
                // but the dialog is still dismissed below.
                if(!Permissions.getPhoneState(context).isGranted()) {
                    Util.flashError(context, R.string.licence_err_need_phone_state_permission, new Object[0]);
                } else {
                    String androidID = (String) getDeviceId(context).b();
                    ValidationResult result;
                    // An empty or all-zero id is reported as unlicensed without calling the
                    // checker.
                    if (isInvalidDeviceId(androidID)) {
                        result =  new ValidationResult<>(false, LicenseStatus.Unlicensed, new ValidationError("Invalid Android Device ID: " + androidID));
                    } else {
                        result = (ValidationResult) checker.checkLicence(false, true, false).b();
                    }
                    LicenseStatus license = (LicenseStatus) result.getStatus();
                    // result is assigned on two branches, so it is not effectively final. The
                    // lambda below needs this final copy.
                    ValidationResult result2 = result;
                    RxScheduler.runOnMain(()-> showValidationResult(license, context, result2, androidID));
                    if (listener != null) {
                        // Result codes are 299 for licensed and 499 otherwise. onCheckResult only
                        // reacts to these two values.
                        listener.onCheckResult(checkType,
                                license == LicenseStatus.Licensed ? 299 : 499,
                                0);
                    }
                }
                break;
            }
            case 2: { // release key
                PermissionResult permissionResult = (PermissionResult) checker.checkReleaseKey().b();
                int messageResId = permissionResult.isSuccess() ? R.string.licence_msg_release_key_ok : R.string.licence_msg_release_key_failed_with_reason;
                RxScheduler.runOnMain(()-> showReleaseKeyResult(context, messageResId, permissionResult));
                if (listener != null) {
                    listener.onCheckResult(checkType, !permissionResult.isSuccess() ? 299 : 499, 0);
                }
                break;
            }
        }
        // Reached for every check type, including the missing-permission path, so the dialog never
        // stays open.
        if(progressDialog2 != null) progressDialog2.dismiss();
    }

    /**
     * Runs on the main thread. When the status is not Licensed, priorityContext is cast to
     * Activity to show the dialog.
     */
    private static void showValidationResult(LicenseStatus license, Context priorityContext, ValidationResult result, String androidID) {
        if(license==LicenseStatus.Licensed) {
            Util.flash(priorityContext, R.string.licence_validated, new Object[0]);
        } else {
            ValidationError error = (ValidationError) result.getError();
            if (error != null) {
                // The device id is appended so the user can quote it. It may be empty or all zeros
                // when none was found.
                DialogUtil.showTextDialog((Activity) priorityContext, R.string.dialog_title_not_validated, (error).getErrorMessage() + " (this device's id: " + androidID + ")");
            } else {
                DialogUtil.showTextDialog((Activity) priorityContext, R.string.dialog_title_not_validated, priorityContext.getString(R.string.dialog_text_not_validated_direct) + " (this device's id: " + androidID + ")");

            }
        }
    }

    private static void showReleaseKeyResult(Context priorityContext, int messageResId, PermissionResult permissionResult) {
        Util.flashLong(priorityContext, messageResId, new Object[]{permissionResult.getError()});
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.O)
    public static l_2<String> getDeviceId(Context context) {
        // The default is a run of zeros, which isValidDeviceId rejects. Callers can therefore tell
        // that no real id was found.
        return getDeviceIdOrDefault(context,l_2.a("0000000"));
    }

    public static boolean isInvalidDeviceId(String deviceId) {
        return !isValidDeviceId(deviceId);
    }

    /**
     * Null, empty and all-zero strings are invalid. Any other string is accepted, including
     * whitespace.
     */
    public static boolean isValidDeviceId(String deviceId) {
        if (deviceId == null) return false;
        if (TextUtils.isEmpty(deviceId)) return false;
        if (deviceId.matches("^0+$")) return false;
        return true;
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.O)
    public static l_2<String> getDeviceIdOrDefault(Context context, l_2<String> defaultAndroidId) {
        // Without the permission, no TelephonyManager call is made and an error is returned
        // instead of an id.
        if(!Permissions.getPhoneState(context).isGranted()) return l_2.b(new RuntimeException("Needs Phone State permissions"));
        return RxScheduler.fromCallable(()-> readDeviceId(context, defaultAndroidId));
    }

    // tries MEID, IMEI and the telephony device ID, then the secure Android ID, then the default
    private static String readDeviceId(Context context, l_2<String> defaultAndroidId) {
        TelephonyManager manager = (TelephonyManager) DialogUtil.getService(context, Context.TELEPHONY_SERVICE, "Licence", "gdi");
        String deviceID = null;
        if (manager == null) {
            Log.error("Licence", "getDeviceID: no telephony manager");
        } else {
            if (DeviceInfo.supportsMeid()) {
                // Each getter may throw; every throwable is swallowed so the next source is tried.
                try {
                    deviceID = manager.getMeid();
                } catch (Throwable ignored) {}
                if (isInvalidDeviceId(deviceID)) {
                    try {
                        deviceID = manager.getImei();
                    } catch (Throwable ignored) {}
                }
                if (isInvalidDeviceId(deviceID)) {
                    try {
                        deviceID = manager.getDeviceId();
                    } catch (Throwable ignored) {}
                }
            } else {
                try {
                    deviceID = manager.getDeviceId();
                } catch (Throwable ignored) {}
            }
        }

        if (isInvalidDeviceId(deviceID)) {
            // The secure Android ID is the last real source. If it is also invalid, the caller's
            // default is returned, and that default is not checked.
            deviceID = (String) SecureSettings.read(context, new StringSecureSettingRequest(SecureSettingType.Secure, Settings.Secure.ANDROID_ID, false)).b();
        }

        return isInvalidDeviceId(deviceID) ? defaultAndroidId.b() : deviceID;
    }


    private static boolean isValidKey(String key) {
        // Only the length is checked: exactly 32 characters, any content.
        return !(key == null || key.length() != 32);
    }

    private static void beginCipher() {
        // init and release use the same identifier. Every encrypt and decrypt here is bracketed by
        // beginCipher and endCipher.
        Crypto.init("&!&&&))(WE)", "PASSPHRASE_PLACEHOLDER", "PBFOzlvZP8Nvj505EzmBGD-SJW-IcscIXI", 5);
    }

    private static void endCipher() {
        Crypto.release("&!&&&))(WE)");
    }

    /**
     * Returns null when there is no storage dir. It creates the licence directory as a side
     * effect, even when the caller is only reading. prefs is not used.
     */
    public static File getLicenceFile(SharedPreferences prefs) {
        final File base = Util.getStorageDir();
        File dir = null;
        if (base != null) {
            dir = new File(base, LicenceSettings.licenceDir);
            if (!dir.exists()) dir.mkdirs();
            dir = new File(dir, "licence.txt.enc");
        }
        return dir;
    }

    // store existing licence to SD card
    public static void storeLicence(Context c) {
        final File f = getLicenceFile(c.getSharedPreferences(LicenceSettings.prefsName, 0));
        if (f == null) {
            Log.info("Licence", "storeLicence: no SD card");
        } else {
            String key = Util.getPrefs(c).getString("lcl", "");
            if (TextUtils.isEmpty(key)) {
                Log.warn("Licence", "storeLicence: empty licence");
            } else {
                beginCipher();
                final String tk = Crypto.encrypt("&!&&&))(WE)", key);
                endCipher();

                // If encryption fails nothing is written, so any earlier file is left as it was.
                if (tk == null) Log.error("Licence", "storeLicence: failed to encrypt it");
                else {
                    if (!Util.writeFile(tk, f, false)) Log.error("Licence", "storeLicence: file write failed");
                }
            }
        }

    }


    // overwrite existing licence from SD card
    public static void restoreLicence(SharedPreferences prefsOld, SharedPreferences prefsNew) {
        String key = null;

        final File f = getLicenceFile(prefsOld);

        // A missing storage dir or file leaves key null, and prefsNew is not touched.
        if (f != null && f.exists()) {
            final String keyEnc = Util.readFile(f);
            if (keyEnc == null) {
                Log.error("Licence", "restoreLicence: null cipherText");
            } else {
                beginCipher();
                key = Crypto.decrypt("&!&&&))(WE)", keyEnc);
                endCipher();

                if (key == null) {
                    Log.error("Licence", "restoreLicence: null key");
                    // A decryption failure returns early. A key of the wrong length falls through
                    // as null and is dropped by the empty check below.
                    return;
                }
                if (!isValidKey(key)) {
                    Log.error("Licence", "restoreLicence: bad cleartext key");
                    key = null;
                }
            }
        }

        // Only a non-empty, 32-character key overwrites prefsNew. Otherwise the licence already
        // there is kept.
        if (!TextUtils.isEmpty(key))
            saveLicence(prefsNew, key);

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        prefs = Util.getPrefs(this);

        // The views must exist before updateViews fills them.
        initViews();
        ActivityHelper.applyTheme(this, true);
        updateViews();
        final Licence licence = this;
        // Without phone state permission no device id can be read, so a denial closes the screen
        // with result 2.
        Permissions.getPhoneState((Context) this)
                .request()
                .a(RxScheduler.mainScheduler)
                .a(state -> licence.onDeviceStateChecked(state), error -> {
                    licence.showError(error);
                });
    }

    private void onDeviceStateChecked(PermissionResult state) throws Exception {
        if(!state.isSuccess()) {
            Util.flashText(this, "Need Phone State permission to get device ID and validate license", new Object[0]);
            finishWithResult(2);
        }
    }

    private void showError(Throwable error) throws Exception {
        Util.flashText(this, error.getMessage(), new Object[0]);
    }

    private void updateViews() {
        if (prefs == null) return;
        boolean setAccessible = true;
        // An empty stored key is treated the same as no key.
        String savedKey = prefs.getString("lcl", null);
        if (TextUtils.isEmpty(savedKey)) savedKey = null;
        boolean hasLicence = prefs.contains(LicenceSettings.Keys.licenceKey);
        Intent intent = getIntent();
        boolean autoValidate = intent.getBooleanExtra("net.ixletro.android.taskerm.EXTRA_AUTO_VALIDATE", false);
        if (savedKey != null) {
            keyField.setText(savedKey);
            keyReadOnlyText.setText(savedKey);
            if (autoValidate) validateKey(true);
        } else {
            // With no key, the LicenceSettings.Keys.licenceKey entry is removed. The licensed view
            // therefore needs both a key and that entry.
            prefs.edit().remove(LicenceSettings.Keys.licenceKey).commit();
            keyField.setText("");
            keyReadOnlyText.setText("");
            hasLicence = false;
        }
        // The default result is OK. An expired trial overrides it with 2 below.
        setResult(Activity.RESULT_OK);
        long installTime = prefs.getLong(LicenceSettings.Keys.installTime, -1);
        // Whole days, at 86400000 ms per day. A missing install time (-1) gives a huge count,
        // which means an expired trial.
        long daysSinceInstall = (System.currentTimeMillis() - installTime) / 86400000;
        // A clock set before the install time gives a negative count. 8 is past the 7-day trial,
        // so the trial is shown as expired.
        if (daysSinceInstall < 0) {
            Log.error("Licence", "days passed since install is negative");
            daysSinceInstall = 8;
        }

        keyReadOnlyText.setTextIsSelectable(true);

        final int buttonLabelResId;
        final int statusResId;
        final int viewID;
        if (hasLicence) {
            Util.setLicensedState(this, true);
            MonitorService.setForeground(this, true);
            keyField.setVisibility(View.GONE);
            keyReadOnlyText.setVisibility(View.VISIBLE);
            statusText.setTextColor(ThemeUtils.getColour(this, R.attr.colourGreen, "Licence/setup"));
            remainingRow.setVisibility(View.GONE);
            // The key field is editable only when no key is stored.
            setAccessible = TextUtils.isEmpty(prefs.getString("lcl", ""));
            exitButton.setText(R.string.button_label_ok);
            viewID = View.GONE;
            buttonLabelResId = R.string.button_label_release_key;
            statusResId = R.string.licence_status_validated;
        }else{
            keyField.setVisibility(View.VISIBLE);
            keyReadOnlyText.setVisibility(View.GONE);
            remainingRow.setVisibility(View.VISIBLE);
            statusText.setTextColor(ThemeUtils.getColour(this, R.attr.colourRed, "Licence/setup2"));
            long daysInTrial = 7;
            long daysRemaining = daysInTrial - daysSinceInstall;

            // Example: 5 days since install leaves 2 days, which are shown in red.
            if (daysRemaining <= 3) remainingText.setTextColor(ThemeUtils.getColour(this, R.attr.colourRed, "Licence/setup3"));
            viewID = View.VISIBLE;

            // From day 7 on the trial is over. The exit button is labelled Exit, which matches
            // neither Later nor OK, so in onClick it finishes with result 2.
            if (daysSinceInstall >= daysInTrial) {
                String timeUpFormat = ResourceStrings.get(this, R.string.button_label_exit, new Object[0]);
                remainingRow.setVisibility(View.GONE);
                exitButton.setText(timeUpFormat);
                setResult(2);
                statusResId = R.string.licence_status_expired;
                buttonLabelResId = R.string.button_label_buy_market;
            }else {
                String daysMsg = ResourceStrings.get(this, R.string.word_days, new Object[0]);
                String remainStr = String.valueOf(daysRemaining) + " " + daysMsg;
                remainingText.setText(remainStr);
                String laterLab = ResourceStrings.get(this, R.string.button_label_later, new Object[0]);
                exitButton.setText(laterLab);
                statusResId = R.string.licence_status_not_validated;
                buttonLabelResId = R.string.button_label_buy_market;
            }

        }
        validateButton.setVisibility(viewID);
        String buttonText = ResourceStrings.get(this, buttonLabelResId, new Object[0]);
        validateButton.setText(buttonText);
        String statusMsg = ResourceStrings.get(this, statusResId, new Object[0]);
        statusText.setText(statusMsg);
        Util.setEditable(keyField, setAccessible);
        String titleStr = ResourceStrings.get(this, R.string.ml_licence_info, new Object[0]);
        setTitle(titleStr);
        // The key row is hidden in every state.
        keyRow.setVisibility(View.GONE);
    }

    private void initViews() {

        setContentView(R.layout.licence);
        View exitButtonView = findViewById(R.id.button_exit);
        exitButton = (Button) exitButtonView;
        exitButtonView.setOnClickListener(this);
        View validateViewButton = findViewById(R.id.button_validate);
        validateButton = (Button) validateViewButton;
        validateViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                validateKey(false);
            }
        });

        String validateStr = ResourceStrings.get(this, R.string.button_label_validate, new Object[0]);
        validateButton.setText(validateStr);
        statusText = (TextView) findViewById(R.id.text_status);
        remainingText = (TextView) findViewById(R.id.text_remaining);
        keyField = (EditText) findViewById(R.id.text_key);
        keyReadOnlyText = (TextView) findViewById(R.id.text_key_non_editable);
        DialogUtil.setupEditText(keyField, 3);
        remainingRow = (TableRow) findViewById(R.id.table_row_remaining);
        keyRow = (TableRow) findViewById(R.id.table_row_key);
        Util.setLabel(this, R.id.licence_status_label, R.string.licence_status_label);
        Util.setLabel(this, R.id.licence_time_remaining_label, R.string.licence_time_remaining_label);
        Util.setLabel(this, R.id.licence_key_label, R.string.licence_key_label);
        Util.setLabel(this, R.id.info, R.string.dc_licence_help);
    }

    @Override
    public void onClick(View view) {
        // The action depends on the label text set by updateViews: Later or OK finish with OK, Buy
        // opens the market, and anything else finishes with 2.
        if (exitButton.equals(view)) {
            Object[] exitParam = new Object[0];
            String laterStr = ResourceStrings.get(this, R.string.button_label_later, exitParam);
            String okStr = ResourceStrings.get(this, R.string.button_label_ok, exitParam);
            String buttonLabel = exitButton.getText().toString();
            if (buttonLabel.equals(laterStr) || buttonLabel.equals(okStr))
                finishWithResult(RESULT_OK);
            else {
                Object[] buyParam = new Object[0];
                String buyMarketLabel = ResourceStrings.get(this, R.string.button_label_buy_market, buyParam);
                if (buttonLabel.equals(buyMarketLabel)) {
                    Util.startIntent(this, TaskerIntent.marketIntent(true));
                } else
                    finishWithResult(2);
            }
        } else if (validateButton.equals(view)) {

            String key = Util.getViewText(keyField);
            if (TextUtils.isEmpty(key)) {
                Util.flashLong(this, R.string.msg_need_order_key, new Object[0]);

            } else{
                saveLicence(prefs, key);
                runLicenceCheck(this, this, true, 0);
            }
        }
    }

    @Override
    public void onCheckResult(int checkType, int result, int errorType) {
        // validating is true only on the auto-validate path. Only that path closes the screen on
        // success; otherwise the views are just refreshed.
        if (result == 299 && validating) {
            MonitorService.setForeground(this, true);
            Util.setLicensedState(this, true);
            finish();
        }else{
            if(checkType!=1) {
                if(result == 299 || result == 499) {
                    // This listener is called from the background thread, so the refresh is posted
                    // to the main thread.
                    RxScheduler.runOnMain(()-> updateViews());
                }
            }
        }
    }

    private void finishWithResult(int result) {
        setResult(result);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any non-empty text in the key field is saved whenever the screen pauses, even if it was
        // never validated.
        String licence = Util.getViewText(keyField);

        if (!TextUtils.isEmpty(licence)) {
            saveLicence(prefs, licence);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String formatStr = "v" + "dd";
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    private boolean checkKeyFormat(String key) {
        if (!isValidKey(key)) {
            Util.flashError(this, R.string.bad_key_format_market, new Object[0]);
            return false;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String key = Util.getViewText(keyField);
            key = key.trim();
            if (TextUtils.isEmpty(key)) {

                saveLicence(prefs, key);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        statusText = null;
        remainingText = null;
        keyField = null;
        validateButton = null;
        exitButton = null;
        remainingRow = null;
        keyRow = null;
        prefs = null;

        // Clears the static dialog so it no longer holds this activity after it is destroyed.
        progressDialog = null;
    }

    /**
     * isTransient is true for the automatic validation started from updateViews; see
     * onCheckResult.
     */
    private void validateKey(boolean isTransient) {
        validating = isTransient;
        String buttonText = Util.getViewText(keyField);
        saveLicence(this.prefs, buttonText);
        CharSequence buttonLabel = validateButton.getText();
        String buyLabel = ResourceStrings.get(this, R.string.button_label_buy_market, new Object[0]);
        // The action follows the button label set by updateViews: Buy shows a dialog, Release runs
        // check type 2, and anything else validates the key.
        if (buttonLabel.equals(buyLabel)) {
            DialogUtil.showResDialog(this, R.string.button_label_buy_market, R.string.dc_buy_market);
        } else {
            String releaseLabel = ResourceStrings.get(this, R.string.button_label_release_key, new Object[0]);
            if (buttonLabel.equals(releaseLabel)) {
                runLicenceCheck(this,this, true, 2);
            } else {
                if (TextUtils.isEmpty(buttonText))
                    Util.flashLong(this, R.string.msg_need_order_key, new Object[0]);
                else {
                    // The key is upper-cased and its spaces removed before the length check.
                    // Example: 32 characters typed in groups with 7 spaces become 32.
                    buttonText = buttonText.toUpperCase();
                    buttonText = buttonText.replace(" ", "");
                    if (checkKeyFormat(buttonText)) {
                        // The normalised key replaces the raw text saved above.
                        saveLicence(this.prefs, buttonText);
                        runLicenceCheck(this, this, true, 0);
                    }
                }
            }
        }
    }

}
