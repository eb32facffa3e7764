package unnamed;

/**
 * Base of a singly linked chain of nodes; each node refers to the node before it.
 */
public abstract class FilterChain {
    /**
     * Implementations receive both the bitmap and the message bytes.
     */
    public abstract void write(final BinaryBitmap binaryBitmap, final byte[] message);

    // The previous node in the chain, or null for the first one.
    public final FilterChain parent;

    public FilterChain(final FilterChain parent) {
        this.parent = parent;
    }

    // Create a SliceNode chained to this node
    public final FilterChain appendSlice(final int slice, final int offset) {
        return new SliceNode(this, slice, offset);
    }

    // Create an OffsetNode chained to this node
    public final FilterChain appendOffset(final int offset, final int leading) {
        return new OffsetNode(this, offset, leading);
    }

    public final FilterChain getParent() { return parent; }

    // An empty FilterChain
    public static final FilterChain EMPTY = new SliceNode(null, 0, 0);
}
