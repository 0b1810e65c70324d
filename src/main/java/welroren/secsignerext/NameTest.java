/*
 * Tests a node's name in one of three forms: "*" matches any node, "prefix:*" matches any node
 * whose namespace URI equals the one bound to the prefix, and a qualified name also compares the
 * local name. Namespace URIs come from the evaluation context for the test's prefix and from the
 * node for the node's own prefix.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Objects;

public class NameTest extends CompositeExpr {
  private PrefixExpr prefix;
  private QualifiedName name;
  
  public NameTest() {
    addStep(new XPathToken("*"));
  }
  
  public NameTest(PrefixExpr prefix) {
    this.prefix = prefix;
    addStep(prefix);
    addStep(new XPathToken(":"));
    addStep(new XPathToken("*"));
  }
  
  public NameTest(QualifiedName name) {
    this.name = name;
    addStep(name);
  }
  
  /**
   * A prefix wildcard ranks 3. A bare "*" and a qualified name both rank 1.
   */
  public int specificity() {
    if (null != this.prefix)
      return 3; 
    return 1;
  }
  
  public boolean matches(EvalContext context, NamedNode node) throws ParseException {
    // The context is required even for "*", which otherwise matches without using it.
    Objects.requireNonNull(context);
    if (null != this.name) {
      if (!matchesName(node, this.name.getPrefix(), context))
        return false; 
      return this.name.getLocalName().equals(node.getLocalName());
    } 
    if (null != this.prefix)
      return matchesName(node, this.prefix.getText(), context); 
    return true;
  }
  
  private static boolean matchesName(NamedNode node, String prefix, EvalContext context) throws ParseException {
    String nodePrefix = node.getPrefix();
    // A prefixed test never matches an unprefixed node, and an unprefixed test never matches a
    // prefixed one. When both sides lack a prefix, the test matches.
    if ((null == prefix) != (null == nodePrefix))
      return false; 
    if (null != prefix) {
      String uri = context.lookupNamespaceUri(prefix);
      if (null == uri)
        throw new ParseException("No name space URI defined in context of node test for prefix '" + prefix + "' of node '" + node.getLocalName() + "'", 0); 
      String nodeURI = node.getNamespaceUri(nodePrefix);
      if (null == nodeURI)
        throw new ParseException("No name space URI defined in node test for " + nodePrefix + " of node '" + node.getLocalName() + "'", 0); 
      // URIs are compared rather than prefixes, so "a:x" matches a node written "b:x" when a and b
      // resolve to the same URI.
      return uri.equals(nodeURI);
    } 
    return true;
  }
}
