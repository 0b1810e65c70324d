/*
 * Collects CSS custom properties and @font-face rules through chained calls, then renders them as
 * text or returns them as a map. Properties keep their insertion order. Font faces go into a list
 * that is created when the first face is added, and each face also stores its family under a
 * variable property. The renderers only read this shared state, so a builder can be rendered more
 * than once. When the style-tag flag is set, each rendered block gets its own wrapper.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A simple helper class to build CSS.
 */
public class CssBuilder {

    /**
     * Insertion-ordered, so rendered properties follow the order of the addProperty calls.
     * Re-adding a key replaces its value but keeps its first position.
     */
    private Map<String, String> properties = new LinkedHashMap<String, String>();
    /**
     * Stays null until the first font face is added. Null means there are no faces, and both
     * buildFontFaceCss and toMap check for it.
     */
    private List<FontFace<String, String, Integer, String>> fontFaces;
    private String selector;
    private boolean wrapInStyleTag;

    public static CssBuilder create() {
        return new CssBuilder();
    }

    public CssBuilder withStyleTag() {
        this.wrapInStyleTag = true;
        return this;
    }
    
    /**
     * Plain string concatenation: prefix "--fs-" and key "title" give the property "--fs-title".
     */
    public CssBuilder addPrefixedProperty(String prefix, String key, String value) {
        return this.addProperty(prefix + key, value);
    }
    
    public CssBuilder addProperty(String key, String value) {
        this.properties.put(key, value);
        return this;
    }

    public CssBuilder addFontFace(String fontFamily, String style, Integer weight, String src) {
        return this.addFontFaceWithVariable(fontFamily, style, weight, src, "--font-family");
    }
    
    /**
     * Each call overwrites the variable's value. If two faces use the same variable, only the last
     * family stays in the properties.
     */
    public CssBuilder addFontFaceWithVariable(String fontFamily, String style, Integer weight, String src, String variable) {
        
        if (this.fontFaces == null) {
            this.fontFaces = new LinkedList<FontFace<String, String, Integer, String>>();
        }
        
        this.fontFaces.add(FontFace.of(fontFamily, style, weight, src));
        
        return this.addProperty(variable, fontFamily);
    }
    
    public CssBuilder setSelector(String selector) {
        this.selector = selector;
        return this;
    }
    
    /**
     * Entries are joined with a semicolon and a line break, with none after the last one:
     * {--a=red, --b=blue} gives "--a: red;" then "--b: blue". An empty map gives an empty string.
     */
    private final String buildPropertyCss() {

        return this.properties.entrySet()
                .stream()
                .map(entry -> entry.getKey() + ": " + entry.getValue())
                .collect(Collectors.joining(";\n"));
    }

    private final String buildFontFaceCss() {
        
        StringBuilder builder = new StringBuilder();

        if (this.wrapInStyleTag) {
            builder.append("<style>").append("\n");
        }        
        
        if (this.fontFaces != null) {
            for (FontFace<String, String, Integer, String> face : this.fontFaces) {

                // A null style falls back to normal and a null weight to 500. The family is
                // quoted, and the source goes into url() as given.
                builder.append("@font-face {\n")
                    .append("font-family: \"").append(face.getFamily()).append("\";\n")
                    .append("font-style: \"").append(Objects.toString(face.getStyle(), "normal")).append("\";\n")
                    .append("font-weight: \"").append(Objects.toString(face.getWeight(), "500")).append("\";\n")
                    .append("src: url(").append(face.getSrc()).append(");\n")
                    .append("}\n\n");
            }
        }
        
        if (this.wrapInStyleTag) {
            builder.append("</style>").append("\n");
        }        
        
        return builder.toString();

    }

    public String renderStyleBlock() {
                
        StringBuilder builder = new StringBuilder();

        if (this.wrapInStyleTag) {
            builder.append("<style>").append("\n");
        }        
        
        // With selector "root" and one property --a=red, this gives ":root {", a line break, "--a:
        // red", a line break, then " } " and a final line break.
        if (StringUtil.hasText(this.selector)) {
            builder.append(":")
                .append(this.selector).append(" {\n")
                .append(this.buildPropertyCss())
                .append("\n }").append(" \n");
        } else {
            builder.append(this.buildPropertyCss());    
        }
        
        if (this.wrapInStyleTag) {
            builder.append("</style>").append("\n");
        }        
        
        return builder.toString();
    }
    
    public String renderFontFaces() {
        return this.buildFontFaceCss();
    }
    
    /**
     * If withStyleTag was called, each of the two parts gets its own style element.
     */
    public String renderAll() {
        return this.renderFontFaces() + "\n\n" + this.renderStyleBlock();
    }
    
    
    /**
     * Without font faces, this returns an unmodifiable view of the live properties map, so later
     * addProperty calls show through it.
     */
    public Map<String, Object> toMap() {
        
        // With font faces, the rendered @font-face text is added under the key --email-fontfaces
        // and merged with the properties by MapMerger.
        if (this.fontFaces != null) { // return all css vars

            return Collections.unmodifiableMap(MapMerger.merge(this.properties,
                Collections.singletonMap("--email-fontfaces", this.renderFontFaces())));
        }
        
        return Collections.unmodifiableMap(this.properties); // return css vars without font-faces
    }
}
