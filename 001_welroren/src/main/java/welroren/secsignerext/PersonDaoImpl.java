package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.Person;

/**
 * Request-scoped IDSERVER binding with enabled false. PersonDao2 is the mapper; PersonDao is the
 * interface implemented here.
 */
@ServerBinding(applicationType = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, enabled = false)
public class PersonDaoImpl extends AbstractRepository<Person> implements PersonDao {

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<Person> getDao() {
        return DaoFactory.create(PersonDao2.class);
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
