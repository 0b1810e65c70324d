/*
 * Ties each view type to its QrCodeView class and to the page template that renders it, with
 * PORTFOLIO_VIEW as the only type.
 */
package welroren.secsignerext;

public enum ViewType {
  PORTFOLIO_VIEW (PortfolioView.class,"pattern/pattern_document_link.html");

  private final Class<? extends QrCodeView> viewClass;
  private final String templatePath;

  ViewType(
    Class<? extends QrCodeView> viewClass,
    final String templatePathParam)
  {
    this.viewClass = viewClass;
    this.templatePath = templatePathParam;
  }

  public String getTemplatePath() {
    return templatePath;
  }
}
