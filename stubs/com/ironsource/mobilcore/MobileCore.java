package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;

/** Stand-in for the MobileCore ad SDK: there is no ad server here, so no ad unit ever becomes ready. */
public class MobileCore {

    public enum LOG_TYPE {
        PRODUCTION
    }

    public enum AD_UNITS {
        INTERSTITIAL,
        STICKEEZ
    }

    public enum AD_UNIT_SHOW_TRIGGER {
        APP_START
    }

    private MobileCore() {
    }

    /**
     * Every argument is ignored and nothing is initialised.
     */
    public static void init(Context context, String devHash, LOG_TYPE logType, AD_UNITS... adUnits) {
    }

    /** No ad unit is ever ready, so the listener is never called. */
    public static void setAdUnitEventListener(AdUnitEventListener listener) {
    }

    /**
     * Shows nothing, and the listener is ignored.
     */
    public static void showInterstitial(Activity activity, AD_UNIT_SHOW_TRIGGER trigger, Object listener) {
    }
}
