/*
 * Single-constant enum naming the portfolio view kind.
 */
package welroren.secsignerext;

public enum ViewKind {
  PORTFOLIO_VIEW
}
