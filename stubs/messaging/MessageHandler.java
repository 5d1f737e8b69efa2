/* Stand-in for the Flutter engine's binary message handler: a message and its reply. */
package messaging;

import com.google.android.gms.internal.ads.Pr;

public interface MessageHandler {
    void onMessage(Object message, Pr reply);
}
