/* Stand-in for the webview plugin's pigeon helper that reports a pigeon_newInstance failure. */
package results;

import java.util.function.Consumer;

import webview.PigeonError;

public final class PigeonErrorReporter {
    private PigeonErrorReporter() {}

    public static void report(PigeonError error, String type, Consumer<PigeonError> delegate) {
        delegate.accept(error);
    }

    public static void report(String code, String message, Object details, String type, Consumer<PigeonError> delegate) {
        report(new PigeonError(code, message, details), type, delegate);
    }
}
