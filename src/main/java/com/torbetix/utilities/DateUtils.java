/*
 * Tells whether the current time lies between two whole hours of today, inclusive at both ends,
 * with both hours taken in the same AM or PM half.
 */
package com.torbetix.utilities;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DateUtils{
	public static boolean isHourInInterval(String startHour,String endHour,String amPmHours) throws ParseException {
		Date dateTimeStart=null,dateTimeEnd=null,dateTimeNow=null;
		boolean dateFilterFlag=false;
		Calendar calendar = Calendar.getInstance();
		// Calendar.HOUR counts 0 to 11 within a half-day, so a start of "12" is mapped to 0; "12"
		// with "AM" means midnight.
		if(startHour.equals("12")){
			calendar.set( Calendar.HOUR, 0 );
		}else {
			calendar.set( Calendar.HOUR, Integer.parseInt(startHour) );
		}
		calendar.set( Calendar.MINUTE, 00 );
		calendar.set( Calendar.SECOND, 00 );
		// Any value other than "AM" selects PM, and the same choice is applied to the end hour
		// below.
		if(amPmHours.equals("AM")){
			calendar.set( Calendar.AM_PM, Calendar.AM );
		}else {
			calendar.set( Calendar.AM_PM, Calendar.PM );
		}
		
		dateTimeStart = calendar.getTime();
		
		
		// A fresh Calendar starts again from the current date and time, so the end bound is also
		// on today's date. For example, start "9", end "11", "AM" gives true from 9:00:00 through
		// 11:00:00.
		calendar = Calendar.getInstance();
		calendar.set( Calendar.HOUR, Integer.parseInt(endHour) );
		calendar.set( Calendar.MINUTE, 00);
		calendar.set( Calendar.SECOND, 00 );
		if(amPmHours.equals("AM")){
			calendar.set( Calendar.AM_PM, Calendar.AM );
		}else {
			calendar.set( Calendar.AM_PM, Calendar.PM );
		}
		dateTimeEnd = calendar.getTime();
		
		Calendar calendarNow= Calendar.getInstance();
		dateTimeNow= calendarNow.getTime();
		
		//compare two date using compareTo()
		if(dateTimeNow.compareTo(dateTimeStart) >= 0 ){
			if(dateTimeNow.compareTo(dateTimeEnd) <= 0 ){
				dateFilterFlag=true;
			}
		}
	return dateFilterFlag;	
	}
}
