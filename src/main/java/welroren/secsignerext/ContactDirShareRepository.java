/*
 * Declares the share lookups and the bulk delete for ContactDirShare on top of the inherited
 * EntityDao operations. ContactDirShareRepositoryImpl implements them by building pattern objects.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirShare;

public interface ContactDirShareRepository extends EntityDao<ContactDirShare>
{
    /**
     * Both ids are required. The user id and the organization id each go on their own pattern, and
     * the two are joined into one query.
     */
    List<ContactDirShare> findSharedWithUser(@NotNull Long contactOrgId,
                                             @NotNull Long contactUserIdId
                                            ) throws DaoException;

    /**
     * Same lookup as findSharedWithUser, with the contact directory id added to both halves of the
     * pattern.
     */
    List<ContactDirShare> findSharedWithUserInDirectory(@NotNull Long contactOrgId,
                                                        @NotNull Long contactUserIdId,
                                                        @NotNull Long contactDirectoryId
                                                       ) throws DaoException;

    /*
     * Get all contact shares of a given contact directory. The given user will need to be
     * the owner of the contact directory.
     */
    List<ContactDirShare> getAllForContactDirectory(@NotNull Long userIdId,
                                                    @NotNull Long contactDirectoryId
                                                   ) throws DaoException;

    /**
     * The user id is matched as the directory owner, exactly as in getAllForContactDirectory.
     */
    long deleteAllSharesOfDirectory(@NotNull Long userIdId,
                                    @NotNull Long contactDirectoryId
                                   ) throws DaoException;
}
