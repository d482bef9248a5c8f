/*
 * Checks how the database opens its store folder. A fresh store gets the version 1.2 schema, and
 * an older 1.0 store is brought up to date on the next open. A store whose major version is higher
 * is refused. Each test starts from an emptied store folder and opens and closes the database
 * itself, so state passes between tests only through files on disk.
 */
package solvivex.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Test;

import solvivex.i18n.I18n;
import solvivex.main.Configuration;

public class DatabaseTest {

	/**
	 * Runs before every test so that each test opens a store created from scratch. listFiles
	 * returns null when the folder does not exist yet, hence the check. Only the files directly
	 * inside the folder are deleted.
	 */
	@Before
	public void removeStore() {
		File[] files = new File("store").listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	@Test
	public void opensAFreshStoreWithItsSchema() throws Exception {
		Database.open();
		ResultSet rs = Database.executeQuery("SELECT Major, Minor FROM Version");
		assertTrue(rs.next());
		assertEquals(1, rs.getInt("Major"));
		assertEquals(2, rs.getInt("Minor"));
		Database.executeUpdate("INSERT INTO FreenetFile (Name, BlockSize, Length) VALUES ('a', 32767, 1)");
		// HSQLDB's IDENTITY() returns the last generated row id. The value 0 shows that the first
		// FreenetFile row is numbered from zero.
		rs = Database.executeQuery("CALL IDENTITY()");
		assertTrue(rs.next());
		assertEquals(0, rs.getInt("@p0"));
		Database.close();
		assertTrue(new File("store/solvivex.script").exists());
	}

	@Test
	public void upgradesAStoreOfVersion1_0ThroughEveryStep() throws Exception {
		// The configuration is loaded because this test sets ID_Client and later reads what the
		// upgrade leaves in ID_Client and app.database.compact.
		Configuration.load();
		Database.open();
		// Turns the fresh 1.2 store back into a 1.0 one. The constraint goes first because it
		// references the table being dropped.
		Database.executeUpdate("ALTER TABLE SharedFile DROP CONSTRAINT CST_SharedFile_SharedDirectories");
		Database.executeUpdate("DROP TABLE SharedDirectories");
		Database.executeUpdate("UPDATE Version SET Minor = 0");
		Database.executeUpdate("INSERT INTO FreenetFile (Key, Name, BlockSize, Length) VALUES ('SSK@old', 'a', 32767, 1)");
		Database.executeUpdate("INSERT INTO Client VALUES ('me', 'me', '0.6', 'SSK@me', 0, 0, NOW)");
		Database.executeUpdate("INSERT INTO FileList SELECT 'me', ID_FreenetFile, 'a', NULL, NULL FROM FreenetFile");
		Configuration.setProperty("ID_Client", "me");
		Database.close();

		// Reopening runs the upgrade steps. The asserts show that they reset ID_Client to empty,
		// leave FreenetFile with no rows at all and set the compact flag.
		Database.open();
		try {
			ResultSet rs = Database.executeQuery("SELECT Major, Minor FROM Version");
			assertTrue(rs.next());
			assertEquals(2, rs.getInt("Minor"));
			assertEquals("", Configuration.getProperty("ID_Client"));
			assertFalse(Database.executeQuery("SELECT Key FROM FreenetFile").next());
			assertEquals("true", Configuration.getProperty("app.database.compact"));
		} finally {
			Database.close();
		}
	}

	@Test
	public void refusesAStoreOfANewerVersion() throws Exception {
		Database.open();
		Database.executeUpdate("UPDATE Version SET Major = 2");
		Database.close();
		try {
			Database.open();
			fail("a newer store was opened");
		} catch (Exception e) {
			// The refusal surfaces as an exception whose message is the localized text under key
			// Database.4.
			assertEquals(I18n.getString("Database.4"), e.getMessage());
		} finally {
			Database.close();
		}
	}
}
