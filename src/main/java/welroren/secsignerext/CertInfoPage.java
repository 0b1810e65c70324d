package welroren.secsignerext;

/**
 * Renders certificate details between a fixed prefix and suffix rather than a localized page.
 */
class CertInfoPage extends LocalizedPages
{
    /**
     * HTML source text sent before the certificate information.
     */
    private String prefix = "<html><body>";

    /**
     * HTML source text sent after the certificate information.
     */
    private String suffix = "</body></html>";

    /**
     * Render a HTML page with certificate information.
     * 
     * @param certBytes
     *        byte string of the x509 certificate to show to the user
     * @param techData
     *        null or additional HTML appended to the information
     * @return a HTML representation of the certificate Data plus the page framework (prefix/suffix)
     */
    public String renderCertPage( byte[] certBytes, String techData )
    {
        String info = null;
        try
        {
            X509Cert cert = new X509Cert( certBytes );
            info = "issuer=" + StringUtil.encodeUmlautEntities( cert.getIssuer().toString() ) + "<br>" + "SN="
                   + StringUtil.encodeUmlautEntities( cert.getSerialNumber().toString() ) + "<br>" + "subject="
                   + StringUtil.encodeUmlautEntities( cert.getSubject().toString() ) + "<br>";
        }
        catch( Exception e )
        {
            Logger.logWarning( "Cannot parse login cert to enrich the access-denied HTML page: " + e );
        }

        // This fallback covers null, malformed or otherwise unparsable certBytes.
        if( null == info )
            info = "Keine Informationen verf&uuml;gbar";
        // techData is appended as raw HTML, without entity encoding.
        if( null != techData )
            info += techData;

        // No language is taken; every caller gets the same prefix and suffix.
        return this.prefix + info + this.suffix;
    } // renderCertPage
}
