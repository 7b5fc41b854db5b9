/*
 * Converts between epoch milliseconds and text. It builds relative "about N seconds, minutes,
 * hours or days ago" strings in Chinese, and formats or parses "yyyy-MM-dd HH:mm:ss" in the
 * default time zone.
 */
package com.cyvolio.walkbox.utils;

import android.util.Log;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
    public static String getTimePeriodStr(long timelong) {
        long now_long = new Date().getTime();
        long resultLong = (now_long-timelong)/1000;
        Log.i("TimeUitl", "时间差 "+resultLong);
        String unit = "秒前";
        BigDecimal period_decimal = new BigDecimal(resultLong);
        BigDecimal secondDecimal = new BigDecimal(60);
        String result;
        // Any difference under 60 seconds, including a negative one for a future time, is shown as
        // seconds.
        if(resultLong < 60){
        	result = "约"+String.valueOf(resultLong) + unit;
        }else{
        	// Rounding mode 4 is ROUND_HALF_UP, so 90 s becomes 2 minutes. Hours and days then use
        	// integer division: 125 min gives 2 hours, and exactly 60 min stays "60 minutes"
        	// because the test is > 60.
        	resultLong = period_decimal.divide(secondDecimal, 4).longValue();
        	unit = "分钟前";
        	if(resultLong > 60){
        		resultLong = resultLong/60;
        		unit = "小时前";
        		if(resultLong > 24){
        			resultLong = (resultLong/24);
        			unit = "天前";
        		}
        	}
            result = "约"+String.valueOf(resultLong) + unit;
        }
        return result;
    }
    
    public static String getDataString(Date date) {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	return sdf.format(date);
    }
    
    public static long getTimeLong(String dateStr){
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Date date = null;
		try {
			date = sdf.parse(dateStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When parsing fails, date stays null and getTime() throws a NullPointerException.
		return date.getTime();
    }
}
