/* Stand-in for the Flutter engine's binary message handler: a message and its reply. */
package messaging;

public interface MessageHandler {
    void onMessage(Object message, ChannelCall reply);
}
