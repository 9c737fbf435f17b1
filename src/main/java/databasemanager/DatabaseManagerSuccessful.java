package databasemanager;

/**
 * Pooled JDBC connections to the successful database: the successful.* keys of config/database.properties,
 * or the main database's where they are not given.
 */
public class DatabaseManagerSuccessful extends DatabaseManager {
	private static DatabaseManagerSuccessful databaseManager;

	public static DatabaseManagerSuccessful getInstance() {
		if (databaseManager == null) {
			createInstance();
		}
		return databaseManager;
	}

	private static synchronized void createInstance() {
		if (databaseManager == null) {
			databaseManager = new DatabaseManagerSuccessful();
		}
	}

	private DatabaseManagerSuccessful() {
		super("successful.");
	}
}
