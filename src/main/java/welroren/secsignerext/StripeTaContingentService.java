/*
 * Manages contingent rows that belong to a StripeTA record. createContingent copies every quota
 * and price field of a CntngntTemplate into a new row and links it to the record and org. The
 * other methods read, describe or delete rows by record id, row id or org. Each method rethrows a
 * DaoException as RestException with status 500, or as ServiceException for the org-wide delete.
 * The code expects at most one contingent per record and raises an error when a lookup or delete
 * finds more.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.StripeTACntngnt;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class StripeTaContingentService extends AbstractRepository<StripeTACntngnt> implements StripeTaContingentServiceInterface {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<StripeTACntngnt> getDao() {
        return DaoFactory.getDao(StripeTaContingentMapper.class);
    }

    @Override
    protected StripeTACntngnt newEntity() {
        return new StripeTACntngnt();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * Copies the template's name, the count for each signature, seal, identification and SMS kind,
     * the Ul-prefixed values, both titles and the price. It then sets the StripeTA and org links
     * and saves. All three arguments must be non-null.
     */
    @Override
    public void createContingent(
            @NotNull final CntngntTemplate template,
            @NotNull final Long stripeTaId,
            @NotNull final Long orgId) throws RestException {
        Objects.requireNonNull(template, "Can't create stripe ta contingent because paymentItem is null");
        Objects.requireNonNull(stripeTaId, "Can't create stripe ta contingent because stripeTAId is null");
        Objects.requireNonNull(orgId, "Can't create stripe ta contingent because orgId is null");
        StripeTACntngnt stripetaCntngnt = new StripeTACntngnt();
        stripetaCntngnt.setOrgId(orgId);
        stripetaCntngnt.setName(template.getName());
        stripetaCntngnt.setSimpleSig(template.getSimpleSig());
        stripetaCntngnt.setAdvancedSig(template.getAdvancedSig());
        stripetaCntngnt.setAdvancedSeal(template.getAdvancedSeal());
        stripetaCntngnt.setQualifiedSealId(template.getQualifiedSealId());
        stripetaCntngnt.setQualifiedSig(template.getQualifiedSig());
        stripetaCntngnt.setQualifiedSeal(template.getQualifiedSeal());
        stripetaCntngnt.setSimpleRmtSig(template.getSimpleRmtSig());
        stripetaCntngnt.setAdvancedRmtSig(template.getAdvancedRmtSig());
        stripetaCntngnt.setQualifiedRmtSig(template.getQualifiedRmtSig());
        stripetaCntngnt.setQualifiedRmtSeal(template.getQualifiedRmtSeal());
        stripetaCntngnt.setIdentification(template.getIdentification());
        stripetaCntngnt.setSms(template.getSms());
        stripetaCntngnt.setUlSimpleSig(template.getUlSimpleSig());
        stripetaCntngnt.setUlAdvancedSig(template.getUlAdvancedSig());
        stripetaCntngnt.setUlAdvancedSeal(template.getUlAdvancedSeal());
        stripetaCntngnt.setUlQualifiedSealId(template.getUlQualifiedSealId());
        stripetaCntngnt.setUlQualifiedSig(template.getUlQualifiedSig());
        stripetaCntngnt.setUlQualifiedSeal(template.getUlQualifiedSeal());
        stripetaCntngnt.setUlSimpleRmtSig(template.getUlSimpleRmtSig());
        stripetaCntngnt.setUlAdvancedRmtSig(template.getUlAdvancedRmtSig());
        stripetaCntngnt.setUlQualifiedRmtSig(template.getUlQualifiedRmtSig());
        stripetaCntngnt.setUlQualifiedRmtSeal(template.getUlQualifiedRmtSeal());
        stripetaCntngnt.setUlIdentification(template.getUlIdentification());
        stripetaCntngnt.setUlSms(template.getUlSms());
        stripetaCntngnt.setTitleEnglish(template.getTitleEnglish());
        stripetaCntngnt.setTitleGerman(template.getTitleGerman());
        stripetaCntngnt.setPriceAmount(template.getPriceAmount());
        stripetaCntngnt.setPriceCurrency(template.getPriceCurrency());
        // Connect to TA
        stripetaCntngnt.setStripeTAId(stripeTaId);

        // A failed insert is reported as RestException with status 500, with the DaoException as
        // its cause.
        try {
            save(stripetaCntngnt);
        } catch (DaoException e) {
            throw new RestException("Can't insert StripeTACntngnt", 500, e);
        }
    }

    /**
     * Returns the single contingent for the record, or null when there is none.
     */
    @Override
    @Nullable
    public StripeTACntngnt getContingentByTaId(@NotNull final  Long stripeTAId) throws RestException {
        StripeTACntngnt criteria = new StripeTACntngnt();
        criteria.setStripeTAId(stripeTAId);

        try {
            List<StripeTACntngnt> stripeContingentObjects = findMatching(criteria);

            // With two or more rows, none is picked: the case is logged and a RestException with
            // status 500 is thrown.
            if (stripeContingentObjects.size() == 1) {
                return stripeContingentObjects.get(0);
            } else if (stripeContingentObjects.size() > 1) {
                Logger.logError("There are more than one StripeTACntngnt for the stripeTAId " +
                        stripeTAId + " which is currently not supported.");
                throw new RestException("Can't get StripeTACntngnt", 500);
            }
            else {
                return null;
            }
        }
        catch (DaoException e) {
            throw new RestException("Can't get StripeTACntngnt", 500, e);
        }
    }

    /**
     * Deletes the contingents of one record. Deleting 0 or 1 rows only logs; more than one throws
     * RestException with status 500, raised after deleteMatching has returned.
     */
    @Override
    public void deleteContingentByTaId(@NotNull final Long stripeTAId) throws RestException {

        StripeTACntngnt stripeCntgntCriteria = new StripeTACntngnt();
        stripeCntgntCriteria.setStripeTAId(stripeTAId);

        try {
            long deleteCount = this.deleteMatching(stripeCntgntCriteria);

            if (deleteCount == 1) {
            Logger.logSevere("Delete 1 StripeTACntngnt object for stripeTAId " + stripeTAId);
        } else if (deleteCount == 0) {
            Logger.logSevere("No StripeTACntngnt objects assiged for stripeTAId " + stripeTAId);
        } else {
            throw new RestException("Delete Count of " + deleteCount + " of StripeTACntngnt object for stripeTAId " + stripeTAId + " is unexcepted", 500);
        }
    } catch (DaoException e) {
        throw new RestException("Can't delete StripeTACntngnt", 500, e);
    }

    }

    /**
     * Sets only the description of the row with the given id and leaves its other fields as they
     * are.
     */
    @Override
    public void updateContingent(
            @NotNull final Long ulContingentId,
            @NotNull final String description) throws RestException {

        Objects.requireNonNull(ulContingentId, "can't update StripeTACntngnt because the id is null");

        StripeTACntngnt update = new StripeTACntngnt();
        update.setDescription(description);

        StripeTACntngnt criteria = new StripeTACntngnt();
        criteria.setId(ulContingentId);

        try {
            long updateCount = this.updateMatching(criteria, update);

            // Any count other than one, such as 0 for an unknown id, throws RestException. This
            // constructor call passes no status code.
            if (updateCount != 1) {
                throw new RestException("Updating StripeTACntngnt for id " + ulContingentId
                        + " has a count of " + updateCount);
            }
        } catch (DaoException e) {
            throw new RestException("Can't update StripeTACntngnt", 500, e);
        }
    }

    /**
     * Removes every contingent of the org and returns how many went. Failures come back as
     * ServiceException.
     */
    @Override
    public long deleteContingentsByOrgId(@NotNull final Long orgId) throws ServiceException {
        StripeTACntngnt contingentCriteria = new StripeTACntngnt();
        contingentCriteria.setOrgId(orgId);
        try {
            return this.deleteMatching(contingentCriteria);
        }
        catch (DaoException e) {
            throw new ServiceException("Can't delete StripeTACntngnts for orgId " + orgId, e);
        }
    }
}
