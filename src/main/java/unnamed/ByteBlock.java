/*
 * Holds a byte array together with a name, a list of chunks, a content type and an optional index
 * range, plus mutable offsets, a bit length and an arbitrary attached object. The constructors
 * fill the final fields and work out the bit length from the data, while the setters change only
 * the bit length, the offsets and the attachment afterwards.
 */
package unnamed;

import java.util.List;

/**
 * A block of binary data.
 */
public final class ByteBlock {

    public final int startIndex;
    public final int endIndex;
    public final byte[] data;
    public final String name;
    public final List<byte[]> chunks;
    /**
     * Starts as eight bits per byte of data but can be overwritten through setBitLength, so it may
     * no longer match the array length.
     */
    public int bitLength;
    public final String contentType;
    /**
     * Nullable and left unset by both constructors, so it stays null until setFirstOffset is
     * called (the same holds for lastOffset).
     */
    public Integer firstOffset;
    public Integer lastOffset;
    public Object attachment;

    public ByteBlock(byte[] data,
                     String name,
                     List<byte[]> chunks,
                     String contentType) {
        // Passing -1 for both indices marks the block as having no range, so hasRange returns
        // false.
        this(data, name, chunks, contentType, -1, -1);
    }

    /**
     * The index parameters come in the order endIndex, then startIndex, which is the reverse of
     * the field declarations, so callers must pass the end index first.
     */
    public ByteBlock(byte[] data,
                     String name,
                     List<byte[]> chunks,
                     String contentType,
                     int endIndex,
                     int startIndex) {
        this.data = data;
        // A null array gives 0 bits; for example, a 4-byte array gives 32.
        this.bitLength = data == null ? 0 : data.length * 8;
        this.name = name;
        this.chunks = chunks;
        this.contentType = contentType;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public List<byte[]> getChunks() {
        return chunks;
    }

    public String getContentType() {
        return contentType;
    }

    public int getBitLength() {
        return bitLength;
    }

    public Object getAttachment() {
        return attachment;
    }

    public byte[] getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public String getName() {
        return name;
    }

    public boolean hasRange() {
        // Only the 6-argument constructor can give both indices non-negative values, because the
        // 4-argument one always passes -1.
        return startIndex >= 0 && endIndex >= 0;
    }

    public void setLastOffset(Integer lastOffset) {
        this.lastOffset = lastOffset;
    }

    public void setFirstOffset(Integer firstOffset) {
        this.firstOffset = firstOffset;
    }

    public void setBitLength(int bitLength) {
        this.bitLength = bitLength;
    }

    /**
     * Associate an object with this block.
     *
     * @param attachment Object to attach.
     */
    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }
}
