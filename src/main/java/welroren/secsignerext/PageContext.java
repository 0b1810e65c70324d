package welroren.secsignerext;

import java.net.URL;
import java.util.Properties;

import welroren.bo.Org;
import welroren.secpki.bo.SecPKIAdmin;

/**
 * What the pages of the administration console read from their console: the Mandant worked on,
 * the logged-in administrator, where images come from and how tables are laid out.
 */
public interface PageContext {

	/** The console environment; the console itself. */
	PageContext getEnvironment();

	/** The Mandant (organisation) the pages show and change. */
	Org getMandant();

	/** The administrator logged in to the console. */
	SecPKIAdmin getCurrentUser();

	/** The URL the image paths of buttons and icons ("gfx/...") are resolved against. */
	URL getResourceBase();

	/** The images of the console's theme archive; null if none is loaded. */
	ImageResources getImageResources();

	/** Column settings of the console's tables ("&lt;Class&gt;.columns"). */
	Properties getTableSettings();

	/** Styles the console's buttons and labels. */
	StyleFactory getStyleFactory();
}
