package welroren.secsignerext;

import java.util.Hashtable;

abstract class LocalizedPages
{
    /**
     * Keyed by lower-case ISO 639-1 code; each value holds the header at index 0 and the footer at
     * index 1.
     */
    private Hashtable<String, String[]> pages = new Hashtable<String, String[]>();

    private String[] defaultPage;

    protected String[] getDefaultPage()
    {
        return this.defaultPage;
    }

    /**
     * Retrieve the HTML page in the given language. The default page is returned if there is no matching language.
     *
     * @param language
     *        the ISO 639-1 code (lower case) of the language to be rendered to the browser
     * @return the <code>String[]</code> of the HTML page header and footer for the desired language
     */
    public String[] getPage( String language )
    {
        // A null language skips the lookup and the log entry and goes straight to the default
        // page.
        if( null != language )
        {
            String[] page = this.pages.get( language );
            if( null != page )
                return page;
            Logger.logInfo( "A page for language \"" + language + "\" was requested. Default page sent." );
        }
        return this.defaultPage;
    }
}
