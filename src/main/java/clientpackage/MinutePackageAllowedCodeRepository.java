/*
 * Lazily created singleton that caches, per package ID, the list of destination IDs allowed for it
 * from vbMinPackAllowedDestination. reload applies each row in turn: a negative row ID removes its
 * destination, any other adds it once, and a package whose list becomes empty is dropped from the
 * map.
 */
package clientpackage;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class MinutePackageAllowedCodeRepository implements Repository {
	Logger logger = Logger.getLogger(MinutePackageAllowedCodeRepository.class);

	static MinutePackageAllowedCodeRepository minPackageAllowedNumberRepository = null;
	private String t_Name = "vbMinPackAllowedDestination";

	HashMap<Long, ArrayList<Long>> allowedDestIDListByPackageID = null;

	private MinutePackageAllowedCodeRepository() {
		allowedDestIDListByPackageID = new HashMap<Long, ArrayList<Long>>();
		RepositoryManager.getInstance().addRepository(this);
	}

	public static MinutePackageAllowedCodeRepository getInstance() {
		if (minPackageAllowedNumberRepository == null) {
			createClientPackageRepository();
		}
		return minPackageAllowedNumberRepository;
	}

	private static synchronized void createClientPackageRepository() {
		if (minPackageAllowedNumberRepository == null) {
			minPackageAllowedNumberRepository = new MinutePackageAllowedCodeRepository();
		}
	}

	public String getTableName() {

		return t_Name;
	}

	public synchronized void reload(boolean realoadAll) {
		String sql = " SELECT mpaID, mpaPackageID, mpaDestID " + " FROM "
				+ getTableName();
		// Incremental rows are sorted by modification time so an add and a later delete of the
		// same pair apply in that order; full loads leave out negative-ID rows.
		if (realoadAll == false) {
			sql += " where mpaLastModificationTime >= "
					+ RepositoryManager.lastModifyTime
					+ " order by mpaLastModificationTime asc";
		} else {
			sql += " where mpaID >0";
		}

		Connection cn = null;
		Statement stmt = null;
		try {

			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);

			while (rs.next()) {
				long mapID = rs.getLong(1);
				long packageID = rs.getLong(2);
				long destID = rs.getLong(3);
				boolean isDeleted = (mapID < 0);
				ArrayList<Long> destIDList = allowedDestIDListByPackageID
						.get(packageID);
				if (isDeleted) {
					if (destIDList != null) {
						// destID is a long, so it is boxed and remove(Object) runs, removing the
						// value rather than an index.
						destIDList.remove(destID);
						if(destIDList.size()==0){
							allowedDestIDListByPackageID.remove(packageID);
						}
					}
				} else {
					if (destIDList == null) {
						destIDList = new ArrayList<Long>();
						allowedDestIDListByPackageID.put(packageID, destIDList);
					}
					// The contains check keeps each destination at most once per package.
					if (destIDList.contains(destID) == false) {
						destIDList.add(destID);
					}
				}
			}
			rs.close();
		} catch (Exception ee) {
			logger
					.fatal(
							"Exception at loading Minute  Package destination Repository",
							ee);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception e) {
				}
			}

		}

	}

	/**
	 * Returns null when the package has no allowed destinations; a stored list is never empty,
	 * since emptied lists are removed.
	 */
	public synchronized ArrayList<Long> getAllowedDestinationListByPackageID(
			long packageID) {
		return allowedDestIDListByPackageID.get(packageID);
	}

}
