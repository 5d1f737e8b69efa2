/* Stand-in for a coroutine completion handler: runs its listener when the Deferred completes. */
package deferred;

import bridge.DeferredListener;

public final class DeferredCallback implements Runnable {
    public final int kind;
    public final DeferredListener listener;

    public DeferredCallback(int kind, DeferredListener listener) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.run();
    }
}
