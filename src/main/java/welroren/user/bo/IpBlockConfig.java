/*
 * Stores one organisation's IP blocking settings: a request limit, several millisecond durations,
 * the alwaysAllowLocal and blockNotAllowed flags, and allow and block ranges as raw bytes.
 * validate requires only orgId beyond the inherited checks, so every limit and flag may be null.
 * The enabled flag is reached through Boolean accessors that delegate to the inherited isEnabled
 * and to a setEnabled call with a primitive boolean, so a null input becomes false on the way in.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * How an organisation blocks IP addresses that send too many requests.
 */
public class IpBlockConfig extends Entity {
	private static final long serialVersionUID = 20261217048L;

	private static final String[] attributeNames = {
		"orgId",
		"enabled",
		"maxRequests",
		"timeWindowMs",
		"blockTimeMs",
		"inactiveExpiryMs",
		"cleanupPeriodMs",
		"alwaysAllowLocal",
		"blockNotAllowed",
		"allowRanges",
		"blockRanges",
	};

	private Long orgId;
	private Boolean enabled;
	private Long maxRequests;
	private Long timeWindowMs;
	private Long blockTimeMs;
	private Long inactiveExpiryMs;
	private Long cleanupPeriodMs;
	private Boolean alwaysAllowLocal;
	private Boolean blockNotAllowed;
	/**
	 * The range arrays are handed over without copying in both getter and setter, so a caller that
	 * edits the array it passed in or got back changes this config's ranges.
	 */
	private byte[] allowRanges;
	private byte[] blockRanges;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		// orgId is the one setting validate demands; a config whose limits and ranges are all null
		// still passes.
		checkNotNull("orgId", getOrgId());
	}

	public Boolean getEnabled() {
		// Delegates to the inherited isEnabled rather than reading a field of this class.
		return isEnabled();
	}

	public void setEnabled(Boolean enabled) {
		// Boolean.TRUE.equals turns both null and FALSE into false, so setEnabled(null) passes
		// false on as a primitive boolean.
		setEnabled(Boolean.TRUE.equals(enabled));
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getMaxRequests() {
		return maxRequests;
	}

	public void setMaxRequests(Long maxRequests) {
		this.maxRequests = maxRequests;
	}

	public Long getTimeWindowMs() {
		return timeWindowMs;
	}

	public void setTimeWindowMs(Long timeWindowMs) {
		this.timeWindowMs = timeWindowMs;
	}

	public Long getBlockTimeMs() {
		return blockTimeMs;
	}

	public void setBlockTimeMs(Long blockTimeMs) {
		this.blockTimeMs = blockTimeMs;
	}

	public Long getInactiveExpiryMs() {
		return inactiveExpiryMs;
	}

	public void setInactiveExpiryMs(Long inactiveExpiryMs) {
		this.inactiveExpiryMs = inactiveExpiryMs;
	}

	public Long getCleanupPeriodMs() {
		return cleanupPeriodMs;
	}

	public void setCleanupPeriodMs(Long cleanupPeriodMs) {
		this.cleanupPeriodMs = cleanupPeriodMs;
	}

	public Boolean getAlwaysAllowLocal() {
		return alwaysAllowLocal;
	}

	public void setAlwaysAllowLocal(Boolean alwaysAllowLocal) {
		this.alwaysAllowLocal = alwaysAllowLocal;
	}

	public Boolean getBlockNotAllowed() {
		return blockNotAllowed;
	}

	public void setBlockNotAllowed(Boolean blockNotAllowed) {
		this.blockNotAllowed = blockNotAllowed;
	}

	public byte[] getAllowRanges() {
		return allowRanges;
	}

	public void setAllowRanges(byte[] allowRanges) {
		this.allowRanges = allowRanges;
	}

	public byte[] getBlockRanges() {
		return blockRanges;
	}

	public void setBlockRanges(byte[] blockRanges) {
		this.blockRanges = blockRanges;
	}
}
