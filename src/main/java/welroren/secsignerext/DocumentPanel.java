package welroren.secsignerext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Shows one or more documents, one tab each when there are several: a PDF in a PdfRendererPanel,
 * HTML and RTF in an editor pane of their type, anything else as plain text. The window the panel
 * stands in is told when the user switches documents, if it is a DocumentPanelListener.
 */
public class DocumentPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final StyleFactory factory;
	private final JTabbedPane tabs = new JTabbedPane();
	private HttpContent[] documents = new HttpContent[0];
	private String[] mimeTypes = new String[0];
	private JEditorPane[] editors = new JEditorPane[0];
	private boolean editable;

	public DocumentPanel(StyleFactory factory) {
		super(new BorderLayout());
		this.factory = factory;
		this.tabs.addChangeListener(e -> selectionChanged(this.tabs.getSelectedIndex()));
	}

	/**
	 * Replaces the shown documents; the first is selected.
	 */
	public void setDocuments(HttpContent[] docs) throws Exception {
		removeAll();
		this.tabs.removeAll();
		this.documents = null == docs ? new HttpContent[0] : docs;
		this.mimeTypes = new String[this.documents.length];
		this.editors = new JEditorPane[this.documents.length];
		final Component[] views = new Component[this.documents.length];
		for (int i = 0; i < this.documents.length; i++) {
			this.mimeTypes[i] = mimeTypeOf(this.documents[i]);
			views[i] = createView(i);
		}
		if (1 == views.length) {
			add(views[0], BorderLayout.CENTER);
		} else {
			for (int i = 0; i < views.length; i++) {
				final String name = this.documents[i].getFileName();
				this.tabs.addTab(null != name ? name : String.valueOf(i + 1), views[i]);
			}
			add(this.tabs, BorderLayout.CENTER);
		}
		revalidate();
		repaint();
		selectionChanged(0);
	}

	/** The MIME type of the selected document; "text/plain" when there is none. */
	public String getMimeType() {
		final int i = getSelectedIndex();
		return i < 0 ? "text/plain" : this.mimeTypes[i];
	}

	/** The index of the selected document; -1 when there is none. */
	public int getSelectedIndex() {
		if (0 == this.documents.length) {
			return -1;
		}
		return 1 == this.documents.length ? 0 : Math.max(0, this.tabs.getSelectedIndex());
	}

	/** Whether the text documents can be edited. */
	public void setEditable(boolean editable) {
		this.editable = editable;
		for (JEditorPane editor : this.editors) {
			if (null != editor) {
				editor.setEditable(editable);
			}
		}
	}

	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		if (null != this.tabs) {
			this.tabs.setBackground(bg);
		}
	}

	private Component createView(int i) throws Exception {
		final byte[] content = this.documents[i].getContent();
		if ("application/pdf".equals(this.mimeTypes[i])) {
			return new JScrollPane(new PdfRendererPanel(content));
		}
		final JEditorPane editor = new JEditorPane();
		editor.setContentType("text/plain".equals(this.mimeTypes[i]) ? "text/plain" : this.mimeTypes[i]);
		editor.setText(null == content ? "" : new String(content, charsetOf(this.documents[i])));
		editor.setCaretPosition(0);
		editor.setEditable(this.editable);
		if (null != this.factory && null != editor.getFont()) {
			editor.setFont(this.factory.deriveRegular(editor.getFont()));
		}
		this.editors[i] = editor;
		return new JScrollPane(editor);
	}

	private void selectionChanged(int index) {
		final Window w = SwingUtilities.getWindowAncestor(this);
		if (index >= 0 && w instanceof DocumentPanelListener) {
			((DocumentPanelListener) w).setSelectedIndex(index);
			((DocumentPanelListener) w).onIndexChanged(index);
		}
	}

	/**
	 * The document's MIME type, else one derived from its file name or its first bytes.
	 */
	static String mimeTypeOf(HttpContent doc) {
		final String type = doc.getMimeType();
		if (null != type && !type.isEmpty()) {
			final int semi = type.indexOf(';');
			return (semi < 0 ? type : type.substring(0, semi)).trim().toLowerCase();
		}
		final String name = null == doc.getFileName() ? "" : doc.getFileName().toLowerCase();
		final byte[] b = doc.getContent();
		if (name.endsWith(".pdf") || (null != b && b.length > 4 && b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F')) {
			return "application/pdf";
		}
		if (name.endsWith(".html") || name.endsWith(".htm")) {
			return "text/html";
		}
		if (name.endsWith(".rtf")) {
			return "text/rtf";
		}
		return "text/plain";
	}

	private static Charset charsetOf(HttpContent doc) {
		try {
			return null != doc.getCharset() ? Charset.forName(doc.getCharset()) : StandardCharsets.UTF_8;
		} catch (RuntimeException e) {
			return StandardCharsets.UTF_8;
		}
	}
}
