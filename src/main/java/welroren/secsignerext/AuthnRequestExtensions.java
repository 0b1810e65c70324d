/*
 * Builds the eID AuthnRequestExtension XML for an AuthnRequest, then wraps an encrypted form of it
 * in an EncryptedAuthnRequestExtension element. The intended order is to call
 * buildAuthnRequestExtension first and pass its string, with a PEM certificate, to
 * encryptAuthnRequestExtension. Both methods log generation or encryption failures and rethrow
 * them as RestException.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;

public class AuthnRequestExtensions {

    /**
     * Building eID AuthnRequestExtension XML data
     *
     * @return unencrypted eID AuthnRequestExtension data
     * @throws RestException if the XML data cannot be generated
     */
    public static String buildAuthnRequestExtension(AuthnRequest authnRequest) throws RestException {
        XmlElement eidAuthnRequestExtension = new XmlElement("eid", "AuthnRequestExtension");
        eidAuthnRequestExtension.setAttribute("Version", "2");

        // The eid, saml2 and xsi prefixes are declared on the root element, so they are in scope
        // for everything added beneath it.
        eidAuthnRequestExtension.addNamespace("eid", "http://bsi.bund.de/eID/");
        eidAuthnRequestExtension.addNamespace("saml2", "urn:oasis:names:tc:SAML:2.0:assertion");
        eidAuthnRequestExtension.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

        eidAuthnRequestExtension.addChild(authnRequest.toXmlElement());

        String unencryptedXmlData;
        try {
            // The XML declaration is prepended by string concatenation, so the result is the full
            // document text; an IllegalStateException from serialisation is the only failure
            // caught here.
            unencryptedXmlData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + eidAuthnRequestExtension.toXmlString();
        } catch (IllegalStateException e) {
            Logger.logError("Can't generate AuthnRequestExtension: " + e);
            throw new RestException("Can't generate AuthnRequestExtension", e);
        }

        Logger.logSevere("Generated unencrypted AuthnRequestExtension: " + unencryptedXmlData);
        return unencryptedXmlData;
    }

    /**
     * Building encrypted eID AuthnRequestExtension XML data
     *
     * @return encrypted eID AuthnRequestExtension
     * @throws RestException if the XML data cannot be encrypted
     */
    public static XmlElement encryptAuthnRequestExtension(String unencryptedAuthnRequestExtension, byte[] pemCert) throws RestException {
        try {
            // The certificate bytes are parsed into an X509Cert, and the encryptor receives the
            // plain XML string, the "ds" and "xenc" prefixes and the current RequestContext.
            XmlEncryptor xmlEncryptor = new XmlEncryptor(unencryptedAuthnRequestExtension,
                    new X509Cert(pemCert, true), "ds", "xenc", false, RequestContext.current());
            // The encrypted data element becomes the only child of a new
            // eid:EncryptedAuthnRequestExtension element, which gets no namespace declarations
            // here.
            XmlElement eidEncryptedAuthnRequestExtension = new XmlElement("eid", "EncryptedAuthnRequestExtension");
            eidEncryptedAuthnRequestExtension.addChild(xmlEncryptor.getEncryptedData());
            return eidEncryptedAuthnRequestExtension;
        } catch (ParseException | CryptoException | IOException e) {
            Logger.logError("Can't encrypt xml data: " + e);
            throw new RestException("Can't encrypt the AuthnRequestExtension XML data", e);
        }
    }
}
