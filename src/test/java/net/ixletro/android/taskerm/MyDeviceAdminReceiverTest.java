/*
 * Walks the device-admin helpers through both states. With no active admin, the status check and
 * the permission result both fail. Once the shadow policy manager marks the receiver's component
 * active, the permission succeeds and lockScreen locks the keyguard. A failed-password broadcast,
 * handed straight to onReceive, then starts the helper monitor service.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;

import com.fenvolia.taskerm.helper.HelperMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MyDeviceAdminReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void adminStatusLocksTheScreenAndFailedPasswordStartsTheHelperMonitor() {
        assertFalse(MyDeviceAdminReceiver.isDeviceAdminActive(app));
        assertFalse(MyDeviceAdminReceiver.getPermissionResult(app).isSuccess());

        // The component given here must match getComponentName, because the success checks that
        // follow look for that component among the active admins.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(MyDeviceAdminReceiver.getComponentName(app));
        assertTrue(MyDeviceAdminReceiver.getPermissionResult(app).isSuccess());
        assertTrue(MyDeviceAdminReceiver.lockScreen(app));
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());

        new MyDeviceAdminReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED));
        assertEquals(HelperMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A wake lock must have been created on this path, or getLatestWakeLock would return null
        // here. By the time onReceive returns, that lock is no longer held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
