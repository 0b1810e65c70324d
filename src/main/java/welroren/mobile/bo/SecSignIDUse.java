/*
 * Records one use of a SecSign ID: the use type, the service, mobile and browser addresses, the
 * browser user agent, an auth session and related IDs. validate requires the ID and use-type
 * references and caps five text fields. All other methods are plain field access.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

public class SecSignIDUse extends Entity { 
		
	private static final long serialVersionUID = 20190517001L;

	private Long secSignIdId;
	private Long secSignIDUseTypeId;
	private String serviceIpAddr;
	private String serviceStatedAddr;
	private String serviceType;
	private String pluginName;
	private String mobileIpAddr;
	private String browserIpAddr;
	private Long authSessionId;
	private Long pinUserIdId;
	private String browserUserAgent;
	private Long deviceIndex;
			
	/**
	 * Column order returned by defAttributes. "DateCreated" and "ASN1MessageTypeId" are listed
	 * without a field in this class.
	 */
	private static final String [] attributeNames = {
		"SecSignIdId",
		"DateCreated",
		"SecSignIDUseTypeId",
		"ServiceIpAddr",
		"serviceStatedAddr",
		"serviceType",
		"pluginName",
		"MobileIpAddr",
		"BrowserIpAddr",
		"BrowserUserAgent",
		"AuthSessionId",
		"PinUserIdId",
		"DeviceIndex",
		"ASN1MessageTypeId",
		};

	public String[] defAttributes() 
	{
		return attributeNames;
	}


	/**
	 * Requires secSignIdId and secSignIDUseTypeId, then checks lengths in order and throws on the
	 * first violation. Null text is allowed. The three IP address fields are capped at 100 chars,
	 * and serviceType and browserUserAgent at 255. Example: a 120-char browser address passes the
	 * service and mobile checks and throws TOO_LONG for "BrowserIpAddr" before the user agent is
	 * examined.
	 */
	@Override
	public void validate() throws MaxLengthException
	{
		if (this.getSecSignIdId() == null)
			throw new MaxLengthException(this, "SecSignIdId", BoErrorType.REQUIRED);		

		if (this.getSecSignIDUseTypeId() == null)
			throw new MaxLengthException(this, "SecSignIDUseTypeId", BoErrorType.REQUIRED);		

		// A value of exactly 100 characters passes and 101 fails, since the test is strictly
		// greater than.
		String serviceIpAddr = this.getServiceIpAddr();
		if (serviceIpAddr != null)
		{
			if (serviceIpAddr.length() > 100)
				throw new MaxLengthException(this, "ServiceIpAddr", BoErrorType.TOO_LONG);				
		}

		String serviceType = this.getServiceType();
		if (serviceType != null)
		{
			if (serviceType.length() > 255)
				throw new MaxLengthException(this, "ServiceType", BoErrorType.TOO_LONG);				
		}
		
		String mobileIpAddr = this.getMobileIpAddr();
		if (mobileIpAddr != null)
		{
			if (mobileIpAddr.length() > 100)
				throw new MaxLengthException(this, "MobileIpAddr", BoErrorType.TOO_LONG);				
		}

		String browserIpAddr = this.getBrowserIpAddr();
		if (browserIpAddr != null)
		{
			if (browserIpAddr.length() > 100)
				throw new MaxLengthException(this, "BrowserIpAddr", BoErrorType.TOO_LONG);				
		}

		// User agents get the larger 255-character cap. serviceStatedAddr and pluginName have no
		// length check at all.
		String browserUserAgent = this.getBrowserUserAgent();
		if (browserUserAgent != null)
		{
			if (browserUserAgent.length() > 255)
				throw new MaxLengthException(this, "BrowserUserAgent", BoErrorType.TOO_LONG);				
		}

	}


	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public Long getSecSignIDUseTypeId() {
		return secSignIDUseTypeId;
	}

	public void setSecSignIDUseTypeId(Long secSignIDUseTypeId) {
		this.secSignIDUseTypeId = secSignIDUseTypeId;
	}

	public String getServiceIpAddr() {
		return serviceIpAddr;
	}

	public void setServiceIpAddr(String serviceIpAddr) {
		this.serviceIpAddr = serviceIpAddr;
	}

	public String getServiceStatedAddr() {
		return serviceStatedAddr;
	}

	public void setServiceStatedAddr(String serviceStatedAddr) {
		this.serviceStatedAddr = serviceStatedAddr;
	}


	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public String getMobileIpAddr() {
		return mobileIpAddr;
	}

	public void setMobileIpAddr(String mobileIpAddr) {
		this.mobileIpAddr = mobileIpAddr;
	}

	public String getBrowserIpAddr() {
		return browserIpAddr;
	}

	public void setBrowserIpAddr(String browserIpAddr) {
		this.browserIpAddr = browserIpAddr;
	}

	public String getBrowserUserAgent() {
		return browserUserAgent;
	}

	public void setBrowserUserAgent(String browserUserAgent) {
		this.browserUserAgent = browserUserAgent;
	}

	public Long getAuthSessionId() {
		return authSessionId;
	}

	public void setAuthSessionId(Long authSessionId) {
		this.authSessionId = authSessionId;
	}

	public void setPinUserIdId(Long pinUserIdId) {
		this.pinUserIdId = pinUserIdId;
	}

	public void setDeviceIndex(Long deviceIndex) {
		this.deviceIndex = deviceIndex;
	}
		
}
