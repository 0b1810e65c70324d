package welroren.xml.dsig;

/**
 * One filter of an XPath Filter 2.0 transform as configured by request parameters: the expression
 * and the method (1 intersect, 2 subtract, 3 union).
 */
public class XPathTransformFilter {
    private int transformMethod;
    private String xPathExpression;

    public int getTransformMethod() {
        return transformMethod;
    }

    public void setTransformMethod(int transformMethod) {
        this.transformMethod = transformMethod;
    }

    public String getXPathExpression() {
        return xPathExpression;
    }

    public void setXPathExpression(String xPathExpression) {
        this.xPathExpression = xPathExpression;
    }
}
