/* Stand-in for the Flutter engine's method call result: the answer sent back to the Dart side. */
package messaging;

public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
