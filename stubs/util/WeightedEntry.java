/* Stand-in for an entry ranked by its weight. */
package util;

public class WeightedEntry {
    public final int weight;

    public WeightedEntry(int weight) {
        this.weight = weight;
    }
}
