/*
 * Toggles a lock on the screen each time the service is started. onStartCommand hands off to
 * lockOrUnlock. With the stored mode "android", an active admin and a secure keyguard, it asks the
 * device policy manager to lock at once. Otherwise it flips a static flag and alternately covers
 * the display with an overlay view under a foreground notification, or removes the overlay and
 * stops. The static helpers share the static views and a handler that onCreate creates before any
 * start command arrives. That handler re-applies immersive flags 100 ms after locking, and again
 * whenever the system bars come back.
 */
package com.cylavex.app.lockmyphone;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class LockScreenService extends Service
{
    /**
     * Overlay toggle state, false while no overlay is shown. Each start on the overlay path flips
     * it, so starts alternate between lock and unlock. Being static, it outlives a single service
     * instance but resets with the process.
     */
    private static boolean isLocked = false;

    private static final String TAG = "LockScreenService";

    public LockScreenService()
    {
    }

    /**
     * lockNow and unlockNow test this view to tell whether the overlay views are currently
     * inflated.
     */
    private static View mBgView = null;
    private static View mScreenLock = null;

    /**
     * Created in onCreate on the main thread, so posted runnables touch the overlay view on the
     * thread that owns it.
     */
    static Handler mHideHandler;

    @Override
    public void onCreate()
    {
        super.onCreate();
        mHideHandler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        LockScreenService.lockOrUnlock(this);
        // If the process is killed, START_STICKY recreates the service; static state is then back
        // to false, so the restart takes the lock branch again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Started-only service; binding is not supported.
        return null;
    }

    /**
     * Synchronized on the class so two starts cannot interleave a toggle. The mode is read on
     * every call, so a choice saved by the settings screen applies from the next start; with
     * nothing saved it defaults to "app".
     */
    private synchronized static void lockOrUnlock(Service service)
    {
        String lock_mode = service.getSharedPreferences("lock_mode", Context.MODE_PRIVATE).getString("lock_mode", "app");
        Context context = service.getApplicationContext();

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The system lock runs only when the stored mode is "android", this admin is active and a
        // secure keyguard exists. It stops the service and returns without touching isLocked, so
        // otherwise the overlay path runs.
        if (lock_mode.equals("android") && dpm.isAdminActive(new ComponentName(context, DeviceLockAdmin.class)))
        {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardSecure())
            {
                dpm.lockNow();
                service.stopSelf();
                return;
            }
        }

        // Unlock branch: remove the overlay, then leave the foreground (true also removes the
        // notification) and stop.
        if(isLocked)
        {
            isLocked = !isLocked;
            LockScreenService.unlockNow(context);

            service.stopForeground(true);
            service.stopSelf();
        }
        else
        {
            isLocked = !isLocked;
            LockScreenService.lockNow(context);
            // Keep the service in the foreground while the screen is locked. The system refuses a
            // foreground notification without a small icon.
            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(android.R.drawable.ic_lock_lock)
                    .setContentText("content")
                    .setContentTitle("locked")
                    .build();
            // The notification id must be nonzero for startForeground to accept it.
            service.startForeground(123, notification);
        }
    }

    private synchronized static void lockNow(Context context)
    {
        Log.i(TAG, "lock now");

        WindowManager.LayoutParams bgParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                                                                             WindowManager.LayoutParams.MATCH_PARENT,
                                                                             WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                                                             WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                                                             WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                                                                             PixelFormat.TRANSLUCENT);

        // Full-screen alert-type window covering the display. Its flags leave it focusable, so it
        // can take input focus from the app beneath.
        WindowManager.LayoutParams screenLockParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                                                                                     WindowManager.LayoutParams.MATCH_PARENT,
                                                                                     WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                                                                     WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                                                                                     PixelFormat.TRANSLUCENT);

        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater layoutInflater;
        // Inflate only when no views are held. unlockNow nulls both, so every lock after an unlock
        // inflates fresh views. The null parent means the window params supply the layout.
        if(mBgView == null)
        {
            layoutInflater = LayoutInflater.from(context.getApplicationContext());
            mBgView = layoutInflater.inflate(R.layout.bg, null);

            layoutInflater = LayoutInflater.from(context.getApplicationContext());
            mScreenLock = layoutInflater.inflate(R.layout.screen_lock, null);

            mScreenLock.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            // Fires only when the flags drop all the way back to SYSTEM_UI_FLAG_VISIBLE (0), such
            // as after a swipe reveals the bars; partial states are ignored. The bars are hidden
            // again 100 ms later.
            mScreenLock.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
            {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    if(visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                    {
                        mHideHandler.postDelayed(mHideRunnable, 100);
                    }
                }
            });
        }

        // Converts 50 dp to pixels with the display density; at density 3.0 this gives 150 px.
        int drawerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                                                           context.getResources().getDisplayMetrics());

        bgParams.height = drawerHeight;
        bgParams.gravity = Gravity.LEFT | Gravity.TOP;

        wm.addView(mScreenLock, screenLockParams);

        // Closes an open notification shade so it does not stay drawn over the new overlay.
        collapseNotificationBar(context);

        // Re-applies the immersive flags once the just-added view has had time to attach.
        mHideHandler.postDelayed(mHideRunnable, 100);
    }

    /**
     * One shared runnable, posted both after locking and from the visibility listener.
     */
    static Runnable mHideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            hideSystemUi();
        }
    };

    /**
     * The null check covers a post that runs after unlockNow has already cleared the view.
     */
    private static void hideSystemUi()
    {
        if(mScreenLock != null)
            mScreenLock.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    // Collapses the status bar through the hidden StatusBarManager API
    private static void collapseNotificationBar(final Context context)
    {
        // Any lookup or invocation failure is swallowed, so locking goes ahead even if the shade
        // stays open.
        try
        {
            Object statusbarService = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

            // API 16 and below expose collapse; later levels expose collapsePanels.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
            {
                Method collapse = statusbarManager.getMethod("collapse");
                collapse.setAccessible(true);
                collapse.invoke(statusbarService);
            }
            else
            {
                Method collapsePanels = statusbarManager.getMethod("collapsePanels");
                collapsePanels.setAccessible(true);
                collapsePanels.invoke(statusbarService);
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Only mScreenLock was added to the window, so it is the only view removed. The guard relies
     * on lockNow setting both views together.
     */
    private synchronized static void unlockNow(Context context)
    {
        Log.i(TAG, "unlockNow now");
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if(mBgView != null)
        {
            wm.removeView(mScreenLock);
            mBgView = null;
            mScreenLock = null;
        }
    }

}
