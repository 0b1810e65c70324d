package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class ErrorsTest {

	@Test
	void restExceptionsAnswerWithTheirStatusOrWithServerError() {
		assertEquals(404, new RestException("Item not found.", 404).getStatus());
		assertEquals(486, new RestException("Password first.", 486).getStatus());
		RestException coded = new RestException("Cannot send mail", 6500000, new String[] { "alice" }, null);
		assertEquals(500, coded.getStatus());
		assertEquals(6500000, coded.getErrorCode());
		assertEquals(500, new RestException("No status given.").getStatus());

		// Without a catalog text for the code the plain message is shown, and the catalog names the code.
		assertFalse(ErrorCatalog.containsCode(6500000));
		assertEquals("Cannot send mail", coded.getMessage(true, "de"));
		assertEquals("Error 6500000: alice", ErrorCatalog.getMessage("de", 6500000, "alice"));
		assertEquals("Error 70000004: Error 13000017: 3", ErrorCatalog.withCode(ErrorCatalog.getError("en"), 70000004,
				ErrorCatalog.formatMessage(13000017, "3")));
	}

	@Test
	void databaseExceptionDetailsNameTheSqlState() {
		DatabaseException e = new DatabaseException("Insert failed", 7, new SQLException("duplicate key", "23505", 0));
		assertEquals("Insert failed [error code 7] [SQL state 23505, vendor code 0]", e.getDetails());
		assertEquals(423, new ServiceException(423, "The client has closed the socket.").getStatusCode());
	}
}
