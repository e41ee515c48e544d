/*
 * Drives the lock service as an outside caller would and checks its two ways of locking. One is a
 * system alert overlay shown with a foreground notification; the other, in android mode with a
 * secure keyguard and an active admin, is a real keyguard lock with no overlay. Starts alternate:
 * the first locks, and the second removes the overlay, drops foreground and stops the service.
 * Keyguard and admin state are set on shadows through the MyActivityTest helpers, and the mode is
 * written to the same preferences the activity saves to.
 */
package com.cylavex.app.lockmyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Each test leaves the service unlocked: its lock state is static and outlives a test. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenServiceTest
{
    /**
     * Application context whose window manager, keyguard and preferences both the setup and the
     * assertions act on.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the service that the manifest registers for an outside intent, as the host does. */
    @SuppressWarnings("unchecked")
    private Service start() throws Exception
    {
        Intent intent = new Intent().setClassName(context, LockScreenService.class.getName());
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        // Fails if the manifest does not export the service, since an outside intent could not
        // then start it.
        assertTrue(info.serviceInfo.exported);
        // The class is loaded by the name in the manifest rather than referenced directly, so a
        // wrong manifest entry fails here.
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        // startCommand(0, 1) delivers the intent with no flags and start id 1. Each call builds a
        // new service instance, so any lock state carried from one start to the next must be
        // static.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    /** The views in system alert windows, where the lock overlay goes. */
    private List<View> overlays()
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Copied into a new list so the filter below changes only this test's list.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
        // Only TYPE_SYSTEM_ALERT windows count, so other windows in the window manager are not
        // taken for the lock.
        views.removeIf(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type
                               != WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        return views;
    }

    /**
     * Sets up the conditions the activity requires before it accepts android mode: the stored
     * mode, a secure keyguard and, if admin is true, an active DeviceLockAdmin.
     */
    private void androidMode(boolean admin)
    {
        context.getSharedPreferences("lock_mode", Context.MODE_PRIVATE).edit().putString("lock_mode", "android").commit();
        MyActivityTest.secureKeyguard(context);
        if (admin)
        {
            MyActivityTest.activeAdmin(context);
        }
    }

    private void assertOverlayLocked(Service service)
    {
        // Exactly one alert window must be up; a lock shown twice would appear as two.
        assertEquals(1, overlays().size());
        assertTrue(overlays().get(0) instanceof ViewGroup);
        // The platform refuses a foreground notification that has no small icon.
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
    }

    @Test
    public void overlayLocksOnFirstStartAndUnlocksOnSecond() throws Exception
    {
        MyActivityTest.launch(context);
        Service locked = start();
        assertOverlayLocked(locked);

        // The bars are hidden 100 ms after the lock; when they come back, again 100 ms later.
        View lock = overlays().get(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Simulates the system bars coming back; clearing the flags and dispatching the change is
        // what makes the lock view hide them again.
        lock.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        lock.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Only the two hiding bits are compared, so other flags the lock view sets do not affect
        // the check.
        assertEquals(hidden, lock.getSystemUiVisibility() & hidden);

        // Unlocking here also restores the unlocked static state that later tests depend on.
        ShadowService unlocked = shadowOf(start());
        assertTrue(overlays().isEmpty());
        assertTrue(unlocked.isForegroundStopped());
        assertTrue(unlocked.isStoppedBySelf());
    }

    @Test
    public void androidModeWithAdminLocksTheDevice() throws Exception
    {
        androidMode(true);
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The shadow keyguard starts unlocked, so the later assertion shows the service locked it.
        assertFalse(keyguard.isKeyguardLocked());

        start();

        assertTrue(keyguard.isKeyguardLocked());
        // In this mode the device lock takes the place of the overlay.
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void androidModeWithoutAdminFallsBackToTheOverlay() throws Exception
    {
        // Without an active admin the device cannot be locked, so android mode must fall back to
        // the overlay.
        androidMode(false);

        assertOverlayLocked(start());

        // The second start unlocks, leaving the service unlocked for the next test.
        start();
        assertTrue(overlays().isEmpty());
    }
}
