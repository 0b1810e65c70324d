/*
 * Builds one DocumentSig from the mail and passes it to the signing client's verifySignature with
 * storing and reports switched off. The response is folded into three outcomes: null when no
 * signature is found (locally or by the service), false when verification is not confirmed, and
 * true only when every returned check is present and valid.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;

import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

/**
 * Checks the S/MIME signature of a mail received by the signature-check gateway: a
 * multipart/signed (detached signature over its first part) or an opaque signed-data part.
 */
public class SignatureChecker {

	private final SmtpCheckConfigTo checkConfig;
	private final String sender;
	private final String subject;
	private final MimePart2 mail;

	public SignatureChecker(SmtpCheckConfigTo checkConfig, SmtpSignConfigTo signConfig, String sender, String[] recipients,
			MimePart2 mail, String subject) {
		this.checkConfig = checkConfig;
		this.sender = sender;
		this.subject = subject;
		this.mail = mail;
	}

	/**
	 * @return null when the mail carries no signature, else whether every signature in it is valid.
	 */
	public Boolean checkSignature(Connection connection) throws SQLException, ParseException, DatabaseException, ServiceException {
		final DocumentSig docSig = new DocumentSig();
		try {
			// The child-count test guards the two getChildAt calls below.
			if (mail.getMimeTypeCode() == 9 && mail.getChildCount() == 2) {
				// The first part is taken as full bytes, headers included, because an S/MIME
				// detached signature covers the whole MIME entity; the second part is decoded to
				// the raw signature.
				docSig.setDocument(((MimePart) mail.getChildAt(0)).getFullBytes());
				docSig.setSignature(((MimePart) mail.getChildAt(1)).getDecodedContent());
			} else if (mail.getMimeTypeCode() == 7 && mail.getSmimeType() == 1) {
				// No document is set, since this part carries the signed content inside the
				// signature.
				docSig.setSignature(mail.getDecodedContent());
			} else {
				Logger.logInfo("Mail \"" + subject + "\" from " + sender + " is not signed.");
				return null;
			}
		} catch (IOException e) {
			throw new ServiceException("Cannot read the signed parts of the mail \"" + subject + "\"", e);
		}
		final ReqVerifySignature request = new ReqVerifySignature();
		request.setDocumentSig(new DocumentSig[] { docSig });
		// This is a check only: nothing is stored and no report is built, while verifyAll comes
		// from the gateway's check configuration.
		request.setStoreSignatures(false);
		request.setStoreDocuments(false);
		request.setGenerateVerifyReports(false);
		request.setVerifyAll(checkConfig.getVerifyAll());
		request.setSignDataTypeId(SignDataType.EMAIL);
		final ResVerifySignature result = DaoFactory.getDao(SecPkiSigningClient.class).verifySignature(request, null, false, connection);
		// When the service finds no signature, the result is the same null as for an unsigned
		// mail.
		if (result.getStatusCode() == SecPkiSigningClient.STATUS_NO_SIGNATURE) {
			return null;
		}
		if (result.getStatusCode() != SecPkiSigningClient.STATUS_VERIFIED || null == result.getDocumentSigCheckResult()) {
			Logger.logWarning("Signature of mail \"" + subject + "\" from " + sender + " not verified: " + result.getStatusMsg());
			return false;
		}
		// One null or invalid entry fails the whole mail, while an empty result array passes as
		// true.
		for (DocumentSigCheckResult check : result.getDocumentSigCheckResult()) {
			if (null == check || !check.isValid()) {
				return false;
			}
		}
		return true;
	}
}
