/*
 * Holds one app's update row for display, with the installed version and the server version side
 * by side. Its natural order is by app name, ignoring case, so lists of these sort alphabetically.
 * The full constructor sets every field except allowLowerver and activeMode, which are set only
 * through their setters. The short constructor fills name, URL and server version.
 */
package com.torbetix.utilities;

public class PojoUiUpdateInfo implements Comparable<PojoUiUpdateInfo>  {
	
	/**
	 * The fields are package-private, so code in this package can use them directly. strSerVer is
	 * the server version and strLocalVer is the installed version.
	 */
	String strAppName, strAppUrl, strAppVerUrl, strPackageName, strSerVer, strLocalVer, strAppHistoryUrl, strIconName, strChkInterval;
	int autoUpdate, allowLowerver, activeMode;
	
	
	
	/**
	 * Compares names with compareToIgnoreCase, so "alpha" sorts before "Beta" and "App" equals
	 * "app". Both names must be non-null, or a NullPointerException is thrown.
	 */
	@Override
	public int compareTo(PojoUiUpdateInfo otherInfo)
	{
	
	 /* For Ascending order*/
	
	return this.getStrAppName().compareToIgnoreCase(otherInfo.getStrAppName());
	}


	public int getActiveMode() {
		return activeMode;
	}


	public int getAllowLowerver() {
		return allowLowerver;
	}


	public int getAutoUpdate() {
		return autoUpdate;
	}


	public String getStrAppHistoryUrl() {
		return strAppHistoryUrl;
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


	public String getStrChkInterval() {
		return strChkInterval;
	}


	public String getStrIconName() {
		return strIconName;
	}


	public String getStrLocalVer() {
		return strLocalVer;
	}


	public String getStrPackageName() {
		return strPackageName;
	}


	public String getStrSerVer() {
		return strSerVer;
	}


	public void setActiveMode(int activeMode) {
		this.activeMode = activeMode;
	}


	public void setAllowLowerver(int allowLowerver) {
		this.allowLowerver = allowLowerver;
	}


	public void setAutoUpdate(int autoUpdate) {
		this.autoUpdate = autoUpdate;
	}


	public void setStrAppHistoryUrl(String strAppHistoryUrl) {
		this.strAppHistoryUrl = strAppHistoryUrl;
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


	public void setStrChkInterval(String strChkInterval) {
		this.strChkInterval = strChkInterval;
	}


	public void setStrIconName(String strIconName) {
		this.strIconName = strIconName;
	}


	public void setStrLocalVer(String strLocalVer) {
		this.strLocalVer = strLocalVer;
	}

			

	public void setStrPackageName(String strPackageName) {
		this.strPackageName = strPackageName;
	}


	public void setStrSerVer(String strSerVer) {
		this.strSerVer = strSerVer;
	}


	/**
	 * The parameter order differs from the field order: the local version comes before the server
	 * version. strAppIconName is stored in strIconName, and allowLowerver and activeMode stay 0.
	 */
	public PojoUiUpdateInfo(String strAppName,String strLocalVer,String strSerVer,String strPackageName, int autoUpdate, 
			String strAppUrl, String strAppHistoryUrl, String strAppIconName, String strAppVerUrl, String strChkInterval)
	{
		this.strAppName=strAppName;
		
		this.strLocalVer=strLocalVer;
		this.strSerVer=strSerVer;
		
		this.strPackageName=strPackageName;
		this.autoUpdate=autoUpdate;
		this.strAppUrl=strAppUrl;
		this.strAppHistoryUrl=strAppHistoryUrl;
		this.strIconName=strAppIconName;
		this.strAppVerUrl=strAppVerUrl;
		this.strChkInterval=strChkInterval;
		
	}
	
	
	/**
	 * strVer is stored as the server version; the local version, package and the remaining fields
	 * stay null or 0.
	 */
	public PojoUiUpdateInfo(String strAppName,String strAppUrl,String strVer)
	{
		this.strAppName = strAppName;
		this.strAppUrl = strAppUrl;
		this.strSerVer = strVer;
	}
	

}
