package welroren.secsignerext;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * The desktop programs' standard look: buttons ("styles") of a given width in the dialog font, and
 * image labels ("formats") whose image comes from the theme archive or the resource base.
 */
public class DefaultStyleFactory implements StyleFactory {
	private static final int DEFAULT_SIZE = 12;
	private static final int BUTTON_HEIGHT = 20;
	private final ImageResources theme;
	private final URL resourceBase;

	/**
	 * @param theme the theme archive; may be null.
	 * @param resourceBase where images missing from the theme are looked up; may be null.
	 */
	public DefaultStyleFactory(ImageResources theme, URL resourceBase) {
		this.theme = theme;
		this.resourceBase = resourceBase;
	}

	@Override
	public ImageResources getTheme() {
		return theme;
	}

	@Override
	public Font deriveRegular(Font font) {
		return font.deriveFont(Font.PLAIN);
	}

	@Override
	public Font deriveBold(Font font) {
		return font.deriveFont(Font.BOLD);
	}

	@Override
	public Font deriveItalic(Font font) {
		return font.deriveFont(Font.ITALIC);
	}

	@Override
	public Font deriveBoldItalic(Font font) {
		return font.deriveFont(Font.BOLD | Font.ITALIC);
	}

	/**
	 * @param color the text colour as "#rrggbb"; null keeps the default.
	 * @param paint the background colour as "#rrggbb"; null keeps the default.
	 * @param size the button's width.
	 */
	@Override
	public ActionButton createTextStyle(String name, String color, String paint, int size) {
		final ActionButton b = createSizedStyle(name, size);
		if (null != color) {
			b.setForeground(Color.decode(color));
		}
		if (null != paint) {
			b.setBackground(Color.decode(paint));
			b.setOpaque(true);
		}
		return b;
	}

	@Override
	public ActionButton createSizedStyle(String name, int size) {
		final ActionButton b = button(Font.BOLD, 11, size);
		b.setText(name);
		return b;
	}

	@Override
	public ActionButton findStyle(int size) {
		return getButtonStyle(size);
	}

	@Override
	public ActionButton getHeadingStyle(int size) {
		return button(Font.BOLD, 14, size);
	}

	@Override
	public ActionButton getBodyStyle(int size) {
		return button(Font.PLAIN, DEFAULT_SIZE, size);
	}

	@Override
	public ActionButton getCaptionStyle(int size) {
		return button(Font.BOLD, DEFAULT_SIZE, size);
	}

	@Override
	public ActionButton getLabelStyle(int size) {
		return button(Font.PLAIN, 11, size);
	}

	@Override
	public ActionButton getButtonStyle(int size) {
		return button(Font.BOLD, 11, size);
	}

	private static ActionButton button(int fontStyle, int fontSize, int width) {
		final ActionButton b = new ActionButton();
		b.setFont(new Font("Dialog", fontStyle, fontSize));
		b.setSize(width, BUTTON_HEIGHT);
		b.setPreferredSize(new Dimension(width, BUTTON_HEIGHT));
		return b;
	}

	/**
	 * Gives the button its text and the width position, keeping its height.
	 */
	@Override
	public void applyStyle(ActionButton style, String text, int position) {
		style.setText(text);
		style.setActionCommand(text);
		style.setFont(new Font("Dialog", Font.BOLD, 11));
		style.setSize(position, BUTTON_HEIGHT);
		style.setPreferredSize(new Dimension(position, BUTTON_HEIGHT));
	}

	/**
	 * Shows text on the button with the first occurrence of search at or after position in color.
	 */
	@Override
	public void applyStyleToRange(String text, String search, ActionButton style, String color, int position) {
		final int at = null == search ? -1 : text.indexOf(search, Math.max(0, position));
		if (at < 0) {
			style.setText(text);
			return;
		}
		style.setText("<html>" + escape(text.substring(0, at)) + "<font color=\"" + color + "\">"
				+ escape(search) + "</font>" + escape(text.substring(at + search.length())) + "</html>");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Takes the button out of the page it was added to.
	 */
	@Override
	public void removeStyle(ActionButton style) {
		final Container parent = style.getParent();
		if (null != parent) {
			parent.remove(style);
			parent.repaint();
		}
	}

	@Override
	public void setStyleAlignment(ActionButton style, int alignment) {
		style.setHorizontalAlignment(alignment);
	}

	@Override
	public void setLabelText(JLabel label, String text) {
		label.setText(text);
		label.setToolTipText(text);
	}

	/**
	 * An image label: name is the image, color the image of the pressed state (a label has none, so
	 * it is not shown), paint the background colour (may be null), size the state (0 inactive, otherwise active),
	 * font the text shown without image, style and length the width and height.
	 */
	@Override
	public ArrowIcon createFormat(String name, String color, String paint, int size, String font, int style, int length) {
		final ArrowIcon label = createFormatSized(font, style, length);
		final ImageIcon image = image(name);
		if (null != image) {
			label.setIcon(image);
			label.setToolTipText(font);
			label.setText(null);
		}
		if (null != paint) {
			label.setOpaque(true);
			label.setBackground(Color.decode(paint));
		}
		label.setEnabled(size != 0);
		return label;
	}

	@Override
	public ArrowIcon createFormatAt(int size, String font, int style, int length) {
		final ArrowIcon label = createFormatSized(font, style, length);
		label.setFont(new Font("Dialog", Font.PLAIN, size));
		return label;
	}

	/**
	 * Shows text in the label with the first occurrence of search at or after position in bold.
	 */
	@Override
	public void applyFormat(ArrowIcon format, String text, String search, int position) {
		final int at = null == search ? -1 : text.indexOf(search, Math.max(0, position));
		if (at < 0) {
			format.setText(text);
			return;
		}
		format.setText("<html>" + escape(text.substring(0, at)) + "<b>" + escape(search) + "</b>"
				+ escape(text.substring(at + search.length())) + "</html>");
	}

	@Override
	public ArrowIcon createFormatSized(String font, int style, int length) {
		final ArrowIcon label = new ArrowIcon();
		label.setText(font);
		label.setFont(new Font("Dialog", Font.PLAIN, DEFAULT_SIZE));
		label.setSize(style, length);
		label.setPreferredSize(new Dimension(style, length));
		return label;
	}

	/**
	 * A label showing text in the font called font, size1 points, size2 pixels high.
	 */
	@Override
	public ArrowIcon createFormatPair(String font, String text, int size1, int size2) {
		final ArrowIcon label = new ArrowIcon();
		return deriveFormat(label, font, text, size1, size2);
	}

	@Override
	public ArrowIcon deriveFormat(ArrowIcon style, String font, String text, int size1, int size2) {
		style.setText(text);
		style.setFont(new Font(null == font ? "Dialog" : font, Font.PLAIN, size1));
		style.setPreferredSize(new Dimension(style.getPreferredSize().width, size2));
		return style;
	}

	/**
	 * A label showing even and, below it, odd; space pixels between their lines, style the font
	 * style and length the font size.
	 */
	@Override
	public ArrowIcon createFormatFull(String even, String odd, int space, int style, int length) {
		return deriveFormatFull(new ArrowIcon(), even, odd, space, style, length);
	}

	@Override
	public ArrowIcon deriveFormatFull(ArrowIcon style, String even, String odd, int space, int style2, int length) {
		style.setFont(new Font("Dialog", style2, length));
		style.setText("<html>" + escape(null == even ? "" : even) + "<div style=\"margin-top:" + space + "px\">"
				+ escape(null == odd ? "" : odd) + "</div></html>");
		return style;
	}

	@Override
	public int getDefaultSize() {
		return DEFAULT_SIZE;
	}

	/**
	 * @return the image from the theme, else from the resource base; null if neither has it.
	 */
	private ImageIcon image(String path) {
		if (null == path) {
			return null;
		}
		if (null != theme) {
			final HttpContent c = theme.getEntry(path);
			if (null != c) {
				return new ImageIcon(c.getData());
			}
		}
		return ActionButton.loadIcon(resourceBase, path);
	}
}
