/*
 * Exercises Logger as a shared instance: the constructor sets up what getInstance and the static
 * log methods use. A message passes only if its level number is at or below maxLogType. The file
 * target writes on its own thread, so the file is polled. Logger.shutdown runs after each test.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;

class LoggerTest {

	@TempDir
	Path logDir;

	@AfterEach
	void closeLogger() {
		Logger.shutdown();
	}

	/**
	 * Options that enable only the file target in the given directory and set the level cut-off,
	 * with stdout turned off.
	 */
	private static GeneralOptions options(Path dir, int maxLogType) {
		PropertyUtil properties = new PropertyUtil();
		properties.setProperty("logFileActive", "true");
		properties.setProperty("logDir", dir.toString());
		properties.setProperty("logStdoutActive", "false");
		properties.setProperty("logMaxLogType", String.valueOf(maxLogType));
		return new GeneralOptions(properties);
	}

	/** The file target writes on its own thread; waits until the text shows up in the file. */
	private static String waitForLog(File file, String expected) throws Exception {
		// Polls at most 100 times, 50 ms apart (about five seconds). It returns whatever it last
		// read even if the text never shows up, so the caller's assertions report the miss.
		String content = "";
		for (int i = 0; i < 100 && !content.contains(expected); i++) {
			Thread.sleep(50);
			content = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		}
		return content;
	}

	@Test
	void writesTheMessagesOfAllCallStylesUpToTheConfiguredLevelToTheLogFile() throws Exception {
		// The instance is not kept, and the static calls reach it instead. The options' 30 wins
		// over the constructor's 20, as the next line checks.
		new Logger(options(logDir, 30), null, 20);
		assertEquals(30, Logger.getInstance().getMaxLogType());

		Logger.logInfo("info message");
		Logger.warn("short-style warning");
		Logger.error(new IllegalStateException("broken state"), "operation failed");
		Logger.debug("debug message");
		Logger.trace("trace message");
		Logger.logSevere("severe message");
		Logger.info("last message");

		// Waits for the message logged last, by which time the earlier ones have had their turn.
		String log = waitForLog(new File(logDir.toFile(), "log.txt"), "last message");
		assertTrue(log.contains("START LOGGING"));
		assertTrue(log.contains(": info message"));
		assertTrue(log.contains(": WARNING: short-style warning"));
		assertTrue(log.contains(": ERROR: operation failed"));
		assertTrue(log.contains("IllegalStateException: broken state"));
		assertTrue(log.contains(": debug message"));
		// Levels above maxLogType 30 (trace 60, severe 50) are filtered.
		assertFalse(log.contains("trace message"));
		assertFalse(log.contains("severe message"));
	}

	@Test
	void filteredMessagesAreNotFormattedAndTheDefaultLevelComesFromTheConstructor() {
		Logger logger = new Logger(new GeneralOptions(new PropertyUtil()), logDir.toFile(), 10);
		assertEquals(10, logger.getMaxLogType());
		// The cut-off is 10, so level 20 is filtered and writeLog returns null instead of a line,
		// while level 10 returns the formatted text.
		assertNull(logger.writeLog("info is filtered", 20));
		assertTrue(logger.writeLog("warning passes", 10).endsWith(": WARNING: warning passes"));
		// Without logFileActive no file is written.
		assertNull(logger.getLogFilePath());
	}
}
