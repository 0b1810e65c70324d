/*
 * Maps a numeric range, from StartIpNum to EndIpNum, to a country id. validate requires all three
 * values, and the record is keyed by startIpNum while reporting itself as neither identifiable nor
 * simply identifiable.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * BO class for CountryWhoIsIP
 * 
 */
public class CountryWhoIsIP extends BusinessObject {
	
	private static final long serialVersionUID = 100002L;
	
	private static final String[] attributeNames = new String[] {
		"StartIpNum",
		"EndIpNum",
		"CountryId",
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

  @Override
  public void validate() throws MaxLengthException {
    // Only null is tested, in the order start, end, country id, so the first missing value is the
    // one reported.
    if (getStartIpNum() == null) {
      throw new MaxLengthException(this, "StartIpNum", BoErrorType.REQUIRED);
    }
    if (getEndIpNum() == null) {
      throw new MaxLengthException(this, "EndIpNum", BoErrorType.REQUIRED);
    }
    if (getCountryId() == null) {
      throw new MaxLengthException(this, "CountryId", BoErrorType.REQUIRED);
    }
  }
	
	/**
	 * Boxed Longs, so an unset value stays null and validate can report it as REQUIRED.
	 */
	private Long startIpNum;
	private Long endIpNum;
	private Long countryId;
	
	public Long getStartIpNum() {
		return startIpNum;
	}
	public void setStartIpNum(final Long startIpNum) {
		this.startIpNum = startIpNum;
	}
	public Long getEndIpNum() {
		return endIpNum;
	}
	public void setEndIpNum(final Long endIpNum) {
		this.endIpNum = endIpNum;
	}
	public Long getCountryId() {
		return countryId;
	}
	public void setCountryId(final Long countryId) {
		this.countryId = countryId;
	}

	@Override
	public String getIdName() {
		return "startIpNum";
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
