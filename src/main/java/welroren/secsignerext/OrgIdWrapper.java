/*
 * Pairs an organisation id with an optional EntityDao. of(orgId) goes through a shared
 * OrgObjectCache keyed by the id and builds wrappers with no repository. of(orgId, repository)
 * with a non-null repository creates a new, uncached wrapper on every call.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class OrgIdWrapper<T extends BusinessObject> {
  
  private final static OrgObjectCache<OrgIdWrapper> CACHE = new OrgObjectCache<>();
  
  @NotNull
  public static <B extends BusinessObject> OrgIdWrapper<B> of(@NotNull Long orgId) {
    // The lambda builds a wrapper with a null repository. CACHE.getOrCompute decides whether an
    // existing wrapper for this id is returned instead.
    return CACHE.getOrCompute(orgId, k -> new OrgIdWrapper<B>(orgId, null));
  }
  
  public static <B extends BusinessObject> OrgIdWrapper<B> of(@NotNull Long orgId, EntityDao<B> objRepository) {
    // A null repository falls back to the cached, repository-less wrapper for the id.
    if (objRepository == null) {
      return of(orgId);
    }
    return new OrgIdWrapper<B>(orgId, objRepository);
  }
  
  @NotNull
  private final Long orgId;
  private final EntityDao<T> repository;
  
  private OrgIdWrapper(@NotNull Long orgId, EntityDao<T> objRepository) {
    this.orgId = Objects.requireNonNull(orgId, "Cannot create org id wrapper. OrgId is null.");
    this.repository = objRepository;
  }
  
  @NotNull
  public Long getOrgId() { return orgId; }
  
  public EntityDao<T> getRepository() { return repository; }
  
  @Override
  public int hashCode() { return Objects.hash("OrgId", orgId, repository); }
  
  @Override
  public String toString() { return orgId.toString(); }
}
