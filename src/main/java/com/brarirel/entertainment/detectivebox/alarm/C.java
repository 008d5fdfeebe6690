/*
 * Holds the integer constants the alarm screens share: colour bounds, the 100 ms step, the
 * seconds-to-milliseconds factor, three alarm type codes and an ad id string.
 */
package com.brarirel.entertainment.detectivebox.alarm;

/**
 * Stands for constants. 
 *
 */
public final class C {
    public static final int ZERO  = 0;
    public static final int TWO = 2;
    public static final int FF = 255;
    public static final int MS_F = 100;
    public static final int KILO = 1000;
    /**
     * These three codes must stay distinct, since AlarmView switches on them.
     */
    public static final int ALARMTYPE_CAR = ZERO;
    public static final int ALARMTYPE_POLICE = 1;
    public static final int ALARMTYPE_FIRE = 2;
    public static final String MOPUB_AD_ID = "YOUR_MOPUB_AD_ID";
}
