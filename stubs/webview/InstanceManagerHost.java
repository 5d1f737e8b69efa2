/* Stand-in for the webview plugin's instance manager host: the Dart identifier it serves. */
package webview;

public class InstanceManagerHost {
    public final long identifier;

    public InstanceManagerHost(long identifier) {
        this.identifier = identifier;
    }
}
