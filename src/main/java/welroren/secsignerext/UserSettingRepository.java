package welroren.secsignerext;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.UserSetting;
import welroren.user.bo.UserId;

public interface UserSettingRepository extends EntityDao<UserSetting> {

    /**
     * This is the join key for every join in getAbsentUsersWithDelegates. As an interface field it
     * is shared and its array contents can be changed, which would alter all of those joins.
     */
    String[] userIdFields = new String[]{"userIdId"};

    /**
     * Retrieves all users who are marked as absent and have a delegated user
     * configured.
     *
     * @param orgId The organization ID.
     * @return A list of UserSetting.
     * @throws DaoException If a database access error occurs.
     */
    @NotNull
    default List<UserSetting> getAbsentUsersWithDelegates(@NotNull Long orgId) throws DaoException {
        // A single timestamp serves both absence bounds, so the start and end conditions compare
        // against the same instant.
        Date now = new Date();
        UserSetting filter;
        try {
            // Condition on the absence start date
            UserSetting absenceStartDateSetting = new UserSetting();
            absenceStartDateSetting.addSubquery(new UserSetting());
            absenceStartDateSetting.setName("absence_from_date");
            absenceStartDateSetting.addCondition("dateValue", 9, now);

            // Condition on the absence end date
            UserSetting absenceEndDateSetting = new UserSetting();
            absenceEndDateSetting.addSubquery(new UserSetting());
            absenceEndDateSetting.setName("absence_to_date");
            absenceEndDateSetting.addCondition("dateValue", 7, now);

            // Delegate setting with a value pattern
            UserSetting trueValue = new UserSetting();
            trueValue.setStringValue(" ");
            UserSetting delegateSetting = new UserSetting();
            delegateSetting.addSubquery(trueValue);
            delegateSetting.setName(UserSettingService.StringSetting.delegate_secsignid.name());

            // Status pattern
            UserSetting status = new UserSetting();
            status.setStatus(1L);

            // User ids of the organization
            UserId userId = new UserId();
            userId.setOrgId(orgId);
            userId.setSelectPattern(new UserId());

            // Combine all conditions and join them on userIdId
            filter = new UserSetting();
            filter.addSubquery(status);
            filter.resetAttributes();
            // Every pattern is joined on userIdId. A setting is returned only when one user has a
            // current absence window, a delegate setting and an id in orgId.
            filter.addJoin(absenceStartDateSetting, userIdFields,userIdFields);
            filter.addJoin(absenceEndDateSetting, userIdFields,userIdFields);
            filter.addJoin(delegateSetting, userIdFields, userIdFields);
            filter.addJoin(userId, userIdFields, userIdFields);
        } catch (DatabaseException d) {
            throw new DaoException("Error while building pattern for getting all absent users with delegates", d);
        }
        // Settings with a null user id are dropped after the query, so the returned list never
        // contains one.
        List<UserSetting> userSettingList = this.findMatching(filter);
        // keep only the settings that have a user id
        return userSettingList.stream().filter(userSetting -> userSetting.getUserId() != null).collect(Collectors.toList());
    }

}
