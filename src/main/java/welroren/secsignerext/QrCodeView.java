/*
 * Base for views reached through a QR code, each with an owning key, a database id, a title, a
 * details map, a view type and a version. Subclasses build the full details and a summary for a
 * theme, locale and org unit, and they report access state. The base class supplies typed reads
 * from the details map and the view URL. Two views are equal when they have the same class and
 * equal details, regardless of key, id or title.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public abstract class QrCodeView {

  protected QrCodeKey      owner;
  protected Long           id;
  protected String         title;
  protected Map<String, Object> details;
  protected ViewType       viewKind;
  protected ViewVersion    version;

  public ViewType getViewKind() {
    return viewKind;
  }

  public Map<String, Object> getDetails() {
    return details;
  }

  public Long getId() {
    return id;
  }

  /**
   * Throws WorkflowException both when the key is absent and when its value is not a String.
   */
  public String getDetailString(final String key) throws WorkflowException {
    return Optional.ofNullable(details.get(key))
                   .filter(String.class::isInstance)
                   .map(String.class::cast)
                   .orElseThrow(() -> new WorkflowException("Details for key " + key + " is missing."));
  }

  /**
   * Accepts only Long values, so an Integer or any other number under the key also throws.
   */
  public Long getDetailLong(final String key) throws WorkflowException {
    return Optional.ofNullable(details.get(key))
                   .filter(Long.class::isInstance)
                   .map(Long.class::cast)
                   .orElseThrow(() -> new WorkflowException("Details for key " + key + " is missing."));
  }

  public QrCodeKey getOwner() {
    return owner;
  }

  public ViewType getViewType() {
    return viewKind;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Built from the id and the owner key. The version segment comes from ViewVersion.getDefault(),
   * so it is V1 whatever this view's version field holds.
   */
  public String getUrl() {
    return UrlBuilder.of(id)
          .append("/rest/signatureportal/v1/QR/")
          .append(ViewVersion.getDefault().name())
          .append(owner.toString())
          .build();
  }
  
  public ViewVersion getVersion() {
    return version;
  }

  public abstract Map<String, Object> buildViewDetails(
    OrgTheme theme,
    Locale locale,
    Long orgUnitId,
    RequestContext context,
    DaoConfig daoConfig,
    Connection voidConnection
  ) throws SQLException, WorkflowException, ServiceException, RestException;

  public abstract Map<String, Object> buildSummary(
    OrgTheme theme,
    Locale locale,
    Long orgUnitId,
    RequestContext context,
    DaoConfig daoConfig,
    Connection voidConnection
  ) throws SQLException, WorkflowException, ServiceException, RestException;

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null || getClass() != other.getClass()) return false;
    final QrCodeView that = (QrCodeView) other;
    return getDetails().equals(that.getDetails());
  }

  /**
   * Hashes only the details, which keeps it consistent with equals.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(getDetails());
  }

  public abstract AccessState getAccessState(boolean b, Connection connection);
  
  public abstract boolean isAccessible(Connection c);

  /**
   * The default returns a new empty map, and subclasses may override it to add entries.
   */
  public Map<String, Object> getExtraDetails(
    boolean b,
    Connection connection,
    RequestContext context2
  ) throws ServiceException, RestException {
    return new HashMap<>();
  }
}
