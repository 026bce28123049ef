/*
 * Relaunches the app after a crash. Once installed as a thread's uncaught-exception handler, it
 * prints the stack trace and has AlarmManager start MainActivity with a "crash" extra. It then
 * finishes the held activity and ends the process.
 */
package com.torbetix.CustumException;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torbetix.appupdateservice.AppContextManager;
import com.torbetix.appupdateservice.MainActivity;

public class UnCaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Activity activity;

	public UnCaughtExceptionHandler(Activity act) {
		this.activity = act;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		exception.printStackTrace();
		Intent intent = new Intent(activity,MainActivity.class);
	    intent.putExtra("crash", true);
	    // These flags start MainActivity in a fresh task and clear the old back stack.
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    PendingIntent pendingIntent = PendingIntent.getActivity(
	    AppContextManager.getInstance().getFragmentActivity().getApplicationContext(), 0, intent,PendingIntent.FLAG_ONE_SHOT);
	    AlarmManager mgr = (AlarmManager) AppContextManager.getInstance().getFragmentActivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	    // The alarm fires about 100 ms after the current wall-clock time. It must be set before
	    // System.exit, because the system alarm service delivers the PendingIntent after this
	    // process has gone.
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
	    pendingIntent);
	    activity.finish();
	    System.exit(0);
	}

}
