/* Stand-in for the Flutter engine's channel call: the method name, and the reply kept for the sender. */
package com.google.android.gms.internal.ads;

public class Pr {
    public final Object n;
    public Object reply;

    public Pr(Object n) {
        this.n = n;
    }

    public void C(Object reply) {
        this.reply = reply;
    }
}
