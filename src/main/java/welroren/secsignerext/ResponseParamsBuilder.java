/*
 * Looks up the service provider, resolves the issuer entity ID and the NameID of the user, then
 * writes the assertion as canonical XML strings in three pieces. The piece with the opening tag
 * and Issuer, and the piece with the statements, are digested and signed together by sign. The
 * resulting ds:Signature is spliced between them inside the samlp:Response. openSignUnit supplies
 * the key for sign and is closed again there. text and attr escape every dynamic value the way
 * canonical XML writes it, so that the string built here equals its own canonical form.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import welroren.mobile.bo.OidcTokenAttrib;
import welroren.mobile.bo.SamlAttrFrmtType;
import welroren.mobile.bo.SamlServiceProv;
import welroren.secpki.bo.SoftSignUnit;

/**
 * Builds the SAML 2.0 response (HTTP-POST binding) of this server as identity provider: an
 * assertion on the authenticated user for a SAML service provider, signed with the sign unit of
 * the service provider (XML DSig, exclusive C14N, RSA-SHA256). The XML is written in its canonical
 * form, so the signed bytes are those the service provider canonicalizes.
 */
public class ResponseParamsBuilder {

    /**
     * The namespace and algorithm URIs used in the xmlns declarations and Algorithm attributes;
     * EXC_C14N appears both as the SignedInfo canonicalization method and as the last reference
     * transform.
     */
    private static final String NS_ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String NS_DSIG = "http://www.w3.org/2000/09/xmldsig#";
    private static final String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
    /** How long the assertion may be used, in minutes. */
    private static final int VALIDITY_MINUTES = 5;

    /**
     * @param serviceProviderId the service provider, or null to find it by its issuer.
     * @param inResponseTo the ID of the SAML request answered, or null (IdP initiated).
     * @param userName the authenticated SecSign ID.
     * @param spInitiated whether a request of the service provider is answered; else the relay
     *          state configured for IdP initiated log-in is sent.
     * @return the Base64 encoded response, the relay state (or null), and the URL the response is
     *         posted to.
     */
    public String[] buildParams(Long serviceProviderId, String issuer, String inResponseTo, String userName, Long orgId,
            boolean debug, Boolean spInitiated, Connection con) throws ServiceException, RestException, ServiceAccessException {
        // A given ID takes precedence over the issuer. Both lookups are limited to orgId.
        SamlServiceProv sp = null != serviceProviderId
                ? ServiceLocator.getInstance().getSamlServiceProvDao().findServiceProvider(serviceProviderId, orgId)
                : ServiceLocator.getInstance().getSamlServiceProvDao().findServiceProvider(issuer, orgId);
        // A provider without an assertion consumer URL has no destination for the response, so it
        // counts as not configured.
        if (null == sp || null == sp.getAssertConsumerUrl()) {
            throw new ServiceAccessException("The SAML service provider '" + issuer + "' of org " + orgId + " is not configured.");
        }
        String idpEntityId;
        try {
            // The entity ID comes from the provider's own org (sp.getOrgId()), not from the orgId
            // argument.
            idpEntityId = SamlLoginSession.buildMetadataUrl(sp.getOrgId());
        } catch (ParseException e) {
            throw new ServiceException(e.getMessage(), e);
        }
        // A token attribute that carries only the source attribute name serves as the NameID
        // source for the resolver.
        OidcTokenAttrib nameIdSource = new OidcTokenAttrib();
        nameIdSource.setSrcAttrName(sp.getNameIdSrcAttrName());
        AttributeValues nameId = new OidcNameIdResolver().resolveNameId(nameIdSource, orgId, userName, true, con);
        // Both a missing result and one whose string form is null leave the assertion without a
        // subject, so the request is refused.
        if (null == nameId || null == nameId.toString()) {
            throw new ServiceAccessException("The SecSign ID '" + userName + "' has no value for the NameID source '"
                    + sp.getNameIdSrcAttrName() + "' of the SAML service provider '" + sp.getName() + "'.");
        }

        // Truncating to whole seconds makes every Instant.toString below an ISO-8601 text without
        // a fractional part.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        // The end of validity is now plus 5 minutes. It is shared by SubjectConfirmationData and
        // Conditions.
        String notOnOrAfter = now.plus(VALIDITY_MINUTES, ChronoUnit.MINUTES).toString();
        // An underscore plus 40 hex characters. The leading underscore makes the ID start with a
        // non-digit, as an XML ID must. The same value serves as SessionIndex and as the signature
        // reference "#" + id.
        String assertionId = "_" + AuthService.randomToken("0123456789abcdef", 40);
        String acsUrl = sp.getAssertConsumerUrl();

        // Despite its name, this holds only the Issuer. It stays with the opening tag so that the
        // signature can be inserted directly after the Issuer.
        StringBuilder subject = new StringBuilder();
        subject.append("<saml:Issuer>").append(text(idpEntityId)).append("</saml:Issuer>");
        StringBuilder statements = new StringBuilder();
        // Attributes are written in sorted order (InResponseTo, NotOnOrAfter, Recipient) and empty
        // elements as start/end pairs, as canonicalization produces them. Any deviation would make
        // the digest differ from the one the service provider computes.
        statements.append("<saml:Subject><saml:NameID Format=\"").append(attr(findNameIdFormat(sp.getNameIdFormatId(), con)))
                .append("\">").append(text(nameId.toString())).append("</saml:NameID>")
                .append("<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData")
                .append(null == inResponseTo ? "" : " InResponseTo=\"" + attr(inResponseTo) + "\"")
                .append(" NotOnOrAfter=\"").append(notOnOrAfter).append("\" Recipient=\"").append(attr(acsUrl))
                .append("\"></saml:SubjectConfirmationData></saml:SubjectConfirmation></saml:Subject>");
        // NotBefore lies one minute before now, so a provider whose clock lags slightly still
        // accepts it. Without a configured audience restriction, the provider's issuer is the
        // audience.
        statements.append("<saml:Conditions NotBefore=\"").append(now.minus(1, ChronoUnit.MINUTES)).append("\" NotOnOrAfter=\"")
                .append(notOnOrAfter).append("\"><saml:AudienceRestriction><saml:Audience>")
                .append(text(StringUtil.isEmpty(sp.getAudienceRestrict()) ? sp.getIssuer() : sp.getAudienceRestrict()))
                .append("</saml:Audience></saml:AudienceRestriction></saml:Conditions>");
        // The class reference falls back to "unspecified" when none is configured.
        statements.append("<saml:AuthnStatement AuthnInstant=\"").append(now).append("\" SessionIndex=\"").append(assertionId)
                .append("\"><saml:AuthnContext><saml:AuthnContextClassRef>")
                .append(text(StringUtil.isEmpty(sp.getAuthnContextClsRef())
                        ? "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified" : sp.getAuthnContextClsRef()))
                .append("</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>");
        // The saml namespace is declared on the assertion itself because exclusive
        // canonicalization of the assertion alone needs it there. ID, IssueInstant and Version are
        // in sorted order.
        String assertionStart = "<saml:Assertion xmlns:saml=\"" + NS_ASSERTION + "\" ID=\"" + assertionId + "\" IssueInstant=\"" + now
                + "\" Version=\"2.0\">" + subject;
        // The digest covers the assertion without any signature. That is what the
        // enveloped-signature transform yields at the receiver after it removes ds:Signature.
        String signature = sign(assertionId, assertionStart + statements + "</saml:Assertion>", sp, con);

        // The response element gets its own random ID and is not signed itself. Its Issuer
        // redeclares the saml prefix because the outer element declares only samlp. The signature
        // sits after the assertion's Issuer and before its Subject.
        String response = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" Destination=\"" + attr(acsUrl)
                + "\" ID=\"_" + AuthService.randomToken("0123456789abcdef", 40) + "\""
                + (null == inResponseTo ? "" : " InResponseTo=\"" + attr(inResponseTo) + "\"") + " IssueInstant=\"" + now
                + "\" Version=\"2.0\"><saml:Issuer xmlns:saml=\"" + NS_ASSERTION + "\">" + text(idpEntityId) + "</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"></samlp:StatusCode></samlp:Status>"
                + assertionStart + signature + statements + "</saml:Assertion></samlp:Response>";
        // Debug mode logs the whole XML, including the NameID.
        if (debug) {
            Logger.logInfo("SAML response for '" + userName + "' to the service provider '" + sp.getName() + "': " + response);
        }
        Logger.logNotice("Built the signed SAML response for '" + userName + "' to the service provider '" + sp.getName() + "'.");
        // A null spInitiated counts as IdP-initiated, so the configured relay state is sent.
        String relayState = Boolean.TRUE.equals(spInitiated) ? null : sp.getRelayStateIdpInit();
        // The order is Base64 response, relay state, then ACS URL; callers index into this array.
        return new String[] { Base64Util.encode(response.getBytes(StandardCharsets.UTF_8)), relayState, acsUrl };
    }

    /** The enveloped ds:Signature of the canonical assertion, made with the sign unit of the service provider. */
    private static String sign(String id, String canonicalAssertion, SamlServiceProv sp, Connection con)
            throws ServiceException, ServiceAccessException {
        String digest;
        try {
            // A Base64 SHA-256 of the UTF-8 bytes. It becomes the DigestValue.
            digest = Base64Util.encode(MessageDigest.getInstance("SHA-256").digest(canonicalAssertion.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new ServiceException(e.getMessage(), e);
        }
        // SignedInfo carries its own xmlns:ds so that these exact bytes are its exclusive
        // canonical form. The signature value is computed over them.
        String signedInfo = "<ds:SignedInfo xmlns:ds=\"" + NS_DSIG + "\"><ds:CanonicalizationMethod Algorithm=\"" + EXC_C14N
                + "\"></ds:CanonicalizationMethod><ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\">"
                + "</ds:SignatureMethod><ds:Reference URI=\"#" + id + "\"><ds:Transforms><ds:Transform Algorithm=\"" + NS_DSIG
                + "enveloped-signature\"></ds:Transform><ds:Transform Algorithm=\"" + EXC_C14N + "\"></ds:Transform></ds:Transforms>"
                + "<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"></ds:DigestMethod><ds:DigestValue>" + digest
                + "</ds:DigestValue></ds:Reference></ds:SignedInfo>";
        // The unit is opened outside the try, so a failure to open it needs no close. Once open,
        // the finally block closes it on every path.
        SignUnit signUnit = openSignUnit(sp, con);
        try {
            // Signs the UTF-8 bytes of SignedInfo. The signer's certificate is embedded in KeyInfo
            // for the provider to verify with.
            byte[] value = signUnit.sign(signedInfo.getBytes(StandardCharsets.UTF_8), null, new HashUtils(), true, false, null, false);
            return "<ds:Signature xmlns:ds=\"" + NS_DSIG + "\">" + signedInfo + "<ds:SignatureValue>" + Base64Util.encode(value)
                    + "</ds:SignatureValue><ds:KeyInfo><ds:X509Data><ds:X509Certificate>"
                    + Base64Util.encode(signUnit.getCertificate().getEncoded())
                    + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></ds:Signature>";
        } catch (CertificateException2 e) {
            // CertificateException2 from sign or getEncoded becomes a ServiceException that names
            // the unit.
            throw new ServiceException("Cannot sign the SAML response with " + signUnit + ": " + e.getMessage(), e);
        } finally {
            signUnit.close();
        }
    }

    /**
     * Resolves the provider's soft sign unit and wraps it as a SignUnit for sign.
     */
    private static SignUnit openSignUnit(SamlServiceProv sp, Connection con) throws ServiceException, ServiceAccessException {
        SoftSignUnit unit;
        try {
            // Without a sign unit ID, no lookup happens and unit stays null.
            unit = null == sp.getSignUnitId() ? null
                    : new SoftSignUnitDao(RequestContext.current(), null).findById(sp.getSignUnitId(), con);
        } catch (SQLException e) {
            throw new ServiceException("Cannot read the sign unit of the SAML service provider '" + sp.getName() + "': " + e.getMessage(), e);
        }
        // A missing unit and a unit of another org are both refused.
        if (null == unit || !sp.getOrgId().equals(unit.getOrgId())) {
            throw new ServiceAccessException("The SAML service provider '" + sp.getName() + "' has no sign unit of its org to sign with.");
        }
        // The private key, certificate and certificate name of the stored unit go into a
        // NamedSignUnit.
        return new SignUnit(unit.getId(), unit.getCertName(),
                new NamedSignUnit(null, unit.getId(), unit.getPrivateKey(), unit.getCertificate(), unit.getCertName(), null, null, false));
    }

    /**
     * Returns the name of the configured NameID format. With no format ID, no row or an empty
     * name, it falls back to the SAML 1.1 unspecified format.
     */
    private static String findNameIdFormat(Long formatId, Connection con) throws ServiceException {
        try {
            // An anonymous BaseDao subclass supplies newEntity so that findById can fill a
            // SamlAttrFrmtType.
            SamlAttrFrmtType format = null == formatId ? null : new BaseDao<SamlAttrFrmtType>(RequestContext.current(), null) {
                @Override
                protected SamlAttrFrmtType newEntity() {
                    return new SamlAttrFrmtType();
                }
            }.findById(formatId, con);
            return null == format || StringUtil.isEmpty(format.getName())
                    ? "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" : format.getName();
        } catch (SQLException e) {
            throw new ServiceException("Cannot read the NameID format " + formatId + ": " + e.getMessage(), e);
        }
    }

    /** Text content as canonical XML writes it. */
    private static String text(String s) {
        // "&" is replaced first so the entities added afterwards are not escaped twice. Quotes
        // stay literal in text, and a carriage return becomes &#xD;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#xD;");
    }

    /** An attribute value as canonical XML writes it. */
    private static String attr(String s) {
        // Unlike text, ">" stays literal here while quote, tab, LF and CR become references. For
        // example, a"b becomes a&quot;b.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("\t", "&#x9;").replace("\n", "&#xA;")
                .replace("\r", "&#xD;");
    }
}
