/*
 * Checks the removal order of SearchQueue under its default ordering and under each alternative
 * comparator, by adding entries with chosen bounds and draining them. Entries go in either as tree
 * nodes with a level, lower bound, query-pivot distance and upper bound, or as objects with one
 * exact distance. The helpers usefulnessOrder and projectionOrder build a fresh queue on each call
 * but reuse the comparator they are given, so setter changes carry over to later calls. Other
 * tests cover compacting, serialization and the order of ties.
 */
package mtree;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import static org.junit.jupiter.api.Assertions.*;

class SearchQueueTest {
    /**
     * With usefulness 0, log2(0 + 2) = 1, so under base 2 this node's distance is divided by 1 and
     * serves as the unshortened baseline.
     */
    private final Node plain = new Node(0);
    // usefulness 6 with log base 2 gives log2(8) = 3, so its distance counts a third
    private final Node useful = new Node(6);

    /**
     * Removes until empty, so the list holds the removal order and the queue is left empty for any
     * later use.
     */
    private static <T extends java.io.Serializable> List<T> drain(SearchQueue<T> queue) {
        List<T> out = new ArrayList<>();
        while (!queue.isEmpty()) out.add(queue.remove());
        return out;
    }

    @Test
    void defaultQueueOrdersByLowerBoundThenQueryPivotDistance() {
        SearchQueue<String> queue = new SearchQueue<>();
        queue.add("a", 1, 3, 5, 7);
        queue.add("b", 1, 1, 9, 6);
        queue.add("c", 1, 1, 4, 6);
        // Both b and c have lower bound 1, so query-pivot distance 4 < 9 puts c ahead of b; a
        // comes last with lower bound 3.
        assertEquals("c", queue.peek());
        assertEquals(3, queue.getSize());
        assertFalse(queue.isEmpty());
        assertEquals(1f, queue.getHeadLowerBound());
        assertEquals(4f, queue.getHeadDistanceQueryPivot());
        assertEquals(List.of("c", "b", "a"), drain(queue));
        // Once drained, remove and peek both throw instead of returning null.
        assertThrows(NoSuchElementException.class, queue::remove);
        assertThrows(NoSuchElementException.class, queue::peek);
    }

    @Test
    void exactDistancesComeOutAmongNodes() {
        SearchQueue<String> queue = new SearchQueue<>();
        queue.add("node1", 1, 1, 5, 9);
        queue.add("object4", 4f);
        // object1 is expected ahead of node1, although both sit at 1 and node1 was added first.
        queue.add("object1", 1f);
        queue.add("node3", 2, 3, 3, 3);
        assertEquals(List.of("object1", "node1", "node3", "object4"), drain(queue));
    }

    @Test
    void upperBoundAndQueryDistanceOrderingsScanForTheLowestLowerBound() {
        SearchQueue<String> byUpperBound = new SearchQueue<>(new SearchQueue.EntryComparatorByUpperBoundNatural<>());
        SearchQueue<String> byQueryDistance = new SearchQueue<>(new SearchQueue.EntryComparatorByQueryDistanceNatural<>());
        for (SearchQueue<String> queue : List.of(byUpperBound, byQueryDistance)) {
            queue.add("a", 1, 1, 5, 9);
            queue.add("b", 1, 2, 3, 4);
            queue.add("c", 1, 0.5f, 6, 9);
            // b heads both queues, by upper bound 4 and by query distance 3. getHeadLowerBound
            // still reports 0.5, which is c's lower bound and the lowest in the queue, not b's 2.
            assertEquals("b", queue.peek());
            assertEquals(0.5f, queue.getHeadLowerBound());
            assertEquals(3f, queue.getHeadDistanceQueryPivot());
            // by upper bound, a and c tie on 9 and query distance 5 < 6 decides
            assertEquals(List.of("b", "a", "c"), drain(queue));
        }
    }

    /**
     * The plain node has every distance at 2. The useful node gets the given lower bound and
     * query-pivot distance, which decides which of the two sits closer under each comparator.
     */
    private List<Node> usefulnessOrder(SearchQueue.EntryComparator<Node> comparator, float lowerBound, float queryPivot) {
        SearchQueue<Node> queue = new SearchQueue<>(comparator);
        queue.add(plain, 1, 2, 2, 2);
        queue.add(useful, 1, lowerBound, queryPivot, 9);
        return drain(queue);
    }

    @Test
    void usefulnessOrderingsShortenTheDistanceOfUsefulNodes() {
        // 5.9 / log2(6 + 2) = 1.97 < 2; with base 16, 5.9 / log16(22) = 5.29
        SearchQueue.EntryComparatorByUsefulnessOnLowerBound<Node> onLowerBound =
                new SearchQueue.EntryComparatorByUsefulnessOnLowerBound<>();
        assertEquals(List.of(useful, plain), usefulnessOrder(onLowerBound, 5.9f, 9));
        // The comparator object is shared, so the next call already uses base 16.
        onLowerBound.setLogBase(16);
        assertEquals(List.of(plain, useful), usefulnessOrder(onLowerBound, 5.9f, 9));

        SearchQueue.EntryComparatorByUsefulnessOnPivotQueryDistance<Node> onPivot =
                new SearchQueue.EntryComparatorByUsefulnessOnPivotQueryDistance<>();
        assertEquals(List.of(useful, plain), usefulnessOrder(onPivot, 9, 5.9f));
        onPivot.setLogBase(16);
        assertEquals(List.of(plain, useful), usefulnessOrder(onPivot, 9, 5.9f));

        // gravity: 2 * 1.2^2 = 2.88 against 4 * 1.4^2 / 3 = 2.61
        SearchQueue.EntryComparatorByUsefulnessGravityOnPivotQueryDistance<Node> gravity =
                new SearchQueue.EntryComparatorByUsefulnessGravityOnPivotQueryDistance<>();
        // The inputs are query-pivot distance 2 for plain and 4 for useful, which the gravity
        // formula weighs against usefulness.
        assertEquals(List.of(useful, plain), usefulnessOrder(gravity, 9, 4));
        // power 4: 2 * 1.2^4 = 4.15 against 4 * 1.4^4 / 3 = 5.12
        gravity.setDistancePower(4);
        assertEquals(List.of(plain, useful), usefulnessOrder(gravity, 9, 4));
        // normalization 1, power 2: 2 * 3^2 = 18 against 4 * 5^2 / 3 = 33.3
        gravity.setDistancePower(2);
        // The distance power was reset to 2 on the line above, so only the normalization distance
        // differs from the first gravity case.
        gravity.setNormalizationDist(1);
        assertEquals(List.of(plain, useful), usefulnessOrder(gravity, 9, 4));
    }

    @Test
    void usefulnessOrderingsNeedNodes() {
        for (SearchQueue.EntryComparator<?> comparator : List.of(
                new SearchQueue.EntryComparatorByUsefulnessOnLowerBound<>(),
                new SearchQueue.EntryComparatorByUsefulnessOnPivotQueryDistance<>(),
                new SearchQueue.EntryComparatorByUsefulnessGravityOnPivotQueryDistance<>())) {
            SearchQueue<String> queue = new SearchQueue<>(comparator);
            queue.add("a", 1f);
            // The first add needs no comparison. The second forces one, and the test expects it to
            // fail because these comparators treat the elements as Node.
            assertThrows(ClassCastException.class, () -> queue.add("b", 2f));
        }
    }

    private static List<String> projectionOrder(SearchQueue.EntryComparator<String> comparator, float leafLowerBound,
                                                float leafQueryPivot, float... innerLowerBounds) {
        SearchQueue<String> queue = new SearchQueue<>(comparator);
        queue.add("leaf", 1, leafLowerBound, leafQueryPivot, 9999);
        // Inner nodes sit at level 2 and the leaf at level 1. Each inner node's lower bound and
        // query-pivot distance are equal, and the truncated lower bound names it.
        for (float lowerBound : innerLowerBounds) queue.add("inner" + (int) lowerBound, 2, lowerBound, lowerBound, 9999);
        return drain(queue);
    }

    @Test
    void projectionOrderings() {
        // leaf: max(0.8 * 1000 + 2000, 2500) = 2800
        SearchQueue.EntryComparatorByDistanceCompound<String> compound = new SearchQueue.EntryComparatorByDistanceCompound<>();
        assertEquals(List.of("inner2700", "leaf", "inner2900"), projectionOrder(compound, 1000, 2500, 2700, 2900));
        // The slope stays at 1 on the reused comparator: max(1 * 1000 + 2000, 2500) = 3000, which
        // is past 2900.
        compound.setSlope(1);
        assertEquals(List.of("inner2700", "inner2900", "leaf"), projectionOrder(compound, 1000, 2500, 2700, 2900));
        // With slope 1 and shift 0: max(1000, 2500) = 2500, below 2700.
        compound.setShift(0);
        assertEquals(List.of("leaf", "inner2700", "inner2900"), projectionOrder(compound, 1000, 2500, 2700, 2900));

        // leaf: 0.8 * 100 + 150 = 230; inner nodes only projected by AllNodes: 360 and 432
        assertEquals(List.of("inner200", "leaf", "inner240"),
                projectionOrder(new SearchQueue.EntryComparatorByDistanceLineProjection<>(), 100, 150, 200, 240));
        assertEquals(List.of("leaf", "inner200", "inner240"),
                projectionOrder(new SearchQueue.EntryComparatorByDistanceLineProjectionAllNodes<>(), 100, 150, 200, 240));
    }

    @Test
    void exactDistancesCompareByLowerBoundInLeafProjections() {
        SearchQueue<String> compound = new SearchQueue<>(new SearchQueue.EntryComparatorByDistanceCompound<>());
        compound.add("leaf", 1, 1000, 2500, 9999);
        compound.add("object", 2700f);
        // The object's 2700 is above the leaf's lower bound of 1000 but below its projected 2800,
        // and the object comes out first.
        assertEquals(List.of("object", "leaf"), drain(compound));

        SearchQueue<String> line = new SearchQueue<>(new SearchQueue.EntryComparatorByDistanceLineProjection<>());
        line.add("leaf", 1, 100, 150, 9999);
        line.add("object", 200f);
        // Likewise, 200 is below the leaf's projected 230, so the object leads.
        assertEquals(List.of("object", "leaf"), drain(line));
    }

    @Test
    void growingAndCompactingKeepTheOrder() {
        SearchQueue<Float> queue = new SearchQueue<>();
        List<Float> expected = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            // Since 7 and 25 share no factor, i from 0 to 24 gives each value from 0 to 24 exactly
            // once, in shuffled order.
            float distance = (i * 7) % 25;
            queue.add(distance, distance);
            expected.add(distance);
        }
        for (int i = 0; i < 5; i++) assertEquals((float) i, queue.remove());
        // Compacting after five removals must keep the remaining order and still accept new
        // entries.
        queue.compact();
        for (float distance : new float[] {30f, 4.5f, 12.5f}) {
            queue.add(distance, distance);
            expected.add(distance);
        }
        // After sorting, subList(5) drops 0 to 4, which were already removed; 4.5 and 12.5 fall
        // between neighbours and 30 goes last.
        expected.sort(null);
        assertEquals(expected.subList(5, expected.size()), drain(queue));

        // Compacting an empty queue must still leave it able to take entries and order them.
        queue.compact();
        queue.add(2f, 2f);
        queue.add(1f, 1f);
        queue.add(3f, 3f);
        assertEquals(List.of(1f, 2f, 3f), drain(queue));
    }

    @Test
    @SuppressWarnings("unchecked")
    void serializedQueueKeepsEntriesOrderAndComparator() throws Exception {
        SearchQueue<String> queue = new SearchQueue<>(new SearchQueue.EntryComparatorByUpperBoundNatural<>());
        queue.add("a", 1, 1, 5, 9);
        queue.add("b", 1, 2, 3, 4);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(queue);
        }
        SearchQueue<String> copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (SearchQueue<String>) in.readObject();
        }
        // lowest lower bound, but upper bound 6 puts it between the two
        copy.add("c", 1, 0, 9, 6);
        // Under the default lower-bound order c, with lower bound 0, would lead. The order b, c, a
        // shows the upper-bound comparator came through serialization.
        assertEquals(List.of("b", "c", "a"), drain(copy));
    }

    @Test
    void tiesComeOutInTheOrderAdded() {
        SearchQueue<String> queue = new SearchQueue<>();
        queue.add("first", 1, 1, 1, 1);
        queue.add("second", 1, 1, 1, 1);
        // an infinite query-pivot distance ties on an equal lower bound
        queue.add("infinite", 1, 2, Float.POSITIVE_INFINITY, 2);
        queue.add("finite", 1, 2, 0.5f, 2);
        // first and second are equal in all four values and come out in the order added.
        assertEquals(List.of("first", "second", "infinite", "finite"), drain(queue));
    }
}
