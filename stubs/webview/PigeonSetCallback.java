/* Stand-in for a named instance the webview plugin creates for Dart. */
package webview;

public class PigeonSetCallback {
    public final String name;
    public final PigeonProxyRegistrar registrar;

    public PigeonSetCallback(String name, PigeonProxyRegistrar registrar) {
        this.name = name;
        this.registrar = registrar;
    }
}
