package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import welroren.notifications.bo.Notification;

/**
 * Data Access Operations for the notification table, reading and writing rows as Notification2.
 */
public class NotificationDao2 extends BaseDao<Notification> {

	public NotificationDao2(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected Notification newEntity() {
		return new Notification();
	}

	/**
	 * The unread notifications of a user in an org.
	 */
	public List<Notification2> findNotifications(Long userId, Long orgId, Connection connection) throws SQLException {
		List<Notification2> unread = new ArrayList<>();
		for (Notification2 n : findAllNotifications(userId, orgId, connection)) {
			if (!n.isRead()) {
				unread.add(n);
			}
		}
		return unread;
	}

	/**
	 * All notifications of a user in an org, read ones included. Rows that cannot be read are left
	 * out.
	 */
	public List<Notification2> findAllNotifications(Long userId, Long orgId, Connection connection) throws SQLException {
		Notification filter = new Notification();
		filter.setUserIdId(userId);
		filter.setOrgId(orgId);
		List<Notification2> result = new ArrayList<>();
		for (Notification row : findMatching(filter, connection)) {
			NotificationMapper.fromEntity(row).ifPresent(result::add);
		}
		return result;
	}

	public void insertAll(List<Notification2> notifications, Connection connection)
			throws ServiceException, SQLException, DatabaseException {
		for (Notification2 notification : notifications) {
			save(notification, connection);
		}
	}

	/**
	 * Inserts a new notification (and gives it its id) or updates a stored one.
	 */
	public void save(Notification2 notification, Connection connection)
			throws ServiceException, SQLException, DatabaseException {
		Notification entity = NotificationMapper.toEntity(notification);
		if (notification.getId() == null) {
			insert(entity, connection);
			notification.setId(entity.getId());
		} else {
			update(entity, connection);
		}
	}

	public long update(Notification2 notification, Connection connection)
			throws ServiceException, SQLException, DatabaseException {
		return update(NotificationMapper.toEntity(notification), connection);
	}

	/**
	 * Deletes one notification; the org must match so that no other org's row is touched.
	 */
	public long deleteNotification(Long id, Long orgId, Connection connection) throws ServiceException, SQLException {
		Notification filter = new Notification();
		filter.setId(id);
		filter.setOrgId(orgId);
		return deleteMatching(filter, connection);
	}

	/**
	 * Deletes every notification bound to the object with this key.
	 */
	public long delete(ResourceKeyFactory key, Connection connection) throws ServiceException, SQLException {
		long count = 0;
		for (NotificationType2 type : NotificationType2.values()) {
			if (!type.isResourceBound()) {
				continue;
			}
			Notification filter = new Notification();
			filter.setNotificationType(type.getCode());
			for (Notification row : findMatching(filter, connection)) {
				Optional<Notification2> n = NotificationMapper.fromEntity(row);
				if (n.isPresent() && n.get().findResourceKey().filter(key::equals).isPresent()) {
					count += delete(row, connection);
				}
			}
		}
		return count;
	}
}
