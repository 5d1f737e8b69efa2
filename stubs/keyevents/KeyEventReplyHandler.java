/* Stand-in for the Flutter engine's key event responder, told whether the Dart side handled a key. */
package keyevents;

public interface KeyEventReplyHandler {
    void handle(boolean handled);
}
