/*
 * Loads account prefix translations from vbRoutingTranslation and indexes the same row objects two
 * ways: by account ID and by a short key taken from the incoming prefix. reload clears both maps
 * after the query runs and refills them in one pass, so both indexes share the same DTO instances.
 * Lookups return the live lists held in the maps, not copies, and null when nothing matches. The
 * singleton registers itself with RepositoryManager when constructed.
 */
package callroute;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

/**
 * holds the routing prefix translations, by account and by first digit of the incoming prefix.
 */
public class PrefixTranslationRepository implements Repository {

	static Logger logger = org.apache.log4j.Logger.getLogger(PrefixTranslationRepository.class);


	private HashMap<Long,ArrayList<PrefixTranslationDTO>> translationListByAccountID;
	/**
	 * Keyed by the first character of the incoming prefix when it has two or more characters,
	 * otherwise by the whole prefix, so "8" and "880" land in the same list.
	 */
	private HashMap<String,ArrayList<PrefixTranslationDTO>> translationListByPrefix;
	static PrefixTranslationRepository prefixTranslationRepository = null;
	private String tableName = "vbRoutingTranslation";


	private PrefixTranslationRepository() {
		translationListByAccountID = new HashMap<Long, ArrayList<PrefixTranslationDTO>>();
		translationListByPrefix = new HashMap<String, ArrayList<PrefixTranslationDTO>>();
		RepositoryManager.getInstance().addRepository(this);
	}

	public static PrefixTranslationRepository getInstance()
	{
		if( prefixTranslationRepository == null ){
			createPrefixTranslationRepository();
		}

		return prefixTranslationRepository;
	}

	private static synchronized void createPrefixTranslationRepository(){
		if( prefixTranslationRepository == null )
		{
			prefixTranslationRepository = new PrefixTranslationRepository();

		}
	}

	@Override
	public synchronized void reload(boolean reloadAll) {

		String sql = "select rtClientID,rtIncommingPrefix, rtReplacementPrefix "
				+ " from vbRoutingTranslation ";

		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;

		try {

			connection = DatabaseManager.getInstance().getConnection();

			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);

			translationListByAccountID.clear();
			translationListByPrefix.clear();
			
			while (resultSet.next()) {

				PrefixTranslationDTO row = new PrefixTranslationDTO();
				row.setAccountID(resultSet.getLong(1));
				row.setIncomingPrefix(resultSet.getString(2));
				row.setReplacementPrefix(resultSet.getString(3));

				String prefix = row.getIncomingPrefix();
				// Example: "4420" is filed under "4" while "7" stays "7"; a null incoming prefix
				// throws here, and the exception ends the reload with partly filled maps.
				if(row.getIncomingPrefix().length() >= 2){
					prefix = row.getIncomingPrefix().substring(0,1);
				}
				
				ArrayList<PrefixTranslationDTO> tranlsationlist = translationListByAccountID.get(row.getAccountID());
				if(tranlsationlist == null){
					tranlsationlist = new ArrayList<PrefixTranslationDTO>();
					translationListByAccountID.put(row.getAccountID(), tranlsationlist);
				}
				tranlsationlist.add(row);
				
				ArrayList<PrefixTranslationDTO> list = translationListByPrefix.get(prefix);
				if(list==null){
					list = new ArrayList<PrefixTranslationDTO>();
					translationListByPrefix.put(prefix, list);
				}
				list.add(row);
			}

			resultSet.close();

		} catch (Exception ex) {
			logger.fatal("Error while getting caller ID", ex);
		}

		finally {
			// Each close sits in its own try catching Throwable, so a null statement after a
			// failed connection is ignored and the connection release below still runs.
			try {
				stmt.close();
			} catch (Throwable t) {
			}

			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Throwable t) {
			}
		}

	}
	/**
	 * The argument must be the short key built in reload (the first character for longer
	 * prefixes), not the full dialled prefix.
	 */
	public synchronized ArrayList<PrefixTranslationDTO> getTransaltionByPrefix(String prefix){
		return translationListByPrefix.get(prefix);
	}
	public synchronized ArrayList<PrefixTranslationDTO> getTransaltionByAccountID(long AccountID){
		return translationListByAccountID.get(AccountID);
	}
	@Override
	public String getTableName() {
		return tableName;
	}
}
