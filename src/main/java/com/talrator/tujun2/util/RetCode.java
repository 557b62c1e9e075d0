/*
 * Maps a numeric result code to a localized message from the app's string resources; each listed
 * code has its own text except 225 and 226, which share the timeout text, and any unlisted code
 * gets the unknown-error text.
 */
package com.talrator.tujun2.util;

import android.content.Context;

import com.fennovel.anbeisi.R;

/**
 * Local text for the result codes of the server and of the device commands it relays.
 */
public class RetCode {

    public static String getCodeMsg(Context ctx, int code) {
        int res;
        // Example: 226 falls through with 225 to R.string.time_out, while 201 matches no case and
        // reaches default.
        switch (code) {
            case 0:
                // Code 0 gives the general success text, not an error.
                res = R.string.operation_successful;
                break;
            case 200:
                res = R.string.ret_code_200;
                break;
            case 205:
                res = R.string.ret_code_205;
                break;
            case 206:
                res = R.string.ret_code_206;
                break;
            case 207:
                res = R.string.ret_code_207;
                break;
            case 208:
                res = R.string.ret_code_208;
                break;
            case 213:
                res = R.string.ret_code_213;
                break;
            // Device answers relayed by the server.
            case 225:
            case 226:
                res = R.string.time_out;
                break;
            case 238:
                res = R.string.device_interrup;
                break;
            case 240:
                res = R.string.data_error;
                break;
            case 243:
                res = R.string.not_surpported;
                break;
            case 252:
                res = R.string.device_busy;
                break;
            case 405:
                res = R.string.session_overdue;
                break;
            case 12001:
                res = R.string.sim_had_been_bundle;
                break;
            case 12003:
                res = R.string.truck_none_car_list;
                break;
            // Any code not listed above lands here, so a text is always looked up and returned.
            default:
                res = R.string.error_unkwon;
                break;
        }
        // The string is resolved through the given context, so it follows that context's locale.
        return ctx.getString(res);
    }
}
