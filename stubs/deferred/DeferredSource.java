/*
 * Stand-in for a coroutine Deferred: completed once with a value or a failure, then runs its
 * callbacks; a callback added after completion runs at once.
 */
package deferred;

import java.util.ArrayList;
import java.util.List;

public class DeferredSource implements DeferredHolder {
    private final List<DeferredCallback> callbacks = new ArrayList<>();
    private boolean completed;
    private Object value;
    private Throwable failure;

    public void complete(Object value) {
        finish(value, null);
    }

    public void completeExceptionally(Throwable failure) {
        finish(null, failure);
    }

    private void finish(Object value, Throwable failure) {
        List<DeferredCallback> pending;
        synchronized (this) {
            if (completed) return;
            completed = true;
            this.value = value;
            this.failure = failure;
            pending = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (DeferredCallback callback : pending) callback.run();
    }

    @Override
    public void addCallback(boolean onCancelling, DeferredCallback callback) {
        synchronized (this) {
            if (!completed) {
                callbacks.add(callback);
                return;
            }
        }
        callback.run();
    }

    @Override
    public synchronized Object getValue() {
        return value;
    }

    @Override
    public synchronized Throwable getFailure() {
        return failure;
    }
}
