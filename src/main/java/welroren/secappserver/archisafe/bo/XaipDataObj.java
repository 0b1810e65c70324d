/*
 * Holds one data object of an XAIP container: a Long container reference, a data object id and the
 * raw content bytes. validate runs the base entity checks, then checks the reference and the id.
 * defAttributes lists the three fields in their declared order.
 */
package welroren.secappserver.archisafe.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A data object of an archived XAIP container.
 */
public class XaipDataObj extends Entity {
	private static final long serialVersionUID = 20261217130L;

	private static final String[] attributeNames = {
		"xaipContId",
		"dataObjectId",
		"content",
	};

	private Long xaipContId;
	private String dataObjectId;
	private byte[] content;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		// xaipContId must be non-null. The content bytes are not checked here, so an entity with a
		// null or empty content still passes this override.
		checkNotNull("xaipContId", getXaipContId());
		checkRequiredLength("dataObjectId", getDataObjectId(), 255);
	}

	public Long getXaipContId() {
		return xaipContId;
	}

	public void setXaipContId(Long xaipContId) {
		this.xaipContId = xaipContId;
	}

	public String getDataObjectId() {
		return dataObjectId;
	}

	public void setDataObjectId(String dataObjectId) {
		this.dataObjectId = dataObjectId;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
