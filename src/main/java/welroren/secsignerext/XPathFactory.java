/*
 * Turns XPath text into a tree of Evaluable nodes and evaluates that tree. Each public compile
 * method goes through parse, which tokenizes the whole string, runs a recursive-descent parser
 * with one method per precedence level from orExpr down to primaryExpr, and rejects leftover
 * tokens. Every tree node registers its children with addStep, and at evaluation all nodes share
 * one EvalContext. Path, applyPredicate and the steps change the context's node, position and size
 * and restore them in finally blocks. Node sets from unions, filters and path steps are merged
 * without duplicates and then sorted into document order.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The XPath 1.0 parser of the signature transforms. It reads location paths with all axes but attribute and
 * namespace, name and node type tests, predicates, the operators or, and, =, !=, &lt;, &lt;=, &gt;, &gt;=, +, -, *,
 * div, mod, |, unary minus, literals, numbers and the functions here(), not, true, false, boolean, count,
 * position, last, local-name, namespace-uri, name and string.
 * The document root ("/") is the WrappedNode that XmlNode.getRootNode returns; its only child is the topmost
 * element.
 */
public final class XPathFactory {

    /**
     * axisCode returns the index plus one, e.g. "child" gives 4 and "self" gives 13; Step compares
     * these codes with the XmlNode axis constants.
     */
    private static final String[] AXES = {"ancestor", "ancestor-or-self", "attribute", "child", "descendant",
            "descendant-or-self", "following", "following-sibling", "namespace", "parent", "preceding",
            "preceding-sibling", "self"};

    /**
     * Parser state for one expression: pos is the index of the next unread token, moved by accept
     * and directly by step and primaryExpr.
     */
    private final List<String> tokens;
    private final String source;
    private int pos;

    private XPathFactory(String source) throws ParseException {
        this.source = source;
        // The whole string is tokenized up front, so a lexical error such as an unterminated
        // literal is reported before any parsing starts.
        this.tokens = tokenize(source);
    }

    /** Compiles an expression of any result type. */
    public static XPathExpression compile(String xpath) throws ParseException {
        return new XPathExpression(xpath, parse(xpath));
    }

    /** Compiles an absolute location path ("/..." or "//..."); it is evaluated from the document root. */
    public static NodeSetExpr compileAbsolute(String xpath) throws ParseException {
        Evaluable expr = parse(xpath);
        // Only a Path with its absolute flag set is accepted; a union such as "/a | /b" is
        // rejected even though each side is absolute.
        if (!(expr instanceof Path) || !((Path) expr).absolute) {
            throw new ParseException("Not an absolute location path: " + xpath, 0);
        }
        return new PathExpression(new NodeSetAdapter(expr), false);
    }

    /** Compiles the expression when it yields a node set (a path or a union of paths), else returns null. */
    public static NodeSetExpr tryCompileNodeSet(String xpath) throws ParseException {
        Evaluable expr = parse(xpath);
        // Filter results such as "(/a)[1]" and all non-node-set expressions give null.
        if (expr instanceof Path || expr instanceof Union) {
            return new NodeSetAdapter(expr);
        }
        return null;
    }

    private static Evaluable parse(String xpath) throws ParseException {
        if (null == xpath) {
            throw new ParseException("No XPath expression", 0);
        }
        XPathFactory parser = new XPathFactory(xpath);
        Evaluable expr = parser.orExpr();
        // Tokens left after a full expression mean trailing text, e.g. "a b" parses "a" and then
        // fails on 'b'.
        if (parser.pos < parser.tokens.size()) {
            throw parser.error("Unexpected token '" + parser.peek(0) + "'");
        }
        return expr;
    }

    // ------------------------------------------------------------------ lexer

    /** Splits into names, numbers, operators and literals; a literal keeps its opening quote as marker. */
    private static List<String> tokenize(String s) throws ParseException {
        List<String> result = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '\'') {
                // A literal runs to the next quote of the same kind, with no escape; the token
                // keeps the opening quote but not the closing one, e.g. 'abc' becomes the token
                // 'abc.
                int end = s.indexOf(c, i + 1);
                if (end < 0) {
                    throw new ParseException("Unterminated literal in XPath " + s, i);
                }
                result.add(s.substring(i, end));
                i = end + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                int start = i;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                result.add(s.substring(start, i));
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                // Names take letters, digits, '_', '-' and '.', so "x-1" is one name, not a
                // subtraction; keywords such as "or", "and", "div" and "mod" also come out as
                // names and are matched by their text in the parser.
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_-.".indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                result.add(s.substring(start, i));
            } else {
                // Two-character operators are tried first so that "//" or "<=" is not split into
                // two one-character tokens.
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (two.equals("//") || two.equals("::") || two.equals("..") || two.equals("!=") || two.equals("<=")
                        || two.equals(">=")) {
                    result.add(two);
                    i += 2;
                } else if ("/:()[]@,|+-=<>*.$".indexOf(c) >= 0) {
                    result.add(String.valueOf(c));
                    i++;
                } else {
                    // Any other character, e.g. '#', stops tokenizing with its character offset.
                    throw new ParseException("Illegal character '" + c + "' in XPath " + s, i);
                }
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ parser

    private String peek(int ahead) {
        // Gives null past the end, which accept and isName treat as no match.
        return pos + ahead < tokens.size() ? tokens.get(pos + ahead) : null;
    }

    private boolean accept(String token) {
        if (token.equals(peek(0))) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) throws ParseException {
        if (!accept(token)) {
            throw error("'" + token + "' expected");
        }
    }

    private ParseException error(String message) {
        // The offset reported is the token index pos, not a character offset.
        return new ParseException(message + " in XPath \"" + source + "\"", pos);
    }

    private static boolean isName(String token) {
        // Literal tokens begin with a quote and number tokens with a digit or dot, so neither is
        // taken for a name.
        return null != token && (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_');
    }

    /**
     * These names count as node-type tests only when "(" follows; pathExpr and step check that.
     */
    private static boolean isNodeType(String name) {
        return "node".equals(name) || "text".equals(name) || "comment".equals(name)
                || "processing-instruction".equals(name);
    }

    private Evaluable orExpr() throws ParseException {
        Evaluable left = andExpr();
        // Each level loops, so operators of one level group to the left: "a or b or c" becomes
        // Binary(13, Binary(13, a, b), c); 13 is or and 12 is and.
        while (accept("or")) {
            left = new Binary(13, left, andExpr());
        }
        return left;
    }

    private Evaluable andExpr() throws ParseException {
        Evaluable left = equalityExpr();
        while (accept("and")) {
            left = new Binary(12, left, equalityExpr());
        }
        return left;
    }

    private Evaluable equalityExpr() throws ParseException {
        Evaluable left = relationalExpr();
        while (true) {
            // Operator codes 9 for "=" and 10 for "!=".
            if (accept("=")) {
                left = new Binary(9, left, relationalExpr());
            } else if (accept("!=")) {
                left = new Binary(10, left, relationalExpr());
            } else {
                return left;
            }
        }
    }

    private Evaluable relationalExpr() throws ParseException {
        Evaluable left = additiveExpr();
        while (true) {
            // Operator codes 0 to 3 for "<", ">", "<=", ">="; "<=" arrives as one token, so
            // accept("<") never takes its first character.
            if (accept("<")) {
                left = new Binary(0, left, additiveExpr());
            } else if (accept(">")) {
                left = new Binary(1, left, additiveExpr());
            } else if (accept("<=")) {
                left = new Binary(2, left, additiveExpr());
            } else if (accept(">=")) {
                left = new Binary(3, left, additiveExpr());
            } else {
                return left;
            }
        }
    }

    private Evaluable additiveExpr() throws ParseException {
        Evaluable left = multiplicativeExpr();
        while (true) {
            // Codes 7 for plus and 8 for minus; because of the name tokenizing, "x-1" needs spaces
            // to be read as a subtraction.
            if (accept("+")) {
                left = new Binary(7, left, multiplicativeExpr());
            } else if (accept("-")) {
                left = new Binary(8, left, multiplicativeExpr());
            } else {
                return left;
            }
        }
    }

    /** Operator codes as in OperatorExpr: 11 "*", 14 "mod", 15 "div". */
    private Evaluable multiplicativeExpr() throws ParseException {
        // The first operand is wrapped into a MultiplicativeExpr chain only when an operator
        // follows, and the chain grows left to right: "a * b div c" gives ((a * b) div c).
        Evaluable first = unaryExpr();
        MultiplicativeExpr chain = null;
        while (true) {
            int operator;
            if (accept("*")) {
                operator = 11;
            } else if (accept("mod")) {
                operator = 14;
            } else if (accept("div")) {
                operator = 15;
            } else {
                break;
            }
            if (null == chain) {
                chain = new MultiplicativeExpr(first);
            }
            chain = new MultiplicativeExpr(chain, unaryExpr(), operator);
        }
        // Without any operator the operand is returned as it is, with no wrapper.
        return null == chain ? first : new Multiplicative(chain);
    }

    private Evaluable unaryExpr() throws ParseException {
        // Unary minus recurses, so "--1" negates twice; union binds tighter, so "-a | b" negates
        // the whole union.
        if (accept("-")) {
            return new Negation(unaryExpr());
        }
        Evaluable left = pathExpr();
        while (accept("|")) {
            left = new Union(left, pathExpr());
        }
        return left;
    }

    private Evaluable pathExpr() throws ParseException {
        String t = peek(0);
        if (null == t) {
            throw error("Expression expected");
        }
        // A primary starts with "(", a literal, "$", a number (also ".5"), or is a function call:
        // a name before "(" that is not a node type; anything else, including "." and "..", starts
        // a location path.
        boolean primary = t.equals("(") || t.charAt(0) == '"' || t.charAt(0) == '\'' || t.equals("$")
                || Character.isDigit(t.charAt(0)) || (t.charAt(0) == '.' && t.length() > 1 && !t.equals(".."))
                || (isName(t) && "(".equals(peek(1)) && !isNodeType(t));
        if (!primary) {
            Path path = new Path(null);
            if (accept("/")) {
                path.absolute = true;
                String next = peek(0);
                // A "/" that cannot be followed by a step, e.g. at the end of "/", is the root
                // alone: a path with no steps.
                if (null == next || !(isName(next) || next.equals("*") || next.equals("@") || next.equals(".")
                        || next.equals(".."))) {
                    return path;
                }
            } else if (accept("//")) {
                path.absolute = true;
                // "//x" becomes the root, then descendant-or-self::node(), then the step x.
                path.steps.add(Step.descendantOrSelf());
            }
            relativePath(path);
            return path;
        }
        Evaluable filter = primaryExpr();
        List<Evaluable> predicates = predicates();
        if (!predicates.isEmpty()) {
            filter = new Filter(filter, predicates);
        }
        // A primary with no following "/" or "//" stays a filter expression; otherwise it becomes
        // the start of a Path.
        if (!"/".equals(peek(0)) && !"//".equals(peek(0))) {
            return filter;
        }
        Path path = new Path(filter);
        if (accept("//")) {
            path.steps.add(Step.descendantOrSelf());
        } else {
            expect("/");
        }
        relativePath(path);
        return path;
    }

    private void relativePath(Path path) throws ParseException {
        // A relative path has at least one step; "a//b" inserts descendant-or-self::node() between
        // a and b.
        path.steps.add(step());
        while (true) {
            if (accept("/")) {
                path.steps.add(step());
            } else if (accept("//")) {
                path.steps.add(Step.descendantOrSelf());
                path.steps.add(step());
            } else {
                return;
            }
        }
    }

    private Step step() throws ParseException {
        // "." and ".." are short for self::node() and parent::node(), which take no predicates
        // here.
        if (accept(".")) {
            return new Step(XmlNode.SELF, null, "node", new ArrayList<>());
        }
        if (accept("..")) {
            return new Step(XmlNode.PARENT, null, "node", new ArrayList<>());
        }
        int axis = XmlNode.CHILD;
        if (accept("@")) {
            axis = XmlNode.ATTRIBUTE;
        } else if (isName(peek(0)) && "::".equals(peek(1))) {
            axis = axisCode(peek(0));
            pos += 2;
        }
        String t = peek(0);
        // A bare "*" gives a NameTest without a name, matching any element on the axis.
        if (accept("*")) {
            return new Step(axis, new NameTest(), null, predicates());
        }
        if (!isName(t)) {
            throw error("Node test expected");
        }
        pos++;
        // The "(" is skipped and ")" must follow at once, so a node-type test takes no argument:
        // "processing-instruction('x')" fails.
        if (isNodeType(t) && "(".equals(peek(0))) {
            pos++;
            expect(")");
            return new Step(axis, null, t, predicates());
        }
        NameTest test;
        // Names never contain ':', so a prefix arrives as its own token: "p:*" becomes a prefix
        // test, "p:a" a qualified name, and a name without ':' gets a null prefix.
        if (accept(":")) {
            if (accept("*")) {
                PrefixExpr prefix = new PrefixExpr();
                prefix.addStep(new XPathToken(t));
                test = new NameTest(prefix);
            } else if (isName(peek(0))) {
                test = new NameTest(new QualifiedName(t, tokens.get(pos++)));
            } else {
                throw error("Local name expected");
            }
        } else {
            test = new NameTest(new QualifiedName(null, t));
        }
        return new Step(axis, test, null, predicates());
    }

    private int axisCode(String name) throws ParseException {
        for (int i = 0; i < AXES.length; i++) {
            if (AXES[i].equals(name)) {
                return i + 1;
            }
        }
        throw error("Unknown axis " + name);
    }

    private List<Evaluable> predicates() throws ParseException {
        List<Evaluable> result = new ArrayList<>();
        // Each "[...]" holds a full expression; several predicates are kept in order and applied
        // one after another.
        while (accept("[")) {
            result.add(orExpr());
            expect("]");
        }
        return result;
    }

    private Evaluable primaryExpr() throws ParseException {
        // Reached only after pathExpr found a primary token, so a token exists at pos.
        String t = tokens.get(pos++);
        if (t.equals("(")) {
            Evaluable inner = orExpr();
            expect(")");
            return inner;
        }
        if (t.charAt(0) == '"' || t.charAt(0) == '\'') {
            // Dropping the first character removes the quote kept by tokenize, leaving the
            // literal's content; the same text is registered as the token.
            return new Constant(new StringValue(t.substring(1)), t.substring(1));
        }
        if (t.equals("$")) {
            throw error("Variable references are not supported");
        }
        // ".5" parses to 0.5, while a multi-dot token such as "1.2.3" makes parseDouble throw and
        // is reported as an illegal number.
        if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.') {
            try {
                return new Constant(new NumberValue(Double.parseDouble(t)), t);
            } catch (NumberFormatException e) {
                throw error("Illegal number " + t);
            }
        }
        // Any other token here is a function name; its name is only checked at evaluation, so an
        // unknown function compiles and fails when run.
        expect("(");
        List<Evaluable> args = new ArrayList<>();
        if (!accept(")")) {
            do {
                args.add(orExpr());
            } while (accept(","));
            expect(")");
        }
        return new FunctionCall(t, args);
    }

    // ------------------------------------------------------------------ evaluation helpers

    /** The XPath string value of a node. */
    private static String stringOf(XmlNode node) throws ParseException {
        // The document root takes the string value of the top element it wraps; nodes that are not
        // NodeBase fall back to toString.
        if (node instanceof WrappedNode) {
            return ((WrappedNode) node).getNode().getStringValue();
        }
        return node instanceof NodeBase ? ((NodeBase) node).getStringValue() : node.toString();
    }

    /** XPath 1.0 comparison; a node set compares true when any of its nodes does. */
    private static BooleanValue compare(XValue left, XValue right, int operator) throws ParseException {
        // With no node set on either side, the plain XValue comparison applies.
        if (!(left instanceof NodeSet) && !(right instanceof NodeSet)) {
            return XValue.compare(left, right, operator);
        }
        // Against a boolean, both operands are turned into booleans with booleanValue before
        // comparing.
        if (left instanceof BooleanValue || right instanceof BooleanValue) {
            return XValue.compare(left.booleanValue(), right.booleanValue(), operator);
        }
        // Two node sets compare true when any pair of their nodes' string values does, so the cost
        // is the product of both sizes.
        if (left instanceof NodeSet && right instanceof NodeSet) {
            for (XmlNode l : (NodeSet) left) {
                for (XmlNode r : (NodeSet) right) {
                    if (XValue.compare(new StringValue(stringOf(l)), new StringValue(stringOf(r)), operator).value) {
                        return new BooleanValue(true);
                    }
                }
            }
            return new BooleanValue(false);
        }
        // With one node set and a string or number, each node's string value is compared with the
        // other operand, keeping the operands on their sides so that "<" keeps its direction.
        boolean setLeft = left instanceof NodeSet;
        for (XmlNode node : (NodeSet) (setLeft ? left : right)) {
            XValue value = new StringValue(stringOf(node));
            if ((setLeft ? XValue.compare(value, right, operator) : XValue.compare(left, value, operator)).value) {
                return new BooleanValue(true);
            }
        }
        return new BooleanValue(false);
    }

    /** The nodes in document order; the document root comes first. */
    private static NodeSet inDocumentOrder(Set<XmlNode> nodes) {
        List<XmlNode> list = new ArrayList<>(nodes);
        // Sorting happens only for two or more nodes whose first is a NodeBase; otherwise the
        // nodes keep their insertion order.
        if (list.size() > 1 && list.get(0) instanceof NodeBase) {
            Map<XmlNode, Integer> order = new IdentityHashMap<>();
            for (NodeBase n : ((NodeBase) list.get(0)).root().subtree()) {
                order.put(n, order.size());
            }
            int last = order.size();
            // A WrappedNode missing from the map gets -1 and sorts first as the document root;
            // other unknown nodes get the count and sort last; the sort is stable, so ties keep
            // insertion order.
            list.sort((a, b) -> Integer.compare(order.getOrDefault(a, a instanceof WrappedNode ? -1 : last),
                    order.getOrDefault(b, b instanceof WrappedNode ? -1 : last)));
        }
        NodeSet result = new NodeSet();
        for (XmlNode n : list) {
            result.addNode(n);
        }
        return result;
    }

    // ------------------------------------------------------------------ syntax tree

    /** Gives a node-set valued expression the NodeSetExpr form XPathFilter and PathExpression use. */
    private static final class NodeSetAdapter extends NodeSetExpr {
        private final Evaluable expr;

        NodeSetAdapter(Evaluable expr) {
            this.expr = expr;
            addStep(expr);
        }

        @Override
        public int arity() {
            // A path reports its number of steps, any other expression 1.
            return expr instanceof Path ? ((Path) expr).steps.size() : 1;
        }

        @Override
        public NodeSet evaluate(EvalContext context, Resolver resolver) throws ParseException {
            return expr.evaluate(context).toNodeSet();
        }
    }

    private static final class Constant extends Evaluable {
        private final XValue value;

        Constant(XValue value, String text) {
            this.value = value;
            addStep(new XPathToken(text));
        }

        @Override
        public XValue evaluate(EvalContext context) {
            return value;
        }
    }

    /** or, and, comparisons, + and - with the operator codes of OperatorExpr. */
    private static final class Binary extends Evaluable {
        private final int operator;
        private final Evaluable left;
        private final Evaluable right;

        Binary(int operator, Evaluable left, Evaluable right) {
            this.operator = operator;
            this.left = left;
            this.right = right;
            addStep(left);
            addStep(right);
        }

        @Override
        public XValue evaluate(EvalContext context) throws ParseException {
            XValue l = left.evaluate(context);
            switch (operator) {
            case 13:
                // or and and only evaluate the right side when the left does not decide, so
                // "true() or here()" does not throw even without a here node.
                return l.booleanValue().value ? new BooleanValue(true) : right.evaluate(context).booleanValue();
            case 12:
                return !l.booleanValue().value ? new BooleanValue(false) : right.evaluate(context).booleanValue();
            case 7:
                // Plus and minus convert both operands with numberValue.
                return new NumberValue(l.numberValue().value + right.evaluate(context).numberValue().value);
            case 8:
                return new NumberValue(l.numberValue().value - right.evaluate(context).numberValue().value);
            default:
                // The remaining codes, 0 to 3, 9 and 10, are comparisons.
                return compare(l, right.evaluate(context), operator);
            }
        }
    }

    private static final class Multiplicative extends Evaluable {
        private final MultiplicativeExpr expr;

        Multiplicative(MultiplicativeExpr expr) {
            this.expr = expr;
            addStep(expr);
        }

        @Override
        public XValue evaluate(EvalContext context) throws ParseException {
            return expr.evaluate(context);
        }
    }

    private static final class Negation extends Evaluable {
        private final Evaluable operand;

        Negation(Evaluable operand) {
            this.operand = operand;
            addStep(operand);
        }

        @Override
        public XValue evaluate(EvalContext context) throws ParseException {
            return new NumberValue(-operand.evaluate(context).numberValue().value);
        }
    }

    private static final class Union extends Evaluable {
        private final Evaluable left;
        private final Evaluable right;

        Union(Evaluable left, Evaluable right) {
            this.left = left;
            this.right = right;
            addStep(left);
            addStep(right);
        }

        @Override
        public XValue evaluate(EvalContext context) throws ParseException {
            // The left side's nodes come first and duplicates are dropped, before the union is put
            // in document order.
            Set<XmlNode> nodes = new LinkedHashSet<>();
            for (XmlNode n : left.evaluate(context).toNodeSet()) {
                nodes.add(n);
            }
            for (XmlNode n : right.evaluate(context).toNodeSet()) {
                nodes.add(n);
            }
            return inDocumentOrder(nodes);
        }
    }

    /** Keeps the nodes of a list for which the predicate holds (a number predicate compares the position). */
    private static List<XmlNode> applyPredicate(EvalContext context, List<XmlNode> nodes, Evaluable predicate)
            throws ParseException {
        // The caller's node, position and size are saved and put back in finally, even when a
        // predicate throws, since the context is shared with the enclosing expression.
        XmlNode node = context.getNode();
        int position = context.getPosition();
        int size = context.getSize();
        List<XmlNode> result = new ArrayList<>();
        try {
            for (int i = 0; i < nodes.size(); i++) {
                context.setNode(nodes.get(i));
                context.setPosition(i + 1);
                // Size is the length of the list entering this predicate, so in "a[2][1]" the
                // second predicate sees only the node left by the first.
                context.setSize(nodes.size());
                XValue v = predicate.evaluate(context);
                // A number predicate keeps a node when the number equals its 1-based position,
                // e.g. "[2]" keeps the second; any other value is taken as a boolean.
                if (v instanceof NumberValue ? ((NumberValue) v).value == i + 1 : v.booleanValue().value) {
                    result.add(nodes.get(i));
                }
            }
        } finally {
            context.setNode(node);
            context.setPosition(position);
            context.setSize(size);
        }
        return result;
    }

    private static final class Filter extends Evaluable {
        private final Evaluable primary;
        private final List<Evaluable> predicates;

        Filter(Evaluable primary, List<Evaluable> predicates) {
            this.primary = primary;
            this.predicates = predicates;
            addStep(primary);
            predicates.forEach(this::addStep);
        }

        @Override
        public XValue evaluate(EvalContext context) throws ParseException {
            List<XmlNode> nodes = new ArrayList<>();
            // The primary's nodes pass through each predicate in turn, then duplicates are dropped
            // and document order restored.
            for (XmlNode n : primary.evaluate(context).toNodeSet()) {
                nodes.add(n);
            }
            for (Evaluable predicate : predicates) {
                nodes = applyPredicate(context, nodes, predicate);
            }
            return inDocumentOrder(new LinkedHashSet<>(nodes));
        }
    }

    /** One location step: axis, name test or node type, predicates. */
    private static final class Step extends Evaluable {
        private final int axis;
        private final NameTest nameTest;
        private final String nodeType;
        private final List<Evaluable> predicates;

        Step(int axis, NameTest nameTest, String nodeType, List<Evaluable> predicates) {
            this.axis = axis;
            this.nameTest = nameTest;
            this.nodeType = nodeType;
            this.predicates = predicates;
            // A step with only a node type registers a token such as "node()".
            addStep(null != nameTest ? nameTest : new XPathToken(nodeType + "()"));
            predicates.forEach(this::addStep);
        }

        static Step descendantOrSelf() {
            // The descendant-or-self::node() step that "//" stands for.
            return new Step(XmlNode.DESCENDANT_OR_SELF, null, "node", new ArrayList<>());
        }

        @Override
        public XValue evaluate(EvalContext context) throws ParseException {
            List<XmlNode> nodes = new ArrayList<>();
            // The candidates keep the axis order: first the node test filters them, then each
            // predicate in turn.
            for (XmlNode n : axisNodes(context.getNode())) {
                if (matches(context, n)) {
                    nodes.add(n);
                }
            }
            for (Evaluable predicate : predicates) {
                nodes = applyPredicate(context, nodes, predicate);
            }
            NodeSet result = new NodeSet();
            nodes.forEach(result::addNode);
            return result;
        }

        /** The axis from the node; the document root's only child is the topmost element. */
        private NodeSet axisNodes(XmlNode node) throws ParseException {
            // Ordinary nodes supply their own axis; only the document root wrapper is handled
            // here.
            if (!(node instanceof WrappedNode)) {
                return node.getNodesOnAxis(axis);
            }
            XmlElement top = ((WrappedNode) node).getNode();
            NodeSet result = new NodeSet();
            switch (axis) {
            case XmlNode.SELF:
            case XmlNode.ANCESTOR_OR_SELF:
                result.addNode(node);
                break;
            case XmlNode.DESCENDANT_OR_SELF:
                result.addNode(node);
                result.addNodes(top.getDescendants());
                break;
            case XmlNode.DESCENDANT:
                result.addNodes(top.getDescendants());
                break;
            case XmlNode.CHILD:
                // The root's only child is the top element; axes not listed, such as parent or
                // following, give an empty set from the root.
                result.addNode(top);
                break;
            default:
                break;
            }
            return result;
        }

        private boolean matches(EvalContext context, XmlNode node) throws ParseException {
            if (null != nameTest) {
                // With a name test only XmlElement nodes can match.
                return node instanceof XmlElement && nameTest.matches(context, (NamedNode) node);
            }
            // "text" needs a TextNode, while "comment" and "processing-instruction" fall to the
            // default and match nothing.
            switch (nodeType) {
            case "node":
                return true;
            case "text":
                return node instanceof TextNode;
            default:
                return false;
            }
        }
    }

    /** A location path: an optional start (filter expression or the document root) and its steps. */
    private static final class Path extends Evaluable {
        private final Evaluable start;
        private final List<Step> steps = new ArrayList<>();
        private boolean absolute;

        Path(Evaluable start) {
            this.start = start;
            if (null != start) {
                addStep(start);
            }
        }

        @Override
        public XValue evaluate(EvalContext context) throws ParseException {
            NodeSet current;
            // A path starts from its filter expression's nodes, else from the document root when
            // absolute or from the context node.
            if (null != start) {
                current = start.evaluate(context).toNodeSet();
            } else {
                current = new NodeSet();
                current.addNode(absolute ? context.getNode().getRootNode() : context.getNode());
            }
            XmlNode node = context.getNode();
            try {
                for (Step step : steps) {
                    // Each step is applied to every node of the current set, and the results are
                    // merged without duplicates, so "//a" lists each element once, in document
                    // order.
                    Set<XmlNode> next = new LinkedHashSet<>();
                    for (XmlNode n : current) {
                        context.setNode(n);
                        for (XmlNode m : step.evaluate(context).toNodeSet()) {
                            next.add(m);
                        }
                    }
                    current = inDocumentOrder(next);
                }
            } finally {
                context.setNode(node);
            }
            return current;
        }
    }

    private static final class FunctionCall extends Evaluable {
        private final String name;
        private final List<Evaluable> args;

        FunctionCall(String name, List<Evaluable> args) {
            this.name = name;
            this.args = args;
            addStep(new XPathToken(name));
            args.forEach(this::addStep);
        }

        private XValue arg(EvalContext context, int i) throws ParseException {
            if (args.size() <= i) {
                // A missing argument is reported only when evaluated, e.g. not() gives "needs 1
                // argument(s)"; extra arguments are ignored.
                throw new ParseException("Function " + name + "() needs " + (i + 1) + " argument(s)", 0);
            }
            return args.get(i).evaluate(context);
        }

        /** The first node of the argument node set, or the context node without argument; null for none. */
        private XmlNode nodeArg(EvalContext context) throws ParseException {
            if (args.isEmpty()) {
                return context.getNode();
            }
            NodeSet nodes = arg(context, 0).toNodeSet();
            // An empty node set gives null, which the name functions below answer with an empty
            // string.
            return nodes.isEmpty() ? null : nodes.get(0);
        }

        @Override
        public XValue evaluate(EvalContext context) throws ParseException {
            switch (name) {
            case "here": {
                // here() needs the context's here node to be set; without it evaluation throws
                // rather than returning an empty set.
                if (null == context.getHereNode()) {
                    throw new ParseException("here() has no node in this context", 0);
                }
                NodeSet here = new NodeSet();
                here.addNode(context.getHereNode());
                return here;
            }
            case "not":
                return new BooleanValue(!arg(context, 0).booleanValue().value);
            case "true":
                return new BooleanValue(true);
            case "false":
                return new BooleanValue(false);
            case "boolean":
                return arg(context, 0).booleanValue();
            case "count":
                return new NumberValue(arg(context, 0).toNodeSet().size());
            case "position":
                // position() and last() read the values that applyPredicate sets for the node
                // being tested.
                return new NumberValue(context.getPosition());
            case "last":
                return new NumberValue(context.getSize());
            case "string": {
                if (args.isEmpty()) {
                    return new StringValue(stringOf(context.getNode()));
                }
                XValue v = arg(context, 0);
                if (v instanceof NodeSet) {
                    NodeSet nodes = (NodeSet) v;
                    // For a node set, string() takes the first node's string value, or "" for an
                    // empty set.
                    return new StringValue(nodes.isEmpty() ? "" : stringOf(nodes.get(0)));
                }
                return v.stringValue();
            }
            case "local-name":
            case "namespace-uri":
            case "name": {
                XmlNode node = nodeArg(context);
                // Anything other than an element, including a missing node, gives "" for
                // local-name, namespace-uri and name.
                if (!(node instanceof XmlElement)) {
                    return new StringValue("");
                }
                XmlElement element = (XmlElement) node;
                if ("local-name".equals(name)) {
                    return new StringValue(element.getLocalName());
                }
                if ("name".equals(name)) {
                    return new StringValue(element.getTagName());
                }
                // The namespace URI is looked up for the element's own prefix; no binding gives
                // "".
                String uri = element.getNamespaceUri(element.getPrefix());
                return new StringValue(null == uri ? "" : uri);
            }
            default:
                // Unknown function names fail here at evaluation time, since the parser accepts
                // any name.
                throw new ParseException("Unknown XPath function " + name + "()", 0);
            }
        }
    }
}
