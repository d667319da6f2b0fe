/*
 * Handles the device-admin role for this app: on a failed unlock attempt it starts a helper
 * service, hands the helper's intent to a monitor, then stops the helper. Static helpers build
 * this receiver's component name, check whether it is an active device admin, report that as a
 * permission result, lock the screen, and build the system intent that asks the user to enable it.
 * getComponentName is shared by the active check and the add-admin intent, so both refer to this
 * same receiver class.
 */
package net.ixletro.android.taskerm;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.fenvolia.taskerm.helper.HelperMonitorService;
import com.fenvolia.taskerm.helper.ServiceHelper;
import com.fenvolia.taskerm.util.PermissionDenied;
import com.fenvolia.taskerm.util.PermissionGranted;
import com.fenvolia.taskerm.util.PermissionResult;

public class MyDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onPasswordFailed(Context context, Intent intent, UserHandle user) {
        super.onPasswordFailed(context, intent, user);
        Log.info("MyDeviceAdminReceiver", "onPasswordFailed" + intent);
        ServiceHelper serviceHelper = new ServiceHelper(context);
        serviceHelper.start();
        // The monitor gets the helper's intent between start and stop, so the calls keep this
        // order.
        HelperMonitorService.startMonitor(context, serviceHelper.getIntent());
        serviceHelper.stop();
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent, UserHandle user) {
        super.onPasswordChanged(context, intent, user);
    }

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getPackageName(), MyDeviceAdminReceiver.class.getName());
    }

    public static PermissionResult getPermissionResult(Context context) {
        // Granted only when isAdminActive reports this receiver active; otherwise the caller gets
        // a denial carrying a message.
        return isDeviceAdminActive(context) ? new PermissionGranted() : new PermissionDenied("No permission to be device admin");
    }

    public static boolean isDeviceAdminActive(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) DialogUtil.getSystemService(context, Context.DEVICE_POLICY_SERVICE, "MyDeviceAdminReceiver", "en");
        return devicePolicyManager.isAdminActive(getComponentName(context));
    }

    public static boolean lockScreen(Context context) {
        DevicePolicyManager dp = (DevicePolicyManager) DialogUtil.getSystemService(context, Context.DEVICE_POLICY_SERVICE, "MyDeviceAdminReceiver", "lock");

        // lockNow throws SecurityException when this receiver is not an active admin, and a null
        // manager makes the call throw NullPointerException; both are logged and end in false.
        try {
            dp.lockNow();
            return true;
        } catch (SecurityException e) {
            Log.debug("MyDeviceAdminReceiver", "lockNow: security exception");
        } catch (NullPointerException e) {
            Log.info("MyDeviceAdminReceiver", "lockNow", e);
        }
        return false;
    }

    public static Intent getAddAdminIntent(Context context) {
        return new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, getComponentName(context));
    }
}
