package jp.peldeVan.android;

import android.content.Context;

import java.util.Arrays;

/**
 * Stand-in for the outside ad/LTV SDK's AnalyticsManager (not the SDK's own
 * com.ralnevan.android.analytics.AnalyticsManager): no analytics service, it prints what it is
 * given, one line a call.
 */
public class AnalyticsManager {
    public static void sendEvent(Context context, String a0, String a1, String a2, int a3) {
        print("sendEvent", a0, a1, a2, a3);
    }

    public static void sendEvent(Context context, String a0, String a1, String a2, String a3, String a4, String a5,
            double a6, int a7, String a8) {
        print("sendEvent", a0, a1, a2, a3, a4, a5, a6, a7, a8);
    }

    public static void sendUserInfo(Context context, String a0, String a1, String a2, String a3, String a4, String a5) {
        print("sendUserInfo", a0, a1, a2, a3, a4, a5);
    }

    private static void print(String method, Object... args) {
        String list = Arrays.asList(args).toString();
        System.out.println("AnalyticsManager." + method + "(" + list.substring(1, list.length() - 1) + ")");
    }
}
