package repository;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * The registry of the in-memory caches. A background thread reads vbSequencer and
 * reloads (reload(false)) each repository whose table changed since the last check;
 * lastModifyTime is the time of that check.
 */
public class RepositoryManager extends Thread {
	static Logger logger = Logger.getLogger(RepositoryManager.class.getName());
	public static long lastModifyTime = System.currentTimeMillis();
	public static int reloadInterval = 5000;
	private static RepositoryManager repositoryManager;
	private ArrayList<Repository> repositoryList = new ArrayList<Repository>();

	public static RepositoryManager getInstance() {
		if (repositoryManager == null) {
			createInstance();
		}
		return repositoryManager;
	}

	private static synchronized void createInstance() {
		if (repositoryManager == null) {
			repositoryManager = new RepositoryManager();
			repositoryManager.start();
		}
	}

	private RepositoryManager() {
		super("RepositoryManager");
		setDaemon(true);
	}

	public void addRepository(Repository repository) {
		addRepository(repository, true);
	}

	public void addRepository(Repository repository, boolean loadNow) {
		synchronized (repositoryList) {
			repositoryList.add(repository);
		}
		if (loadNow) {
			repository.reload(true);
		}
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(reloadInterval);
				reloadChanged();
			} catch (Exception e) {
				logger.error("Error while reloading repositories", e);
			}
		}
	}

	private void reloadChanged() throws Exception {
		long checkTime = System.currentTimeMillis();
		HashSet<String> changedTables = new HashSet<String>();
		Connection cn = DatabaseManager.getInstance().getConnection();
		try {
			PreparedStatement ps = cn.prepareStatement("select table_name from vbSequencer where table_LastModificationTime >= ?");
			ps.setLong(1, lastModifyTime);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				changedTables.add(rs.getString(1));
			}
			ps.close();
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
		ArrayList<Repository> repositories;
		synchronized (repositoryList) {
			repositories = new ArrayList<Repository>(repositoryList);
		}
		for (Repository repository : repositories) {
			if (changedTables.contains(repository.getTableName())) {
				logger.debug("Reloading " + repository.getTableName());
				repository.reload(false);
			}
		}
		lastModifyTime = checkTime;
	}
}
