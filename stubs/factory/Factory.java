/* Stand-in for Play services' client builder, chosen by kind. */
package factory;

public class Factory {
    public final int kind;

    public Factory(int kind) {
        this.kind = kind;
    }
}
