/*
 * Declares the archived portfolio repository with only the inherited entity DAO operations.
 */
package welroren.secsignerext;

import welroren.archive.bo.ArchPortfolio;

public interface ArchPortfolioRepository extends EntityDao<ArchPortfolio> {
}
