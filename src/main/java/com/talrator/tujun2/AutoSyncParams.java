/*
 * Mutable static AP prefix and password, overwritten by startSyncForAp.
 */
package com.talrator.tujun2;

public class AutoSyncParams {
    public static String AUTO_AP_HEAD = "35";
    public static String AUTO_AP_PSWD = "55177033";

}
