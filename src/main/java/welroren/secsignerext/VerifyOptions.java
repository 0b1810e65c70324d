package welroren.secsignerext;

/**
 * The options of a signature verification (see {@link SignatureVerificationService}): the
 * language and extent of the result and reports, the requirements on the signer certificates and
 * the org whose long-term archive and trusted CAs are used.
 */
public class VerifyOptions {

	/** The org whose long-term archive and trusted CAs the verification uses, or null. */
	private Long ltaOrgId;

	/** The language of the messages and reports, e.g. "de" or "en". */
	private String reportLanguage = "en";

	/** Whether PDF verification reports are made. */
	private boolean reportRequested;

	/** Whether the result lists each signer with its details. */
	private boolean detailedResult;

	/** The OID of the profession the signer certificates must attest, or null for none. */
	private String requiredAdmissionProfessionOid;

	/** Whether OCSP responses embedded in the signature are ignored. */
	private boolean ignoreOcspResponseEmbedded;

	/** Seconds a signing time may lie in the future; 0 or less leaves the verifier's default. */
	private int futureAgeTolerance;

	/** Whether the signer certificates must be qualified. */
	private boolean requireQualifiedCert;

	/** Whether the signer certificates must chain up to a trusted CA. */
	private boolean requireTrustedCa;

	/** Whether the signer certificates must be issued by a known CA. */
	private boolean requireKnownCa;

	/** Whether the verified signatures are stored in the long-term archive. */
	private boolean simpleSignature;

	/** The reference under which the signatures are stored in the long-term archive, or null. */
	private String reference;

	/** Whether an archive time stamp is added when the signatures are stored. */
	private boolean timestamped;

	/** Whether the signature hashes are saved in the long-term archive. */
	private boolean saveHashes;

	/**
	 * @param ltaOrgId the org whose long-term archive and trusted CAs the verification uses, or
	 *            null.
	 */
	public VerifyOptions(Long ltaOrgId) {
		this.ltaOrgId = ltaOrgId;
	}

	public Long getLtaOrgId() {
		return ltaOrgId;
	}

	public void setLtaOrgId(Long ltaOrgId) {
		this.ltaOrgId = ltaOrgId;
	}

	public String getReportLanguage() {
		return reportLanguage;
	}

	public void setReportLanguage(String reportLanguage) {
		this.reportLanguage = reportLanguage;
	}

	public boolean isReportRequested() {
		return reportRequested;
	}

	public void setReportRequested(boolean reportRequested) {
		this.reportRequested = reportRequested;
	}

	public boolean isDetailedResult() {
		return detailedResult;
	}

	public void setDetailedResult(boolean detailedResult) {
		this.detailedResult = detailedResult;
	}

	public String getRequiredAdmissionProfessionOid() {
		return requiredAdmissionProfessionOid;
	}

	public void setRequiredAdmissionProfessionOid(String requiredAdmissionProfessionOid) {
		this.requiredAdmissionProfessionOid = requiredAdmissionProfessionOid;
	}

	public boolean isIgnoreOcspResponseEmbedded() {
		return ignoreOcspResponseEmbedded;
	}

	public void setIgnoreOcspResponseEmbedded(boolean ignoreOcspResponseEmbedded) {
		this.ignoreOcspResponseEmbedded = ignoreOcspResponseEmbedded;
	}

	public int getFutureAgeTolerance() {
		return futureAgeTolerance;
	}

	public void setFutureAgeTolerance(int futureAgeTolerance) {
		this.futureAgeTolerance = futureAgeTolerance;
	}

	public boolean isRequireQualifiedCert() {
		return requireQualifiedCert;
	}

	public void setRequireQualifiedCert(boolean requireQualifiedCert) {
		this.requireQualifiedCert = requireQualifiedCert;
	}

	public boolean isRequireTrustedCa() {
		return requireTrustedCa;
	}

	public void setRequireTrustedCa(boolean requireTrustedCa) {
		this.requireTrustedCa = requireTrustedCa;
	}

	public boolean isRequireKnownCa() {
		return requireKnownCa;
	}

	public void setRequireKnownCa(boolean requireKnownCa) {
		this.requireKnownCa = requireKnownCa;
	}

	/**
	 * The options of a verification in the workflow of the config's org, with the signer list and
	 * the verification report that the workflow stores.
	 */
	public static VerifyOptions create(welroren.workflow.bo.WorkflowConf config) {
		VerifyOptions options = new VerifyOptions(config.getOrgId());
		options.setDetailedResult(true);
		options.setReportRequested(true);
		return options;
	}

	public boolean isSimpleSignature() {
		return simpleSignature;
	}

	public void setSimpleSignature(boolean simpleSignature) {
		this.simpleSignature = simpleSignature;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public boolean isTimestamped() {
		return timestamped;
	}

	public void setTimestamped(boolean timestamped) {
		this.timestamped = timestamped;
	}

	/** The id server's URL the request came in at, or null. */
	private String idServerUrl;

	/** Whether identical hashes of a batch are verified once; the service verifies each tuple. */
	private boolean groupIdenticalHashes;

	/** Whether earlier results may be reused; the service runs a fresh verification each call. */
	private boolean cacheEnabled;

	public void setIdServerUrl(String idServerUrl) {
		this.idServerUrl = idServerUrl;
	}

	public void setGroupIdenticalHashes(boolean groupIdenticalHashes) {
		this.groupIdenticalHashes = groupIdenticalHashes;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public boolean isSaveHashes() {
		return saveHashes;
	}

	public void setSaveHashes(boolean saveHashes) {
		this.saveHashes = saveHashes;
	}
}
