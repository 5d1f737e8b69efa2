/* Stand-in for the Flutter engine's event sink: what an event channel streams to the Dart side. */
package events;

public interface ScanResultListener {
    void onResult(String event);
}
