package mtree;

import java.io.Serializable;

/**
 * A tree node as the search queue sees it: only its usefulness, which the usefulness comparators
 * read to shorten its distance. For example, usefulness 2 with log base 2 halves the distance.
 */
public class Node implements Serializable {
    /**
     * Queue elements must be Serializable; the fixed id keeps serialized nodes readable after
     * recompiling.
     */
    private static final long serialVersionUID = 1L;

    private final float nodeUsefulness;

    public Node(float nodeUsefulness) {
        this.nodeUsefulness = nodeUsefulness;
    }

    public float getNodeUsefulness() {
        return nodeUsefulness;
    }
}
