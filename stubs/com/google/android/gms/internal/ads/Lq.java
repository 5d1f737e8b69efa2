/* Stand-in for the webview plugin's pigeon helper that reports a pigeon_newInstance failure. */
package com.google.android.gms.internal.ads;

import java.util.function.Consumer;

import webview.PigeonError;

public final class Lq {
    private Lq() {}

    public static void r(PigeonError error, String type, Consumer<PigeonError> delegate) {
        delegate.accept(error);
    }

    public static void p(String code, String message, Object details, String type, Consumer<PigeonError> delegate) {
        r(new PigeonError(code, message, details), type, delegate);
    }
}
