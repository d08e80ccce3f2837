package com.obvavel.lab.notistory.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.util.Linkify;
import android.widget.TextView;

import com.obvavel.lab.notistory.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Date labels, input filters and small text checks shared by the screens and the listener.
 */
public class DateFormatter {
    private static final String ZERO_AD_ID = "00000000-0000-0000-0000-000000000000";

    public static String format(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * The day as yyyyMMdd, the form the daily sync date is stored in.
     */
    public static String getTodayDate() {
        return format(System.currentTimeMillis(), "yyyyMMdd");
    }

    /**
     * True when the stored check time is unset (-1) or falls on another day than today.
     */
    public static boolean isNewDay(long checkTime) {
        return checkTime < 0 || !format(checkTime, "yyyyMMdd").equals(getTodayDate());
    }

    /**
     * The section label of a list: today and yesterday by name, other days by their date.
     */
    public static String getDayLabel(long time, Context context) {
        String day = format(time, "yyyyMMdd");
        if (day.equals(getTodayDate())) {
            return context.getString(R.string.STR_today);
        }
        if (day.equals(format(System.currentTimeMillis() - 24L * 60 * 60 * 1000, "yyyyMMdd"))) {
            return context.getString(R.string.STR_yesterday);
        }
        return format(time, "yyyy.MM.dd");
    }

    /**
     * Section labels of a list, keyed by the index where the day changes: days A, A, B give
     * {0: A, 2: B}.
     */
    public static HashMap<Integer, String> sectionLabels(Context context, List<Long> times) {
        HashMap<Integer, String> labels = new HashMap<>();
        String previous = null;
        for (int i = 0; i < times.size(); i++) {
            String day = getDayLabel(times.get(i), context);
            if (!day.equals(previous)) labels.put(i, day);
            previous = day;
        }
        return labels;
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * An advertising id is usable when set and not the all-zero id of a user who limits ad
     * tracking.
     */
    public static boolean isValidAdId(String adId) {
        return !isBlank(adId) && !ZERO_AD_ID.equals(adId);
    }

    public static InputFilter getLengthFilter(int max) {
        return new InputFilter.LengthFilter(max);
    }

    /**
     * Lets through letters (any script), digits and spaces; other characters are dropped.
     */
    public static InputFilter getCharacterFilter() {
        return (source, start, end, dest, dstart, dend) -> {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isLetterOrDigit(c) || c == ' ') {
                    kept.append(c);
                }
            }
            return kept.length() == end - start ? null : kept;
        };
    }

    /**
     * Makes web links, mail addresses and phone numbers in the message tappable.
     */
    public static void applyTextStyle(Context context, String appName, TextView textView) {
        Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
    }
}
