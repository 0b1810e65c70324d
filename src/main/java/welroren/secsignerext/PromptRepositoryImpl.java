/*
 * Request-scoped Prompt repository; AbstractRepository does the data work with the DAO from
 * DaoFactory, new Prompt objects and the injected connection, and setChatMessageId comes from
 * PromptRepository.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.ai.bo.Prompt;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class PromptRepositoryImpl extends AbstractRepository<Prompt> implements PromptRepository {

	@Injected
	private Connection connection;

	@Override
	protected BaseDao<Prompt> getDao() {
		return DaoFactory.getDao(PromptDao.class);
	}

	@Override
	protected Prompt newEntity() {
		return new Prompt();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
