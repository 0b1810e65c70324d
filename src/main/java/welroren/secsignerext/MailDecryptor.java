/*
 * Turns an encrypted S/MIME mail back into a parsed MIME part. The key entries of the request
 * context's SSL key store are tried in turn against the recipient infos of the enveloped data, and
 * the first private key whose certificate matches opens the content. Every failure, from a missing
 * key store to no matching recipient, ends in a ServiceException naming the mail's recipients.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Collections;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

/**
 * Decrypts an S/MIME enveloped-data mail received by the signature-check gateway with a key of
 * the gateway's mail key store (RequestContext.getSslKeyStore, smtpSignKeystorePath).
 */
public final class MailDecryptor {

	private MailDecryptor() {
	}

	/**
	 * @return the decrypted MIME content, parsed.
	 * @throws ServiceException when no key of the key store is a recipient of the mail.
	 */
	public static MimePart2 decryptMail(MimePart2 encrypted, String[] recipients, Long orgId, Connection connection)
			throws ServiceException, IOException {
		final RequestContext context = RequestContext.current();
		final KeyStore keyStore = context.getSslKeyStore();
		if (null == keyStore) {
			throw new ServiceException("Cannot decrypt the mail to " + String.join(", ", recipients) + ": no mail key store configured.");
		}
		try {
			final CMSEnvelopedData enveloped = new CMSEnvelopedData(encrypted.getDecodedContent());
			// A missing key store password becomes an empty char array, so getKey is always given
			// a non-null password.
			final char[] password = null == context.getSslKeyStorePassword() ? new char[0] : context.getSslKeyStorePassword().toCharArray();
			for (String alias : Collections.list(keyStore.aliases())) {
				// Only key entries with an X.509 certificate can be matched, because the recipient
				// id is built from that certificate.
				if (!keyStore.isKeyEntry(alias) || !(keyStore.getCertificate(alias) instanceof X509Certificate)) {
					continue;
				}
				final RecipientInformation recipient = enveloped.getRecipientInfos()
						.get(new JceKeyTransRecipientId((X509Certificate) keyStore.getCertificate(alias)));
				if (null != recipient) {
					final PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
					// The first matching alias wins; its decrypted bytes are parsed as a new part
					// with no parent.
					return MimePart2.parseBytes(null, recipient.getContent(new JceKeyTransEnvelopedRecipient(key)));
				}
			}
		} catch (CMSException | GeneralSecurityException e) {
			throw new ServiceException("Cannot decrypt the mail to " + String.join(", ", recipients), e);
		}
		// Reached when the loop ends without a match, which includes a key store with no aliases.
		throw new ServiceException("Cannot decrypt the mail to " + String.join(", ", recipients) + ": no key of the mail key store is a recipient.");
	}
}
