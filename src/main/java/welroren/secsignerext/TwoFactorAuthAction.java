package welroren.secsignerext;

/**
 * An action the user confirms on the mobile device within an authentication session, besides the
 * login itself (for example {@code SignDocumentAction}: signing a document hash). An
 * {@link AuthSession} holds its actions in order; callers tell them apart by their subclass.
 */
public abstract class TwoFactorAuthAction {
}
