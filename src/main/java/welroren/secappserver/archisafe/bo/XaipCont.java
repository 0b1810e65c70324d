/*
 * Holds one archived XAIP container: its aoid, its version number, the raw XAIP bytes and a
 * creation date. validate adds checks on aoid and version after running the base entity checks.
 * The four names that defAttributes returns list the fields in their declared order.
 */
package welroren.secappserver.archisafe.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * An archived XAIP container with its version.
 */
public class XaipCont extends Entity {
	private static final long serialVersionUID = 20261217129L;

	private static final String[] attributeNames = {
		"aoid",
		"version",
		"xaip",
		"dateCreated",
	};

	private String aoid;
	private Integer version;
	private byte[] xaip;
	private Date dateCreated;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// The base checks run first, so a MaxLengthException they raise stops validation before
		// aoid or version is examined.
		super.validate();
		// The limit passed for aoid is 255. xaip and dateCreated get no check in this override.
		checkRequiredLength("aoid", getAoid(), 255);
		checkNotNull("version", getVersion());
	}

	public String getAoid() {
		return aoid;
	}

	public void setAoid(String aoid) {
		this.aoid = aoid;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public byte[] getXaip() {
		return xaip;
	}

	public void setXaip(byte[] xaip) {
		this.xaip = xaip;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
}
