package com.talrator.tujun2.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import com.fennovel.anbeisi.R;
import com.talrator.tujun2.TujunApp;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers for screens: sizes, language, input checks and number/text formatting.
 */
public class AppUtil {

    /** Bracketed parts of a message, 【...】 or [...], which getColor highlights. */
    private static final Pattern BRACKETED = Pattern.compile("【[^】]*】|\\[[^\\]]*\\]");

    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context ctx, float dp) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm) + 0.5f);
    }

    public static boolean isScreenOriatationPortrait(Context ctx) {
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The default locale's language code, e.g. "zh" or "en".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * True when the context's resources are in Chinese.
     */
    public static boolean isZh(Context ctx) {
        Locale locale = ctx.getResources().getConfiguration().locale;
        return locale != null && "zh".equalsIgnoreCase(locale.getLanguage());
    }

    /**
     * True for an e-mail address or a phone number, by the app's rule in checkEmailAndPhoneFormat.
     */
    public static boolean checkEmailAndPhone(String s) {
        if (s == null) {
            return false;
        }
        return s.trim().matches(TujunApp.instance.getString(R.string.checkEmailAndPhoneFormat));
    }

    /**
     * A byte count as text in B, KB, MB or GB, e.g. 1536 gives "1.50KB".
     */
    public static String formateFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return decimals2(value) + units[unit];
    }

    /**
     * Two decimals, e.g. 12.345 gives "12.35" (rounded half up), 3 gives "3.00".
     */
    public static String decimals2(double value) {
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        df.setRoundingMode(java.math.RoundingMode.HALF_UP);
        return df.format(value);
    }

    /**
     * Seconds as "HH:mm:ss", e.g. 3725 gives "01:02:05".
     */
    public static String secToTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60,
                seconds % 60);
    }

    /**
     * A heading in degrees (0 = north, clockwise) as one of the eight compass points.
     */
    public static String getDirection(int degrees) {
        int d = ((degrees % 360) + 360) % 360;
        return DIRECTIONS[((d * 2 + 45) / 90) % 8];
    }

    /**
     * The message with each bracketed part (【...】 or [...]) drawn in the colour colorRes, or
     * null when the message has no such part.
     */
    public static SpannableStringBuilder getColor(Context ctx, String content, int colorRes) {
        if (content == null) {
            return null;
        }
        Matcher m = BRACKETED.matcher(content);
        SpannableStringBuilder builder = null;
        int color = ctx.getResources().getColor(colorRes);
        while (m.find()) {
            if (builder == null) {
                builder = new SpannableStringBuilder(content);
            }
            builder.setSpan(new ForegroundColorSpan(color), m.start(), m.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Free bytes on the external storage.
     */
    public static long getSDFreeSize() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    /**
     * A small borderless dialog that shows one line of text, for a short confirmation.
     */
    public static Dialog createAddTransimDialog(Context ctx, String msg) {
        Dialog dialog = new Dialog(ctx, R.style.Theme_Light_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView tv = new TextView(ctx);
        int pad = dip2px(ctx, 16);
        tv.setPadding(pad, pad, pad, pad);
        tv.setGravity(Gravity.CENTER);
        tv.setText(msg);
        dialog.setContentView(tv);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Copies every property that src has a getter for (getX or isX) and dst's class has a
     * matching one-argument setter for. Fields without getter and setter are left out.
     */
    public static void copyProperties(Object src, Object dst) throws Exception {
        Method[] methods = src.getClass().getMethods();
        for (Method getter : methods) {
            if (getter.getParameterTypes().length != 0 || getter.getDeclaringClass() == Object.class) {
                continue;
            }
            String name = getter.getName();
            String prop;
            if (name.startsWith("get") && name.length() > 3) {
                prop = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2) {
                prop = name.substring(2);
            } else {
                continue;
            }
            Method setter;
            try {
                setter = dst.getClass().getMethod("set" + prop, getter.getReturnType());
            } catch (NoSuchMethodException e) {
                continue;
            }
            setter.invoke(dst, getter.invoke(src));
        }
    }
}
