package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.RegAuthLttrPttrn;

/**
 * DAO for the patterns of a PIN letter (RegAuthLttrPttrn rows): the text (value) to look for in
 * the letter and the column of the data that replaces it.
 */
public class RegAuthPatternDao extends BaseDao<RegAuthLttrPttrn> {

    public RegAuthPatternDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected RegAuthLttrPttrn newEntity() {
        return new RegAuthLttrPttrn();
    }

    /** The patterns of the PIN letter, in the order they were stored. */
    @NotNull
    public List<RegAuthLttrPttrn> findByPinLetterId(@NotNull Long pinLetterId, Connection connection) throws SQLException {
        Objects.requireNonNull(pinLetterId, "Cannot get PIN letter patterns. PIN letter ID is null.");
        RegAuthLttrPttrn pattern = new RegAuthLttrPttrn();
        pattern.setRegAuthPinLetterId(pinLetterId);
        pattern.setOrderBy("regAuthLttrPttrnId ASC");
        return findMatching(pattern, connection);
    }

    /** Stores a pattern of the PIN letter. */
    public void insert(@NotNull Long pinLetterId, String value, String column, Connection connection)
            throws ServiceException, SQLException {
        RegAuthLttrPttrn pattern = new RegAuthLttrPttrn();
        pattern.setRegAuthPinLetterId(pinLetterId);
        pattern.setValue(value);
        pattern.setColumn(column);
        try {
            insert(pattern, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot store pattern of PIN letter '" + pinLetterId + "': " + e.getMessage(), e);
        }
    }

    /** Deletes all patterns of the PIN letter; returns the count. */
    public long deleteByPinLetterId(@NotNull Long pinLetterId, Connection connection) throws ServiceException, SQLException {
        Objects.requireNonNull(pinLetterId, "Cannot delete PIN letter patterns. PIN letter ID is null.");
        RegAuthLttrPttrn pattern = new RegAuthLttrPttrn();
        pattern.setRegAuthPinLetterId(pinLetterId);
        return deleteMatching(pattern, connection);
    }
}
