package databasemanager;

/**
 * Pooled JDBC connections to the reseller database: the reseller.* keys of config/database.properties,
 * or the main database's where they are not given.
 */
public class DatabaseManagerReseller extends DatabaseManager {
	private static DatabaseManagerReseller databaseManager;

	public static DatabaseManagerReseller getInstance() {
		if (databaseManager == null) {
			createInstance();
		}
		return databaseManager;
	}

	private static synchronized void createInstance() {
		if (databaseManager == null) {
			databaseManager = new DatabaseManagerReseller();
		}
	}

	private DatabaseManagerReseller() {
		super("reseller.");
	}
}
