/* Stand-in for the webview plugin's host API: its delegate receives a pigeon_newInstance failure. */
package webview;

import java.util.function.Consumer;

public class PigeonHostApi {
    public final Consumer<PigeonError> delegate;

    public PigeonHostApi(Consumer<PigeonError> delegate) {
        this.delegate = delegate;
    }
}
