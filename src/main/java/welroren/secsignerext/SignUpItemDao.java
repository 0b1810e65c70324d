package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import welroren.user.bo.IdProfile;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;

/**
 * Data access for the fields a sign-up configuration asks for (SignUpItem rows).
 */
public class SignUpItemDao extends BaseDao<SignUpItem> {

    public SignUpItemDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SignUpItem newEntity() {
        return new SignUpItem();
    }

    /**
     * The fields of a new configuration: e-mail address (mandatory, forms the user name), first and last name.
     */
    public static List<SignUpItem> createDefaultItems() {
        final List<SignUpItem> items = new ArrayList<>();
        for (final String name : new String[] {"email", "firstname", "lastname"}) {
            final SignUpItem item = new SignUpItem();
            item.setColumnIndex(items.size());
            item.setColumnName(name);
            item.setMandatoryColumn(items.isEmpty());
            item.setForUserName(items.isEmpty());
            items.add(item);
        }
        return items;
    }

    /**
     * The fields of the configuration in column order.
     */
    public List<SignUpItem> loadBySignUpConfId(Long signUpConfId, Connection connection) throws SQLException {
        final SignUpItem filter = new SignUpItem();
        filter.setSignUpConfId(signUpConfId);
        final List<SignUpItem> items = findMatching(filter, connection);
        items.sort(Comparator.comparing(SignUpItem::getColumnIndex, Comparator.nullsLast(Comparator.naturalOrder())));
        return items;
    }

    /**
     * Fills the properties of an item that its row does not hold: a custom field (column "ext_&lt;id&gt;")
     * is stored without alias, because the alias named its person data type; its label is the
     * description of that type.
     */
    public static void fillItemProperties(SignUpItem item, RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException {
        final String columnName = item.getColumnName();
        if (columnName == null || !columnName.startsWith("ext_") || StringUtil.hasText(item.getColumnAlias())) {
            return;
        }
        final PersonDataType type = DaoFactory.getDaoWithContext(PersonDataTypeDao.class, requestContext)
                .getById(Long.valueOf(columnName.substring(4)), connection);
        item.setColumnAlias(type.getDescription());
    }

    /**
     * Presets each item with the value an eID identification proved for its field.
     */
    public static void applyAuthenticatorValues(EidIdentity ident, List<SignUpItem> items) {
        for (final SignUpItem item : items) {
            final String value = authenticatorValue(ident, item.getColumnName());
            if (StringUtil.hasText(value)) {
                item.setPresetValue(value);
            }
        }
    }

    /**
     * Writes the values an eID identification proved into the profile; a birth date that cannot be read is left out.
     */
    public static void fillProfile(IdProfile profile, EidIdentity ident) {
        if (StringUtil.hasText(ident.getFirstName())) {
            profile.setFirstName(ident.getFirstName());
        }
        if (StringUtil.hasText(ident.getLastName())) {
            profile.setLastName(ident.getLastName());
        }
        if (StringUtil.hasText(ident.getTitle())) {
            profile.setTitle(ident.getTitle());
        }
        if (StringUtil.hasText(ident.getBirthDate())) {
            try {
                profile.setBirthDate(DateUtils.parseDate(ident.getBirthDate()));
            } catch (ParseException e) {
                Logger.logWarning("Cannot read the birth date '" + ident.getBirthDate() + "' of the eID identification: " + e.getMessage());
            }
        }
        if (StringUtil.hasText(ident.getBirthPlace())) {
            profile.setBirthPlace(ident.getBirthPlace());
        }
        if (StringUtil.hasText(ident.getBirthCountry())) {
            profile.setBirthCountry(ident.getBirthCountry());
        }
        if (StringUtil.hasText(ident.getAddress())) {
            profile.setAddress1(ident.getAddress());
        }
        if (StringUtil.hasText(ident.getCity())) {
            profile.setCity(ident.getCity());
        }
        if (StringUtil.hasText(ident.getZipCode())) {
            profile.setZipCode(ident.getZipCode());
        }
        if (StringUtil.hasText(ident.getState())) {
            profile.setState(ident.getState());
        }
        if (StringUtil.hasText(ident.getCountry())) {
            profile.setCountry(ident.getCountry());
        }
    }

    /**
     * The eID request for a sign-up: the names are required when the configuration has a mandatory
     * name field (first name, last name, title or birth date), the address when it has a mandatory
     * address field.
     */
    public static AuthnRequest toAuthnRequest(SignUpConf signUpConf) {
        final AuthnRequest request = new AuthnRequest().setEidEnabled(true);
        if (signUpConf.getSignUpItems() != null) {
            for (final SignUpItem item : signUpConf.getSignUpItems()) {
                if (!Boolean.TRUE.equals(item.getMandatoryColumn()) || item.getColumnName() == null) {
                    continue;
                }
                switch (item.getColumnName()) {
                case "firstname":
                case "lastname":
                case "title":
                case "birthdate":
                    request.setNameRequired(true);
                    break;
                case "address1":
                case "city":
                case "zip":
                case "state":
                case "country":
                    request.setAddressRequired(true);
                    break;
                default:
                    break;
                }
            }
        }
        return request;
    }

    /**
     * The eID value for a sign-up item's column, or null for a column the eID identification does not prove.
     */
    private static String authenticatorValue(EidIdentity ident, String columnName) {
        if (columnName == null) {
            return null;
        }
        switch (columnName) {
        case "firstname":
            return ident.getFirstName();
        case "lastname":
            return ident.getLastName();
        case "title":
            return ident.getTitle();
        case "birthdate":
            return ident.getBirthDate();
        case "birthplace":
            return ident.getBirthPlace();
        case "birthcountry":
            return ident.getBirthCountry();
        case "address1":
            return ident.getAddress();
        case "city":
            return ident.getCity();
        case "zip":
            return ident.getZipCode();
        case "state":
            return ident.getState();
        case "country":
            return ident.getCountry();
        default:
            return null;
        }
    }

    public long deleteBySignUpConfId(Long signUpConfId, Connection connection) throws ServiceException, SQLException {
        final SignUpItem filter = new SignUpItem();
        filter.setSignUpConfId(signUpConfId);
        return deleteMatching(filter, connection);
    }
}
