package welroren.secsignerext;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.DocClassTmpAuSgPo;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class AutoSigPositionService implements AutoSigPositionStore {

    @Injected
    private DocClassTmpAuSgPoService templateDao;
    @Injected
    private IdProfileStore templateSignerStore;
    @Injected
    private VisibilityFilteredDataService externalContactClient;
    @Injected
    private ContactSourceService signerSetResolver;
    @Injected
    private SecSignIdProvider userIdentityClient;
    @Injected
    private SessionContext sessionUser;

    /**
     * Finds the automatic signature positions of a classification template and fills in the names of their signers.
     *
     * @param docClassTemplateId the ID of the template for which the positions should be retrieved
     * @return if successful returns the list of found positions
     * @throws RestException if an error occurred during service invocation
     */
    @Override
    public @NotNull List<DocClassTmpAuSgPo> getAutoSigPositions(@NotNull Long docClassTemplateId) throws RestException {
        Objects.requireNonNull(docClassTemplateId, "Cannot get signers for classification template: docClassTemplateId is null.");
        try {
            List<DocClassTmpAuSgPo> signers = templateDao.findSignersByTemplateId(docClassTemplateId);
            if (CollectionUtils.isEmpty(signers)) {
                return signers;
            }
            Set<ContactSource> contactSources = signerSetResolver.getContactSources(sessionUser.getOrgId(), sessionUser.getUserId());
            for (DocClassTmpAuSgPo signer : signers) {
                String signerName = signer.getSignerName();
                if ("USER".equals(signer.getSignerType())) {
                    SecSignID secSignID = userIdentityClient.getSecSignIdForUsername(signerName, sessionUser.getOrgId(), true);
                    IdProfile userProfile = templateSignerStore.getIdProfile(secSignID);
                    signer.setSignerName(signerName);
                    signer.setAuxText(userProfile.getFirstName());
                    signer.setAuxNote(userProfile.getLastName());
                }
                if ("EXTERNAL".equals(signer.getSignerType())) {
                    Map<String, ?> allMaps = externalContactClient.getAllMaps(signerName, null, contactSources);
                    Map contactName = (Map) allMaps.get(signerName);
                    signer.setAuxText(MapUtils.getFirstValue(contactName, "firstname"));
                    signer.setAuxNote(MapUtils.getFirstValue(contactName, "lastname"));
                }
            }
            return signers;
        } catch (DaoException e) {
            throw new RestException("Error reading automatic signature positions for classification template from database. docClassTemplateId: " + docClassTemplateId, e);
        } catch (ServiceException e) {
            throw new RestException("Error reading external signer information from contacts.", e);
        }
    }

    /**
     * Saves a list of {@link DocClassTmpAuSgPo} of a classification template to the database.
     *
     * @param autoSigPositions the list of positions that should be saved
     * @throws RestException if an error occurred during service invocation
     */
    @Override
    public void saveAutoSigPositions(@NotNull List<DocClassTmpAuSgPo> autoSigPositions) throws RestException {
        if (CollectionUtils.isEmpty(autoSigPositions)) {
            return;
        }
        try {
            templateDao.saveAll(autoSigPositions);
        } catch (DaoException e) {
            throw new RestException("Error saving the AutoSigPositions of the classification template to the database", e);
        }
    }
}
