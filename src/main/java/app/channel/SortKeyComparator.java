/*
 * One Comparator whose ordering is chosen by kind: 0 sorts CellInfoSnapshot by ascending SIM slot,
 * 1 ranks LayoutItem entries, any other value sorts WeightedEntry by ascending weight.
 */
package app.channel;

import java.util.Comparator;

import layout.LayoutItem;

import util.WeightedEntry;

public final class SortKeyComparator implements Comparator {
    public final int kind;

    public SortKeyComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 0:
                Comparable left = ((CellInfoSnapshot) a).simSlotIndex;
                Integer right = ((CellInfoSnapshot) b).simSlotIndex;
                if (left == right) return 0;
                return left.compareTo(right);
            case 1:
                LayoutItem p = (LayoutItem) a;
                LayoutItem q = (LayoutItem) b;
                // LayoutItem order: non-null recyclerView first, then immediate items, then higher
                // priority, e.g. priorities 5 and 2 give 2 - 5 = -3 so 5 sorts first, then smaller
                // distance.
                if ((p.recyclerView == null) != (q.recyclerView == null)) {
                    return p.recyclerView != null ? -1 : 1;
                }
                if (p.immediate != q.immediate) {
                    return p.immediate ? -1 : 1;
                }
                int dim = q.priority - p.priority;
                if (dim != 0) return dim;
                int pos = p.distance - q.distance;
                return pos != 0 ? pos : 0;
            default:
                WeightedEntry x = (WeightedEntry) a;
                WeightedEntry y = (WeightedEntry) b;
                return x.weight - y.weight;
        }
    }
}
