package welroren.secsignerext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Custom layout of an organization. The layout is loaded from a zip file or from a directory below the server root;
 * its files are accessible via {@link #getResource(String)}.
 */
public class CustomLayout
{

    /** the theme zip **/
    private ImageResources themeZip;

    /** path of the custom layout (if any) **/
    private String layoutPath;

    /** the resource bundles of the zip (if any) **/
    private Map<String, Map<String, String>> resourceBundles;

    /** the name of the theme read from the zip (if any) */
    private String themeName;

    /** id of the organization */
    @NotNull
    private final Long orgId;

    /**
     * Extracts the href attribute of the "icon" link tag from the given XML. If there is only one link tag, its href is
     * returned; if no link tag has the rel "icon", the href of the first link tag is returned.
     * <p>
     * returns null if there are no "link" tags in the XML
     *
     * @param t
     *            XML
     * @return href attribute of the "icon" link tag
     * @throws IOException
     *             in case of error in XML syntax
     */
    public static String parseIconLink(byte[] t) throws IOException
    {
        // A ParseException is rethrown as an IOException that keeps the original as its cause.
        XmlElement root;

        try
        {
            root = XmlParser.parse(t);
        }
        catch (ParseException e)
        {
            throw new IOException(e.getMessage(), e);
        }

        XmlElement[] links = root.getElements("link");

        if (links == null || links.length == 0) {
            return null;
        }
        // A single link is returned whatever its rel value.
        if (links.length == 1) {
            return links[0].getAttribute("href");
        }

        // With several links, the first whose rel is "icon" wins; if none has that rel, the first
        // link is used.
        return Stream.of(links).filter(link -> link.getAttribute("rel").equals("icon")).findFirst().orElse(links[0]).getAttribute("href");
    }

    /**
     * Returns the theme name from the path of a custom layout directory or from a zip filename. A trailing
     * "-cust-layout" is removed.
     *
     * @param iconUrl path of the custom layout
     * @return the themename
     */
    private static String extractThemeName(final String iconUrl)
    {
        Logger.logInfo("Extract theme name from custom layout '" + iconUrl + "'");
        // Trailing slashes are stripped first, so "themes/blue/" gives "blue" and
        // "themes/blue-cust-layout.zip" gives "blue".
        String normalizedPath = StringUtil.removeTrailing(iconUrl, "/");
        if (!StringUtil.hasText(normalizedPath))
            return null;
        String fileName = FileNameUtils.getName(normalizedPath);
        String themeName = FileNameUtils.removeExtension(fileName);
        if (themeName.endsWith("-cust-layout"))
        {
            themeName = themeName.substring(0, themeName.length() - "-cust-layout".length());
        }
        Logger.logInfo("Extracted theme name '" + themeName + "'");
        return themeName;
    }

    /**
     * Create CustomLayout instance for the specified organization.
     *
     * @param orgId ID of the organization
     */
    public CustomLayout(@NotNull final Long orgId) {
        this.orgId = Objects.requireNonNull(orgId, "Cannot create new custom layout. OrgId is null.");
    }

    /**
     * Loads the custom layout
     *
     * @param iconUrl
     *            path of a zip file or a directory
     */
    public void loadLayout(final String iconUrl)
    {
        Logger.logInfo("Load custom layout from '" + iconUrl + "'");
        // If the config cannot be read, directory layouts stay disabled and only a zip can be
        // used.
        boolean isCustomLayoutEnabled = false;
        try {
            isCustomLayoutEnabled = RequestContext.current().getServerConfig().isCustomLayoutPathEnabled();
        } catch (final Exception e) {
            // ignore
        }

        if (isCustomLayoutEnabled) {
            final String serverRoot = RequestContext.current().getServerConfig().getServerRoot();
            if (serverRoot != null) {
                // The extension is removed, so "themes/blue.zip" is looked up as the directory
                // "themes/blue".
                final String cache = FileNameUtils.removeExtension(iconUrl);
                if (cache != null) {
                    final File file = new File(cache);
                    // An absolute path is accepted with only a warning, provided it exists.
                    if (file.isAbsolute()) {
                        final File x = new File(cache);
                        Logger.logWarning("Custom layout file/path is an absolute path: '" + cache + "'. " +
                                "Use a path which is a subfolder of server root.");
                        if (x.exists()) {
                            layoutPath = Paths.get(x.getAbsoluteFile().toURI()).normalize().toString();
                        }
                    } else {
                        final File x = new File(serverRoot + "/" + cache + "/");
                        final Path normalizedPath = Paths.get(x.getAbsoluteFile().toURI()).normalize();
                        // A relative path is accepted only if it exists and, after normalization,
                        // still lies below the server root; "../other" is rejected.
                        if (normalizedPath.startsWith(Paths.get(new File(serverRoot).getAbsoluteFile().toURI()).normalize()) && x.exists()) {
                            layoutPath = normalizedPath.toString();
                        }
                    }
                }
            }
        }

        // The zip is opened only if iconUrl is an existing regular file. A failure is logged and
        // themeZip stays null.
        if (iconUrl != null && new File(iconUrl).isFile())
        {
            try
            {
                this.themeZip = new ImageResources(iconUrl);
            }
            catch (Exception e)
            {
                Logger.logStackTraceWithMessage(e, "Could not load custom layout zip " + iconUrl);
            }
        }

        // The theme name is derived from iconUrl even if neither a directory nor a zip was loaded.
        themeName = extractThemeName(iconUrl);
        reloadTranslations();
    }

    /**
     * Loads the translations from the zip
     */
    private final void reloadTranslations()
    {
        this.resourceBundles = LocalizedMessages.loadBundles(this::getResource);
    }

    /**
     * Returns the content of a named file from the layout directory or the zip
     *
     * @param filename
     *            name of the file
     * @return the content if the file is found
     * @see ImageResources#getEntry(String)
     */
    public HttpContent getResource(String filename)
    {
        // When a layout directory is set, it is used exclusively: a file missing there returns
        // null and the zip is not consulted.
        if (StringUtil.isNullOrEmpty(filename)) return null;
        if (this.layoutPath != null)
        {
            return readResource(filename, new File(this.layoutPath + "/" + filename));
        }
        if (this.themeZip == null) return null;
        return this.themeZip.getEntry(filename);
    }

    /**
     * Returns the content of a given file on disk
     *
     * @param file
     *            the file
     * @return the content ifexists, otherwise <b>null</b>
     */
    private static HttpContent readResource(String filename, File file)
    {
        // A missing file or a read error returns null; the file's modification time becomes the
        // content timestamp.
        if (!file.exists()) return null;
        byte[] data;
        try
        {
            data = FileUtil.readBytes(file);
            return new HttpContent(data, Long.valueOf(file.lastModified()), null, filename, null, null);
        }
        catch (IOException e)
        {
            Logger.logStackTrace(e);
        }
        return null;
    }

    /**
     * Returns the name of the theme read from the zip
     *
     * @return the themes name
     */
    public String getThemeName()
    {
        return themeName;
    }

    /**
     * Returns a key value map of the default resource of a language. In case that the given language was not found
     * English the default language is returned. If English was also not found an empty map is returned.
     *
     * @param lang
     *            the language
     * @return the resource bundle of english or an empty map if nothing was found
     */
    public Map<String, String> getTranslations(String lang)
    {
        // Lookup order is the requested language, then "en", then an empty map. Bundles are
        // rebuilt first when a reload is due.
        if (hasNoLayout()) return Collections.emptyMap();
        if (this.resourceBundles != null)
        {
            if (LocalizedMessages.isReloadDue()) {
                this.resourceBundles = LocalizedMessages.loadBundles(this::getResource);
            }
            Map<String, String> data = this.resourceBundles.get(lang);
            if (data == null)
            {
                data = this.resourceBundles.get("en");
            }
            if (data != null) return data;
        }
        return Collections.emptyMap();
    }

    /**
     * returns the localized messages for a given language (or base language). Returns an empty map of none found.
     *
     * @param baseLang base language
     * @return localized messages for a given language else empty map
     */
    public Map<String, String> getTranslationsFor(final String baseLang) {
        // Unlike getTranslations, this does not check hasNoLayout and relies only on loaded
        // bundles.
        if (this.resourceBundles != null) {
            if (LocalizedMessages.isReloadDue()) {
                this.resourceBundles = LocalizedMessages.loadBundles(this::getResource);
            }

            return LocalizedMessages.filterByMessageId(baseLang, this.resourceBundles);
        }

        return Collections.emptyMap();
    }

    /**
     * Tests, if a named resource could be found
     *
     * @param filename
     *            the name to test
     * @return true, if found else false
     */
    public boolean hasResource(String filename)
    {
        // Same precedence as getResource: with a directory set, only file existence there counts.
        if (hasNoLayout()) return false;
        if (this.layoutPath != null)
        {
            return new File(this.layoutPath + "/" + filename).exists();
        }
        if (this.themeZip == null) return false;
        return this.themeZip.hasEntry(filename);
    }

    /**
     * Returns true, if there was no layout directory and no theme read from a zip
     *
     * @return true, if there was no information from a zip
     */
    public boolean hasNoLayout()
    {
        // A zip that loaded but has no entries counts as no layout.
        if (this.layoutPath != null) return false;
        return this.themeZip == null || this.themeZip.isEmpty();
    }

    /**
     * Tries to find custom.css file in the zip, open a reader and search for the first found rule for the navigation logo. From that
     * embedded link, the image content is extracted an decoded, then returned. If anything fails while searching and
     * reading the image a null is returned.
     *
     * @return the decoded image from the custom.css file
     */
    public byte[] getCustomCss() throws IOException
    {
        HttpContent data = getResource("custom.css");
        if (data == null)
        {
            return null;
        }
        // search for imageurl which is inside the custom.css and the rule is for the .logo below #navigationwrapper
        Pattern p = Pattern.compile("\\((.*?)\\)");
        // After a line containing "#navigationwrapper .logo", the first later line with
        // "background-image" decides the result. For url('img/logo.png') the bracket group
        // "'img/logo.png'" loses its quotes and "img/logo.png" is looked up as a layout resource.
        // A data URL is decoded directly. If that line has no match or the resource is missing,
        // null is returned without scanning further.
        try (BufferedReader c = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data.getData()))))
        {
            String line = null;
            boolean v = false;
            while ((line = c.readLine()) != null)
            {
                line = line.trim();
                if (line.contains("#navigationwrapper .logo"))
                {
                    v = true;
                    continue;
                }
                if (v && line.contains("background-image"))
                {
                    Matcher m = p.matcher(line);
                    if (m.find())
                    {
                        String imageUrl = StringUtil.trimChars(m.group(1), new char[]{'\'', '"'});
                        if (imageUrl.contains("data:"))
                        {
                            return Base64Codec.decodeDataUrl(imageUrl);
                        }
                        HttpContent image = getResource(imageUrl);
                        if (image != null)
                        {
                            return image.getData();
                        }
                    }
                    return null;
                }
            }
        }

        return null;
    }

    @Override
    public String toString()
    {
        // Returns the theme name, which is null if none could be derived.
        return themeName;
    }

    /**
     * scans the custom.css for the declaration of the root rule to fill the css variables.
     *
     * @return Returns <b>true</b> if the a root rule is defined in the custom.css
     */
    public boolean hasRootRule() {
        if (hasNoLayout()) return false;
        final HttpContent data = getResource("custom.css");
        if (data != null) {
            try {
                try (BufferedReader c = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data.getData())))) {
                    String line;
                    while ((line = c.readLine()) != null) {
                        // Any line containing ":root" counts, wherever it appears in the file. A
                        // read error is logged and yields false.
                        if (line.contains(":root")) {
                            return true;
                        }
                    }
                }
            } catch (IOException e) {
                Logger.logStackTrace(e);
            }
        }
        return false;
    }

    /***
     * returns the icon referenced by the admin metatags template
     *
     * @return the icon content or null
     * @throws IOException
     *             if parsing fails
     */
    public byte[] getAdminMetatags() throws IOException
    {
        // Each step returns null when its input is missing. The icon's href is resolved as a
        // resource name inside the same layout.
        HttpContent c = getResource("template_metatags_admin.html");
        if (c == null) return null;
        String icon = parseIconLink(c.getData());
        if (icon == null) { return null; }
        HttpContent ico = getResource(icon);
        if (ico == null) return null;
        return ico.getData();
    }
}
