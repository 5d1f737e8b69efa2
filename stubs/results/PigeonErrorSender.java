/* Stand-in for the webview plugin's error reporter: delivers errors to the Dart side, kept in order. */
package results;

import java.util.ArrayList;
import java.util.List;

import webview.PigeonError;

public final class PigeonErrorSender {
    public static final List<PigeonError> SENT = new ArrayList<>();

    private PigeonErrorSender() {}

    public static void send(PigeonError error) {
        SENT.add(error);
    }
}
