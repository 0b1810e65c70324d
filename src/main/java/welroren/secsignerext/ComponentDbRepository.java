/*
 * Connects AbstractRepository to the ComponentDao from DaoFactory, blank Component instances and
 * the injected Connection, which gives ComponentRepository its inherited EntityDao operations.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.Component;

/**
 * Request-scoped repository for Component over the injected connection. Its ServiceComponent sets
 * async = false.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class ComponentDbRepository extends AbstractRepository<Component> implements ComponentRepository {
    /**
     * Filled by injection; getConnection passes it on unchanged, so it is null before injection.
     */
    @Injected
    private Connection connection;


    @Override
    protected BaseDao<Component> getDao() {
        return DaoFactory.getDao(ComponentDao.class);
    }

    @Override
    protected Component newEntity() {
        return new Component();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}
