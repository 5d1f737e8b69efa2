/* Stand-in for the Flutter engine's channel call: the method name, and the reply kept for the sender. */
package messaging;

public class ChannelCall {
    public final String method;
    public Object reply;

    public ChannelCall(String method) {
        this.method = method;
    }

    public void reply(Object reply) {
        this.reply = reply;
    }
}
