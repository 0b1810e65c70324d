/*
 * Request-scoped PromptMessage repository; AbstractRepository does the data work with the DAO from
 * DaoFactory, new PromptMessage objects and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.ai.bo.PromptMessage;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class PromptMessageRepositoryImpl extends AbstractRepository<PromptMessage> implements PromptMessageRepository {

	/**
	 * Set by injection, not by a constructor; getConnection returns it as it is.
	 */
	@Injected
	private Connection connection;

	@Override
	protected BaseDao<PromptMessage> getDao() {
		return DaoFactory.getDao(PromptMessageDao.class);
	}

	@Override
	protected PromptMessage newEntity() {
		return new PromptMessage();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
