/*
 * Serves e-mail templates, EMailPattern via EMailPatternDao, under CUSTOM_EMAIL_PATTERN_CONFIG. It
 * names CUSTOM_EMAIL_THEME_CONFIG, the type served by EMailGroupConfigProvider, as its inherit
 * type. findEntity fills an EMailPatternDbRepository from findAllForOrg and holds it for one org
 * at a time in two fields guarded by that synchronized method. The patterns are loaded through
 * DefaultEMailGroup.getOrgEMailPatterns, and a checked ServiceException or IOException is rethrown
 * as ConfigServiceFailureException. findById returns null for every org.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.EMailPattern;

@DefaultConfig
@InheritConfigTypes(types = OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG)
public class EMailPatternConfigProvider extends BaseEntityHandler<EMailPattern, EMailPatternDao> {
  /**
   * Read endpoints: the list and detail reads of e-mail templates.
   */
  @NotNull
  private static Set<String>                          readMethods  = CollectionUtils.toSet(new String[] {
                                                                                         "welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList",
                                                                                         "welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails" });
  /**
   * Write endpoints cover update, create and delete of e-mail templates.
   */
  @NotNull
  private static Set<String>                          writeMethods = CollectionUtils.toSet(new String[] {
                                                                                         "welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate",
                                                                                         "welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate",
                                                                                         "welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate" });
  /**
   * Filled by findEntity. It is returned for later calls only while the org id passed matches
   * cacheOrgId.
   */
  private EntityDao<EMailPattern>                     cache;
  /**
   * Paired with cache and set only after saveAll succeeds. It is compared with equals, so two
   * distinct Long objects with the same value still hit the cache.
   */
  private Long                                        cacheOrgId;

  @NotNull
  @Override
  public OrgInheritConfigName getServiceType() {
    return OrgInheritConfigName.CUSTOM_EMAIL_PATTERN_CONFIG;
  }

  @NotNull
  @Override
  public Class<EMailPattern> getEntityClass() {
    return EMailPattern.class;
  }

  @NotNull
  @Override
  public Class<EMailPatternDao> getDtoClass() {
    return EMailPatternDao.class;
  }

  @NotNull
  @Override
  public Set<String> getInheritableFields() {
    return readMethods;
  }

  @NotNull
  @Override
  public Set<String> getWritableFields() {
    return writeMethods;
  }

  @Nullable
  @Override
  public EMailPattern findById( @NotNull final Long orgId ) {
    return null;
  }

  @NotNull
  @Override
  public EMailPattern newEntity() {
    return new EMailPattern();
  }

  @Override
  public boolean isTrackedChange() {
    return true;
  }

  /**
   * For orgs 3, 3, 4: the first call loads, the second returns the same repository instance, and
   * the third loads again and drops the org 3 repository.
   */
  @Override
  public synchronized EntityDao<EMailPattern> findEntity( @NotNull final Long orgId,
                                             final Connection db ) throws DaoException
  {
    // A repository cached for the same org short-circuits the load.
    if ( cache != null && orgId.equals( cacheOrgId ) )
      return cache;

    final EMailPatternDbRepository repo = new EMailPatternDbRepository();
    // The repository is filled before it is cached. If loading or saveAll throws, the cache is
    // left as it was and the next call loads again.
    repo.saveAll( findAllForOrg( orgId, db ) );
    cache = repo;
    cacheOrgId = orgId;

    return repo;
  }

  @NotNull
  @Override
  public List<EMailPattern> findAllForOrg( @NotNull final Long orgId,
                                           final Connection con ) {
    // findAllForOrg declares no checked exceptions, so ConfigServiceFailureException is unchecked
    // and passes up through findEntity, leaving its cache untouched.
    try {
      return DefaultEMailGroup.getOrgEMailPatterns( orgId );
    }
    catch( ServiceException | IOException ex ) {
      // Keeps the original exception as the cause; for org 42 the message reads "Could not load
      // the e-mail patterns of org 42."
      throw new ConfigServiceFailureException( "Could not load the e-mail patterns of org " + orgId + ".", ex );
    }
  }
}
