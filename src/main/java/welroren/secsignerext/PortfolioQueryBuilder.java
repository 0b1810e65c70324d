/*
 * Turns query parameters into an ArchPortfolio query for one organization, setting a date range
 * and sort order on the portfolio itself. Entity filters become plain conditions. Each
 * filter-entity filter and each search term becomes its own ArchFilter subquery, joined on
 * archPortfolioId on both sides. Every joined filter repeats the organization id and the same
 * start and end dates.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchFilter;
import welroren.archive.bo.ArchPortfolio;

/**
 * Portfolio Query Builder.
 */
public class PortfolioQueryBuilder {

  /**
   * Build a portfolio from query parameters and organization id.
   *
   * @param queryParams query parameters
   * @param orgId       organization id
   * @return portfolio
   */
  public static ArchPortfolio buildPortfolio(
      @NotNull QueryParams queryParams,
      @NotNull Long orgId
  ) throws DatabaseException {
    // Both checks fail fast with NullPointerException before any portfolio is built.
    Objects.requireNonNull(queryParams, "QueryParams cannot be null.");
    Objects.requireNonNull(orgId, "Organization ID cannot be null.");
    ArchPortfolio portfolio = new ArchPortfolio();
    // Stores the enum constant name, "V2", as the API version.
    portfolio.setApiVersion(ApiVersion.V2.name());
    portfolio.setOrgId(orgId);
    portfolio.setOrderBy(sortClause(queryParams));
    portfolio.resetAttributes();
    portfolio.addBetweenCondition(
        "startedDate",
        10,
        queryParams.getStartDate(),
        queryParams.getEndDate()
    );

    // The two checks below are independent, so a filter whose type is both an entity and a filter
    // entity adds a condition and a join.
    for (FilterDto filterDto : queryParams.getFilters()) {
      if (filterDto.getType().isEntity()) {
        portfolio.addCondition(
            filterDto.getType().getAttributeName(),
            filterDto.getOperator().getQbePattern(),
            filterDto.getTypedValue()
        );
      }
      if (filterDto.getType().isFilterEntity()) {
        ArchFilter filter = new ArchFilter();
        filter.setOrgId(orgId);
        filter.setArchFilterTypeId(filterDto.getType().getField().getCode());
        filter.addBetweenCondition(
            "workflowStarted",
            10,
            queryParams.getStartDate(),
            queryParams.getEndDate()
        );
        // Unlike the entity branch above, this condition uses the raw getValue, not getTypedValue.
        filter.addCondition(
            "filterValue",
            filterDto.getOperator().getQbePattern(),
            filterDto.getValue()
        );
        filter.addSubquery(new ArchFilter());
        portfolio.addJoin(filter, new String[]{"archPortfolioId"}, new String[]{"archPortfolioId"});
      }
    }

    if (queryParams.getQueryTerms().isPresent()) {
      // Each parsed term is normalized, then gets its own joined filter wrapped in wildcards, so a
      // term abc is matched as "%abc%". An empty list adds no joins.
      List<String> terms = QueryTermParser.parse(queryParams.getQueryTerms().get());
      List<String> normalized = terms.stream()
          .map(QueryTermParser::normalize)
          .collect(Collectors.toList());
      for (String term : normalized) {
        ArchFilter filter = new ArchFilter();
        filter.setArchFilterTypeId(ArchFilterType.QUERY_TERMS.getCode());
        filter.setOrgId(orgId);
        filter.addBetweenCondition(
            "workflowStarted",
            10,
            queryParams.getStartDate(),
            queryParams.getEndDate()
        );
        filter.addCondition(
            "filterValue",
            5,
            "%" + term + "%"
        );
        filter.addSubquery(new ArchFilter());
        portfolio.addJoin(filter, new String[]{"archPortfolioId"}, new String[]{"archPortfolioId"});
      }
    }

    return portfolio;
  }

  /**
   * Joins the sort field's database column and direction with a space; for example, a column named
   * created with sortAsc false gives "created DESC".
   */
  private static String sortClause(@NotNull QueryParams queryParams) {
    return queryParams.getSortField().getDbField()
        + ' '
        + (queryParams.getSortAsc() ? "ASC" : "DESC");
  }
}
