/*
 * Holds a start and end offset as longs, with -1 for both when unset; length is their difference
 * narrowed to an int.
 */
package welroren.secsignerext;

public class ByteSpan {
    
    private long start;
    private long end;
    
    public ByteSpan() {
        start = -1;
        end = -1;
    }
    
    public ByteSpan(long start, long end) {
        this.start = start;
        this.end = end;
    }
    
    public void setStart(long start) {
        this.start = start;        
    }
    
    public long getStart() {
        return start;
    }
    
    public void setEnd(long end) {
        this.end = end;        
    }
    
    public long getEnd() {
        return end;
    }

    /**
     * Start 10 and end 25 give 15.
     */
    public int length() {
        return (int) (end - start);
    }
}
