/*
 * Stub payment entry point that always refuses by throwing UnsupportedOperationException.
 */
package com.meldetia.app;

import android.app.Activity;

final class AlipayLauncher {
    static String pay(Activity activity, String orderInfo) {
        throw new UnsupportedOperationException("Alipay is unavailable in this build");
    }
}
