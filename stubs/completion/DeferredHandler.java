/* Stand-in for the coroutines-to-futures bridge: turns a deferred value into a future. */
package completion;

public interface DeferredHandler {
    Object asListenableFuture(DeferredResult result);
}
