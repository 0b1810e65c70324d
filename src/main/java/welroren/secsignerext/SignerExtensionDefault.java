/*
 * Uses RemoteSignatureAccountHandler unchanged, adding no members.
 */
package welroren.secsignerext;

public class SignerExtensionDefault extends RemoteSignatureAccountHandler {
}
