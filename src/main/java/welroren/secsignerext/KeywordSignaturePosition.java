/*
 * A signature position that also remembers the keyword it was found for, plus a set of optional
 * display and handling settings. Apart from the keyword, none of these settings is set at
 * construction; each is reached only through its getter and setter.
 */
package welroren.secsignerext;

import java.awt.geom.Rectangle2D;

public class KeywordSignaturePosition extends SignaturePosition {

    private String keyword;
    private String label;
    /**
     * Boxed Boolean and Long fields let an unset setting stay null, which a primitive cannot
     * express. Callers must check for null before unboxing, or they get a NullPointerException.
     */
    private Boolean enabled;
    private Long minWidth;
    private Long maxWidth;
    private String color;
    private String fontName;
    private String fontStyle;
    private Long sortOrder;
    private Boolean required;
    private String reason;
    private Long timeout;

    /**
     * Only the keyword is stored here. Every other setting starts as null until its setter runs.
     */
    public KeywordSignaturePosition(PageTextIndex containingPage, Rectangle2D bounds, float score, HorizontalAlignment hAlign, VerticalAlignment vAlign, String keyword) {
        super(containingPage, bounds, score, hAlign, vAlign);
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * The keyword can be replaced later, so it may no longer match the text the position was found
     * for.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setMinWidth(Long minWidth) {
        this.minWidth = minWidth;
    }

    public Long getMinWidth() {
        return minWidth;
    }

    public void setMaxWidth(Long maxWidth) {
        this.maxWidth = maxWidth;
    }

    public Long getMaxWidth() {
        return maxWidth;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public void setSortOrder(Long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Long getSortOrder() {
        return sortOrder;
    }

    public String getFontName() {
        return this.fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public String getFontStyle() {
        return this.fontStyle;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public Boolean getRequired() {
        return this.required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public String getReason() {
        return this.reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Long getTimeout() {
        return this.timeout;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }
}
