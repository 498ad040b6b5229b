/*
 * Turns a past timestamp in epoch milliseconds into a short relative label such as "5m" or "3d
 * ago", measured against the current clock.
 */
package com.zenmerel.gthx.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * Each unit comes from the previous one by integer division, so values truncate, and months
     * count as 30 days and years as 12 such months. A 90,000-second difference gives 1500 minutes,
     * 25 hours and 1 day, so "1d". A future timestamp yields negative seconds and so "now".
     */
    public static String getElapsedInterval(long createdAtTimestamp, boolean addAgoToNow){

        Date currentDate = Calendar.getInstance().getTime();
        Date savedDate = new Date(createdAtTimestamp);

        // divide in long before narrowing, so differences beyond ~24 days don't overflow
        int seconds = (int) ((currentDate.getTime() - savedDate.getTime()) / (1000));
        int minutes = seconds / 60;
        int hours = minutes / 60;
        int days = hours / 24;
        int months = days / 30;
        int years = months / 12;

        String elapsedTime;

        if(years > 0){
            elapsedTime = years + "y";
        } else if(months > 0){
            elapsedTime = months + "mo";
        } else if(days > 0){
            elapsedTime = days + "d";
        } else if(hours > 0){
            elapsedTime = hours + "h";
        } else if(minutes > 0){
            elapsedTime = minutes + "m";
        } else if(seconds > 0){
            elapsedTime = seconds + "s";
        }else {
            elapsedTime = "now";
        }

        // Only a numeric label gets the suffix; "now" is returned bare.
        if(addAgoToNow && !elapsedTime.equals("now")){
            elapsedTime += " ago";
        }

        return elapsedTime;

    }
}
