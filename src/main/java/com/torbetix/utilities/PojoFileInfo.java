/*
 * Serializable holder for one app's update settings: name, download URL, version URL, check
 * interval, package, version, history URL, icon name and an integer autoUpdate flag. One
 * constructor fills only name and version, and the other fills every field except version.
 */
package com.torbetix.utilities;

import java.io.Serializable;

public class PojoFileInfo implements Serializable {
	/**
	 * The fields are package-private, so code in this package can read or change them without the
	 * accessors.
	 */
	String strAppName, strAppUrl, strAppVerUrl,  chkInterval, strPackageName, strVer, strAppHistoryUrl, strAppIconName;
	int autoUpdate;

	public int getAutoUpdate() {
		return autoUpdate;
	}

	public String getChkInterval() {
		return chkInterval;
	}

	public String getStrAppHistoryUrl() {
		return strAppHistoryUrl;
	}

	public String getStrAppIconName() {
		return strAppIconName;
	}

	public String getStrAppName() {
		return strAppName;
	}

	public String getStrAppUrl() {
		return strAppUrl;
	}

	public String getStrAppVerUrl() {
		return strAppVerUrl;
	}

	public String getStrPackageName() {
		return strPackageName;
	}

	public String getStrVer() {
		return strVer;
	}

	

	/**
	 * All other String fields stay null and autoUpdate stays 0.
	 */
	public PojoFileInfo(String strAppName, String strVer) {
		this.strAppName = strAppName;
		this.strVer = strVer;
	}

	

	public void setAutoUpdate(int autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public void setChkInterval(String chkInterval) {
		this.chkInterval = chkInterval;
	}

	public void setStrAppHistoryUrl(String strAppHistoryUrl) {
		this.strAppHistoryUrl = strAppHistoryUrl;
	}

	public void setStrAppIconName(String strAppIconName) {
		this.strAppIconName = strAppIconName;
	}

	public void setStrAppName(String strAppName) {
		this.strAppName = strAppName;
	}

	public void setStrAppUrl(String strAppUrl) {
		this.strAppUrl = strAppUrl;
	}

	public void setStrAppVerUrl(String strAppVerUrl) {
		this.strAppVerUrl = strAppVerUrl;
	}

	public void setStrPackageName(String strPackageName) {
		this.strPackageName = strPackageName;
	}

	public void setStrVer(String strVer) {
		this.strVer = strVer;
	}

	


	/**
	 * The parameter order differs from the field order: autoUpdate comes fourth, before
	 * chkInterval. strVer stays null, and strAppIcon is stored as strAppIconName.
	 */
	public PojoFileInfo(String strAppName, String strAppUrl, String strAppVerUrl, int autoUpdate,
			String chkInterval, String strPackageName, String strAppHistoryUrl,
			String strAppIcon) {
		this.strAppName = strAppName;
		this.strAppUrl = strAppUrl;
		this.strAppVerUrl = strAppVerUrl;
		this.autoUpdate = autoUpdate;
		this.chkInterval = chkInterval;
		this.strPackageName = strPackageName;
		this.strAppHistoryUrl = strAppHistoryUrl;
		this.strAppIconName = strAppIcon;
		
	}

}
