/*
 * Tests the settings activity that chooses between the app's own overlay lock and the Android
 * screen lock, storing the choice under lock_mode in the lock_mode preferences. Choosing android
 * lock is gated: without a secure keyguard the activity opens security settings, and without an
 * active DeviceLockAdmin it requests admin rights; in both cases the radio stays unchecked. Save
 * writes the checked mode, or keeps the stored one when none is checked, and then finishes. The
 * static helpers are shared with LockScreenServiceTest to set keyguard and admin state on
 * Robolectric shadows.
 */
package com.cylavex.app.lockmyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the activity that the package manager gives for the manifest's launcher intent. */
    @SuppressWarnings("unchecked")
    static Activity launch(Context context) throws Exception
    {
        // The intent comes from the manifest's launcher entry, so this also checks which activity
        // is registered as the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs the lifecycle through resume and makes the activity visible, so its views
        // exist and their click handlers are attached.
        return Robolectric.buildActivity(activity, launch).setup().get();
    }

    private SharedPreferences prefs()
    {
        // The same file and key the activity saves to and the service tests write the mode into.
        return context.getSharedPreferences("lock_mode", Context.MODE_PRIVATE);
    }

    static void secureKeyguard(Context context)
    {
        // Makes the shadow report a secure keyguard, the first condition the activity checks
        // before allowing android lock.
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
    }

    static void activeAdmin(Context context)
    {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Registers DeviceLockAdmin as active on the shadow policy manager, the second condition
        // for android lock.
        shadowOf(dpm).setActiveAdmin(new ComponentName(context, DeviceLockAdmin.class));
    }

    @Test
    public void savesAppLockAndFinishes() throws Exception
    {
        // Starts from android so that a save visibly changes the value to app.
        prefs().edit().putString("lock_mode", "android").commit();
        Activity activity = launch(context);
        assertTrue(activity instanceof MyActivity);

        activity.findViewById(R.id.app_lock_radio).performClick();
        activity.findViewById(R.id.save).performClick();

        assertEquals("app", prefs().getString("lock_mode", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveWithNoRadioCheckedKeepsStoredMode() throws Exception
    {
        // A value that matches no radio, so none is checked on launch and the save must leave the
        // value untouched.
        prefs().edit().putString("lock_mode", "kept").commit();
        Activity activity = launch(context);
        // -1 is the RadioGroup id for no checked button.
        assertEquals(-1, ((RadioGroup) activity.findViewById(R.id.screenlock_radio_group)).getCheckedRadioButtonId());

        activity.findViewById(R.id.save).performClick();

        assertEquals("kept", prefs().getString("lock_mode", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void androidLockWithoutSecureKeyguardOpensSecuritySettings() throws Exception
    {
        Activity activity = launch(context);
        RadioButton androidLock = activity.findViewById(R.id.android_lock_radio);

        androidLock.performClick();

        // Neither keyguard nor admin is set, yet the message is about the password, so the
        // keyguard is checked before the admin.
        assertEquals("Please set your Android screen lock password first", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The click is undone, so a mode that cannot work is never left checked for a save.
        assertFalse(androidLock.isChecked());
    }

    @Test
    public void androidLockWithoutAdminRequestsDeviceAdmin() throws Exception
    {
        secureKeyguard(context);
        Activity activity = launch(context);
        RadioButton androidLock = activity.findViewById(R.id.android_lock_radio);

        androidLock.performClick();

        assertEquals("Please set \"Lock My Phone\" as admin first", ShadowToast.getTextOfLatestToast());
        // Started for a result, so the activity is told when the admin request returns.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(new ComponentName(context, DeviceLockAdmin.class),
                     request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertFalse(androidLock.isChecked());
    }

    @Test
    public void androidLockWithKeyguardAndAdminIsSavedAndShownAgain() throws Exception
    {
        secureKeyguard(context);
        activeAdmin(context);
        Activity activity = launch(context);
        RadioButton androidLock = activity.findViewById(R.id.android_lock_radio);

        // With both conditions met the click stays checked, and save stores android.
        androidLock.performClick();
        assertTrue(androidLock.isChecked());
        activity.findViewById(R.id.save).performClick();
        assertEquals("android", prefs().getString("lock_mode", null));

        // A fresh launch reads the stored mode back and checks the matching radio.
        Activity reopened = launch(context);
        assertTrue(((RadioButton) reopened.findViewById(R.id.android_lock_radio)).isChecked());
    }
}
