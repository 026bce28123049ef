package com.torbetix.utilities;

import android.content.res.Resources;

public class LoggerUtility {
	
public static String getStringResource(Resources obj, int id) {
	
		String strResourceContent = obj.getString(id);
		return strResourceContent;
	}
}
