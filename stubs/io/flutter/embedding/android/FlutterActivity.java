/*
 * Stand-in for the Flutter engine's activity, which cannot be had here: an Activity that keeps
 * the method handlers and stream handlers the app registers by channel name, and hands the Dart
 * side's calls to them.
 */
package io.flutter.embedding.android;

import android.app.Activity;

import events.ScanResultListener;

import java.util.HashMap;
import java.util.Map;

import messaging.ChannelCall;
import messaging.MessageListener;
import messaging.MethodResult;

public class FlutterActivity extends Activity {

    /** An event channel's handler: the Dart side listens with a sink, then cancels. */
    public interface StreamHandler {
        void onListen(ScanResultListener sink);

        void onCancel();
    }

    private final Map<String, MessageListener> methodHandlers = new HashMap<>();
    private final Map<String, StreamHandler> streamHandlers = new HashMap<>();

    public void setMethodCallHandler(String channel, MessageListener handler) {
        methodHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** The Dart side invokes a method on a channel; a channel with no handler is not implemented. */
    public void invokeMethod(String channel, String method, MethodResult result) {
        MessageListener handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new ChannelCall(method), result);
        }
    }

    public void listen(String channel, ScanResultListener sink) {
        streamHandlers.get(channel).onListen(sink);
    }

    public void cancel(String channel) {
        streamHandlers.get(channel).onCancel();
    }
}
