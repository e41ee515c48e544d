/*
 * Lets the user choose between the system lock and the app's own overlay, then saves that choice
 * for the lock service. The Android option stays checked only when a secure keyguard exists and
 * DeviceLockAdmin is an active admin. Otherwise it opens security settings or the add-admin screen
 * and unchecks itself. Save writes "android" or "app" under the lock_mode preference, and onResume
 * restores the check from it.
 */
package com.cylavex.app.lockmyphone;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class MyActivity extends Activity
{
    /**
     * Request code 11, passed with the add-admin request.
     */
    private static final int REQUEST_CODE_ENABLE_ADMIN = 0x0B;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);


        RadioButton androidLockBtn = findViewById(R.id.android_lock_radio);
        // Only checking is validated; unchecking passes through. The keyguard is tested before the
        // admin because the service needs both before it will use the system lock.
        androidLockBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    if (!checkIfKeyguardExists())
                    {
                        Toast.makeText(MyActivity.this, "Please set your Android screen lock password first", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                        // Unchecking re-enters this listener with isChecked false, which does
                        // nothing, so "android" cannot be saved until both conditions hold.
                        buttonView.setChecked(false);
                    }
                    else
                    {
                        if (!isDeviceAdmin())
                        {
                            Toast.makeText(MyActivity.this, "Please set \"Lock My Phone\" as admin first", Toast.LENGTH_SHORT).show();
                            startDeviceAdminActivity();
                            buttonView.setChecked(false);
                        }
                        else
                        {
                            buttonView.setChecked(true);
                        }
                    }
                }
            }
        });


        Button saveBtn = findViewById(R.id.save);
        saveBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                RadioGroup radiogroup = findViewById(R.id.screenlock_radio_group);
                SharedPreferences sp = getSharedPreferences("lock_mode", Context.MODE_PRIVATE);
                // Returns -1 when nothing is checked; neither branch matches, so the previously
                // saved mode stays.
                int radioButtonId = radiogroup.getCheckedRadioButtonId();

                if (radioButtonId == R.id.android_lock_radio)
                {
                    // commit writes synchronously, so the value is stored before the activity
                    // finishes.
                    sp.edit().putString("lock_mode", "android").commit();
                }
                else if (radioButtonId == R.id.app_lock_radio)
                {
                    sp.edit().putString("lock_mode", "app").commit();
                }
                MyActivity.this.finish();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        SharedPreferences sp = getSharedPreferences("lock_mode", Context.MODE_PRIVATE);
        String lock_mode = sp.getString("lock_mode", "app");

        if (lock_mode.equals("android"))
        {
            RadioButton androidLockBtn = findViewById(R.id.android_lock_radio);
            // Checking here runs the listener again. If the secure lock or admin was removed since
            // saving, the button unchecks itself and the user is sent to fix it.
            androidLockBtn.setChecked(true);
        }

    }


    private boolean checkIfKeyguardExists()
    {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // True only when the keyguard needs a PIN, pattern or password, or the SIM is locked.
        return keyguardManager.isKeyguardSecure();
    }

    private boolean isDeviceAdmin()
    {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isAdminActive(new ComponentName(this, DeviceLockAdmin.class));
    }

    public void startDeviceAdminActivity()
    {
        // Opens the system screen that asks the user to activate DeviceLockAdmin. The outcome is
        // picked up the next time isAdminActive is checked.
        Intent addDeviceAdmin = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        addDeviceAdmin.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, DeviceLockAdmin.class));
        startActivityForResult(addDeviceAdmin, REQUEST_CODE_ENABLE_ADMIN);
    }

}
