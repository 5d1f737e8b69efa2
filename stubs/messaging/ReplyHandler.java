/* Stand-in for the Flutter engine's reply callback: the Dart side's answer to a message. */
package messaging;

public interface ReplyHandler {
    void onReply(Object message);
}
