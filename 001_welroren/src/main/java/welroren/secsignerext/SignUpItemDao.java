package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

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

    public long deleteBySignUpConfId(Long signUpConfId, Connection connection) throws ServiceException, SQLException {
        final SignUpItem filter = new SignUpItem();
        filter.setSignUpConfId(signUpConfId);
        return deleteMatching(filter, connection);
    }
}
