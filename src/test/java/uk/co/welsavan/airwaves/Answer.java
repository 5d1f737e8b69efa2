/*
 * Stands in for the Dart side's result handler, recording every reply so tests can check which
 * kind came back and how many times.
 */
package uk.co.welsavan.airwaves;

import messaging.MethodResult;

/** What the Dart side receives for one platform channel call. */
final class Answer implements MethodResult {
    /**
     * Incremented by every reply method, so a value of 1 means the call was answered exactly once.
     */
    int count;
    Object value;
    String errorCode;
    boolean notImplemented;

    @Override
    public void success(Object result) {
        count++;
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        count++;
        // Only the code is kept; message and details are dropped.
        errorCode = code;
    }

    @Override
    public void notImplemented() {
        count++;
        notImplemented = true;
    }
}
