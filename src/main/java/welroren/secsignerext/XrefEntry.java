package welroren.secsignerext;

/**
 * One entry of a cross-reference section: a free object, an object at a byte offset, or an
 * object stored in an object stream (number of the stream and index inside it).
 */
public class XrefEntry {

    public static final int FREE = 0;
    public static final int IN_USE = 1;
    public static final int COMPRESSED = 2;

    private final int type;
    private final long offset;
    private final int generation;

    /**
     * @param type FREE, IN_USE or COMPRESSED
     * @param offset byte offset, or for COMPRESSED the object number of the object stream
     * @param generation generation, or for COMPRESSED the index inside the object stream
     */
    public XrefEntry(int type, long offset, int generation) {
        this.type = type;
        this.offset = offset;
        this.generation = generation;
    }

    public int getType() {
        return type;
    }

    public boolean isFree() {
        return type == FREE;
    }

    public boolean isCompressed() {
        return type == COMPRESSED;
    }

    public long getOffset() {
        return offset;
    }

    public int getGeneration() {
        return generation;
    }

    public int getStreamObjectNumber() {
        return (int) offset;
    }

    public int getStreamIndex() {
        return generation;
    }

    @Override
    public String toString() {
        return type + " " + offset + " " + generation;
    }
}
