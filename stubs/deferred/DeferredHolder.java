/* Stand-in for a coroutine Job: runs a callback on completion and tells how it completed. */
package deferred;

public interface DeferredHolder {
    void addCallback(boolean onCancelling, DeferredCallback callback);

    Object getValue();

    Throwable getFailure();
}
