/* Stand-in for a future's completer: set a value or a failure; the outcome is read as a future. */
package completion;

import java.util.concurrent.CompletableFuture;

public final class DeferredResult extends CompletableFuture<Object> {
    public boolean set(Object value) {
        return complete(value);
    }

    public boolean setException(Throwable error) {
        return completeExceptionally(error);
    }
}
