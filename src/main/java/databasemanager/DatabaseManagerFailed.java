package databasemanager;

/**
 * Pooled JDBC connections to the failed database: the failed.* keys of config/database.properties,
 * or the main database's where they are not given.
 */
public class DatabaseManagerFailed extends DatabaseManager {
	private static DatabaseManagerFailed databaseManager;

	public static DatabaseManagerFailed getInstance() {
		if (databaseManager == null) {
			createInstance();
		}
		return databaseManager;
	}

	private static synchronized void createInstance() {
		if (databaseManager == null) {
			databaseManager = new DatabaseManagerFailed();
		}
	}

	private DatabaseManagerFailed() {
		super("failed.");
	}
}
