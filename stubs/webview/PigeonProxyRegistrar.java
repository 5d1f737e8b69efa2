/* Stand-in for the webview plugin's proxy API registrar: its api targets the instance manager. */
package webview;

public class PigeonProxyRegistrar {
    /** The registrar's host API, whose target is the instance manager. */
    public static final class HostApi {
        public final Object target;

        public HostApi(Object target) {
            this.target = target;
        }
    }

    public final HostApi api;

    public PigeonProxyRegistrar(HostApi api) {
        this.api = api;
    }
}
