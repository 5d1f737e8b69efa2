/* Stand-in for a RecyclerView prefetch task: what it is ranked by. */
package layout;

public class LayoutItem {
    public final Object recyclerView;
    public final boolean immediate;
    public final int priority;
    public final int distance;

    public LayoutItem(Object recyclerView, boolean immediate, int priority, int distance) {
        this.recyclerView = recyclerView;
        this.immediate = immediate;
        this.priority = priority;
        this.distance = distance;
    }
}
