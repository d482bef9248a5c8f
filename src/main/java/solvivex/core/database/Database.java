package solvivex.core.database;

import solvivex.i18n.I18n;
import solvivex.main.Configuration;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encapsulate the Database access.
 */
public class Database {
  /** The logger. */
  private static Logger logger = Logger.getLogger(Database.class.getName());

  /** the major version of the database */
  private static final Integer SQL_VERSION_MAJOR = 1;

  /** the minor version of the database */
  private static final Integer SQL_VERSION_MINOR = 2;

  /** The directory in which the database is stored. */
  private static final String SQL_PATH = "store/";

  /** The database name. */
  private static final String SQL_FILENAME = "solvivex";

  /** The database connection. */
  private static Connection con;

  /**
   * Open the database.
   * 
   * @throws Exception
   *           on error
   */
  public static void open() throws Exception {
    logger.log(Level.INFO, I18n.getString("Database.0"));
    boolean createDb = false;
    // Initialize Driver
    Class.forName("org.hsqldb.jdbcDriver");
    // Check for database directory and create if not exists
    File storeDir = new File(SQL_PATH);
    // mkdirs() also returns false for an existing directory, so the existence check must come
    // first.
    if (!storeDir.exists()) {
      if (!storeDir.mkdirs()) {
        throw new Exception(I18n.getString("Database.1"));
      }
    }
    File databaseFile = new File(storeDir, SQL_FILENAME);
    // Check for database file and if not exists create database
    if (!(new File(storeDir, SQL_FILENAME + ".data").exists())) {
      createDb = true;
    }
    // Open Database
    con = DriverManager.getConnection("jdbc:hsqldb:file:" + databaseFile.getAbsolutePath(),
        "sa", "");
    // Create database on first start
    if (createDb) {
      // The schema and Version row are created before checkDatabase(), so a fresh database passes
      // the version check.
      createDatabase();
    }
    checkDatabase();
  }

  /**
   * Close the database.
   * 
   * @throws SQLException
   *           if something is wrong with the database.
   */
  public static void close() throws SQLException {
    logger.log(Level.INFO, I18n.getString("Database.2"));
    Statement stmt = con.createStatement();
    // The compact flag is set by the 1.1-to-1.2 upgrade and cleared here, so the cleanup runs
    // once. The delete must run before SHUTDOWN, which ends the session.
    if (Boolean.parseBoolean(Configuration.getProperty("app.database.compact"))) {
      // FreenetFile rows no longer referenced by downloads, file lists, shared files or uploads
      // are dropped. Keys and block-status rows follow through ON DELETE CASCADE.
      executeUpdate("DELETE FROM FreenetFile WHERE ID_FreenetFile NOT IN (SELECT ID_FreenetFile FROM Downloads "
          + "UNION SELECT ID_FreenetFile FROM FileList "
          + "UNION SELECT ID_FreenetFile FROM SharedFile "
          + "UNION SELECT ID_FreenetFile FROM Uploads)");
      stmt.execute("SHUTDOWN COMPACT");
      Configuration.setProperty("app.database.compact", Boolean.toString(false));
    } else {
      stmt.execute("SHUTDOWN");
    }
    con.close();
  }

  /**
   * Execute the statement.
   * 
   * @param sql
   *          the statement
   * @return the row count for sql Data Manipulation Language (DML) statements 0 for SQL statements
   *         that return nothing
   * @throws SQLException
   *           if something is wrong with the database.
   */
  public static int executeUpdate(String sql) throws SQLException {
    try (Statement stmt = con.createStatement()) {
      return stmt.executeUpdate(sql);
    }
  }

  /**
   * Execute the statement.
   * 
   * @param sql
   *          SQL the statement
   * @return the result set
   * @throws SQLException
   *           if something is wrong with the database.
   */
  public static ResultSet executeQuery(String sql) throws SQLException {
    // The statement is not closed here, because closing it would also close the returned
    // ResultSet.
    Statement stmt = con.createStatement();
    return stmt.executeQuery(sql);
  }

  /**
   * Create a PreparedStatement.
   * 
   * @param sql
   *          SQL the statement
   * @return the PreparedStatement
   * @throws SQLException
   *           if something is wrong with the database.
   */
  public static PreparedStatement prepareStatement(String sql) throws SQLException {
    // The caller owns the returned statement and sets its parameters.
    return con.prepareStatement(sql);
  }

  /**
   * Validate the database.
   * 
   * @throws Exception
   *           if something is wrong with the database.
   */
  private static void checkDatabase() throws Exception {
    logger.log(Level.INFO, I18n.getString("Database.3"));
    // Only the first Version row is read. With no row at all, opening fails.
    ResultSet rs = executeQuery("SELECT Major , Minor FROM Version");
    int lastCmp;
    if (rs.next()) {
      Integer major = rs.getInt("Major");
      Integer minor = rs.getInt("Minor");
      rs.getStatement().close();
      // Major is compared first and minor only on a tie. For example, stored 1.1 against code 1.2
      // gives 0, then -1, so an upgrade runs. Stored 2.0 gives 1, so a newer database is refused.
      lastCmp = major.compareTo(SQL_VERSION_MAJOR);
      lastCmp = (lastCmp != 0) ? lastCmp : minor.compareTo(SQL_VERSION_MINOR);
      if (lastCmp < 0) {
        // The upgrade runs every step from the stored version on, and each step writes the
        // current version into Version.
        updateDatabase(major, minor);
      } else if (lastCmp > 0) {
        throw new Exception(I18n.getString("Database.4"));
      }
      // On every open, uploads whose file is no longer shared are removed.
      executeUpdate("DELETE FROM Uploads WHERE ID_FreenetFile "
          + "NOT IN (SELECT DISTINCT ID_FreenetFile FROM SharedFile)");
      // If the configured client id has no row in Client, it is cleared so a new id is created
      // when SolviVex starts.
      PreparedStatement clientQuery = prepareStatement("SELECT ID_Client FROM Client WHERE ID_Client = ?");
      clientQuery.setString(1, Configuration.getProperty("ID_Client"));
      rs = clientQuery.executeQuery();
      if (!rs.next()) {
        logger.log(Level.INFO, "SolviVex Client isn't in database create new ID when SolviVex start");
        Configuration.setProperty("ID_Client", "");
      }
      clientQuery.close();
    } else {
      throw new Exception(I18n.getString("Database.5"));
    }
  }

  /**
   * Create the SolviVex database.
   * 
   * @throws SQLException
   *           if something is wrong with the database.
   */
  private static void createDatabase() throws SQLException {
    logger.log(Level.INFO, I18n.getString("Database.7"));
    // A new database has no Client rows, so any stored client id is cleared.
    Configuration.setProperty("ID_Client", "");
    // Table to store all SolviVex clients
    executeUpdate("CREATE CACHED TABLE Client ("
        + " ID_Client VARCHAR NOT NULL PRIMARY KEY , Name VARCHAR , "
        + "Version VARCHAR , PublicAddress VARCHAR NOT NULL , "
        + "FileListIndexFound INTEGER NOT NULL, FileListIndex INTEGER NOT NULL , "
        + "TimeStamp TIMESTAMP NOT NULL)");
    // Table to store all known Freenet files
    executeUpdate("CREATE CACHED TABLE FreenetFile ("
        + " ID_FreenetFile IDENTITY PRIMARY KEY, Key VARCHAR, Name VARCHAR NOT NULL, "
        + "Md5 VARCHAR , BlockSize INTEGER NOT NULL, Length BIGINT NOT NULL, "
        + "CONSTRAINT CST_FreenetFile UNIQUE ( Key ) )");
    // Table to link clients to the files they offer
    executeUpdate("CREATE CACHED TABLE FileList ("
        + " ID_Client VARCHAR NOT NULL, ID_FreenetFile INTEGER , "
        + "Name VARCHAR NOT NULL, Comment VARCHAR , "
        + "Rating INTEGER , CONSTRAINT CST_FileList PRIMARY KEY ( ID_Client , ID_FreenetFile, Name ) , "
        + "CONSTRAINT CST_FileList_Client FOREIGN KEY ( ID_Client ) REFERENCES Client ( ID_Client ) "
        + "ON DELETE CASCADE ON UPDATE CASCADE , "
        + "CONSTRAINT CST_FileList_FreenetFile FOREIGN KEY ( ID_FreenetFile ) "
        + "REFERENCES FreenetFile ( ID_FreenetFile ) ON UPDATE CASCADE )");
    // Table to store the keys of a file
    executeUpdate("CREATE CACHED TABLE Keys ("
        + " ID_FreenetFile INTEGER NOT NULL, Number INTEGER NOT NULL , Key VARCHAR NOT NULL , "
        + "CONSTRAINT CST_Keys PRIMARY KEY ( ID_FreenetFile , Number ) , "
        + "CONSTRAINT CST_Keys_FreenetFile FOREIGN KEY ( ID_FreenetFile ) "
        + "REFERENCES FreenetFile ( ID_FreenetFile ) ON DELETE CASCADE ON UPDATE CASCADE )");
    // Table to store the shared directories
    executeUpdate("CREATE CACHED TABLE SharedDirectories ("
        + " Directory VARCHAR NOT NULL PRIMARY KEY , Recursive BOOLEAN )");
    // Table to store the shared Files
    executeUpdate("CREATE CACHED TABLE SharedFile ("
        + " ID_FreenetFile INTEGER NOT NULL , Directory VARCHAR NOT NULL , "
        + "Name VARCHAR NOT NULL, Comment VARCHAR , Rating INTEGER , Requests INTEGER , "
        + "Uploads INTEGER , TimeStamp TIMESTAMP NOT NULL , "
        + "CONSTRAINT CST_SharedFile PRIMARY KEY ( ID_FreenetFile , Directory , Name ) , "
        + "CONSTRAINT CST_SharedFile_FreenetFile FOREIGN KEY ( ID_FreenetFile ) "
        + "REFERENCES FreenetFile ( ID_FreenetFile ) ON DELETE CASCADE ON UPDATE CASCADE , "
        + "CONSTRAINT CST_SharedFile_SharedDirectories FOREIGN KEY ( Directory ) "
        + "REFERENCES SharedDirectories ( Directory ) ON DELETE CASCADE ON UPDATE CASCADE)");
    // Table to store the downloaded Files
    executeUpdate("CREATE CACHED TABLE Downloads ("
        + " ID_FreenetFile INTEGER NOT NULL PRIMARY KEY , DataFileName VARCHAR NOT NULL , "
        + "StatusFile INTEGER NOT NULL , StatusManifest INTEGER NOT NULL , "
        + "StatusRequest INTEGER NOT NULL, "
        + "CONSTRAINT CST_Downloads_FreenetFile FOREIGN KEY ( ID_FreenetFile ) "
        + "REFERENCES FreenetFile ( ID_FreenetFile )  ON DELETE CASCADE ON UPDATE CASCADE )");
    // Table to store the uploaded Files
    executeUpdate("CREATE CACHED TABLE Uploads ("
        + " ID_FreenetFile INTEGER NOT NULL PRIMARY KEY , StatusFile INTEGER NOT NULL , "
        + "StatusManifest INTEGER NOT NULL , TimeStamp TIMESTAMP NOT NULL, "
        + "CONSTRAINT CST_Uploads_FreenetFile FOREIGN KEY ( ID_FreenetFile ) "
        + "REFERENCES FreenetFile ( ID_FreenetFile )  ON DELETE CASCADE ON UPDATE CASCADE )");
    // Table to store the block status of a download
    executeUpdate("CREATE CACHED TABLE DownloadsBlockStatus ("
        + " ID_FreenetFile INTEGER NOT NULL, Number INTEGER NOT NULL, Key VARCHAR NOT NULL , "
        + "Status INTEGER NOT NULL , "
        + "CONSTRAINT CST_DownloadsBlockStatus PRIMARY KEY ( ID_FreenetFile , Number ) , "
        + "CONSTRAINT CST_DownloadsBlockStatus_FreenetFile FOREIGN KEY ( ID_FreenetFile ) "
        + "REFERENCES FreenetFile ( ID_FreenetFile )  ON DELETE CASCADE ON UPDATE CASCADE )");
    // Table to store the block status of a upload
    executeUpdate("CREATE CACHED TABLE UploadsBlockStatus ("
        + " ID_FreenetFile INTEGER NOT NULL, Number INTEGER NOT NULL, "
        + "Status INTEGER NOT NULL , "
        + "CONSTRAINT CST_UploadsBlockStatus PRIMARY KEY ( ID_FreenetFile , Number ) , "
        + "CONSTRAINT CST_UploadsBlockStatus_FreenetFile FOREIGN KEY ( ID_FreenetFile ) "
        + "REFERENCES FreenetFile ( ID_FreenetFile )  ON DELETE CASCADE ON UPDATE CASCADE )");
    // Table to store the version of the database
    executeUpdate("CREATE CACHED TABLE Version ( Major INTEGER, Minor INTEGER )");
    // The Version row must equal the constants, or checkDatabase() would try to upgrade or refuse
    // the database.
    executeUpdate("INSERT INTO Version ( Major, Minor ) VALUES ( " + SQL_VERSION_MAJOR + " , "
        + SQL_VERSION_MINOR + " )");
  }

  /**
   * Update the database.
   * 
   * @param major
   *          the major version
   * @param minor
   *          the minor version
   * @throws SQLException
   *           if something is wrong with the database.
   */
  private static void updateDatabase(Integer major, Integer minor) throws SQLException {
    logger.log(Level.WARNING, I18n.getString("Database.8"));
    if ((major == 1) && (minor < 1)) {
      // Move the shared directories from the configuration into the database
      Configuration.setProperty("app.database.compact", Boolean.toString(false));
      // Databases below 1.1 have no SharedDirectories table. This definition must match the one in
      // createDatabase().
      executeUpdate("CREATE CACHED TABLE SharedDirectories ("
          + " Directory VARCHAR NOT NULL PRIMARY KEY , Recursive BOOLEAN )");
      PreparedStatement ps = prepareStatement("INSERT INTO SharedDirectories ( Directory, Recursive ) "
          + "VALUES ( ?, ? )");
      int index;
      Properties config = Configuration.getProperties();
      // Directories are read as app.shared.0, 1, 2 and so on, stopping at the first empty entry,
      // so a gap in the numbering ends the migration there.
      for (index = 0; !Configuration.getProperty("app.shared." + index + ".directory").equals(""); index++) {
        ps.setString(1, Configuration.getProperty("app.shared." + index + ".directory"));
        ps.setBoolean(2, Boolean.valueOf(Configuration.getProperty("app.shared." + index + ".recursive")));
        ps.executeUpdate();
        // The migrated keys are removed so the following save drops them from the configuration.
        config.remove("app.shared." + index + ".directory");
        config.remove("app.shared." + index + ".recursive");
      }
      ps.close();
      // Shared files whose directory was not migrated are deleted first, or adding the foreign key
      // would fail.
      executeUpdate("DELETE FROM SharedFile WHERE Directory NOT IN (SELECT Directory FROM SharedDirectories)");
      executeUpdate("ALTER TABLE SharedFile ADD CONSTRAINT CST_SharedFile_SharedDirectories FOREIGN KEY "
          + "( Directory ) REFERENCES SharedDirectories ( Directory ) ON DELETE CASCADE ON UPDATE CASCADE");
      // Version always holds a single row, which is replaced here.
      executeUpdate("DELETE FROM Version");
      executeUpdate("INSERT INTO Version ( Major, Minor ) VALUES ( " + SQL_VERSION_MAJOR + " , "
          + SQL_VERSION_MINOR + " )");
      Configuration.save();
    }
    if ((major == 1) && (minor < 2)) {
      // Remove files whose keys don't match the current key type
      executeUpdate("DELETE FROM FileList WHERE ID_FreenetFile IN "
          + "(SELECT ID_FreenetFile FROM FreenetFile WHERE KEY NOT LIKE 'CHK@%,AAI_--8')");
      // FileList rows are deleted first because FileList's reference to FreenetFile has no ON
      // DELETE CASCADE. Rows with a NULL Key do not match NOT LIKE and are kept.
      executeUpdate("DELETE FROM FreenetFile WHERE KEY NOT LIKE 'CHK@%,AAI_--8'");
      executeUpdate("DELETE FROM Version");
      executeUpdate("INSERT INTO Version ( Major, Minor ) VALUES ( " + SQL_VERSION_MAJOR + " , "
          + SQL_VERSION_MINOR + " )");
      // Requests orphan cleanup and SHUTDOWN COMPACT on the next close().
      Configuration.setProperty("app.database.compact", Boolean.toString(true));
      // The client id is cleared, so a new one is created when SolviVex starts.
      Configuration.setProperty("ID_Client", "");
      Configuration.save();
    }
  }
}
