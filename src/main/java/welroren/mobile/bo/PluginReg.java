/*
 * Records one plugin installation tied to a PIN account as a persistable entity: the site it runs
 * on, a contact email, an IP address and three timestamps. validate checks presence and lengths
 * before storing. The transient filter carries search text for queries and is not among the stored
 * attributes. dateCreated can be set through setCreated or through setDateCreated.
 */
package welroren.mobile.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A registered plugin installation (site name, URL, type) using a PIN account.
 */
public class PluginReg extends Entity {
	private static final long serialVersionUID = 20261217088L;

	/**
	 * Returned as is by defAttributes; filter is not listed, so it is not one of the entity's
	 * attributes.
	 */
	private static final String[] attributeNames = {
		"pinId",
		"secSignIdId",
		"pluginName",
		"pluginType",
		"siteName",
		"url",
		"email",
		"ipAddress",
		"dateCreated",
		"lastAccess",
		"lastInfoUpdate",
	};

	private Long pinId;
	/**
	 * validate checks neither this id nor pluginType nor any of the dates.
	 */
	private Long secSignIdId;
	private String pluginName;
	private Long pluginType;
	private String siteName;
	private String url;
	private String email;
	private String ipAddress;
	/**
	 * The Date fields keep the objects given, not copies; java.util.Date is mutable, so changing
	 * one after setting it also changes this entity.
	 */
	private Date dateCreated;
	private Date lastAccess;
	private Date lastInfoUpdate;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// pinId must be non-null and pluginName goes to the required-length check with 255.
		// siteName and email are capped at 255, url at 2048 and ipAddress at 100.
		super.validate();
		checkNotNull("pinId", getPinId());
		checkRequiredLength("pluginName", getPluginName(), 255);
		checkMaxLength("siteName", getSiteName(), 255);
		checkMaxLength("url", getUrl(), 2048);
		checkMaxLength("email", getEmail(), 255);
		checkMaxLength("ipAddress", getIpAddress(), 100);
	}

	/** A filter text the query matches plugin name, site name and URL against. */
	private transient String filter;

	/**
	 * Transient, so it is not serialised and comes back null after deserialisation.
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * Sets the creation date.
	 */
	public void setCreated(Date created) {
		// Writes the same field as setDateCreated; the two setters differ only in name.
		this.dateCreated = created;
	}

	public Long getPinId() {
		return pinId;
	}

	public void setPinId(Long pinId) {
		this.pinId = pinId;
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public Long getPluginType() {
		return pluginType;
	}

	public void setPluginType(Long pluginType) {
		this.pluginType = pluginType;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getLastAccess() {
		return lastAccess;
	}

	public void setLastAccess(Date lastAccess) {
		this.lastAccess = lastAccess;
	}

	public Date getLastInfoUpdate() {
		return lastInfoUpdate;
	}

	public void setLastInfoUpdate(Date lastInfoUpdate) {
		this.lastInfoUpdate = lastInfoUpdate;
	}
}
