/*
 * Checks the default uncaught-exception handler that is in place once MainActivity has started.
 * Handling a crash must call System.exit(0), which a temporary security manager turns into an
 * exception. It must also schedule an RTC alarm that reopens MainActivity with the boolean extra
 * "crash" set, and finish the activity.
 */
package com.torbetix.appupdateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.torbetix.CustumException.UnCaughtExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class CrashRestartTest {

    @Test
    public void anUncaughtExceptionSchedulesMainActivityAndEndsTheProcess() {
        MainActivity activity = AppHost.startApp();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof UnCaughtExceptionHandler);

        // keeps the test JVM alive: System.exit answers with a SecurityException instead
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
            // Reached only if the handler returns without trying to exit.
            fail("the process goes on");
        } catch (SecurityException exit) {
            // The message carries the status, so "exit 0" shows the handler asked for a normal
            // exit.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Removed in finally, so the refusal of exit does not outlast this test even when an
            // assertion fails.
            System.setSecurityManager(null);
        }

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // getSavedIntent reads back the intent wrapped by the alarm's PendingIntent.
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("crash", false));
        assertTrue(activity.isFinishing());
    }
}
