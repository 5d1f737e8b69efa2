/* Stand-in for the Flutter engine's method call handler. */
package messaging;

public interface MessageListener {
    void onMethodCall(ChannelCall call, MethodResult result);
}
