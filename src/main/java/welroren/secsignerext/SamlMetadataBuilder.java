/*
 * Produces SAML 2.0 identity-provider metadata XML for one service provider. It loads the service
 * provider, requires that its sign unit exists in the same organisation, and embeds that unit's
 * first certificate as the signing key. Fixed NameID formats, two single sign-on endpoints and
 * three attribute declarations follow. The entityID and both endpoint locations use the same
 * metadata URL built from the service provider's organisation. The result is the serialised tree
 * preceded by an XML declaration.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.bo.SamlServiceProv;
import welroren.secpki.bo.SoftSignUnit;

public class SamlMetadataBuilder {

    public static String buildMetadataXml(long serviceProviderId, Long samlIdentityProviderOrgId, Connection con) throws ParseException, IOException, ServiceException, SQLException, RestException {

        Logger.logInfo("Returning SAML meta data of the service provider with ID " + serviceProviderId + " to the HTTP client.");

        // The provider is found by ID together with the given identity-provider organisation.
        SamlServiceProv serviceProvider = ServiceLocator.getInstance().getSamlServiceProvDao()
                .findServiceProvider(Long.valueOf(serviceProviderId), samlIdentityProviderOrgId);

        // The URL comes from the service provider's own organisation, not from the
        // samlIdentityProviderOrgId argument.
        String metadataUrl = SamlLoginSession.buildMetadataUrl(serviceProvider.getOrgId());

        Long signUnitId = serviceProvider.getSignUnitId();

        if (null == signUnitId)
           throw new ServiceException("Cannot retrieve SoftSignUnit of the SAML service provider with ID "+
                serviceProviderId+". The SAML service provider does not have a signunit assigned. SignUnitId is null.");

        List<byte[]> certs = new LinkedList<>();

        SoftSignUnit signUnit = new SoftSignUnitDao(RequestContext.current(), null).findById(signUnitId, con);
        // A missing sign unit and one owned by another organisation both end here with the same
        // exception.
        if (null == signUnit || !serviceProvider.getOrgId().equals(signUnit.getOrgId()))
           throw new ServiceException("The SoftSignUnit " + signUnitId + " of the SAML service provider with ID " + serviceProviderId + " is not in its org.");
        // Only the first certificate of the parsed chain is used; getEncoded gives its DER bytes.
        // The list therefore holds exactly one entry, though the loop below handles several.
        byte[] idpCert = CertificateUtil.parseCertificates(signUnit.getCertificate())[0].getEncoded();
        certs.add(idpCert);

        Logger.logNotice(certs.size()+" certificates will be included as possible signature certificates in the SAML meta data.");


        // Build the XML structure for the SAML meta data.
        XmlElement elemEntityDescriptor = new XmlElement(null, "EntityDescriptor");
        // The metadata namespace is the default, and the "saml" prefix serves the Attribute
        // elements added further down.
        elemEntityDescriptor.setAttribute("xmlns", "urn:oasis:names:tc:SAML:2.0:metadata");
        elemEntityDescriptor.setAttribute("xmlns:saml", "urn:oasis:names:tc:SAML:2.0:assertion");
        elemEntityDescriptor.setAttribute("entityID", metadataUrl);

        XmlElement elemIdPSSODescriptor = new XmlElement(null, "IDPSSODescriptor");
        elemEntityDescriptor.addChild(elemIdPSSODescriptor);
        elemIdPSSODescriptor.setAttribute("protocolSupportEnumeration",
                "urn:oasis:names:tc:SAML:2.0:protocol");

        for (byte[] certBytes : certs) {
            XmlElement elemKeyDescriptor = new XmlElement(null, "KeyDescriptor");
            elemIdPSSODescriptor.addChild(elemKeyDescriptor);
            elemKeyDescriptor.setAttribute("use", "signing");

            XmlElement elemKeyInfo = new XmlElement(null, "KeyInfo");
            elemKeyDescriptor.addChild(elemKeyInfo);
            // KeyInfo redeclares the default namespace as XML-DSig for its own subtree.
            elemKeyInfo.setAttribute("xmlns", "http://www.w3.org/2000/09/xmldsig#");

            XmlElement elemX509Data = new XmlElement(null, "X509Data");
            elemKeyInfo.addChild(elemX509Data);

            XmlElement elemX509Certificate = new XmlElement(null, "X509Certificate");
            elemX509Data.addChild(elemX509Certificate);

            // The certificate goes in as Base64 of its DER bytes, the usual content of
            // X509Certificate.
            TextNode textNode = new TextNode(Base64Util.encode(certBytes), true);

            elemX509Certificate.addChild(textNode);

            // The certificate is parsed again here only to log its subject.
            Logger.logNotice("Signature certificate of "+new X509Cert(certBytes).getSubject()+" included in the SAML meta data.");
        }

        XmlElement nameIdFormat2 = new XmlElement(null, "NameIDFormat");
        elemIdPSSODescriptor.addChild(nameIdFormat2);
        TextNode nameIdFormat2Text = new TextNode(
                "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", true);
        nameIdFormat2.addChild(nameIdFormat2Text);

        XmlElement nameidFormat3 = new XmlElement(null, "NameIDFormat");
        elemIdPSSODescriptor.addChild(nameidFormat3);
        TextNode nameIdFormat3Text = new TextNode(
                "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", true);
        nameidFormat3.addChild(nameIdFormat3Text);

        // Both the Redirect and POST bindings point at the same metadata URL.
        XmlElement elemSingleSignOnService1 = new XmlElement(null, "SingleSignOnService");
        elemIdPSSODescriptor.addChild(elemSingleSignOnService1);
        elemSingleSignOnService1.setAttribute("Binding",
                "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
        elemSingleSignOnService1.setAttribute("Location", metadataUrl);

        XmlElement elemSingleSignOnService2 = new XmlElement(null, "SingleSignOnService");
        elemIdPSSODescriptor.addChild(elemSingleSignOnService2);
        elemSingleSignOnService2.setAttribute("Binding",
                "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        elemSingleSignOnService2.setAttribute("Location", metadataUrl);

        // These saml-prefixed Attribute entries advertise the UPN, common-name and email claims,
        // each named by URI.
        XmlElement samlAttr1 = new XmlElement("saml", "Attribute");
        elemIdPSSODescriptor.addChild(samlAttr1);
        samlAttr1.setAttribute("Name", "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/upn");
        samlAttr1.setAttribute("NameFormat", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
        samlAttr1.setAttribute("FriendlyName", "UPN");

        XmlElement samlAttr2 = new XmlElement("saml", "Attribute");
        elemIdPSSODescriptor.addChild(samlAttr2);
        samlAttr2.setAttribute("Name", "http://schemas.xmlsoap.org/claims/CommonName");
        samlAttr2.setAttribute("NameFormat", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
        samlAttr2.setAttribute("FriendlyName", "Common Name");

        XmlElement samlAttr3 = new XmlElement("saml", "Attribute");
        elemIdPSSODescriptor.addChild(samlAttr3);
        samlAttr3.setAttribute("Name",
                "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress");
        samlAttr3.setAttribute("NameFormat", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
        samlAttr3.setAttribute("FriendlyName", "E-Mail Address");

        // Create result XML content string.
        StringBuilder result = new StringBuilder();
        // The declaration states UTF-8, so whoever sends this string must encode it as UTF-8 to
        // match.
        result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        result.append(elemEntityDescriptor.toXmlString());

        return result.toString();
    }
}
