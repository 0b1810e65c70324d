/*
 * Data type record with only a description, which setDescriptionFromTypeId can fill from a numeric
 * type id.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.Logger;

/**
 * BO class for data type
 * 
 */
public class DataType extends BusinessObject {
	
	private static final long serialVersionUID = 20221228001L;

	private static final String[] attributeNames = new String[] {
		"description",
	};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

  public void setDescriptionFromTypeId(Long typeId) {
    // typeId must not be null, because intValue is called on it. Ids 1 to 7 each set a fixed
    // label; for example, 4 gives "Date". Any other id is logged as an error and leaves the
    // description unchanged.
    switch (typeId.intValue()) {
      case 1:
        setDescription("String");
        break;
      case 2:
        setDescription("Boolean");
        break;
      case 3:
        setDescription("Numeric");
        break;
      case 4:
        setDescription("Date");
        break;
      case 5:
        setDescription("User");
        break;
      case 6:
        setDescription("multilinestring");
        break;
      case 7:
        setDescription("choice");
        break;
      default:
        Logger.logError("Error while processing unknown datatype id " + typeId);
        break;
    }
  }
	
}
