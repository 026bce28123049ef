package com.torbetix.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils{
	public static boolean isHourInInterval(String StartHour,String EndHour,String AMPimHours) throws ParseException {
		Date dateTimeToCheck=null,dateTimeCurrent=null,dateTimeNow=null;
		boolean dateFliterFlag=false;
		Calendar calendar = Calendar.getInstance();
		if(StartHour.equals("12")){
			calendar.set( Calendar.HOUR, 0 );
		}else {
			calendar.set( Calendar.HOUR, Integer.parseInt(StartHour) );
		}
		calendar.set( Calendar.MINUTE, 00 );
		calendar.set( Calendar.SECOND, 00 );
		if(AMPimHours.equals("AM")){
			calendar.set( Calendar.AM_PM, 0 );
		}else {
			calendar.set( Calendar.AM_PM, Calendar.PM );
		}
		
		dateTimeToCheck = calendar.getTime();
		
		
		calendar = Calendar.getInstance();
		calendar.set( Calendar.HOUR, Integer.parseInt(EndHour) );
		calendar.set( Calendar.MINUTE, 00);
		calendar.set( Calendar.SECOND, 00 );
		if(AMPimHours.equals("AM")){
			calendar.set( Calendar.AM_PM, 0 );
		}else {
			calendar.set( Calendar.AM_PM, Calendar.PM );
		}
		dateTimeCurrent = calendar.getTime();
		
		Calendar calendar1= Calendar.getInstance();
		dateTimeNow= calendar1.getTime();
		SimpleDateFormat simpleDateFormatForRec=new SimpleDateFormat("hh:mm aa");
		String msg="Now Current Time is "+simpleDateFormatForRec.format(calendar1.getTime()).toString();
		
		//compare two date using compareTo()
		if(dateTimeNow.compareTo(dateTimeToCheck) >= 0 ){
			if(dateTimeNow.compareTo(dateTimeCurrent) <= 0 ){
				dateFliterFlag=true;
			}
		}
	return dateFliterFlag;	
	}
}
