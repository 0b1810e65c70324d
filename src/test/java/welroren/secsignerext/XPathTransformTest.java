/*
 * Builds small XML trees in memory and evaluates XPath on them. It checks the enveloped-signature
 * transform and an XPath filter subtract, which both drop the Signature subtree, and predicates,
 * here() and arithmetic compiled through XPathFactory. It also checks a prefix bound on the XPath
 * element itself and PathExpression started from a context node.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import org.junit.jupiter.api.Test;

class XPathTransformTest {

	/**
	 * Namespace URI of XML signatures, bound to the dsig and s prefixes below.
	 */
	private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

	@Test
	void envelopedSignatureIsFilteredOutOfTheNodeSet() throws Exception {
		// <Doc><Data>payload</Data><dsig:Signature><dsig:SignatureValue>abc</..></..><Data>more</Data></Doc>
		XmlElement doc = new XmlElement(null, "Doc");
		XmlElement data = new XmlElement(null, "Data");
		TextNode payload = new TextNode("payload");
		data.appendChild(payload);
		doc.appendChild(data);
		XmlElement sig = new XmlElement("dsig", "Signature");
		sig.setNamespace("dsig", DSIG);
		XmlElement value = new XmlElement("dsig", "SignatureValue");
		value.appendChild(new TextNode("abc"));
		sig.appendChild(value);
		doc.appendChild(sig);
		XmlElement data2 = new XmlElement(null, "Data");
		data2.appendChild(new TextNode("more"));
		doc.appendChild(data2);
		// All eight nodes, including Doc itself: Doc, Data, payload, Signature, SignatureValue,
		// abc, the second Data and more.
		NodeSet all = doc.getDescendants();

		// dsig XPath transform, evaluated on each node
		NodeSet kept = new XPathTransform("not(ancestor-or-self::dsig:Signature)", "dsig")
				.apply(doc.getRootNode(), all, new Resolver());
		// Five remain, in document order: Doc, Data, payload, the second Data and more; Signature,
		// SignatureValue and abc are dropped.
		assertEquals(5, kept.size());
		assertSame(doc, kept.get(0));
		assertSame(payload, kept.get(2));
		assertEquals(false, kept.contains(value));

		// filter2 subtract with an absolute path gives the same set
		NodeSet filtered = new XPathFilter("subtract", "//dsig:Signature", Map.of("dsig", DSIG))
				.evaluate(doc.getRootNode(), all, new Resolver());
		assertEquals(kept.size(), filtered.size());
		assertEquals(false, filtered.contains(sig));

		// predicates, positions, operators through the parser
		NamespaceMap ns = new NamespaceMap();
		ns.put("dsig", DSIG);
		// The fourth argument is the node here() returns, SignatureValue, and the Signature
		// ancestor is found from it.
		EvalContext ctx = new EvalContext(payload, 1, 1, value, ns);
		NodeSet last = XPathFactory.compile("/Doc/Data[position() = last()]").evaluate(ctx).toNodeSet();
		assertSame(data2, last.get(0));
		assertSame(sig, XPathFactory.compile("here()/ancestor::dsig:Signature[1]").evaluate(ctx).toNodeSet().get(0));
		assertEquals("8", XPathFactory.compile("count(//node()) * 2 div 2 - count(/Doc/*) + 3").evaluate(ctx)
				.stringValue().toString());
	}

	@Test
	void prefixDeclaredOnTheXPathElementIsBound() throws Exception {
		XmlElement doc = new XmlElement(null, "Doc");
		XmlElement sig = new XmlElement("s", "Signature");
		sig.setNamespace("s", DSIG);
		doc.appendChild(sig);
		XmlElement transform = new XmlElement("ds", "Transform");
		XmlElement xpath = new XmlElement("ds", "XPath");
		xpath.setNamespace("s", DSIG);
		xpath.appendChild(new TextNode("not(ancestor-or-self::s:Signature)"));
		transform.appendChild(xpath);
		NodeSet kept = new XPathTransform(transform, "ds").apply(doc.getRootNode(), doc.getDescendants(), new Resolver());
		// Only Doc remains, so the s prefix declared on the XPath element was bound to the
		// signature namespace.
		assertEquals(1, kept.size());
		assertSame(doc, kept.get(0));
	}

	@Test
	void aPathWithChildrenRunsBelowTheRoot() throws Exception {
		// <a><b/><c><b/></c></a>
		XmlElement doc = new XmlElement(null, "a");
		XmlElement c = new XmlElement(null, "c");
		doc.appendChild(new XmlElement(null, "b"));
		doc.appendChild(c);
		c.appendChild(new XmlElement(null, "b"));
		EvalContext ctx = new EvalContext(c, 1, 1, null, new NamespaceMap());
		// With true, evaluation does not stay below c: both b elements of the tree are found, not
		// only the one under c.
		assertEquals(2, new PathExpression(XPathFactory.tryCompileNodeSet("b"), true).evaluate(ctx, new Resolver()).size());
		// With no step, the result counts five nodes: the root node, a, c and both b.
		assertEquals(5, new PathExpression(null, true).evaluate(ctx, new Resolver()).size());
	}
}
