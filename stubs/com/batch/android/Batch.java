/*
 * The lifecycle calls here have empty bodies, while the Batch SDK uses them to manage its session.
 */
package com.batch.android;

import android.app.Activity;
import android.content.Intent;

/** Stand-in for the Batch SDK: there is no licence server here, so every code is refused and nothing unlocks. */
public class Batch {

    private Batch() {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static class Unlock {

        private Unlock() {
        }

        /** No offer is ever redeemed automatically, so the listener is never called. */
        public static void setUnlockListener(BatchUnlockListener listener) {
        }

        /** Always refuses the code, at once and on the caller's thread. */
        public static void redeemCode(String code, BatchCodeListener listener) {
            listener.onRedeemCodeFailed(code, FailReason.INVALID_CODE, new CodeErrorInfo());
        }
    }
}
