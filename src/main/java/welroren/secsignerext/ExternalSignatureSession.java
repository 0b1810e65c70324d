package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflowContext;

public class ExternalSignatureSession extends ServerSession implements HandlerHolder {

  // Identifiers of signer and step:
  private String signerEmail;
  private Long signerId;
  private Long stepId;

  private WorkflPfStep step;
  private WflPfStepSigner signer;

  private ExternalUser externalUser;

  // Token and context of the workflow
  private String token;
  private WorkflowContext workflowContext;

  // Secret of the signer:
  @NotNull
  private final String secret;
  private final Long invertedSeed;

  // IDs bound to this session:
  private HashSet<Long> boundIds;

  // Subtasks:
  private final Map<String, WorkflowSubTask> entriesByKey;
  private final HashSet<String> markedNames;

  // Boolean settings for the task:
  private final Map<String, Boolean> booleanSettings;

  /**
   * Generates a secret for an external portal signature.
   * 
   * @return the secret of the signature.
   */
  @NotNull
  public static String generateRandomSecret() {
    // Length 24 is passed through; the stored secret carries no version prefix, which
    // getExternalSecret adds.
    return AuthService.generateRandomString(null, 24);
  }

  /**
   * Gets the secret of the external signer, generating and storing a new one if none is set.
   * 
   * @param signer
   *          The external signer.
   * @return the secret of the signer with the "V4_" prefix.
   * @throws RestException
   *           if storing a new secret fails.
   */
  public static String getExternalSecret(@NotNull WflPfStepSigner signer) throws RestException {

    Objects.requireNonNull(signer, "Cannot get external signer secret. The external signer is null.");

    // A secret is stored before it is set on the signer, so if storing throws, the signer keeps an
    // empty secret and the next call tries again.
    if (StringUtil.isNullOrEmpty(signer.getSecret())) {
      final String newSecret = generateRandomSecret();
      ServiceLocator.getInstance().getService(WorkflowStepSignerService.class).updateExternalSecret(newSecret, signer.getId());
      signer.setSecret(newSecret);
    }

    // Callers get the prefixed form; getRawSecret strips it again before the database lookup.
    return "V4_" + signer.getSecret();
  }

  public ExternalSignatureSession(
        @NotNull String sessionId,
        @NotNull String secret,
        InetAddress clientAddress,
        String clientHost,
        @NotNull Long hashId) {

    super(sessionId, null, clientAddress, clientHost, hashId);
    // Long arithmetic: 30 minutes gives 1800 seconds.
    this.timeoutSeconds = getSessionTimeoutConfig().getSignaturePortalExternSessionTimeoutMinutes() * 60L;

    this.secret = Objects.requireNonNull(secret, "Signature Portal external session secret is null.");

    booleanSettings = new HashMap<>();
    entriesByKey = new LinkedHashMap<>(10);
    markedNames = new HashSet<>();

    // Derived from the creation time of the session:
    invertedSeed = (long)(-1 * (int)(getCreatedTime() >> 4));
  }

  @Override
  public int getSessionType() {
    return 6;
  }

  @Override
  public int getSecretLength() {
    return 6;
  }

  @Override
  protected String getSessionCookieName() {
    return "secsign-server-spext-session-id";
  }

  /**
   * Builds a session cookie of this.
   * 
   * @return a session cookie of this.
   */
  @NotNull
  public SessionCookie buildCookie() {

    return new SessionCookie(getSessionCookieName(), getSessionId(), null, true, false, true);
  }

  @Override
  public Map<String, Object> getExtraAttributes(RequestContext context, Connection con) {

    return new HashMap<>();
  }

  @Override
  protected void initSession(Connection con) {
  }

  /**
   * Loads the signer, the step and the external user of the session.
   *
   * @param context
   *          Context of current call
   * @param con
   *          Connection to DB.
   * @throws RestException
   *           if the signer could not be loaded or is invalid
   */
  public void loadSessionData(RequestContext context, final Connection con)
        throws SQLException, ServiceException, RestException {

    final PortfolioStepSignerDao signerDao = DaoFactory.getDao(PortfolioStepSignerDao.class);
    // The session secret may carry a "V4_" or "V5_" prefix, while signers are stored under the raw
    // value.
    final WflPfStepSigner signer = signerDao.getExternalSignerBySecret(getRawSecret(), con);
    if (signer == null) {
      throw new RestException("Could not load the information about the signer.");
    }

    // Binding comes first, so a session already bound to a signer throws before any field is
    // overwritten.
    this.bindSigner(signer);

    // Must run before the external user lookup, which is keyed by signerEmail.
    this.resolveSignerEmail(signer);

    this.signerId = signer.getId();
    this.stepId = signer.getWorkflPfStepId();
    this.step = DaoFactory.getDao(WorkflPfStepMapper.class).findById(this.stepId, con);

    final ExternalUserDao2 externalUserDao2 = DaoFactory.getDao(ExternalUserDao2.class);
    this.externalUser = externalUserDao2.findByEmail(signerEmail, this.getOrgId(), con);
  }

  protected void resolveSignerEmail(WflPfStepSigner signer)
    throws RestException, SQLException {

    // The explicit address wins; the email of the user's ID profile (read on the connection of the
    // current thread) is only the fallback, and if both are empty the method throws.
    if (StringUtil.hasText(signer.getEmailAddress())) {
      signerEmail = signer.getEmailAddress();
    }
    else {
      final IdProfile profile = signer.getUserIdId() == null ? null
            : DaoFactory.getDao(IdProfileDao.class).findByUserIdId(signer.getUserIdId(), RequestContext.getThreadConnection());
      signerEmail = profile == null ? null : profile.getEmailAddress();
    }
    if (StringUtil.isNullOrEmpty(signerEmail)) {
      throw new RestException("The workflow portfolios step signer is not a valid signer. Email addresss is missing.");
    }
  }

  public WflPfStepSigner getSigner() {
    return signer;
  }

  public void bindSigner(WflPfStepSigner signer)
    throws RestException {

    // A session can be bound to one signer only, and that signer is never replaced.
    if (this.signer != null) {
      throw new RestException("Cannot set signer to signature portal external session. The session is already bound to a signer.");
    }
    this.signer = signer;
  }

  public void validateSigner()
    throws RestException {

    if (getSigner() == null) {
      throw new RestException("Did not find email address of signer or external signer for workflow step with ID "
            + getStepId() + ".", 500);
    }
    if (ObjectUtils.isNotTrue(getSigner().getActive())) {
      throw new RestException("The signer '" + getSigner().getEmailAddress() + "' is not active and not allowed to sign the request.",
            500);
    }
  }

  public ExternalUser getExternalUser() {
    return externalUser;
  }

  /** The ID of the external user of the signer, or null when the signer has none. */
  public Long getExternalUserId() {
    return externalUser == null ? null : externalUser.getId();
  }

  /** The portfolio of the step the session is bound to, or null before the session data is loaded. */
  public Long getPortfolioId() {
    return step == null ? null : step.getWorkflPortfolioId();
  }

  public String getToken() {
    return token;
  }

  public WorkflPfStep getStep() {
    return this.step;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public WorkflowContext getWorkflowContext() {
    return workflowContext;
  }

  public void setWorkflowContext(WorkflowContext workflowContext) {
    this.workflowContext = workflowContext;
  }

  public Long getSignerId() {
    return signerId;
  }

  public Long getStepId() {
    return stepId;
  }

  public String getSignerEmail() {
    return signerEmail;
  }

  public String getSignerMobilePhone() {
    return signer != null ? signer.getMobilePhoneNr() : null;
  }

  @NotNull
  public final String getSecret() {
    return secret;
  }

  public String getRawSecret() {
    // Strips exactly three characters, e.g. "V4_abc" gives "abc"; any other value is returned
    // unchanged.
    if (secret.startsWith("V4_") || secret.startsWith("V5_")) {
      return secret.substring(3);
    }
    return secret;
  }

  @Override
  @NotNull
  public String getLogPrefix() {
    return String.valueOf(getHashId());
  }

  @Override
  @NotNull
  public final Long getHashId() {
    // Derived from the full secret, prefix included, not from the hashId passed to the
    // constructor.
    return hashToLong(this.secret);
  }

  public Long findWorkflowId(Connection con)
    throws SQLException {
    return DaoFactory.getDao(WorkflowActionDao.class).getActionTypeId(step.getWorkflowActionId(), con);
  }

  @Override
  public String getDisplayName() {
    return signerEmail;
  }

  @Override
  public String getUserName() {
    return signerEmail;
  }

  /**
   * Adds the ID to the IDs bound to this client.
   * 
   * @param boundId
   *          The new ID.
   */
  public void addBoundId(Long boundId) {

    // Created on the first add, so isBoundId is false until then.
    if (boundIds == null) {
      boundIds = new HashSet<>(1);
    }
    boundIds.add(boundId);
  }

  /**
   * Checks whether the ID is bound to this client.
   * 
   * @param id
   *          The ID to check.
   * @return true if the ID is bound to this client.
   */
  public boolean isBoundId(Long id) {

    if (boundIds == null) {
      return false;
    }
    return boundIds.contains(id);
  }

  // Methods for management of entries:

  public void addEntry(WorkflowSubTask entry) {

    if (entry == null) {
      return;
    }

    // An entry with the same name replaces the old one but keeps the old one's position in the
    // insertion order.
    entriesByKey.put(entry.getName(), entry);
  }

  public boolean hasEntry(String entryKey) {
    return entriesByKey.containsKey(entryKey);
  }

  public WorkflowSubTask getFirstEntry() {

    if (CollectionUtils.isEmpty(entriesByKey)) {
      return null;
    }
    // The map is not empty here, so findFirst always has a value: the earliest entry added.
    return entriesByKey.values().stream().findFirst().get();
  }

  public WorkflowSubTask getEntry(String entryKey) {
    return entriesByKey.get(entryKey);
  }

  public List<WorkflowSubTask> getSortedEntries() {

    // Ordered by compareOrder rather than by insertion order, unlike getFirstEntry.
    return entriesByKey.values()
      .stream()
      .sorted(WorkflowSubTask::compareOrder)
      .collect(Collectors.toList());
  }

  public boolean isMarked(String markedName) {
    return markedNames.contains(markedName);
  }

  public void mark(String markedName) {
    markedNames.add(markedName);
  }

  // Methods for management of workflow task settings:

  public Map<String, Boolean> getBooleanSettings() {
    return booleanSettings;
  }

  public void setBooleanSetting(String name, Boolean value) {
    booleanSettings.put(name, value);
  }

  public boolean getBooleanSetting(String name) {

    final Boolean retVal = booleanSettings.get(name);
    // A missing name and a stored null both read as false.
    if (retVal != null) {
      return retVal;
    }
    return false;
  }

  public boolean matchesSecret(String secret) {
    if (secret != null) {
      // Compares the full secret, prefix included; null never matches.
      return secret.equals(getSecret());
    }
    return false;
  }

  @Override
  public boolean hasUserOrSecSignId() {
    return true;
  }

  @Override
  public void putHandler(HandlerKey key, AbstractTO handler) {
    handlers.put(key, handler);
  }

  @Override
  public AbstractTO getHandler(HandlerKey key) {
    return handlers.get(key);
  }

}
