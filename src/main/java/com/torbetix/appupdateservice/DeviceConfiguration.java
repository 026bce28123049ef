/*
 * Checks for root by trying to start the su command. If exec succeeds, the process is destroyed at
 * once, a toast reports a rooted device and true is returned. Any exception gives the other toast
 * and false.
 */
package com.torbetix.appupdateservice;

import android.widget.Toast;

public class DeviceConfiguration {

	public static boolean checkRootedDevice() {
		boolean rootedDevice = true;
		try {
			Runtime.getRuntime().exec("su").destroy();
			Toast.makeText(
					AppContextManager.getInstance().getFragmentActivity(),
					"It is rooted device", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(
					AppContextManager.getInstance().getFragmentActivity(),
					"It is not rooted device", Toast.LENGTH_LONG).show();
			rootedDevice = false;
		}
		return rootedDevice;
	}
}
