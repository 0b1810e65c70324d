/*
 * Records and prunes remote signature history. buildHistoryForUser assembles an unsaved entry with
 * the user's name and profile data. storeHistory inserts a batch and then passes it to
 * anonymizeHistory, which, when the org's config enables it, rewrites each stored entry with the
 * excluded fields set to null. deleteExpiredHistory removes rows older than the org's retention
 * period from this table, the identity verification history and the SMS history. removeUserFields
 * rewrites the user columns of rows matched by userIdId. Config is looked up on each call through
 * RemSigHstryConfDao, so nothing is cached between calls.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.SmsHistory;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

public class RemoteSigHstryService extends BaseDao<RemoteSigHstry> {
    public RemoteSigHstryService(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected RemoteSigHstry newEntity() {
        return new RemoteSigHstry();
    }

    /**
     * @return If the remote signature history deleter thread is enabled, else is false.
     */
    public boolean isHistoryDeletionEnabled() {
        boolean result = requestContext.getLicence().isRemoteSigHistoryEnabled();
        // The info line is written on every call that finds the licence flag off, not just once.
        if (!result)
            Logger.logInfo("Remote signature history deletion thread not started, because it is disabled in the licence.");
        return result;
    }

    public void deleteExpiredHistory(OrgSchedule orgSchedule, Connection connection) throws ServiceException, SQLException, DatabaseException {
        Long orgId = orgSchedule.getOrgId();
        RemSigHstryConfDao configDao = new RemSigHstryConfDao(requestContext, daoConfig);
        IdentVerifyHstryService identVerifyHstryService = new IdentVerifyHstryService(requestContext, daoConfig);
        SmsHistoryDao smsHistoryDao = new SmsHistoryDao(requestContext, daoConfig);

        RemSigHstryConf config = configDao.findByOrgId(orgId, connection);
        // With no config row or no retention days, nothing is deleted in any of the three tables.
        if (config == null || config.getRetentionDays() == null)
            return;
        int days = config.getRetentionDays();
        // A retention of 1 day or less also deletes nothing, so only retentions of 2 days or more
        // prune anything.
        if (days <= 1)
            return;
        // One cutoff is computed from the negated retention (30 days passes -30 to
        // DateUtils.addDays), and that same Date bounds all three deletes and every log line.
        Date yesterday = DateUtils.addDays(-1 * days);
        Logger.logSevere("Delete all entries in remote signature history before " + yesterday + '.');
        RemoteSigHstry example = new RemoteSigHstry();
        example.setOrgId(orgId);
        example.addCondition("dateCreated", 9, yesterday);
        // The deletes run in order: this table, then identity verification history, then SMS
        // history, all on the passed connection. An exception stops the later deletes.
        long deleted = deleteMatching(example, connection);
        Logger.logSevere(deleted + " entries in remote signature history deleted as they were older than " + yesterday + '.');

        IdentVerifyHstry identVerifyHstryExample = new IdentVerifyHstry();
        identVerifyHstryExample.setOrgId(orgId);
        identVerifyHstryExample.addCondition("dateCreated", 9, yesterday);
        // This delete goes through the IdentVerifyHstry service, so it acts on that entity's table
        // rather than on this service's.
        deleted = identVerifyHstryService.deleteMatching(identVerifyHstryExample, connection);
        Logger.logSevere(deleted + " entries in identity history for remote signature provider deleted as they were older than " + yesterday + '.');

        SmsHistory example2 = new SmsHistory();
        example2.setOrgId(orgId);
        example2.addCondition("dateCreated", 9, yesterday);
        deleted = smsHistoryDao.deleteMatching(example2, connection);
        Logger.logSevere(deleted + " entries in SMS history deleted as they were older than " + yesterday + '.');
    }

    public RemoteSigHstry buildHistoryForUser(Long userIdId, Connection connection) throws ServiceException, SQLException {
        // Returns an unsaved entry; with a null userIdId it has nothing set.
        RemoteSigHstry historyEntry = new RemoteSigHstry();

        IdProfile idProfile = null;
        if (userIdId != null) {
            // The IdProfile is fetched only when a SecSignID exists, so an external PIN account
            // can get a user name but never first name, last name, department or email.
            SecSignID secSignId = new PasswordService(requestContext, daoConfig).findById(userIdId, connection);
            if (secSignId != null) {
                historyEntry.setUserName(secSignId.getUserName());
                IdProfileDao profileDao = new IdProfileDao(requestContext, daoConfig);
                try {
                    idProfile = profileDao.findByUserIdId(userIdId, connection);
                } catch (SQLException e) {
                    // Only this lookup's SQLException is wrapped into ServiceException; SQL errors
                    // from the other lookups propagate as they are.
                    throw new ServiceException("Error while fetching idprofile for userIdId " + userIdId + " Reason: " + e.getLocalizedMessage(), e);
                }
            } else { // no secsignid found, so we expect to find an external account (PIN)
                UserIdManager userIdManager = new UserIdManager(requestContext, daoConfig);
                UserId userId = userIdManager.getUserIdWithDetails(userIdId, connection);
                // Only a UserId whose type id equals 4L is looked up as a PIN, by its id and org.
                // Any other type, or no PIN found, leaves userName unset.
                if (userId != null && userId.getUserIdTypeId().equals(4L)) {
                    PinDao pinDao = new PinDao(requestContext, daoConfig);
                    Pin pin = pinDao.findByUserIdAndOrg(userId.getId(), userId.getOrgId(), connection);
                    if (pin != null)
                        historyEntry.setUserName(pin.getExtAccountName());
                }
            }
            // userIdId is stored even when no lookup yielded a name.
            historyEntry.setUserIdId(userIdId);
        }

        // All four profile fields are copied unconditionally. Unlike the identity history builder,
        // config-driven removal happens only later, in anonymizeHistory after storing.
        if (idProfile != null) {
            historyEntry.setFirstName(idProfile.getFirstName());
            historyEntry.setLastName(idProfile.getLastName());
            historyEntry.setDepartment(idProfile.getDepartment());
            historyEntry.setEmailAddress(idProfile.getEmailAddress());
        }

        return historyEntry;
    }

    /**
     * Stores the history entries of the org, then anonymizes them as the org's config demands.
     */
    public void storeHistory(List<RemoteSigHstry> historyEntries, Long orgId, Connection connection) throws ServiceException, SQLException, DatabaseException {
        // anonymizeHistory runs only after every insert has succeeded. If one insert throws, the
        // earlier entries stay inserted but are not anonymized.
        for (RemoteSigHstry entry : historyEntries) {
            insert(entry, connection);
        }
        anonymizeHistory(historyEntries, orgId, connection);
    }

    public void anonymizeHistory(List<RemoteSigHstry> historyEntries, Long orgId, Connection connection) throws ServiceException, SQLException, DatabaseException {
        RemSigHstryConfDao configDao = new RemSigHstryConfDao(requestContext, daoConfig);
        RemSigHstryConf config = configDao.findByOrgId(orgId, connection);
        // With no config row, or with anonymization switched off, stored entries are left
        // untouched.
        if (config == null || !config.isAnonymizationEnabled())
            return;
        List<RemoteSigHstry> updateList = new LinkedList<>();
        for (RemoteSigHstry entry : historyEntries) {
            // Changes go to a new entity filled via copyAttributes, so the passed entries never
            // get their fields nulled here.
            RemoteSigHstry updateEntry = new RemoteSigHstry();
            copyAttributes(entry, updateEntry);
            // Nine flags, each nulling one field on the copy when false. For example, with only
            // the hash flag off, every field is kept except hash.
            if (!config.isUserNameIncluded())
                updateEntry.setUserName((String) null);
            if (!config.isFirstNameIncluded())
                updateEntry.setFirstName((String) null);
            if (!config.isLastNameIncluded())
                updateEntry.setLastName(null);
            if (!config.isEmailIncluded())
                updateEntry.setEmailAddress(null);
            if (!config.isDepartmentIncluded())
                updateEntry.setDepartment(null);
            if (!config.isTransactIdIncluded())
                updateEntry.setTransactId((String) null);
            if (!config.isSignatureTypeIncluded())
                updateEntry.setSignatureType((String) null);
            if (!config.isHashIncluded())
                updateEntry.setHash((String) null);
            if (!config.isCertificateIncluded())
                updateEntry.setCertificateName((String) null);
            updateList.add(updateEntry);
        }
        // Updates start only after every copy is built; a failing update stops the rest, leaving
        // earlier rows already rewritten.
        updateAll(updateList, connection);
    }

    public void removeUserFields(@NotNull Long userIdId, Connection connection) throws DatabaseException, ServiceException, SQLException {
        // A null userIdId throws NullPointerException before any update is issued.
        Objects.requireNonNull(userIdId, "Cannot set UserID-related fields to null. Given userIDID must not be null.");
        RemoteSigHstry example = new RemoteSigHstry();
        example.setUserIdId(userIdId);
        RemoteSigHstry updateValues = new RemoteSigHstry();
        // Only these six attributes are written. Their values come from a fresh entity with
        // nothing set, and every row carrying the given userIdId is updated.
        updateValues.setSelectedAttributes("userIdId", "userName", "firstName", "lastName", "department", "emailAddress");
        updateMatching(updateValues, example, connection);
    }

    /**
     * Writes each entry to its row with all its attributes, so that attributes without value are
     * cleared in the row.
     */
    private void updateAll(List<RemoteSigHstry> entries, Connection connection) throws DatabaseException, ServiceException, SQLException {
        for (RemoteSigHstry entry : entries) {
            // The column list is set on each entry right before its own update. Entries are
            // updated one at a time, so a failure leaves the later entries unchanged.
            entry.setSelectedAttributes(columnsOf(entry));
            update(entry, connection);
        }
    }
}
