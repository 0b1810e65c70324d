package welroren.secsignerext;

/**
 * What the signer's panels are drawn with: the style factory for buttons and labels and the
 * layout metrics of the step menu.
 */
public class SignerResources {

	private final StyleFactory styleFactory;
	private final MenuLayoutMetrics menuLayoutMetrics;

	public SignerResources(StyleFactory styleFactory, MenuLayoutMetrics menuLayoutMetrics) {
		this.styleFactory = styleFactory;
		this.menuLayoutMetrics = menuLayoutMetrics;
	}

	public StyleFactory getStyleFactory() {
		return this.styleFactory;
	}

	public MenuLayoutMetrics getMenuLayoutMetrics() {
		return this.menuLayoutMetrics;
	}
}
