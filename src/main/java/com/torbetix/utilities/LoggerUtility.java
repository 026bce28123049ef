/*
 * Reads the string resource with the given id from the Resources passed in.
 */
package com.torbetix.utilities;

import android.content.res.Resources;

public class LoggerUtility {
	
public static String getStringResource(Resources obj, int id) {
	
		return obj.getString(id);
	}
}
