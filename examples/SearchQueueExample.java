import mtree.Node;
import mtree.SearchQueue;

import java.util.List;

/**
 * Fills a queue with three nodes and one object at an exact distance, then prints them in the
 * order they come out: first by lower bound, then with usefulness shortening the lower bound.
 * Run after the build: java -cp target/classes examples/SearchQueueExample.java
 */
public class SearchQueueExample {
    public static void main(String[] args) {
        // A and B have equal usefulness but are separate objects; Node inherits identity equality,
        // so indexOf in printOrder still tells them apart.
        Node a = new Node(0), b = new Node(0), c = new Node(6), object = new Node(0);
        List<Node> nodes = List.of(a, b, c, object);
        List<String> names = List.of("node A", "node B", "node C (usefulness 6)", "object at 2.5");

        SearchQueue<Node> byLowerBound = new SearchQueue<>();
        SearchQueue<Node> byUsefulness = new SearchQueue<>(new SearchQueue.EntryComparatorByUsefulnessOnLowerBound<>());
        for (SearchQueue<Node> queue : List.of(byLowerBound, byUsefulness)) {
            // add(object, level, lowerBound, queryPivotDistance, upperBound)
            queue.add(a, 1, 3, 5, 7);
            queue.add(b, 1, 1, 4, 6);
            queue.add(c, 2, 2, 8, 10);
            // The object has no bounds, only its exact distance 2.5, which the queue orders among
            // the nodes' lower bounds.
            queue.add(object, 2.5f);
        }

        // lower bounds 1, 2, 2.5, 3
        printOrder("By lower bound:", byLowerBound, nodes, names);
        // node C's lower bound 2 is divided by log2(6 + 2) = 3 and comes first
        printOrder("By usefulness on lower bound:", byUsefulness, nodes, names);
    }

    private static void printOrder(String title, SearchQueue<Node> queue, List<Node> nodes, List<String> names) {
        System.out.println(title);
        while (!queue.isEmpty()) System.out.println("  " + names.get(nodes.indexOf(queue.remove())));
    }
}
