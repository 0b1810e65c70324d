package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * The procure right: a session holding it may read the procuration abbreviations that the
 * workflows of its org offer (the pattern list "for workflows").
 */
public final class ProcureRights {

  /** Dataprocess right that lets a session load the procuration patterns through a portfolio. */
  public static final String PROCURE_RIGHT =
      "welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationListForWorkflows";

  private ProcureRights() {
  }

  /**
   * Whether the session's user holds the procure right in the session's org. A session without a
   * user name holds no right.
   */
  public static boolean hasProcureRight(@Nullable ServerSession session) throws RestException {
    if (session == null || session.getUserName() == null) {
      return false;
    }
    return ServiceLocator.getInstance().getService(DataPermissionChecker.class)
        .hasAccessRight(PROCURE_RIGHT, session.getUserName(), session.getOrgId());
  }
}
