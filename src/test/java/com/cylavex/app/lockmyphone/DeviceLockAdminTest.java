/*
 * Checks through the package manager, under Robolectric, that the app registers exactly one
 * receiver for the device-admin-enabled broadcast. That receiver must be DeviceLockAdmin, guarded
 * by the bind-device-admin permission, and its admin metadata must declare the force-lock policy.
 */
package com.cylavex.app.lockmyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceLockAdminTest
{
    @Test
    public void registeredAsAdminThatForcesLock() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA);

        assertEquals(1, receivers.size());
        assertEquals(DeviceLockAdmin.class.getName(), receivers.get(0).activityInfo.name);
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, receivers.get(0).activityInfo.permission);
        // DeviceAdminInfo reads the receiver's admin metadata, which the query loaded through its
        // GET_META_DATA flag.
        DeviceAdminInfo info = new DeviceAdminInfo(context, receivers.get(0));
        assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
    }
}
