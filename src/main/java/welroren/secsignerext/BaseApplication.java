package welroren.secsignerext;

import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.SecureRandom;

import javax.swing.JFileChooser;

import welroren.common.PropertyUtil;

/**
 * Base of the desktop signer: its settings, the HTTPS settings and trust check of its downloads,
 * its resource JAR, its configuration folder and the dialogs it shows over its host's window.
 * {@link #init()} reads the settings, then calls {@link #loadResources()} and {@link #afterInit()}.
 */
public abstract class BaseApplication implements SettingsProvider {

	/** The name of the settings file in the configuration folder. */
	public static final String SETTINGS_FILE = "SecSigner.properties";

	/** The folder the application was installed to; null when it was not started from an installation. */
	protected String installPath;

	private MenuLayoutMetrics settings;
	private HttpClientConfig httpConfig;
	private TrustValidator trustManager;
	private ImageResources resources;
	private Window parentWindow;
	private final SignerDialogs dialogs = new SignerDialogs();

	/**
	 * Takes the folder of the JAR the application runs from as its installation folder.
	 */
	protected BaseApplication() {
		try {
			final File jar = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
			this.installPath = jar.isFile() ? jar.getParent() : null;
		} catch (Exception x) {
			Logger.error(x, "Cannot tell the folder the application runs from.");
		}
	}

	/**
	 * Reads the settings from the configuration folder, then loads the resources and finishes
	 * the subclass's start.
	 */
	public void init() throws ServiceException {
		final PropertyUtil props = new PropertyUtil();
		final File file = new File(getConfigDir(), SETTINGS_FILE);
		if (file.isFile()) {
			try (FileReader r = new FileReader(file)) {
				props.load(r);
				Logger.info("Settings read from " + file.getAbsolutePath());
			} catch (IOException x) {
				Logger.error(x, "Could not read the settings file " + file.getAbsolutePath());
			}
		}
		this.settings = new MenuLayoutMetrics(props);
		loadResources();
		afterInit();
	}

	/** Loads the resource JAR(s) with {@link #addResource(ImageResources)}. */
	protected abstract void loadResources() throws ServiceException;

	/** Called when settings and resources are loaded. */
	protected abstract void afterInit();

	public MenuLayoutMetrics getSettings() {
		return this.settings;
	}

	/** The TLS settings of the application's HTTPS downloads, created on first use. */
	public HttpClientConfig httpConfig() {
		if (null == this.httpConfig) {
			this.httpConfig = new HttpClientConfig(new SecureRandom());
		}
		return this.httpConfig;
	}

	/**
	 * The check of HTTPS server certificates against the trusted certificates of the resource
	 * JAR, created on first use.
	 */
	public TrustValidator trustManager() {
		if (null == this.trustManager) {
			this.trustManager = new CertPathBuilder(storage()).getSession();
		}
		return this.trustManager;
	}

	/** Adds a resource JAR; the last one added is the one the application reads from. */
	protected void addResource(ImageResources resource) {
		this.resources = resource;
	}

	/** The resource JAR. */
	public ImageResources storage() {
		return this.resources;
	}

	/** The host's window the application's dialogs are modal to; null for none. */
	public Window getParentWindow() {
		return this.parentWindow;
	}

	public void setParentWindow(Window parentWindow) {
		this.parentWindow = parentWindow;
	}

	/** Creates the message, question and wait dialogs. */
	public SignerDialogs dialogs() {
		return this.dialogs;
	}

	/** The text with the given id from the message catalog. */
	public String translate(int id) {
		return ErrorCatalog.getText(id);
	}

	/** The text with the given id from the message catalog, with the argument filled in. */
	public String formatTranslation(int id, String arg) {
		return ErrorCatalog.formatMessage(id, arg);
	}

	/**
	 * The root of the user's configuration: %APPDATA%\WelroRen\SecSigner on Windows, otherwise
	 * ~/.secsigner.
	 */
	public static File configRoot() {
		final String appData = System.getenv("APPDATA");
		if (null != appData && !appData.isEmpty()) {
			return new File(new File(appData, "WelroRen"), "SecSigner");
		}
		return new File(System.getProperty("user.home"), ".secsigner");
	}

	/** The folder of the settings, the user settings and the certificate stacks. */
	public String getConfigDir() {
		return configRoot().getAbsolutePath();
	}

	/**
	 * The Windows registry, through the native library in the installation folder; null on other
	 * systems or when the library cannot be loaded.
	 */
	public WinTools registry() {
		if (null == this.installPath || !System.getProperty("os.name").contains("Windows")) {
			return null;
		}
		final String libName = "64".equals(System.getProperty("sun.arch.data.model")) ? "secwintools64.dll" : "secwintools.dll";
		final String fileName = this.installPath + File.separator + libName;
		try {
			return new WinTools(fileName);
		} catch (Throwable x) {
			Logger.error("The WelroRen DLL for Windows registry access could not be loaded from " + fileName + ": " + x);
			return null;
		}
	}

	/**
	 * Asks the user where to save the data, proposing the given file name, and writes it there.
	 * Nothing is written when the user cancels.
	 *
	 * @param parent the window the file chooser is modal to; null for the host's window
	 */
	public void saveFile(byte[] data, Window parent, String fileName) throws IOException {
		final JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(new File(fileName));
		if (JFileChooser.APPROVE_OPTION != chooser.showSaveDialog(null == parent ? this.parentWindow : parent)) {
			return;
		}
		FileUtil.writeBytes(chooser.getSelectedFile(), data);
	}

	/** Releases what the application holds. */
	public void dispose() {
		this.resources = null;
		this.trustManager = null;
	}
}
