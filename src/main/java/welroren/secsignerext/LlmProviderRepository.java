/*
 * Reads and bulk deletes for LlmProvider rows. Each method sets orgId on a fresh LlmProvider
 * pattern, which keeps every read and delete inside the given organization.
 */
package welroren.secsignerext;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ai.bo.LlmProvider;

public interface LlmProviderRepository extends EntityDao<LlmProvider> {

    /**
     * Returns all providers whose orgId matches, found through findMatching.
     */
    @NotNull
    default List<LlmProvider> getProvidersByOrg(@NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(orgId, "LlmProviderRepository.get: orgId must not be null");
        LlmProvider pattern = new LlmProvider();
        pattern.setOrgId(orgId);
        return this.findMatching(pattern);
    }

    /**
     * Matches on provider id and orgId together, so a provider that belongs to another
     * organization is not returned. The result comes from findFirstMatching and is marked Nullable
     * for the case where nothing matches.
     */
    @Nullable
    default LlmProvider getProvider(@NotNull Long orgId, @NotNull Long llmProviderId) throws DaoException {
        Objects.requireNonNull(orgId, "Get LLM provider: orgId must not be null");
        Objects.requireNonNull(llmProviderId, "Get LLM provider: llmProviderId must not be null");
        LlmProvider pattern = new LlmProvider();
        pattern.setProviderId(llmProviderId);
        pattern.setOrgId(orgId);
        return this.findFirstMatching(pattern);

    }

    default long deleteProviders(@NotNull Long orgId, @NotNull Collection<Long> llmProviderIds) throws DaoException {
        Objects.requireNonNull(orgId, "LlmProviderRepository.deleteObjects: orgId must not be null");
        Objects.requireNonNull(llmProviderIds, "LlmProviderRepository.deleteObjects: llmProviderIds must not be null");
        // An empty id collection returns 0 without a query. This delete has no 1000-id cap.
        if (llmProviderIds.isEmpty())
            return 0L;
        LlmProvider pattern = new LlmProvider();
        pattern.setOrgId(orgId);
        try {
            // A DatabaseException while adding the id condition is wrapped in DaoException before
            // any delete runs.
            pattern.addCondition("llmProviderId", 12, llmProviderIds);
        } catch (DatabaseException e) {
            throw new DaoException("Error while trying to build pattern to delete LlmProviders by id", e);
        }
        return deleteMatching(pattern);
    }

}
