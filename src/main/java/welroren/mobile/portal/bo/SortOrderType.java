/*
 * Holds a named sort order entry whose only listed column is Name. validate spells out its two
 * checks directly instead of calling an inherited helper.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class SortOrderType extends BusinessObject {
    private static final long serialVersionUID = 100001L;

    private static final String[] attributeNames = {
        "Name"
    };

    @Override
    public void validate() throws MaxLengthException {
        String name = getName();
        // A null name throws with REQUIRED. A name longer than 255 characters throws with
        // TOO_LONG, so 255 characters pass and 256 fail.
        if (name == null) {
            throw new MaxLengthException(this, "Name", BoErrorType.REQUIRED);
        }
        if (name.length() > 255) {
            throw new MaxLengthException(this, "Name", BoErrorType.TOO_LONG);
        }
    }

    @Override
    public boolean isSimpleIdentifiable() { return false; }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
}
