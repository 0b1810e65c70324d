/*
 * Holds one metadata object of an XAIP container: a Long container reference, a metadata object
 * id, a Long category reference and the raw content bytes. validate runs the base entity checks
 * first and then checks the container reference and the metadata object id. defAttributes lists
 * all four fields in their declared order.
 */
package welroren.secappserver.archisafe.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A metadata object of an archived XAIP container.
 */
public class XaipMetaDataObj extends Entity {
	private static final long serialVersionUID = 20261217132L;

	private static final String[] attributeNames = {
		"xaipContId",
		"metaDataObjectId",
		"xaipMetaDataCatId",
		"content",
	};

	private Long xaipContId;
	private String metaDataObjectId;
	/**
	 * validate does not check this reference, so an instance with a null category id passes the
	 * override's own checks.
	 */
	private Long xaipMetaDataCatId;
	private byte[] content;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("xaipContId", getXaipContId());
		// The id is checked against a length of 255, the same limit XaipCont uses for aoid and
		// XaipDataObj uses for dataObjectId.
		checkRequiredLength("metaDataObjectId", getMetaDataObjectId(), 255);
	}

	public Long getXaipContId() {
		return xaipContId;
	}

	public void setXaipContId(Long xaipContId) {
		this.xaipContId = xaipContId;
	}

	public String getMetaDataObjectId() {
		return metaDataObjectId;
	}

	public void setMetaDataObjectId(String metaDataObjectId) {
		this.metaDataObjectId = metaDataObjectId;
	}

	public Long getXaipMetaDataCatId() {
		return xaipMetaDataCatId;
	}

	public void setXaipMetaDataCatId(Long xaipMetaDataCatId) {
		this.xaipMetaDataCatId = xaipMetaDataCatId;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
