package databasemanager;

/**
 * Pooled JDBC connections to the pinprotector database: the pinprotector.* keys of config/database.properties,
 * or the main database's where they are not given.
 */
public class DatabaseManagerPinProtector extends DatabaseManager {
	private static DatabaseManagerPinProtector databaseManager;

	public static DatabaseManagerPinProtector getInstance() {
		if (databaseManager == null) {
			createInstance();
		}
		return databaseManager;
	}

	private static synchronized void createInstance() {
		if (databaseManager == null) {
			databaseManager = new DatabaseManagerPinProtector();
		}
	}

	private DatabaseManagerPinProtector() {
		super("pinprotector.");
	}
}
