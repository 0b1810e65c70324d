package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.Person;

/**
 * Request-scoped IDSERVER binding with enabled false. PersonMapper is the mapper; PersonDao is the
 * interface implemented here.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class PersonDaoImpl extends AbstractRepository<Person> implements PersonDao {

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<Person> getDao() {
        return DaoFactory.getDao(PersonMapper.class);
    }

    @Override
    protected Person newEntity() {
        return new Person();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
