/* Stand-in for Play services' owner of a package broadcast receiver: the callback it runs. */
package services;

public class ReceiverOwner {
    public final Runnable callback;

    public ReceiverOwner(Runnable callback) {
        this.callback = callback;
    }
}
