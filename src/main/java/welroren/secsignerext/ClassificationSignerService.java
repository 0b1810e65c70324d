/*
 * Reads and writes the signers attached to a document classification template. Reading loads the
 * template's signers and fills each one's extra text and extra note with a first and last name.
 * USER signers get them from the ID profile behind their sign ID in the session's organisation,
 * and EXTERNAL_SIGNER entries from contact data reached through the session user's contact
 * sources. Saving checks every signer's type and name first, then stores the whole list in one
 * saveAll call.
 */
package welroren.secsignerext;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.DocClassTmpSgn;

@ServiceComponent(
    type = ApplicationType.SIGNATURE_PORTAL,
    scope = ServiceScope.REQUEST,
    async = false
)
public class ClassificationSignerService implements SignerStore {
    @Injected
    private DocClassTmpSgnRepository classificationSignerStore;
    @Injected
    private SecSignIdProvider signIdService;
    @Injected
    private SessionContext userContext;
    @Injected
    private IdProfileStore profileService;
    @Injected
    private VisibilityFilteredDataService contactService;
    @Injected
    private ContactSourceService permissionService;

    public ClassificationSignerService() {
    }

    @Override
    @NotNull
    public List<DocClassTmpSgn> getSigners(@NotNull Long docClassTemplateId) throws RestException {
        // A null ID fails here with a NullPointerException, before any database access.
        Objects.requireNonNull(docClassTemplateId, "Cannot get signers for classification template: docClassTemplateId is null.");

        List<DocClassTmpSgn> signers;
        try {
            signers = this.classificationSignerStore.getSignersByTemplateId(docClassTemplateId);
            // An empty result is returned as is, so the contact-source lookup below is skipped.
            if (CollectionUtils.isEmpty((Collection)signers)) return signers;
            // Fetched once per call for the session's organisation and user, then reused for every
            // external signer in the list.
            Set sources = this.permissionService.getContactSources(this.userContext.getOrgId(), this.userContext.getUserId());
            Iterator iterator = signers.iterator();

            // The nested loops only walk the list and end at the return once the iterator is
            // exhausted, or on an exception. Signers are changed in place, so the caller gets the
            // loaded objects with names added.
            while(true) {
                while(true) {
                    if (!iterator.hasNext()) return signers;
                    DocClassTmpSgn signer = (DocClassTmpSgn)iterator.next();
                    String signerName = signer.getSignerName();
                    // The type is parsed again for each check, and a signer whose type is neither
                    // USER nor EXTERNAL_SIGNER is returned without names.
                    if (SignerType.USER == SignerType.fromTypeName(signer.getSignerType())) {
                        SecSignID signId = this.signIdService.getSecSignIdForUsername(signerName, this.userContext.getOrgId(), true);
                        IdProfile signIdProfile = this.profileService.getIdProfile(signId);
                        signer.setSignerName(signerName);
                        signer.setExtraText(signIdProfile.getFirstName());
                        signer.setExtraNote(signIdProfile.getLastName());
                    }

                    if (SignerType.EXTERNAL_SIGNER == SignerType.fromTypeName(signer.getSignerType())) {
                        // The contact maps are keyed by signer name, so the entry for this name
                        // supplies the firstname and lastname values.
                        Map contacts = this.contactService.getAllMaps(signerName, null, sources);
                        Map<String, Object> signerInfo = (Map)contacts.get(signerName);
                        signer.setExtraText(MapUtils.getString(signerInfo, new String[]{"firstname"}));
                        signer.setExtraNote(MapUtils.getString(signerInfo, new String[]{"lastname"}));
                    }
                }
            }
        } catch (DaoException e) {
            throw new RestException("Error reading signers for classification template from database. docClassTemplateId: " + docClassTemplateId, e);
        } catch (ServiceException e) {
            throw new RestException("Error reading external signer information from contacts.", e);
        }
    }

    @Override
    public void saveSigners(@NotNull List<DocClassTmpSgn> signers) throws RestException {
        if (CollectionUtils.isEmpty((Collection)signers)) return;
        // The whole list is checked before saveAll, so one invalid signer stops the batch and
        // nothing is handed to the store.
        this.validateSigners(signers);

        try {
            this.classificationSignerStore.saveAll(signers);
        } catch (DaoException e) {
            throw new RestException("Error saving Signers for Classification Template to Database", e);
        }
    }

    private final void validateSigners(@NotNull List<DocClassTmpSgn> signers) throws RestException {
        if (CollectionUtils.isEmpty((Collection)signers)) return;
        Iterator iterator = signers.iterator();

        while(iterator.hasNext()) {
            DocClassTmpSgn signer = (DocClassTmpSgn)iterator.next();
            String signerName = signer.getSignerName();
            if (SignerType.USER == SignerType.fromTypeName(signer.getSignerType())) {
                // The returned sign ID is not kept, so a USER signer is rejected only by whatever
                // this lookup itself throws.
                this.signIdService.getSecSignIdForUsername(signerName, this.userContext.getOrgId(), true);
            } else {
                // Any type other than USER and EXTERNAL_SIGNER is rejected with status 400.
                if (SignerType.EXTERNAL_SIGNER != SignerType.fromTypeName(signer.getSignerType())) {
                    throw new RestException("The provided signertype for the signer " + signerName + " is not a valid. Please make sure that the signer is of type USER or EXTERNAL", 400);
                }

                // The name must be one or more letters, digits or + _ . - characters, then an @,
                // then letters, digits, dots or hyphens. A value with a space, or with no @, fails
                // with status 400.
                if (signerName == null || !signerName.matches("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$")) {
                    throw new RestException("The provided signername for the external signer " + signerName + " is not a valid E-Mail. Please make sure that for external signers a valid E-Mail address is provided", 400);
                }
            }
        }

    }
}
