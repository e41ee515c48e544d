/*
 * Empty device admin receiver; its component name is what admin activation checks and requests.
 */
package com.cylavex.app.lockmyphone;

import android.app.admin.DeviceAdminReceiver;

public class DeviceLockAdmin extends DeviceAdminReceiver
{

}
