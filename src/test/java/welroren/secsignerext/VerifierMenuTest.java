/*
 * Builds the verifier's step menu and checks its size, its four stacked components, the disabled
 * head and which step is shown bold. Then checks that DocumentPanel selects the first of several
 * documents and takes the MIME type from a document's name or its leading bytes.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;

/**
 * Builds the verifier's step menu and document view headless, as the wizard dialogs use them.
 */
public class VerifierMenuTest {

	@Test
	public void stepMenuStacksItemsAndMarksTheCurrentStep() {
		// Set before any component is created.
		System.setProperty("java.awt.headless", "true");
		final PropertyUtil settings = new PropertyUtil();
		// Only step 1's item height is overridden, and the later items keep 42.
		settings.setProperty("version2Height", "50");
		final VerifierModel model = new VerifierModel(
				new SignerResources(new DefaultStyleFactory(null, null), new MenuLayoutMetrics(settings)));
		final VersionMenuPanel menu = new VersionMenuPanel();
		menu.setModel(model);
		menu.buildLayout();

		assertEquals(206, menu.getWidth());
		assertEquals(450, menu.getHeight());
		assertEquals(4, menu.contentPanel.getComponentCount());
		// items stacked without gap: head 58, step 1 configured to 50
		assertEquals(58 + 50, menu.contentPanel.getComponent(2).getY());
		// menuBottom sums the head and the three step items: 58 + 50 + 42 + 42 = 192, while the
		// panel stays 450 high.
		assertEquals(58 + 50 + 42 + 42, menu.menuBottom);
		assertFalse(menu.contentPanel.getComponent(0).isEnabled());
		// the items read the catalog's texts of their codes
		assertEquals("2.Signatur prüfen", ((ArrowIcon) menu.contentPanel.getComponent(2)).getText());

		// showStep counts from zero after the head at component 0, so step 1 bolds component 2,
		// the item labelled 2., and leaves component 1 plain.
		menu.showStep(1);
		assertEquals(Font.BOLD, menu.contentPanel.getComponent(2).getFont().getStyle());
		assertEquals(Font.PLAIN, menu.contentPanel.getComponent(1).getFont().getStyle());
	}

	@Test
	public void documentViewTakesTheTypeOfTheSelectedDocument() throws Exception {
		System.setProperty("java.awt.headless", "true");
		final DocumentPanel panel = new DocumentPanel(new DefaultStyleFactory(null, null));
		panel.setDocuments(new HttpContent[] {
				new HttpContent("<html><body>Hallo</body></html>".getBytes(StandardCharsets.UTF_8), "info.html"),
				new HttpContent("Hallo".getBytes(StandardCharsets.UTF_8), "notiz") });
		// After setDocuments the first document is selected, and its .html name gives text/html.
		assertEquals(0, panel.getSelectedIndex());
		assertEquals("text/html", panel.getMimeType());
		// With no name, the type comes from the leading %PDF- bytes of the content.
		assertTrue(DocumentPanel.mimeTypeOf(new HttpContent("%PDF-1.4".getBytes(StandardCharsets.US_ASCII), null))
				.equals("application/pdf"));
	}
}
