/*
 * Holds two fixed platform labels that differ only in letter case.
 */
package com.zenmerel.gthx.utils;

public class DeviceUtil {

    public static final String DEVICE = "Android";
    public static final String OS = "ANDROID";

}
