/*
 * Signs and encrypts one e-mail as a Callable on its own database connection. On success the work
 * is committed. On any exception it records an error text in the shared list, rolls back and
 * passes the mail to retryMailSend. The connection is released afterwards on both paths.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import welroren.bo.Schedule;
import welroren.secpki.bo.Email;

public class SignEmailTask implements Callable<Void> {

	private Email email;
	private Schedule schedule;
	private LinkedList<String> errors;
	private SecureMailProcessor signingService;

	public SignEmailTask(Email email, Schedule schedule, LinkedList<String> errors, SecureMailProcessor signingService) {
		this.email = email;
		this.schedule = schedule;
		this.errors = errors;
		this.signingService = signingService;
	}

	@Override
	public Void call() {
		Connection db = null;
		try {
			db = signingService.getDatabaseOperations().openConnection();
			// The locator is cleared before this task's connection is registered under
			// Connection.class.
			ServiceLocator.getInstance().reset();
			ServiceLocator.getInstance().register(Connection.class, db);
			signingService.signAndEncrypt(email, schedule, db);
			// Reached only if signAndEncrypt returned normally.
			db.commit();
		} catch (Exception e) {
			try {
				// Null-safe fallbacks keep building the message from throwing inside the handler.
				String subject = email == null ? "<unknown>" : email.getSubject();
				String from = email == null ? "<unknown>" : email.getMailFrom();
				Long mailId = email == null ? null : email.getId();
				String txt = "Rollback signEmails for an e-mail from \"" + from + "\" regarding \"" + subject + "\" with database ID " + mailId + " due to: " + e.getMessage();
				errors.add(txt);
				Logger.logErrorWithCause(txt, e);
				signingService.getDatabaseOperations().rollback(db, e);
			} catch (SQLException e1) {
				Logger.logErrorWithCause("Rollback signEmails for an e-mail failed", e1);
			}
			if (email != null) {
				// Runs outside the inner try, so a rollback that fails with SQLException still
				// leads to a retry.
				signingService.retryMailSend(email, "Your e-mail could not be signed: " + e, db, schedule);
			}
		}
		if (null != db ) {
			try {
				// Release failures are only logged and do not reach the caller.
				signingService.getDatabaseOperations().releaseConnection(db);
			} catch (Exception e) {
				Logger.logErrorWithCause("Cannot close DB connection after e-mail signature.", e);
			}
				
		}
		return null;
	}
}
