package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import welroren.bo.SigImg;

/**
 * Data access for the signature images and signature texts of users (SigImg rows). A user may
 * have several entries, each of one type (SigImgTypes); a fixed entry was set by an operator and
 * needs an extra right to be changed.
 */
public class SigImgMapper extends BaseDao<SigImg> {

    public SigImgMapper(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SigImg newEntity() {
        return new SigImg();
    }

    /**
     * Stores a new signature image or text of the user and returns it with its new ID.
     */
    public SigImg create(Long userId, byte[] signatureImage, String sigText, int sigImgTypeId, boolean fixed,
            Long operatorId, Connection connection) throws ServiceException, SQLException {
        SigImg sigImg = new SigImg();
        sigImg.setUserId(userId);
        sigImg.setSignatureImage(signatureImage);
        sigImg.setSigText(sigText);
        sigImg.setSigImgTypeId(Integer.valueOf(sigImgTypeId));
        sigImg.setFixed(Boolean.valueOf(fixed));
        sigImg.setOperatorId(operatorId);
        try {
            insert(sigImg, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot store the signature image of user '" + userId + "': " + e.getMessage(), e);
        }
        return sigImg;
    }

    /** All entries of the user, in the order of their IDs. */
    public List<SigImg> findByUser(Long userId, Connection connection) throws SQLException {
        return sortById(findMatching(filterOf(userId, null), connection));
    }

    /** The entries of the user with the given type, in the order of their IDs. */
    public List<SigImg> findByUserAndType(Long userId, Integer sigImgTypeId, Connection connection)
            throws SQLException {
        return sortById(findMatching(filterOf(userId, sigImgTypeId), connection));
    }

    /**
     * The user's default signature image: the fixed entry if there is one, otherwise the newest
     * entry; null if the user has none.
     */
    public SigImg findDefault(Long userId, Connection connection) throws SQLException {
        List<SigImg> sigImgs = findByUser(userId, connection);
        SigImg result = null;
        for (SigImg sigImg : sigImgs) {
            if (ObjectUtils.isTrue(sigImg.getFixed())) {
                return sigImg;
            }
            result = sigImg;
        }
        return result;
    }

    /** The signature image used for the user's signatures (see findDefault), or null. */
    public SigImg getByUserId(Long userId, Connection connection) throws ServiceException, SQLException {
        if (userId == null) {
            throw new ServiceException(400, "Cannot get the signature image: no user ID given.");
        }
        return findDefault(userId, connection);
    }

    /** Whether the user has at least one signature image or text. */
    public boolean hasSignatureImage(Long userId, Connection connection) throws SQLException {
        return userId != null && countMatching(filterOf(userId, null), connection) > 0;
    }

    /** Deletes one entry; returns the number of rows deleted. */
    public long deleteById(Long sigImgId, Connection connection) throws ServiceException, SQLException {
        SigImg filter = new SigImg();
        filter.setId(sigImgId);
        return delete(filter, connection);
    }

    /** Deletes all entries of the user; returns the number of rows deleted. */
    public long deleteByUser(Long userId, Connection connection) throws ServiceException, SQLException {
        return deleteMatching(filterOf(userId, null), connection);
    }

    /** Deletes the entries of the user with the given type; returns the number of rows deleted. */
    public long deleteByUserAndType(Long userId, Integer sigImgTypeId, Connection connection)
            throws ServiceException, SQLException {
        return deleteMatching(filterOf(userId, sigImgTypeId), connection);
    }

    /** Deletes all entries of the user when the user is removed; returns the number of rows deleted. */
    public long deleteByUserId(Long userId, Connection connection) throws ServiceException, SQLException {
        return deleteByUser(userId, connection);
    }

    /** The attributes of the entry by lower-case name, as returned by the REST resources. */
    public static Map<String, Object> toMap(SigImg sigImg) {
        return BaseDao.toMap(sigImg);
    }

    /**
     * A filter on the user and, if given, the type. Without a user the filter would match every
     * row, so a user is required.
     */
    private static SigImg filterOf(Long userId, Integer sigImgTypeId) {
        if (userId == null) {
            throw new IllegalArgumentException("A user ID is required to select signature images.");
        }
        SigImg filter = new SigImg();
        filter.setUserId(userId);
        filter.setSigImgTypeId(sigImgTypeId);
        return filter;
    }

    private static List<SigImg> sortById(List<SigImg> sigImgs) {
        sigImgs.sort(Comparator.comparing(SigImg::getId, Comparator.nullsLast(Comparator.naturalOrder())));
        return sigImgs;
    }
}
