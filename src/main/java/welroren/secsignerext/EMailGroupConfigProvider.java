/*
 * Serves e-mail template groups, EMailGroup via EMailGroupDao, under CUSTOM_EMAIL_THEME_CONFIG.
 * EMailPatternConfigProvider and the font and image theme providers name that type in
 * @InheritConfigTypes. findEntity builds an EMailGroupDbRepository from findAllForOrg and keeps
 * it, with its org id, in two instance fields that only that synchronized method reads or writes.
 * Default groups come from DefaultEMailGroup, and findById always returns null. Changes are
 * reported as tracked, and EMailGroupUserGrpsDao is declared as the one dependent DAO class.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.EMailGroup;

@DefaultConfig
@Registered
@SecureConfig
public class EMailGroupConfigProvider extends BaseEntityHandler<EMailGroup, EMailGroupDao> {
  /**
   * Read endpoints: the e-mail settings getter plus the list and detail reads of e-mail groups.
   */
  @NotNull
  private static Set<String>                    readMethods  = CollectionUtils.toSet(new String[] {
                                                                                   "welroren.secsignid.rest.custom.v1.EMailSettings.getEmailSettings",
                                                                                   "welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList",
                                                                                   "welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupDetails" });
  /**
   * Unlike the single-updater providers, the write endpoints include create and delete as well as
   * update.
   */
  @NotNull
  private static Set<String>                    writeMethods = CollectionUtils.toSet(new String[] {
                                                                                   "welroren.secsignid.rest.custom.v1.EMailSettings.updateEmailSettings",
                                                                                   "welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup",
                                                                                   "welroren.secsignid.rest.v1.EMailTemplateGroup.createEMailGroup",
                                                                                   "welroren.secsignid.rest.v1.EMailTemplateGroup.deleteEMailGroup" });
  /**
   * Filled by findEntity. It is returned for later calls only while the org id passed matches
   * cacheOrgId.
   */
  private EntityDao<EMailGroup>                 cache;
  /**
   * Holds the org whose groups are in cache. A call for any other org replaces both fields, so
   * only one org is held at a time.
   */
  private Long                                  cacheOrgId;

  @NotNull
  @Override
  public OrgInheritConfigName getServiceType() {
    return OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG;
  }

  @NotNull
  @Override
  public Class<EMailGroup> getEntityClass() {
    return EMailGroup.class;
  }

  @NotNull
  @Override
  public Class<EMailGroupDao> getDtoClass() {
    return EMailGroupDao.class;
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
  public EMailGroup findById( @NotNull final Long orgId ) {
    return null;
  }

  @NotNull
  @Override
  public EMailGroup newEntity() {
    return new EMailGroup();
  }

  @NotNull
  @Override
  public List<Class<? extends BaseDao>> getDependentClasses() {
    // EMailGroupUserGrpsDao is the only dependent class reported.
    return Collections.singletonList( EMailGroupUserGrpsDao.class );
  }

  /**
   * Returns true, as EMailPatternConfigProvider does; the theme and dashboard providers do not
   * override it.
   */
  @Override
  public boolean isTrackedChange() {
    return true;
  }

  /**
   * Synchronized on this instance, so the check of cache and cacheOrgId and their later assignment
   * happen as one step. Concurrent calls for different orgs take turns, and each one replaces the
   * cache.
   */
  @Override
  public synchronized EntityDao<EMailGroup> findEntity( @NotNull final Long orgId,
                                           final Connection db ) throws DaoException
  {
    // A repository cached for the same org short-circuits the load.
    if ( cache != null && orgId.equals( cacheOrgId ) )
      return cache;

    // The groups are loaded before the fields change, so if findAllForOrg or saveAll throws, cache
    // and cacheOrgId keep their old values. For example, calls for orgs 5, 5, 7, 5 load three
    // times, because the switch to 7 drops org 5.
    final EMailGroupDbRepository repo = new EMailGroupDbRepository();
    repo.saveAll( findAllForOrg( orgId, db ) );
    cache = repo;
    cacheOrgId = orgId;

    return repo;
  }

  @NotNull
  @Override
  public List<EMailGroup> findAllForOrg( @NotNull final Long orgId,
                                         Connection con ) {
    // Ignores the connection and returns DefaultEMailGroup's default groups for the org. There is
    // no null check on orgId here.
    return DefaultEMailGroup.getDefaultEMailGroups( orgId );
  }
}
