/*
 * Request-scoped PromptResponse repository; AbstractRepository does the data work with the DAO
 * from DaoFactory, new PromptResponse objects and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.ai.bo.PromptResponse;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class PromptResponseRepositoryImpl extends AbstractRepository<PromptResponse> implements PromptResponseRepository {

	/**
	 * Set by injection, not by a constructor; getConnection returns it as it is.
	 */
	@Injected
	private Connection connection;

	@Override
	protected BaseDao<PromptResponse> getDao() {
		return DaoFactory.getDao(PromptResponseDao.class);
	}

	@Override
	protected PromptResponse newEntity() {
		return new PromptResponse();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
