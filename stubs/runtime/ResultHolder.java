/* Stand-in for the Kotlin runtime's shared reference to an object. */
package runtime;

public final class ResultHolder {
    public Object value;
}
