/*
 * Checks that WakeLocker holds a single wake lock at a time: a second acquire leaves a new lock
 * held and the first released, and release() frees the current lock.
 */
package net.talrolor.panic.button;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class WakeLockerTest {
    @Test
    public void holdsOneLockAtATimeAndReleasesIt() {
        WakeLocker.acquire(RuntimeEnvironment.getApplication());
        // getLatestWakeLock returns the lock created most recently, so it is read right after each
        // acquire.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        WakeLocker.acquire(RuntimeEnvironment.getApplication());
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();

        assertNotSame(first, second);
        assertFalse(first.isHeld());
        assertTrue(second.isHeld());

        WakeLocker.release();
        assertFalse(second.isHeld());
    }
}
