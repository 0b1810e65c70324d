package welroren.secsignerext;

import java.sql.Connection;

import welroren.notifications.bo.Notification;

/**
 * Repository for Notification, registered request-scoped and async. Its mapper comes from
 * DaoFactory keyed by NotificationDao2.class, and it feeds new entities and the injected
 * connection to AbstractRepository.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class NotificationDaoImpl extends AbstractRepository<Notification> implements NotificationDao {

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<Notification> getDao() {
        return DaoFactory.getDao(NotificationDao2.class);
    }

    @Override
    protected Notification newEntity() {
        return new Notification();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
