package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.PaymentUserInfo;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.pintan.bo.PinTanAdmin;
import welroren.secpki.bo.IdentifiedUser;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;
import welroren.user.bo.Person;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UsrCntngntAssign;

public class SecSignIdRestResource extends UserResource
{
    private final Map<String, Object> getPasswordStatistics(final SecSignID id, final RequestContext context, final Connection conn) throws ServiceException, SQLException, RestException {
        Logger.logInfo("Get password statistics data of secsign id '" + id + "'");
        final Map<String, Object> map = new LinkedHashMap<String, Object>();
        final UserStatus us = new UserStatusService(context, this.getAuthService()).getUserStatus(conn, id.getUserIdId());
        final IdProfile profile = this.getIdProfile(id, context);
        map.put("secsignid", id.getName());
        map.put("email", profile.getEmailAddress());
        final Person person = this.getPerson(id.getUserIdId(), context, conn);
        final ExtPersonDataDao extPersDao = new ExtPersonDataDao(context, this.getAuthService());
        final List<ExtPersonData> extPersons = extPersDao.getByType(person.getId(), 14, conn);
        if (!extPersons.isEmpty()) {
            if (extPersons.size() > 1) {
                throw new ServiceException("Cannot return user details password statistics since the user has " + extPersons.size() + " external person IDs instead of 1.");
            }
            map.put("extpersonid", extPersons.get(0).getContent());
        }
        else {
            map.put("extpersonid", null);
        }
        final List<ExtPersonData> extCustomers = extPersDao.getByType(person.getId(), 15, conn);
        if (!extCustomers.isEmpty()) {
            if (extCustomers.size() > 1) {
                throw new ServiceException("Cannot return user details password statistics since the user has " + extCustomers.size() + " external customer IDs instead of 1.");
            }
            map.put("extcustomerid", extCustomers.get(0).getContent());
        }
        else {
            map.put("extcustomerid", null);
        }
        final Long userStatusId = us.getUserStatusTypeId();
        map.put("useridid", us.getUserIdId());
        map.put("statustypeid", userStatusId);
        map.put("statuschangedescr", us.getStatusDescription());
        map.put("statuschangedate", us.getStatusChangeDate());
        map.put("statuschangedby", us.getModifiedBy());
        String statusType = null;
        if (userStatusId != null) {
            statusType = UserStatus.getUserStatusAsString(userStatusId.intValue());
        }
        map.put("statustext", statusType);
        map.put("loginerrorcount", us.getPinErrorCount());
        final PinTanAdmin pta = new PinTanAdminFactory(context, this.getAuthService()).getPinTanAdmin(conn, 4, this.getOrgId());
        final int pinLockLimit = (pta.getPinLockLimit() != null) ? pta.getPinLockLimit() : 10;
        final int pinLockLimitOver = (pta.getPinLockLimitOver() != null) ? pta.getPinLockLimitOver() : 30;
        map.put("maxoverallauthfailures", pinLockLimitOver);
        map.put("maxconsecauthfailures", pinLockLimit);
        final MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(context, this.getAuthService());
        List<MobileDevice> devices = null;
        Map<String, Object> lastUsed = null;
        final List<Map<String, Object>> deviceMaps = new ArrayList<Map<String, Object>>();
        try {
            devices = mobileDeviceDao.getDevices(id.getSecSignIdId(), conn);
        }
        catch (ServiceException | SQLException e) {
            Logger.logError(e, "Cannot get list of devices for SecSign ID");
        }
        if (CollectionUtils.isNotEmpty(devices)) {
            Date latestTimeStamp = null;
            for (final MobileDevice dev : devices) {
                final Map<String, Object> deviceMap = new HashMap<String, Object>();
                deviceMap.put("devicename", dev.getDeviceName());
                deviceMap.put("osversion", dev.getOsVersion());
                deviceMap.put("devicetype", MobileDeviceType.getTypeName(dev.getDeviceTypeId()));
                deviceMap.put("savedintee", dev.getSavedInTee());
                deviceMap.put("authtokenupdatedate", dev.getAuthTokenUpdateDate());
                deviceMap.put("remainingattempts", Math.min(pinLockLimit - dev.getConsecAuthFailures(), pinLockLimitOver - dev.getOverallAuthFailures()));
                deviceMap.put("consecauthfails", dev.getConsecAuthFailures());
                deviceMap.put("overallauthfails", dev.getOverallAuthFailures());
                if (latestTimeStamp == null) {
                    latestTimeStamp = dev.getAuthTokenUpdateDate();
                    lastUsed = deviceMap;
                }
                else if (dev.getAuthTokenUpdateDate() != null && latestTimeStamp.before(dev.getAuthTokenUpdateDate())) {
                    latestTimeStamp = dev.getAuthTokenUpdateDate();
                    lastUsed = deviceMap;
                }
                deviceMaps.add(deviceMap);
            }
        }
        map.put("devices", deviceMaps);
        map.put("lastuseddevice", lastUsed);
        return map;
    }
    
    private final Map<String, Object> getBbsExportData(final SecSignID id, final RequestContext context, final Connection conn) throws RestException {
        Logger.logInfo("Get BBS export data of secsign id '" + id + "'");
        final IdProfile profile = this.getIdProfile(id, context);
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("bbsdate1", profile.getBbsExportDate1());
        map.put("bbsdate2", profile.getBbsExportDate2());
        return map;
    }
    
    private final Pair<Map<String, Object>, String> getExtPersonData(final SecSignID id, final RequestContext context, final Connection conn) throws RestException {
        Logger.logInfo("Get ext person data of SecSign ID '" + id + "'");
        boolean isUserAllowedToSeeAllExtData = false;
        if (this.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData") || this.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails")) {
            isUserAllowedToSeeAllExtData = true;
        }
        final UserStatusService usrStatusSrv = new UserStatusService(context, this.getAuthService());
        final boolean isIdentInProgress;
        try {
            final UserStatus userStatus = usrStatusSrv.getUserStatus(conn, id.getUserIdId());
            // an ident service worker sees the full external data of a user with status 7
            isIdentInProgress = this.hasAnyRole(Collections.singletonList(UserRole2.IDENT_SERVICE_WORKER), context) && Long.valueOf(7L).equals(userStatus.getUserStatusTypeId());
        }
        catch (ServiceException | SQLException e) {
            throw new RestException("Failed to check whether the current user is doing an ident of the user that's being looked at.", e);
        }
        boolean isUserAllowedToSeeAdminExtData = false;
        if (isUserAllowedToSeeAllExtData || id.getName().equalsIgnoreCase(CurrentUser.getSecSignId())) {
            isUserAllowedToSeeAdminExtData = true;
        }
        final ExtPersonDataDao extPersDao = new ExtPersonDataDao(context, this.getAuthService());
        final ExtPersonDataShadowDao extPersShadowDao = new ExtPersonDataShadowDao(context, this.getAuthService());
        try {
            final Map<String, Object> data = new HashMap<String, Object>();
            final Person person = this.getPerson(id.getUserIdId(), context, conn);
            final Long personId = person.getId();
            final List<String> allIds = new ArrayList<String>();
            if (isUserAllowedToSeeAllExtData || this.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID")) {
                final List<ExtPersonData> extGuids = extPersDao.getByType(personId, 11, conn);
                if (!extGuids.isEmpty()) {
                    for (final ExtPersonData epd : extGuids) {
                        final String extPersonGuid = epd.getContent();
                        if (null != extPersonGuid) {
                            allIds.add("\"" + StringUtil.escapeJson(extPersonGuid) + "\"");
                        }
                    }
                    if (this.isFourEyesRequired("welroren.secsignid.rest.v1.SecSignId.updateExtGUID", context, conn)) {
                        if (extGuids.size() > 1) {
                            throw new ServiceException("Cannot return user details since the user has " + extGuids.size() + " external GUIDs. If the four-eyes-principle is active then only a single external GUID is supported.");
                        }
                        try {
                            if (extPersShadowDao.getShadow(extGuids.get(0).getId(), this.getOrgId(), conn) != null) {
                                data.put("extguidshadow", Boolean.TRUE);
                            }
                        }
                        catch (ServiceException e2) {
                            if (e2.getErrorCode() != 2) {
                                throw e2;
                            }
                        }
                    }
                }
            }
            if (isUserAllowedToSeeAllExtData || this.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID")) {
                final List<ExtPersonData> extPersons = extPersDao.getByType(personId, 14, conn);
                if (!extPersons.isEmpty()) {
                    if (extPersons.size() > 1) {
                        throw new ServiceException("Cannot return user details since the user has " + extPersons.size() + " external person IDs instead of 1.");
                    }
                    data.put("extpersonid", extPersons.get(0).getContent());
                    if (this.isFourEyesRequired("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId", context, conn)) {
                        try {
                            if (extPersShadowDao.getShadow(extPersons.get(0).getId(), this.getOrgId(), conn) != null) {
                                data.put("extpersonidshadow", Boolean.TRUE);
                            }
                        }
                        catch (ServiceException e2) {
                            if (e2.getErrorCode() != 2) {
                                throw e2;
                            }
                        }
                    }
                }
            }
            if (isUserAllowedToSeeAllExtData || this.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID")) {
                final List<ExtPersonData> extCustomers = extPersDao.getByType(personId, 15, conn);
                if (!extCustomers.isEmpty()) {
                    if (extCustomers.size() > 1) {
                        throw new ServiceException("Cannot return user details since the user has " + extCustomers.size() + " external customer IDs instead of 1.");
                    }
                    data.put("extcustomerid", extCustomers.get(0).getContent());
                    if (this.isFourEyesRequired("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId", context, conn)) {
                        try {
                            if (extPersShadowDao.getShadow(extCustomers.get(0).getId(), this.getOrgId(), conn) != null) {
                                data.put("extcustomeridshadow", Boolean.TRUE);
                            }
                        }
                        catch (ServiceException e2) {
                            if (e2.getErrorCode() != 2) {
                                throw e2;
                            }
                        }
                    }
                }
            }
            if (isUserAllowedToSeeAdminExtData || this.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername")) {
                final List<ExtPersonData> extUsernames = extPersDao.getByType(personId, 12, conn);
                if (!extUsernames.isEmpty()) {
                    if (extUsernames.size() > 1) {
                        throw new ServiceException("Cannot return user details since the user has " + extUsernames.size() + " external user names instead of 1.");
                    }
                    data.put("extusername", extUsernames.get(0).getContent());
                    if (this.isFourEyesRequired("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName", context, conn)) {
                        try {
                            if (extPersShadowDao.getShadow(extUsernames.get(0).getId(), this.getOrgId(), conn) != null) {
                                data.put("extusernameshadow", Boolean.TRUE);
                            }
                        }
                        catch (ServiceException e2) {
                            if (e2.getErrorCode() != 2) {
                                throw e2;
                            }
                        }
                    }
                }
            }
            if (isUserAllowedToSeeAllExtData || this.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN")) {
                final List<ExtPersonData> shibbolethUsernames = extPersDao.getByType(personId, 16, conn);
                if (!shibbolethUsernames.isEmpty()) {
                    if (shibbolethUsernames.size() > 1) {
                        throw new ServiceException("Cannot return user details since the user has " + shibbolethUsernames.size() + " external Shibboleth IDs instead of 1.");
                    }
                    data.put("exteppnshibboleth", shibbolethUsernames.get(0).getContent());
                    if (this.isFourEyesRequired("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth", context, conn)) {
                        try {
                            if (extPersShadowDao.getShadow(shibbolethUsernames.get(0).getId(), this.getOrgId(), conn) != null) {
                                data.put("exteppnshibbolethshadow", Boolean.TRUE);
                            }
                        }
                        catch (ServiceException e2) {
                            if (e2.getErrorCode() != 2) {
                                throw e2;
                            }
                        }
                    }
                }
            }
            if (isUserAllowedToSeeAllExtData || this.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber")) {
                final List<ExtPersonData> employeeNumbers = extPersDao.getByType(personId, 17, conn);
                if (!employeeNumbers.isEmpty()) {
                    if (employeeNumbers.size() > 1) {
                        throw new ServiceException("Cannot return user details since the user has " + employeeNumbers.size() + " external employee numbers instead of 1.");
                    }
                    data.put("extemployeeno", employeeNumbers.get(0).getContent());
                    if (this.isFourEyesRequired("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber", context, conn)) {
                        try {
                            if (extPersShadowDao.getShadow(employeeNumbers.get(0).getId(), this.getOrgId(), conn) != null) {
                                data.put("extemployeenoshadow", Boolean.TRUE);
                            }
                        }
                        catch (ServiceException e2) {
                            if (e2.getErrorCode() != 2) {
                                throw e2;
                            }
                        }
                    }
                }
            }
            if (isUserAllowedToSeeAllExtData || isIdentInProgress) {
                final List<ExtPersonData> extData = extPersDao.getAll(personId, conn);
                final Map<String, Object> extMap = new HashMap<String, Object>();
                if (extData != null) {
                    final String[] expectedAttrs = ArrayUtils.combine(new ExtPersonData().defAttributes(), new String[] { "ContentName", "PersonDataTypeName" });
                    for (final ExtPersonData epd2 : extData) {
                        if (!StringUtil.isEmpty(epd2.getContent())) {
                            extMap.put(epd2.getPersonDataTypeName(), this.beanToMap(epd2, expectedAttrs, false, true, false));
                        }
                    }
                }
                data.put("extpersondata", extMap);
            }
            return new Pair<Map<String, Object>, String>(data, allIds.toString());
        }
        catch (Exception e3) {
            throw new RestException("Did not find ExtPersonData entry in database", 404, e3);
        }
    }
    
    protected Map<String, Object> getUserDetails(final String secsignId, final RequestContext context, final Connection connection) throws SQLException, ServiceException, RestException {
        return this.getUserStatus(this.getSecSignId(secsignId, context, connection), context, connection);
    }
    
    private final Map<String, Object> getUserStatus(final SecSignID id, final RequestContext context, final Connection conn) throws SQLException, ServiceException {
        Logger.logInfo("Get user status of secsign id '" + id + "'");
        return this.getUserStatusMap(id.getUserIdId(), true, context, conn);
    }
    
    private final Map<String, Object> getContactAndPersonTable(final SecSignID id, final RequestContext context, final Connection conn) throws SQLException, ServiceException, RestException {
        Logger.logInfo("Get contact and person table of secsign id '" + id + "'");
        final Person person = this.getPerson(id.getUserIdId(), context, conn);
        final Map<String, Object> returnMap = this.getContactAndPersonMap(person, id.getUserIdId(), conn);
        if (this.isShadowingEnabled(ApiMethodNames.UPDATE_CONTACT_DATA, context, conn)) {
            this.addContactShadow(returnMap, context, conn);
        }
        return returnMap;
    }
    
    private final Map<String, Object> getIdentDetails(final SecSignID id, final RequestContext context, final Connection conn) throws SQLException, ServiceException, RestException {
        final IdProfile profile = this.getIdProfile(id, context);
        this.getProfileFilter().apply(id.getOrgId(), profile);
        final Map<String, Object> returnMap = IdProfileDao.toMap(profile);
        final Map<Long, IdentifiedUser> idImap = ServiceLocator.getInstance().getService(IdentifiedUserService.class).getIdentifiedUsers(Collections.singleton(profile.getUserIdId()));
        if (idImap.isEmpty()) {
            returnMap.put("validident", this.translate("96001092"));
        }
        else {
            final boolean idValid = idImap.size() == 1 && IdentifiedUserService.matchesProfile(idImap.get(profile.getUserIdId()), profile);
            returnMap.put("validident", this.translate(idValid ? "96001089" : "96001093"));
        }
        if (this.isShadowingEnabled(ApiMethodNames.UPDATE_ID_PROFILE, context, conn)) {
            try {
                final IdProfileShadow shadow = new ProfileShadowDao(context, this.getAuthService()).getShadow(id.getUserIdId(), this.getOrgId(), conn);
                if (shadow != null) {
                    final Map<String, Object> shadowMap = IdProfileDao.toMap(shadow);
                    shadowMap.put("shadowactiontype", shadow.getShadowActionType());
                    returnMap.put("shadow", shadowMap);
                }
            }
            catch (ServiceException e) {
                if (e.getErrorCode() != 2) {
                    throw e;
                }
            }
        }
        return returnMap;
    }
    
    private final Map<String, Object> getDeletionGracePeriod(final SecSignID id, final RequestContext context, final Connection conn) throws SQLException, ServiceException {
        final Map<String, Object> result = new HashMap<String, Object>();
        result.put("dltgraceperiodbegin", id.getDeletionGracePeriodBegin());
        result.put("dltgraceperiodduration", id.getDeletionGracePeriodDuration());
        if (id.getDeletionGracePeriodBegin() != null && id.getDeletionGracePeriodDuration() != null) {
            result.put("dltgraceperiodend", DateUtils.addDays(id.getDeletionGracePeriodBegin(), id.getDeletionGracePeriodDuration()));
        }
        else {
            result.put("dltgraceperiodend", "");
        }
        if (this.isFourEyesRequired("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", context, conn)) {
            try {
                final SecSignIDShadow shadow = new SecSignIdShadowDao(context, this.getAuthService()).getShadow(id.getSecSignIdId(), this.getOrgId(), conn);
                if (shadow != null && (ActionType.START_DELETION_GRACE_PERIOD.equals(shadow.getActionType()) || ActionType.STOP_DELETION_GRACE_PERIOD.equals(shadow.getActionType()))) {
                    final Map<String, Object> shadowMap = this.shadowToMap(shadow);
                    shadowMap.put("shadowactiontype", shadow.getActionType());
                    result.put("shadow", shadowMap);
                }
            }
            catch (ServiceException e) {
                if (e.getErrorCode() != 2) {
                    throw e;
                }
            }
        }
        return result;
    }
    
    @NotNull
    private final Map<String, Object> getPaymentUserInfo(@NotNull final SecSignID id, final RequestContext context, final Connection conn) throws RestException {
        final PaymentUserInfoDao userInfoDao = ServiceLocator.getInstance().getService(PaymentUserInfoDao.class);
        final UserTypeService userTypeService = ServiceLocator.getInstance().getService(UserTypeService.class);
        final boolean isOrgAdmin = OrgDao.isAdminOrg(id.getOrgId(), conn);
        try {
            PaymentUserInfo paymentUserInfo = userInfoDao.getPaymentUserInfo(id.getUserIdId(), id.getOrgId());
            if (paymentUserInfo == null) {
                paymentUserInfo = new PaymentUserInfo();
            }
            final Map<String, Object> returningMap = this.paymentUserInfoToMap(paymentUserInfo);
            returningMap.put("usertypeidtotitlemap", userTypeService.getUserTypeTitles(id.getOrgId(), "de".equals(this.getLanguage()), isOrgAdmin));
            return returningMap;
        }
        catch (DaoException e) {
            throw new RestException("Can't get paymentuserinfo", 500, e);
        }
    }
    
    private final Map<String, Object> getUserContingentInfo(final SecSignID id, final RequestContext context, final Connection connection) throws SQLException, ServiceException, RestException {
        final UserContingentDao uc_dao = DaoFactory.getDao(UserContingentDao.class);
        final UsrCntngntAssignDao uca_dao = DaoFactory.getDao(UsrCntngntAssignDao.class);
        final boolean callerIsNotSelf = CurrentUser.getSecSignId() != null && !CurrentUser.getSecSignId().getSecSignIdId().equals(id.getSecSignIdId());
        final Map<String, Object> returningMap = new HashMap<String, Object>();
        if (OrgDao.isAdminOrg(this.getOrgId(), connection)) {
            final UserContingent contingent = uc_dao.getByOrgId(this.getOrgId(), connection);
            if (contingent != null) {
                final Map<String, Object> map = new HashMap<String, Object>();
                map.put("usercontingentmanager", "Admin");
                final String contPackageStatusOne = this.translate("71000566");
                map.put("packages", DaoFactory.getDao(ContingentPackageDao.class).getPackages(contingent.getUserContingentId(), contPackageStatusOne, false, connection));
                map.put("path", "/rest/v2/UserContingent");
                returningMap.put("othercontingent", map);
            }
            else {
                final Map<String, Object> map2 = new HashMap<String, Object>();
                map2.put("path", "/rest/v2/UserContingent");
                map2.put("usercontingentmanager", CurrentUser.getSecSignId().getName());
                map2.put("visibility", "hidden");
                returningMap.put("nocontingentassigned", map2);
            }
            return returningMap;
        }
        final UserContingent userContingent = uc_dao.getByManager(id, connection);
        if (userContingent != null) {
            final Map<String, Object> jspMap = new HashMap<String, Object>();
            final String userContingentManager = id.getName();
            jspMap.put("usercontingentmanager", userContingentManager);
            final String contPackageStatusOne2 = this.translate("71000566");
            jspMap.put("packages", DaoFactory.getDao(ContingentPackageDao.class).getPackages(userContingent.getUserContingentId(), contPackageStatusOne2, false, connection));
            jspMap.put("path", "/rest/v2/UserContingent/Manage");
            if (callerIsNotSelf) {
                jspMap.put("path", "/rest/v2/UserContingentAssignment/?username=" + id.getName());
            }
            returningMap.put("owncontingent", jspMap);
        }
        final UsrCntngntAssign userContingentAssignment = uca_dao.getByUserId(id.getUserIdId(), connection);
        if (userContingentAssignment != null) {
            final UserContingent usersAssignedContingent = uc_dao.getById(userContingentAssignment.getUserContingentId(), connection);
            if (userContingentAssignment.getConfirmed()) {
                final String name = this.getSecSignIdByUserId(usersAssignedContingent.getAdmin(), context, connection).getName();
                if (!name.equalsIgnoreCase(id.getName())) {
                    final Map<String, Object> map2 = new HashMap<String, Object>();
                    map2.put("usercontingentmanager", name);
                    final String contPackageStatusOne3 = this.translate("71000566");
                    map2.put("packages", DaoFactory.getDao(ContingentPackageDao.class).getPackages(usersAssignedContingent.getUserContingentId(), contPackageStatusOne3, false, connection));
                    map2.put("path", "/rest/v2/UserContingent");
                    if (callerIsNotSelf) {
                        map2.put("path", "/rest/v2/UserContingentAssignment/?username=" + name);
                    }
                    returningMap.put("othercontingent", map2);
                }
            }
            else {
                final String name = this.getSecSignIdByUserId(usersAssignedContingent.getAdmin(), context, connection).getName();
                final Map<String, Object> map2 = new HashMap<String, Object>();
                map2.put("path", "/");
                if (callerIsNotSelf) {
                    map2.put("path", "/rest/v2/UserContingentAssignment/?username=" + name);
                }
                map2.put("usercontingentmanager", name);
                returningMap.put("invitationpending", map2);
            }
        }
        else {
            final Map<String, Object> map3 = new HashMap<String, Object>();
            map3.put("path", "/");
            if (callerIsNotSelf) {
                map3.put("path", "/rest/v2/UserContingentAssignment/?username=" + id.getName());
            }
            map3.put("usercontingentmanager", id.getName());
            map3.put("visibility", callerIsNotSelf ? "hidden" : "visible");
            returningMap.put("nocontingentassigned", map3);
        }
        return returningMap;
    }
    
    private final Map<String, Object> getMobileDevices(final SecSignID id, final RequestContext context, final Connection conn) throws SQLException, RestException {
        Logger.logInfo("Get mobile devices of secsign id '" + id + "'");
        final Map<String, Object> result = new HashMap<String, Object>();
        try {
            final MobileDevice[] devices = this.getMobileDeviceService().getMobileDevices(id, (Long) null, conn);
            if (devices != null) {
                List<Long> deviceIds = null;
                final boolean includeShadow = this.isShadowingEnabled(ApiMethodNames.UPDATE_MOBILE_DEVICE, context, conn);
                if (includeShadow) {
                    deviceIds = new ArrayList<Long>();
                }
                for (final MobileDevice dev : devices) {
                    final Map<String, Object> deviceMap = this.mobileDeviceToMap(dev);
                    if (includeShadow) {
                        deviceIds.add(dev.getDeviceId());
                    }
                    result.put(dev.getDeviceId().toString(), deviceMap);
                }
                if (includeShadow && !deviceIds.isEmpty()) {
                    final MobileDeviceShadowDao shadowDao = new MobileDeviceShadowDao(context, this.getAuthService());
                    final List<MobDeviceShadow> shadows = shadowDao.getShadows(deviceIds, this.getOrgId(), conn);
                    if (!shadows.isEmpty()) {
                        final Map<Object, MobDeviceShadow> shadowMap = new HashMap<Object, MobDeviceShadow>();
                        for (final MobDeviceShadow shadow : shadows) {
                            shadowMap.put(shadow.getDeviceId(), shadow);
                        }
                        final Collection<Map<String, Object>> maps = (Collection) result.values();
                        for (final Map<String, Object> map : maps) {
                            if (shadowMap.get(map.get("id")) != null) {
                                map.put("shadow", shadowMap.get(map.get("id")));
                            }
                        }
                    }
                }
            }
        }
        catch (EmailPatternException | ServiceException e) {
            Logger.logStackTrace(e);
        }
        return result;
    }
    
    private final Map<String, Object> buildUserIdQuery(final Long userIdId, final RequestContext context, final Connection conn) throws ServiceException, SQLException, RestException {
        return ServiceLocator.getInstance().getUserQueryService().buildQuery(userIdId);
    }
    
    @NotNull
    private final Map<String, Object> getUserGroups(@NotNull final SecSignID id, final RequestContext context, final Connection conn) throws SQLException, ServiceException, RestException {
        Logger.logInfo("Get user groups of secsign id '" + id + "'");
        final Map<String, Object> result = new HashMap<String, Object>();
        final UserGroupDao userGroupDao = DaoFactory.getDao(UserGroupDao.class);
        final List<UserGroup> groups = userGroupDao.getUserGroups(id.getUserIdId(), false, true, conn);
        final List<UserGroup> filteredUserGroups = ServiceLocator.getInstance().getService(UserGroupService.class).filterVisibleGroups(groups, this.getOrgId());
        for (final UserGroup userGroup : filteredUserGroups) {
            final Map<String, Object> groupMap = this.userGroupToMap(userGroup, conn);
            result.put(userGroup.getName(), groupMap);
        }
        return result;
    }
    

    protected Map<String, Object> getAppCreationQrCode(final String secSignId, final Long siteId, final RequestContext context, final Connection conn) throws RestException {
        final boolean secsignIdExist = this.countSecSignIds(conn) >= 1L || this.countSecSignIdRequests(conn) >= 1L;
        // the permission and existence checks apply only once entries exist
        if (secsignIdExist) {
            if (!this.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCreateQrCode")) {
                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get app creation qr code.", 403);
            }
            if ((boolean)this.getExistenceInfo(secSignId, context, conn).get("exist")) {
                throw new RestException("User '" + secSignId + "' already exist. Cannot get app creation qr code for an existing SecSignID.", 409);
            }
        }
        return this.createAppQrCode(secSignId, this.toFieldList(new String[] { "email" }), siteId, context, conn);
    }
    
}
