/*
 * Keeps search candidates in an array sorted in descending order by a chosen comparator, so the
 * entry that compares smallest sits at the end and peek and remove read or pop it without
 * shifting. Adding an entry binary-searches its slot, shifts the tail right by one and grows the
 * array by half plus one when it is full. The comparator fixed at construction sets the whole
 * order. Among the comparators shown, only the lower-bound one reports that its order matches the
 * lower bound, which lets getHeadLowerBound read the head instead of scanning every entry.
 */
package mtree;

import java.io.Serializable;
import java.util.Comparator;
import java.util.NoSuchElementException;

/**
 * Priority queue used during search, ordered by a pluggable entry comparator.
 * Entries are kept sorted so that the head is the last element of the array.
 */
@SuppressWarnings("WeakerAccess")
public class SearchQueue<T extends Serializable> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Slots 0 to size-1 hold entries in descending comparator order, and higher slots are null.
     */
    private Entry<T>[] entries;
    private int size = 0;
    /**
     * Set once by the constructor and used by every insertion, so changing it while entries are
     * stored would break the binary search.
     */
    private EntryComparator entryComparator;

    private SearchQueue(int initialSize, EntryComparator comparator) {
        this.entries = createEntryArray(initialSize);
        this.entryComparator = comparator;
    }
    public SearchQueue() {
        // The default comparator orders by lower bound, then by query-pivot distance.
        this(new EntryComparatorByLowerBoundNatural<>());
    }
    public SearchQueue(EntryComparator comparator) {
        // Starts with room for 10 entries; the eleventh add grows the array to 16.
        this(10, comparator);
    }

    public int getSize() {
        return size;
    }
    public boolean isEmpty() {
        return size == 0;
    }
    /**
     * Expects a non-empty queue. With a lower-bound-consistent comparator the head holds the
     * minimum lower bound, so one read is enough; any other comparator needs the linear scan
     * below.
     */
    public float getHeadLowerBound() throws IndexOutOfBoundsException {
        if (entryComparator.hasConsistentOrderingToLowerBound()) {
            return entries[size-1].distLowerBound;
        } else {
            // Scans all stored entries because with other orders the smallest lower bound can sit
            // anywhere, for example in the middle of a queue ordered by upper bound.
            float min = entries[0].distLowerBound;
            for(int i = 1; i < size; i++) {
                if (entries[i].distLowerBound < min) min = entries[i].distLowerBound;
            }
            return min;
        }
    }
    /**
     * Returns the head's own query-pivot distance with no scan. Under comparators that order by
     * something else it need not be the smallest such distance in the queue.
     */
    public float getHeadDistanceQueryPivot() throws IndexOutOfBoundsException {
        return entries[size-1].distQueryPivot;
    }
    public void add(T object, int level, float distLowerBound, float distQueryPivot, float distUpperBound) {
        add(new Entry<>(object, level, distLowerBound, distQueryPivot, distUpperBound));
    }
    public void add(T object, float distQueryObject) {
        // One distance fills the lower bound, the query-pivot distance and the upper bound, and
        // the level is -1, so the level-1 rules of the projection comparators do not apply to
        // these entries.
        add(object, -1, distQueryObject, distQueryObject, distQueryObject);
    }

    public T remove() throws NoSuchElementException {
        if (size == 0) throw new NoSuchElementException();
        // Pre-decrement turns size into the head's index and shrinks the queue in one step.
        Entry<T> rtv = entries[--size];
        // Clears the slot so the array keeps no reference to the removed object, which keeps the
        // null-above-size rule.
        entries[size] = null;
        return rtv.data;
    }
    public T peek() throws NoSuchElementException {
        if (size == 0) throw new NoSuchElementException();
        return entries[size-1].data;
    }

    /**
     * Trims capacity to exactly size. On an empty queue this leaves a zero-length array, and the
     * next add then grows it to (0*3)/2+1 = 1.
     */
    public void compact() {
        if (entries.length == size) return;
        Entry<T>[] updatedEntries = createEntryArray(size);
        System.arraycopy(entries, 0, updatedEntries, 0, size);
        entries = updatedEntries;
    }

    private void add(Entry<T> entry) {
        // The insertion point is found in the current array before any growth, and the same index
        // is then used in the new array.
        int index = getInsertionPoint(entry);

        Entry<T>[] updatedEntries;
        if (entries.length < size + 1) {
            // Grows by about half: a full array of length 10 becomes 16, and one of length 16
            // becomes 25. Only the prefix before the insertion point is copied here; the tail is
            // copied by the shift below.
            updatedEntries = createEntryArray((entries.length * 3) / 2 + 1);
            System.arraycopy(entries, 0, updatedEntries, 0, index);
        } else {
            updatedEntries = entries;
        }

        // Moves entries from index onward one slot right. When the array is not replaced, source
        // and target overlap, and System.arraycopy handles that as if through a temporary copy.
        if (index < size) System.arraycopy(entries, index, updatedEntries, index + 1, size - index);
        updatedEntries[index] = entry;
        size++;
        entries = updatedEntries;
    }

    // binary search over the descending-ordered entries
    private int getInsertionPoint(Entry entry) {
        int low = 0;
        int high = size-1;

        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            int mid = (low + high) >>> 1;
            // A positive result means the stored entry is larger and must stay on the lower-index
            // side, which keeps the array descending.
            int cmp = entryComparator.compare(entries[mid], entry);

            // When the new entry ties with the entry at mid, it is placed at mid and the tied
            // entry moves to mid+1, closer to the end, so that tied entry is removed first.
            if (cmp == 0) return mid;
            else if (cmp > 0) low = mid + 1;
            else high = mid - 1;
        }

        // low is the first slot holding an entry smaller than the new one. For stored values 5, 3,
        // 1 and a new 2: mid=1 compares 3>2 so low=2; mid=2 compares 1<2 so high=1; the result is
        // 2, giving 5, 3, 2, 1.
        return low;
    }

    private Entry<T>[] createEntryArray(int size) {
        // Creates a raw array because Java cannot create generic arrays, so the assignment is
        // unchecked.
        return new Entry[size];
    }

    /**
     * Holds one candidate and the distances and level it was queued with. Every field is final, so
     * a queued entry's position never goes stale from a change to the entry itself.
     */
    private static class Entry<E> implements Serializable {
        private static final long serialVersionUID = 1L;
        private final E data;
        private final int nodeLevel;
        private final float distLowerBound;
        private final float distQueryPivot;
        private final float distUpperBound;
        public Entry(E data, int level, float distLowerBound, float distQueryPivot, float distUpperBound) {
            this.data = data;
            this.nodeLevel = level;
            this.distLowerBound = distLowerBound;
            this.distQueryPivot = distQueryPivot;
            this.distUpperBound = distUpperBound;
        }
        @Override
        public String toString() {
            return "Entry{" +
                    "data=" + data +
                    ", level=" + nodeLevel +
                    ", distLB=" + distLowerBound +
                    ", dist=" + distQueryPivot +
                    ", distUB=" + distUpperBound +
                    '}';
        }
    }

    public static abstract class EntryComparator<E> implements Comparator<Entry<E>>, Serializable {
        /**
         * Returns true only when the comparator's order also sorts entries by lower bound, so the
         * head's lower bound is the minimum.
         */
        public abstract boolean hasConsistentOrderingToLowerBound();
    }
    public static class EntryComparatorByLowerBoundNatural<S> extends EntryComparator<S> {
        @Override
        public boolean hasConsistentOrderingToLowerBound() {
            return true;
        }
        @Override
        public int compare(Entry<S> o1, Entry<S> o2) {
            // Lower bounds decide first. When they are equal and either query-pivot distance is
            // positive infinity, the entries compare as equal rather than ordering by an infinite
            // value.
            if (o1.distLowerBound != o2.distLowerBound) {
                return o1.distLowerBound < o2.distLowerBound ? -1 : 1;
            } else if (o1.distQueryPivot == Float.POSITIVE_INFINITY || o2.distQueryPivot == Float.POSITIVE_INFINITY ||
                    o1.distQueryPivot == o2.distQueryPivot) {
                return 0;
            } else {
                return o1.distQueryPivot < o2.distQueryPivot ? -1 : 1;
            }
        }
    }
    public static class EntryComparatorByUpperBoundNatural<S> extends EntryComparator<S> {
        @Override
        public boolean hasConsistentOrderingToLowerBound() {
            return false;
        }
        @Override
        public int compare(Entry<S> o1, Entry<S> o2) {
            // Same scheme as the lower-bound comparator, but on the upper bound, so the head need
            // not have the smallest lower bound.
            if (o1.distUpperBound != o2.distUpperBound) {
                return o1.distUpperBound < o2.distUpperBound ? -1 : 1;
            } else if (o1.distQueryPivot == Float.POSITIVE_INFINITY || o2.distQueryPivot == Float.POSITIVE_INFINITY ||
                    o1.distQueryPivot == o2.distQueryPivot) {
                return 0;
            } else {
                return o1.distQueryPivot < o2.distQueryPivot ? -1 : 1;
            }
        }
    }
    public static class EntryComparatorByQueryDistanceNatural<S> extends EntryComparator<S> {
        @Override
        public boolean hasConsistentOrderingToLowerBound() {
            return false;
        }
        @Override
        public int compare(Entry<S> o1, Entry<S> o2) {
            // Query-pivot distance decides first, and the lower bound breaks ties, with no special
            // case for infinite values.
            if (o1.distQueryPivot != o2.distQueryPivot) {
                return o1.distQueryPivot < o2.distQueryPivot ? -1 : 1;
            } else if (o1.distLowerBound == o2.distLowerBound) {
                return 0;
            } else {
                return o1.distLowerBound < o2.distLowerBound ? -1 : 1;
            }
        }
    }
    /**
     * Divides the distance by the logarithm of (usefulness + logBase) to base logBase. Usefulness
     * 0 gives a divisor of 1 and leaves the distance as it is; usefulness 2 with base 2 gives
     * log2(4) = 2, so 10 becomes 5 and the entry moves toward the head.
     */
    private static float modifyDistanceByUsefulness(float origDist, float usefulness, float logBase) {
        double denom = Math.log(usefulness + logBase) / Math.log(logBase);
        return (float) (origDist / denom);
    }
    public static class EntryComparatorByUsefulnessOnLowerBound<S> extends EntryComparator<S> {
        private float logBase = 2f;
        public void setLogBase(float logBase) {
            this.logBase = logBase;
        }
        @Override
        public boolean hasConsistentOrderingToLowerBound() {
            return false;
        }
        @Override
        public int compare(Entry<S> o1, Entry<S> o2) {
            // Casts the stored object to Node, so this comparator only works when every queued
            // object is a Node; any other type throws ClassCastException during insertion.
            float distO1 = SearchQueue.modifyDistanceByUsefulness(o1.distLowerBound,
                    ((Node) o1.data).getNodeUsefulness(), logBase);
            float distO2 = SearchQueue.modifyDistanceByUsefulness(o2.distLowerBound,
                    ((Node) o2.data).getNodeUsefulness(), logBase);
            if (distO1 != distO2) {
                return distO1 < distO2 ? -1 : 1;
            } else if (o1.distQueryPivot == Float.POSITIVE_INFINITY || o2.distQueryPivot == Float.POSITIVE_INFINITY ||
                    o1.distQueryPivot == o2.distQueryPivot) {
                return 0;
            } else {
                return o1.distQueryPivot < o2.distQueryPivot ? -1 : 1;
            }
        }
    }
    public static class EntryComparatorByUsefulnessOnPivotQueryDistance<S> extends EntryComparator<S> {
        private float logBase = 2f;
        public void setLogBase(float logBase) {
            this.logBase = logBase;
        }
        @Override
        public boolean hasConsistentOrderingToLowerBound() {
            return false;
        }
        @Override
        public int compare(Entry<S> o1, Entry<S> o2) {
            // Scales the query-pivot distance instead of the lower bound and has no tie-break, so
            // equal scaled values compare as equal.
            float distO1 = SearchQueue.modifyDistanceByUsefulness(o1.distQueryPivot,
                    ((Node) o1.data).getNodeUsefulness(), logBase);
            float distO2 = SearchQueue.modifyDistanceByUsefulness(o2.distQueryPivot,
                    ((Node) o2.data).getNodeUsefulness(), logBase);
            if (distO1 != distO2) {
                return distO1 < distO2 ? -1 : 1;
            } else {
                return 0;
            }
        }
    }
    public static class EntryComparatorByUsefulnessGravityOnPivotQueryDistance<S> extends EntryComparator<S> {
        private float logBase = 2f;
        private float distPower = 2f;
        private float normDist = 10f;
        public void setLogBase(float logBase) {
            this.logBase = logBase;
        }
        public void setDistancePower(float distPower) {
            this.distPower = distPower;
        }
        public void setNormalizationDist(float normDist) {
            this.normDist = normDist;
        }
        @Override
        public boolean hasConsistentOrderingToLowerBound() {
            return false;
        }
        @Override
        public int compare(Entry<S> o1, Entry<S> o2) {
            float distO1 = modifyDistanceByUsefulnessAsGravity(o1.distQueryPivot,
                    ((Node) o1.data).getNodeUsefulness());
            float distO2 = modifyDistanceByUsefulnessAsGravity(o2.distQueryPivot,
                    ((Node) o2.data).getNodeUsefulness());
            if (distO1 != distO2) {
                return distO1 < distO2 ? -1 : 1;
            } else {
                return 0;
            }
        }
        /**
         * The result is origDist times (origDist/normDist + 1)^distPower divided by the mass. With
         * the defaults, distance 10 and usefulness 0 give 10*4/1 = 40, and usefulness 2 (mass 2)
         * gives 20, so a far entry is pushed back faster than a linear scale would push it.
         */
        private float modifyDistanceByUsefulnessAsGravity(float origDist, float usefulness) {
            double mass = Math.log(usefulness + logBase) / Math.log(logBase);
            float distForGravity = origDist / normDist + 1;
            double gravity = mass / Math.pow(distForGravity, distPower);
            return (float) (origDist / gravity);
        }
    }
    public static class EntryComparatorByDistanceCompound<S> extends EntryComparator<S> {
        private float lineSlope = 0.8f;
        private float lineShift = 2000;
        public void setSlope(float slope) {
            this.lineSlope = slope;
        }
        public void setShift(float shift) {
            this.lineShift = shift;
        }
        @Override
        public boolean hasConsistentOrderingToLowerBound() {
            return false;
        }
        @Override
        public int compare(Entry<S> o1, Entry<S> o2) {
            // Only level-1 entries are projected: the larger of 0.8*lowerBound + 2000 and the
            // query-pivot distance. With the default slope and shift, a lower bound of 100 and a
            // query distance of 50 give 2080. Entries at other levels use the raw lower bound.
            float distO1 = o1.nodeLevel == 1 ? Math.max(projectDistance(o1.distLowerBound), o1.distQueryPivot) :
                    o1.distLowerBound;
            float distO2 = o2.nodeLevel == 1 ? Math.max(projectDistance(o2.distLowerBound), o2.distQueryPivot) :
                    o2.distLowerBound;
            if (distO1 != distO2) {
                return distO1 < distO2 ? -1 : 1;
            } else if (o1.distQueryPivot != o2.distQueryPivot) {
                return o1.distQueryPivot < o2.distQueryPivot ? -1 : 1;
            } else {
                return 0;
            }
        }
        private float projectDistance(float distance) {
            return lineSlope * distance + lineShift;
        }
    }
    public static class EntryComparatorByDistanceLineProjection<S> extends EntryComparator<S> {
        private float lineSlope = 0.8f;
        private boolean limitToLeaves = true;
        public void setSlope(float slope) {
            this.lineSlope = slope;
        }
        @SuppressWarnings("UnusedParameters")
        public void setShift(float shift) {}
        void setApplyToLeavesOnly(boolean limitToLeaves) {
            this.limitToLeaves = limitToLeaves;
        }
        @Override
        public boolean hasConsistentOrderingToLowerBound() {
            return false;
        }
        @Override
        public int compare(Entry<S> o1, Entry<S> o2) {
            // By default only level-1 entries are projected, as 0.8*lowerBound + queryDistance
            // (for example 10 and 5 give 13), and others keep the raw lower bound. With the leaf
            // limit off, every entry is projected.
            float distO1 = limitToLeaves && o1.nodeLevel != 1 ? o1.distLowerBound :
                    projectDistance(o1.distLowerBound, o1.distQueryPivot);
            float distO2 = limitToLeaves && o2.nodeLevel != 1 ? o2.distLowerBound :
                    projectDistance(o2.distLowerBound, o2.distQueryPivot);
            if (distO1 != distO2) {
                return distO1 < distO2 ? -1 : 1;
            } else if (o1.distQueryPivot != o2.distQueryPivot) {
                return o1.distQueryPivot < o2.distQueryPivot ? -1 : 1;
            } else {
                return 0;
            }
        }
        private float projectDistance(float lowerBound, float queryDistance) {
            return lineSlope * lowerBound + queryDistance;
        }
    }
    public static class EntryComparatorByDistanceLineProjectionAllNodes<S> extends EntryComparatorByDistanceLineProjection<S> {
        public EntryComparatorByDistanceLineProjectionAllNodes() {
            // Turns off the level-1 limit, so each entry, including those added with level -1, is
            // ranked by its projected distance.
            this.setApplyToLeavesOnly(false);
        }
    }
}
