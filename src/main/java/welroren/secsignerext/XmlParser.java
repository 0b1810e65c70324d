package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML documents into trees of {@link XmlElement}. Namespace declarations become declared
 * namespaces of their element, other attributes attributes, character data text nodes; comments
 * and processing instructions are dropped. Documents with a DOCTYPE are refused, so no external
 * entity is ever read.
 */
public final class XmlParser {

	private XmlParser() {
	}

	/** Parses the document and returns its root element; whitespace between elements is kept. */
	public static XmlElement parse(byte[] document) throws ParseException {
		return parse(document, null, true);
	}

	/**
	 * Parses the document and returns its root element.
	 * @param contentType the MIME type the document came with, whose charset parameter applies when
	 *        the document declares no encoding itself; null if unknown.
	 * @param keepWhitespace whether text that is only whitespace (e.g. indentation) is kept.
	 */
	public static XmlElement parse(byte[] document, String contentType, boolean keepWhitespace) throws ParseException {
		if (null == document) throw new ParseException("No XML document given", 0);
		TreeBuilder builder = new TreeBuilder(keepWhitespace);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXParser parser = factory.newSAXParser();
			InputSource source = new InputSource(new ByteArrayInputStream(document));
			String charset = charsetOf(contentType);
			if (null != charset && !declaresEncoding(document)) source.setEncoding(charset);
			parser.parse(source, builder);
		} catch (SAXException | IOException | ParserConfigurationException e) {
			ParseException pe = new ParseException("Cannot parse the XML document: " + e.getMessage(), 0);
			pe.initCause(e);
			throw pe;
		}
		return builder.root;
	}

	private static String charsetOf(String contentType) {
		if (null == contentType) return null;
		for (String part : contentType.split(";")) {
			String p = part.trim();
			if (p.toLowerCase().startsWith("charset=")) return p.substring(8).replace("\"", "").trim();
		}
		return null;
	}

	private static boolean declaresEncoding(byte[] document) {
		String head = new String(document, 0, Math.min(document.length, 100), java.nio.charset.StandardCharsets.ISO_8859_1);
		return head.startsWith("<?xml") && head.substring(0, Math.max(0, head.indexOf("?>"))).contains("encoding");
	}

	/** Builds the element tree from the parser's events. */
	private static final class TreeBuilder extends DefaultHandler {
		private final boolean keepWhitespace;
		private final Deque<XmlElement> open = new ArrayDeque<>();
		private final StringBuilder text = new StringBuilder();
		private XmlElement root;

		TreeBuilder(boolean keepWhitespace) {
			this.keepWhitespace = keepWhitespace;
		}

		private void flushText() {
			if (text.length() > 0 && !open.isEmpty() && (keepWhitespace || !text.toString().isBlank())) {
				open.peek().addChild(new TextNode(text.toString(), true));
			}
			text.setLength(0);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			flushText();
			int colon = qName.indexOf(':');
			XmlElement element = colon < 0 ? new XmlElement(null, qName) : new XmlElement(qName.substring(0, colon), qName.substring(colon + 1));
			for (int i = 0; i < attributes.getLength(); i++) {
				String name = attributes.getQName(i);
				if ("xmlns".equals(name)) {
					element.declareNamespace(null, attributes.getValue(i));
				} else if (name.startsWith("xmlns:")) {
					element.declareNamespace(name.substring(6), attributes.getValue(i));
				} else {
					element.setAttribute(name, attributes.getValue(i));
				}
			}
			if (open.isEmpty()) {
				root = element;
			} else {
				open.peek().addChild(element);
			}
			open.push(element);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			flushText();
			open.pop();
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}
	}
}
