/*
 * Defines an XAIP metadata category entity whose attribute list names only name and description.
 */
package welroren.secappserver.archisafe.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A metadata category of XAIP containers.
 */
public class XaipMetaDataCat extends Entity {
	private static final long serialVersionUID = 20261217131L;

	private static final String[] attributeNames = {
		"name",
		"description",
	};


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
