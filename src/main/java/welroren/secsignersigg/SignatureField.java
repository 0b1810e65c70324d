/*
 * A search match that also carries a field name and optional form-field attributes. The name is
 * set at construction and every other attribute only through setters, staying null until set.
 */
package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;

public class SignatureField extends SearchMatch {
	
	/**
	 * Only field the constructor sets; setName may still replace it.
	 */
	private String name;
	private String value;
	/**
	 * Boxed types let each attribute stay null, which tells an unset value apart from false or
	 * zero.
	 */
	private Boolean hidden;
	private Long objectId;
	private Long refId;
	private String type;
	private String subtype;
	private String alias;
	private Long order;
	private Boolean multiline;
	private String format;
	private Long length;
	
	/**
	 * Passes the page index, match bounds, height factor, options and field bounds to SearchMatch
	 * unchanged; only the name is kept here.
	 */
	public SignatureField(PageTextIndex index, Rectangle2D matchBounds, float heightFactor, MatchOptions matchOptions, FieldBounds bounds, String name) {
		super(index, matchBounds, heightFactor, matchOptions, bounds);
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * getHidden and getMultiline return null until set, so unboxing them straight into a boolean
	 * throws NullPointerException.
	 */
	public Boolean getHidden() {
		return this.hidden;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public Long getObjectId() {
		return this.objectId;
	}

	public void setRefId(Long refId) {
		this.refId = refId;
	}

	public Long getRefId() {
		return this.refId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}

	public void setOrder(Long order) {
		this.order = order;
	}

	public Long getOrder() {
		return this.order;
	}
	
	public String getSubtype() {
		return this.subtype;
	}
	
	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}
	
	public String getAlias() {
		return this.alias;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public Boolean getMultiline() {
		return this.multiline;
	}
	
	public void setMultiline(Boolean multiline) {
		this.multiline = multiline;
	}
	
	public String getFormat() {
		return this.format;
	}
	
	public void setFormat(String format) {
		this.format = format;
	}
	
	public Long getLength() {
		return this.length;
	}
	
	public void setLength(Long length) {
		this.length = length;
	}
}
