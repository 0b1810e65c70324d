/*
 * Holds a message stored as bytes for each type and language, with minimum build and OS numbers, a
 * blockAll flag and free-text props. getProperties turns props into an ordered key-value map.
 * typeId and languageId are required.
 */
package welroren.mobile.bo;

import java.util.LinkedHashMap;
import java.util.Map;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A message the app shows when its build or OS is too old, per language.
 */
public class AppUpdateMsg extends Entity {
	private static final long serialVersionUID = 20261217094L;

	private static final String[] attributeNames = {
		"typeId",
		"languageId",
		"message",
		"minAllowedBuild",
		"minAllowedOs",
		"blockAll",
		"props",
	};

	private Long typeId;
	private Long languageId;
	private byte[] message;
	private Long minAllowedBuild;
	private Long minAllowedOs;
	private Boolean blockAll;
	private String props;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("typeId", getTypeId());
		checkNotNull("languageId", getLanguageId());
		// props may be at most 4000 characters; typeId and languageId must be set.
		checkMaxLength("props", getProps(), 4000);
	}

	/**
	 * Gets the properties of the message, stored as lines of the form key=value.
	 *
	 * @return the properties, empty when there are none
	 */
	public Map<String, String> getProperties() {
		// A new map is built on each call, so changing it does not alter props; LinkedHashMap
		// keeps keys in the order they first appear.
		Map<String, String> res = new LinkedHashMap<>();
		if (props != null) {
			// Splits on LF or CRLF; an empty props string gives one empty line and therefore an
			// empty map.
			for (String line : props.split("\\r?\\n")) {
				int eq = line.indexOf('=');
				// eq > 0 skips lines without '=' and lines that start with '='. Only the first '='
				// splits, so "b=2=3" gives key b and value "2=3". A repeated key keeps its first
				// position but takes the last value: "a=1\na=4" gives {a=4}.
				if (eq > 0) {
					res.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		}
		return res;
	}

	/** Attributes written as NULL on update even though their value is <code>null</code>. */
	private transient String[] nullFields;

	public void setNullFields(String[] attributeNames) {
		// Stores the caller's array itself, not a copy.
		this.nullFields = attributeNames;
	}

	public String[] getNullFields() {
		return nullFields;
	}

	public void setEnabled(Boolean enabled) {
		// Null and FALSE both become false before the call, which passes a primitive boolean.
		setEnabled(Boolean.TRUE.equals(enabled));
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public Long getLanguageId() {
		return languageId;
	}

	public void setLanguageId(Long languageId) {
		this.languageId = languageId;
	}

	public byte[] getMessage() {
		return message;
	}

	public void setMessage(byte[] message) {
		this.message = message;
	}

	public Long getMinAllowedBuild() {
		return minAllowedBuild;
	}

	public void setMinAllowedBuild(Long minAllowedBuild) {
		this.minAllowedBuild = minAllowedBuild;
	}

	public Long getMinAllowedOs() {
		return minAllowedOs;
	}

	public void setMinAllowedOs(Long minAllowedOs) {
		this.minAllowedOs = minAllowedOs;
	}

	public Boolean getBlockAll() {
		return blockAll;
	}

	public void setBlockAll(Boolean blockAll) {
		this.blockAll = blockAll;
	}

	public String getProps() {
		return props;
	}

	public void setProps(String props) {
		this.props = props;
	}
}
