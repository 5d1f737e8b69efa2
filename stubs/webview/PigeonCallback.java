/* Stand-in for an instance the webview plugin creates for Dart. */
package webview;

public class PigeonCallback {
    public final PigeonProxyRegistrar registrar;

    public PigeonCallback(PigeonProxyRegistrar registrar) {
        this.registrar = registrar;
    }
}
