package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.Entity;
import welroren.secsignerext.StringUtil;

/**
 * Ordered by short name. A null argument ranks below this object, so nulls sort first.
 */
public class DataProcess   extends Entity implements Comparable<DataProcess> {

    private static final long serialVersionUID = 20191030001L;

    private static final String[] attributeNames =
            { "shortName", "parentId", "childNr"    };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}	

	/**
	 * Uses the first of full name, short name and name that is neither null nor empty. If all
	 * three are empty, the plain name is returned as it is.
	 */
	@Override
	public String toString() {
		String retName = null;
		retName = this.getFullName();
		if ( StringUtil.isNullOrEmpty ( retName ) ) {
			retName = this.getShortName();
		}
		if ( StringUtil.isNullOrEmpty ( retName ) ) {
			retName = this.getName();
		}
		return retName;
	}

	/**
	 * The right that grants this process: its full dotted name from the root of the process tree
	 * (e.g. "welroren.secsignid.rest.v1.OidcClient.createOidcClient"), as set by DataProcessBl.
	 */
	public String getAccessCode() {
		return getFullName();
	}

	@Override
	public int compareTo(DataProcess process) {
		if ( process == null ) {
			return 1;
		}
		return this.shortName.compareTo(process.shortName);
	}

}
