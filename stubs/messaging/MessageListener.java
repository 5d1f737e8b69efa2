/* Stand-in for the Flutter engine's method call handler. */
package messaging;

import com.google.android.gms.internal.ads.Pr;

public interface MessageListener {
    void onMethodCall(Pr call, MethodResult result);
}
