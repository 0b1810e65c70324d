/*
 * Maps fromAddress to signUserIdId, and the pair forms the key named by getIdName. This class has
 * no field or accessor for fromAddress, reports neither simple nor general identity, and adds no
 * validation of its own.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

public class EmailSignUserId extends BusinessObject {
	private static final long serialVersionUID = 100006L;
	private Long signUserIdId;
	
	private static final String[] attributeNames = 
		new String[] {	
				"fromAddress", "signUserIdId"
		};
	
	@Override
	public String getIdName() {
		return "fromAddress,signUserIdId";
	}
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	public void setSignUserIdId(Long signUserIdId) {
		this.signUserIdId = signUserIdId;
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}
	
	@Override
	public boolean isIdentifiable() {
		return false;
	}
}
