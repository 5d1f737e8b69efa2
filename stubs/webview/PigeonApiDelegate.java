/* Stand-in for the webview plugin's instance manager: keeps instances under Dart identifiers. */
package webview;

import java.util.HashMap;
import java.util.Map;

public class PigeonApiDelegate {
    public final Map<Long, Object> instances = new HashMap<>();

    public void execute(long identifier, Object instance) {
        if (instances.containsKey(identifier)) {
            throw new IllegalArgumentException("Identifier has already been added: " + identifier);
        }
        instances.put(identifier, instance);
    }
}
