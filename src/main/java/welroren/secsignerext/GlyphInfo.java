/*
 * Mutable record of one glyph's placement and style. The origin is set at construction, and
 * advance, size, bold flag and name are set afterwards. toString returns the name, so it is null
 * until setName is called.
 */
package welroren.secsignerext;

public class GlyphInfo {
    
    /**
     * Shared instance at origin (-1, -1); its advance and size stay 0 and its name stays null
     * unless a setter changes them.
     */
    public static final GlyphInfo NONE = new GlyphInfo(-1, -1);
    
    private int originX;
    private int originY;
    private int advance;
    private int size;
    private boolean bold;
    private String name;
    
    public GlyphInfo(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
    }
    
    @Override
    public String toString() {
        return name;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public boolean isBold() {
        return bold;
    }
    
    public void setBold(boolean bold) {
        this.bold = bold;
    }
    
    public int getSize() {
        return size;
    }
    
    public void setSize(int size) {
        this.size = size;
    }
    
    public int getOriginX() {
        return originX;
    }
    
    public void setOriginX(int originX) {
        this.originX = originX;
    }
    
    public int getOriginY() {
        return originY;
    }
    
    public void setOriginY(int originY) {
        this.originY = originY;
    }
    
    public int getAdvance() {
        return advance;
    }
    
    public void setAdvance(int advance) {
        this.advance = advance;
    }
}
