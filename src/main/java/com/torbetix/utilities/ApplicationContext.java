/*
 * Keeps the application context in a static field set by onCreate; getAppContext returns null
 * before then.
 */
package com.torbetix.utilities;

import android.app.Application;
import android.content.Context;

public class ApplicationContext extends Application {
	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}
}
