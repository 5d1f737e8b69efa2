/* Stand-in for the coroutines-to-futures bridge's listener: passes a Deferred's outcome to a future. */
package bridge;

import completion.DeferredResult;

import deferred.DeferredHolder;

public final class DeferredListener implements Runnable {
    public final int kind;
    public final DeferredResult result;
    public final DeferredHolder holder;

    public DeferredListener(int kind, DeferredResult result, DeferredHolder holder) {
        this.kind = kind;
        this.result = result;
        this.holder = holder;
    }

    @Override
    public void run() {
        Throwable failure = holder.getFailure();
        // Cancellation also becomes an exception; androidx's bridge cancels the future instead.
        if (failure != null) {
            result.setException(failure);
        } else {
            result.set(holder.getValue());
        }
    }
}
