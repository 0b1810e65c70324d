package welroren.secsignerext;

/**
 * Builds the HTML reply sent when access is denied, using the localized header and footer.
 */
class AccessDeniedPage extends LocalizedPages
{
    /**
     * Render a localized HTML string as a failure reply to the browser.
     * 
     * @param language
     *        ISO 639-1 language identifier (lower case), i.e. "en", "de", "fr", etc.
     * @param loginCert
     *        null or the encoded login certificate
     * @param signingId
     *        the SecSign ID shown if no login certificate is given
     * @param titel
     *        null or additional HTML appended to the information
     * @return a Html representation of the given parameters plus the matching page framework (header/footer)
     */
    public String renderDeniedPage( String language, byte[] loginCert, String signingId, String titel )
    {
        String info = null;
        if( null != loginCert )
        {
            try
            {
                X509Cert cert = new X509Cert( loginCert );
                info = "issuer=" + StringUtil.encodeUmlautEntities( cert.getIssuer().toString() ) + "<br>" + "SN="
                       + StringUtil.encodeUmlautEntities( cert.getSerialNumber().toString() ) + "<br>" + "subject="
                       + StringUtil.encodeUmlautEntities( cert.getSubject().toString() ) + "<br>";
            }
            catch( Exception e )
            {
                Logger.logWarning( "Cannot parse login cert to enrich the access-denied HTML page: " + e );
            }
        }
        else
        { // generate the info item:
            // signingId is shown only when no login certificate was given.
            info = "SecSign ID: <b>" + StringUtil.encodeUmlautEntities( signingId ) + "</b><br>";
        }

        // info is still null here only when the login certificate could not be parsed.
        if( null == info )
            info = "Keine Informationen verf&uuml;gbar";
        // titel is appended as raw HTML, without entity encoding.
        if( null != titel )
            info += titel;
        // The page returned must hold at least two entries, header and footer, or indexing fails.
        String[] page = super.getPage( language );
        String header = page[0];
        String footer = page[1];
        return header + info + footer;
    }

    public String renderUserIdPage( String language, Integer userId )
    {
        String[] page = super.getPage( language );
        String header = page[0];
        String footer = page[1];
        // A null userId throws a NullPointerException here.
        String info = "UserID = " + userId.longValue();
        return header + info + footer;
    }

} // AccessDeniedPage.java
