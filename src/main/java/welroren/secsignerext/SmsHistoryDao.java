package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.SmsHistory;

/**
 * Data Access Operations for entity {@link SmsHistory}.
 */
public class SmsHistoryDao extends BaseDao<SmsHistory> {

    /**
     * Creates a new DAO for the {@link SmsHistory} entity.
     *
     * @param requestContext a consistent {@link RequestContext} to which the instance will be connected.
     * @param daoConfig      parent thread to use
     */
    public SmsHistoryDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SmsHistory newEntity() {
        return new SmsHistory();
    }

    /**
     * Writes one SmsHistory row for a sent or failed SMS. The organization's RemSigHstryConf
     * decides which personal fields are kept.
     */
    public void recordSmsHistory(SmsMessage message, SmsSender sender,
                                 @Nullable SmsDeliveryInfo deliveryInfo, String errorString, Connection connection)
            throws ServiceException, SQLException, DatabaseException {
        //read the configuration of the organization
        //the configuration specifies what info will be saved to the SmsHistory entity
        RemSigHstryConfDao remSigHstryConfDao = new RemSigHstryConfDao(requestContext, daoConfig);
        // Null when the organization has no configuration; the checks below then fall back to
        // storing the data.
        RemSigHstryConf configuration = remSigHstryConfDao.findByOrgId(sender.getOrgId(), connection);
        //
        // Create SmsHistory object and save it, using a separate transaction if an error occurred
        //
        SmsHistory smsHistory = new SmsHistory();
        smsHistory.setGatewayId(message.getGatewayId());
        if (errorString == null) {
            smsHistory.setStatus("OK");
        } else {
            // Error text is cut to 1024 characters before it is stored as the status.
            smsHistory.setStatus(StringUtil.truncate(errorString, 1024));
        }

        //Store the mobile number only if enabled by the history configuration.
        //Save the mobile phone number if there is no configuration for this organization
        if ((configuration == null) || (configuration.getStoreMobileNr() == null) || (configuration.getStoreMobileNr())) {
            smsHistory.setMobilePhoneNr(message.getPhoneNumber());
        }

        //update the smsHistory with the user details
        sender.fillUserDetails(smsHistory, configuration, connection);

        // Gateway data from the delivery info replaces the gateway ID taken from the message.
        if (deliveryInfo != null) {
            if (deliveryInfo.getGateway() != null) {
                smsHistory.setGatewayId(deliveryInfo.getGateway().getId());
            }
            if (deliveryInfo.getGatewayAccount() != null) {
                smsHistory.setGatewayAccountId(deliveryInfo.getGatewayAccount().getId());
            }
            smsHistory.setDeliveryDetails(deliveryInfo.loadDetails(connection));
        }

        // On error the row goes through a separate pooled connection that is committed at once, so
        // it persists even if the caller's transaction is rolled back.
        boolean ownConnection = false;
        if (errorString != null) {
            try {
                // If no pooled connection is available, the failure is only logged and the insert
                // proceeds on the caller's connection.
                connection = RequestContext.current().acquireConnection();
                ownConnection = true;
            } catch (Exception e) {
                Logger.logStackTrace(e);
            }
        }
        // Without an error the insert joins the caller's connection, and the caller decides when
        // it is committed.
        try {
            insert(smsHistory, connection);
            if (ownConnection) {
                try {
                    RequestContext.current().commit(connection);
                } catch (Exception e) {
                    Logger.logStackTrace(e);
                }
            }
        } finally {
            if (ownConnection) {
                RequestContext.current().release(connection);
            }
        }
    }

    /**
     * Detaches history rows from a user: every row with this userIdId loses the user ID, name and
     * email fields.
     */
    public void clearUserFields(@NotNull Long smsHistoryUserIdId, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        Objects.requireNonNull(smsHistoryUserIdId, "Cannot set UserID-related fields to null. "
                + "Given userIDID must not be null.");

        //Condition
        SmsHistory condition = new SmsHistory();
        condition.setUserIdId(smsHistoryUserIdId);

        //Prepare the fields that will be overwritten
        SmsHistory conf = new SmsHistory();
        conf.setNullAttributes("userIdId", "firstName", "lastName", "emailAddress");

        updateMatching(conf, condition, connection);
    }

    /**
     * Finds all History Entries for the given user
     *
     * @param secSignId  The user to search for
     * @param connection a {@link Connection} to the DB
     * @return A Map containing all saved SecSignId's History entries
     */
    public Map<String, Object> findHistoryByUser(SecSignID secSignId, Connection connection) throws SQLException {
        // Rejected up front, because its userIdId is the only filter of the query.
        if (secSignId == null) {
            throw new IllegalArgumentException("secSignId is null");
        }

        SmsHistory whereParam = new SmsHistory();

        whereParam.setUserIdId(secSignId.getUserIdId());

        // Newest first; the LinkedHashMap built from the result keeps this order.
        whereParam.setOrderBy("dateCreated DESC");

        List<SmsHistory> res = findMatching(whereParam, connection);
        return toHistoryMap(res);
    }

    /**
     * Converts the result of the database query to a {@link Map}
     *
     * @param sigHistories The Query result from the database
     * @return A Map containing all information about the Entries of the given Query
     */
    private static Map<String, Object> toHistoryMap(@NotNull List<SmsHistory> sigHistories) {
        // Built per call because SimpleDateFormat is not thread-safe and this method is static.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, Object> entries = new LinkedHashMap<>();
        for (SmsHistory curHist : sigHistories) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("mobilePhoneNr", curHist.getMobilePhoneNr());
            entry.put("dateCreated", sdf.format(curHist.getCreatedDate()));
            // A missing status is returned as an empty string.
            entry.put("status", curHist.getStatus() != null ? curHist.getStatus() : "");
            entries.put(curHist.getId().toString(), entry);
        }
        return entries;
    }

}
