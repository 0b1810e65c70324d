package welroren.secsignerext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import welroren.secpki.bo.Email;

/**
 * Chooses the key that signs a queued e-mail of the SMTP gateway: the gateway's own key store
 * (server settings smtpSignKeystorePath and smtpSignKeystorePassword), opened as a temporary seal
 * unit that the caller closes after signing.
 */
public class MailSigner {

    private final Connection connection;
    private final Email email;
    private final SoftSignUnitService softSignService;

    public MailSigner(Connection connection, Email email, SoftSignUnitService softSignService) {
        this.connection = connection;
        this.email = email;
        this.softSignService = softSignService;
    }

    /**
     * The signer of the mail; its signatures are CMS with SHA-256, hence the micalg "sha-256".
     *
     * @param longTermValidation whether the signature is to be kept valid long-term (logged; the
     *                           timestamp is added by the caller's settings)
     */
    public SignerSelection resolveSigner(Boolean longTermValidation) throws ServiceException {
        ServerConfig config = RequestContext.current().getServerConfig();
        String path = config.getSmtpSignKeystorePath();
        if (!StringUtil.hasText(path)) {
            throw new ServiceException("No key store (smtpSignKeystorePath) is configured to sign the e-mail '"
                    + email.getSubject() + "' of " + email.getMailFrom() + '.');
        }
        try {
            SignUnit signUnit = softSignService.uploadTemporarySignUnit(Files.readAllBytes(Paths.get(path)),
                    config.getSmtpSignKeystorePassword(), connection);
            Logger.logInfo("Signing the e-mail of " + email.getMailFrom() + " with the gateway key"
                    + (Boolean.TRUE.equals(longTermValidation) ? " for long-term validation." : "."));
            return new SignerSelection(null, signUnit, true, "sha-256");
        } catch (IOException e) {
            throw new ServiceException("Cannot read the e-mail signing key store " + path, e);
        }
    }
}
