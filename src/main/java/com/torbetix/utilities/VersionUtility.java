/*
 * Decides how an installed package's version relates to a server version. It reads the installed
 * versionName from PackageManager, trims both strings by a build rule, and compares them number by
 * number between dots. It returns 0 for equal or unknown, 1 when the installed version is higher,
 * and 2 when the server's is higher.
 */
package com.torbetix.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.torbetix.logger.Logger;

public class VersionUtility {

	/**
	 * Maps versionCompare to the update codes: 1 when local is greater, 2 when the server is
	 * greater, and 0 when they are equal.
	 */
	private static int chkForUpdate(String strLocalApp_Ver, String strServerAppVer) {
		int needtoUpdate = 0;
		if (versionCompare(strLocalApp_Ver, strServerAppVer) > 0) { // local>server
			
					needtoUpdate =1;
			
		} else if (versionCompare(strLocalApp_Ver, strServerAppVer) < 0) { // server>local

		
			needtoUpdate =2;
			
		}
		return needtoUpdate;
	}

	public static int compareVersionNumber(String strServerAppVer, String strPackageName) {
		
		String strLocalApp_Ver=getLocalApp_version(strPackageName);
		Logger.addRecordToLog("Local APK version is "+strLocalApp_Ver);
		Logger.addRecordToLog("Server APK version is "+strServerAppVer);
		int needtoUpdate = 0;

		// If the package is not installed or no context exists, the local version is null and 0 is
		// returned without comparing.
		if (strLocalApp_Ver != null) {
			// For "prod" server versions, everything from the first '-' is dropped on both sides;
			// "1.2.3-prod" against local "1.2.4-x" compares "1.2.3" with "1.2.4" and yields 1.
			if (strServerAppVer.contains("prod")) {
				String[] strLocalAPKBuild = strLocalApp_Ver.split("-");
				String[] strServerAPKBuild = strServerAppVer.split("-");

				strLocalApp_Ver = strLocalAPKBuild[0];
				strServerAppVer = strServerAPKBuild[0];
				
				needtoUpdate = chkForUpdate(strLocalApp_Ver, strServerAppVer);
				
				
			} else {
				String[] strServerAPKBuild = strServerAppVer.split("\\.");
				String[] strLocalAPKBuild = strLocalApp_Ver.split("\\.");

				if (strServerAPKBuild.length > 3 && strLocalAPKBuild.length > 3) {
					return chkForUpdate(strLocalAPKBuild[3], strServerAPKBuild[3]);
				}
				
				needtoUpdate = chkForUpdate(strLocalApp_Ver, strServerAppVer);

			}
		}
		return needtoUpdate;

	}

	/**
	 * Returns null when there is no application context or the package is not found.
	 */
	public static String getLocalApp_version(String strPackageName) {

		PackageInfo obj_PackageInfo = null;
		String strVername = null;
		Context obj_Context = ApplicationContext.getAppContext();
		if (obj_Context != null) {
			try {
				obj_PackageInfo = ApplicationContext
						.getAppContext().getPackageManager()
						.getPackageInfo(strPackageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();

			}
			if (obj_PackageInfo != null) {
				strVername = obj_PackageInfo.versionName;
				
			}


		}

		return strVername;
	}

	/**
	 * Builds each dot-separated part as a decimal from its digits and compares the parts in order.
	 * A missing part counts as 0, so "1.2" equals "1.2.0", and "1.10" against "1.9" returns 1.
	 */
	private static int versionCompare(String strLocalApp_Ver,
			String strServerAppVer) {
		int pointers1 = 0, pointers2 = 0, numberConversion1 = 0, numberConversion2 = 0;

		while (pointers1 < strLocalApp_Ver.length()
				|| pointers2 < strServerAppVer.length()) {
			numberConversion1 = 0;
			while (pointers1 < strLocalApp_Ver.length()
					&& strLocalApp_Ver.charAt(pointers1) != '.') {
				numberConversion1 = numberConversion1 * 10
						+ (strLocalApp_Ver.charAt(pointers1) - '0');
				pointers1++;
			}

			numberConversion2 = 0;
			while (pointers2 < strServerAppVer.length()
					&& strServerAppVer.charAt(pointers2) != '.') {
				numberConversion2 = numberConversion2 * 10
						+ (strServerAppVer.charAt(pointers2) - '0');
				pointers2++;
			}

			if (numberConversion1 > numberConversion2)
				return 1;

			if (numberConversion2 > numberConversion1)
				return -1;

			// Steps past the dot that ended each part.
			pointers1++;
			pointers2++;

		}
		return 0;
	}
}
