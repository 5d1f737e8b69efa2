/* Stand-in for the Kotlin runtime's shared reference to a String. */
package runtime;

public final class ReasonHolder {
    public String value;
}
