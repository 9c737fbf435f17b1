/*
 * Lazily created singleton that registers with the repository manager and keeps each client
 * package's allowed phone numbers in step with the vbClientPackageNumbers table. reload reads rows
 * and edits the allowedPhoneNumberMap of the matching DTO held by ClientPackageRepository, so a
 * package must already be cached there for its numbers to attach. A negative row ID marks a
 * deleted number. addNumberToClientPackage writes only to the database and stamps the table's
 * modification time in vbSequencer; it does not touch the cached maps.
 */
package clientpackage;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class ClientPackageNumberRepository implements Repository  {
	Logger logger = Logger.getLogger(ClientPackageNumberRepository.class);

	static ClientPackageNumberRepository clientPackageNumberRepository=null;
	private String t_Name="vbClientPackageNumbers";

	private ClientPackageNumberRepository() {
		logger.debug("loading client package number Repository");
		RepositoryManager.getInstance().addRepository(this);
	}

	/**
	 * The first null check is unsynchronized; creation goes through the synchronized helper, which
	 * checks again so only one instance is built.
	 */
	public static ClientPackageNumberRepository getInstance() {
		if (clientPackageNumberRepository == null) {
			createClientPackageNumberRepository();
		}
		return clientPackageNumberRepository;
	}

	private static synchronized void createClientPackageNumberRepository() {
		if (clientPackageNumberRepository == null) {
			clientPackageNumberRepository = new ClientPackageNumberRepository();
		}
	}

	public String getTableName() {

		return t_Name;
	}

	/**
	 * With realoadAll false, only rows changed at or after RepositoryManager.lastModifyTime are
	 * read; otherwise every row with cpnID above zero is read, so deletion rows are left out of a
	 * full load.
	 */
	public synchronized void reload(boolean realoadAll) {
		String sql = " SELECT cpnID, cpnPkgHistoryID, cpnPhoneNumber" +  
		" FROM "+getTableName();
		if(realoadAll==false){
			sql+=" where cpnLastModificationTime >="+RepositoryManager.lastModifyTime;
		}
		else{
			sql+=" where cpnID > 0" ;
		} 
		
		Connection cn=null;
		Statement stmt=null;
		try{
			
		    cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement(); 
			ResultSet rs = stmt.executeQuery(sql);
			
				
			while(rs.next()){
				long clientPackageNumberID=rs.getLong(1);
				long clientPackageHistoryID =rs.getLong(2);					
				String number=rs.getString(3);
				boolean isDeleted=false;
				// A negative ID turns the row into a removal, e.g. cpnID -5 with number X removes
				// X from the package's map.
				if(clientPackageNumberID<0){
					isDeleted=true;
				}
				
				ClientPackageDTO clientPackageDTO=ClientPackageRepository.getInstance().getClientPackageDTOByHistoryID(clientPackageHistoryID);
				// Rows for packages not cached by ClientPackageRepository, such as disabled or
				// fully used ones, are skipped.
				if(clientPackageDTO==null){
					continue;
				}
				
				// A deletion against a package with no map has nothing to remove, so the map is
				// only created when a number is added.
				if(clientPackageDTO.allowedPhoneNumberMap==null){
					if(!isDeleted){
						logger.debug("allowed number map created");
						clientPackageDTO.allowedPhoneNumberMap=new HashMap<String,String>();
					}
					else{
						continue;
					}
					
				}
				if(isDeleted){
					clientPackageDTO.allowedPhoneNumberMap.remove(number);
					continue;
				}
				if(clientPackageDTO.allowedPhoneNumberMap.containsKey(number)==false){
					logger.debug("added to allowed number map:"+number +" for package history id:"+clientPackageHistoryID);
					clientPackageDTO.allowedPhoneNumberMap.put(number, number);
				}
				
			}
			rs.close();
		}
		catch(Exception ee)
		{
			// Any failure is logged and the load stops; rows already applied stay in the maps.
			logger.fatal( "Exception at loading Client Package number Repository" ,ee);
		}
		finally{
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
	 * Takes the new row ID from the sequencer, inserts the row with the current time, then writes
	 * that same time into vbSequencer on the same connection; any exception is only logged.
	 */
	public synchronized void addNumberToClientPackage(long packageHistoryID,String number){
		Connection cn=null;
		try{
			
		    cn = DatabaseManager.getInstance().getConnection();
		    String sql="insert into "+getTableName()+"(cpnID,cpnPkgHistoryID,cpnPhoneNumber,cpnLastModificationTime) values(?,?,?,?)";
		    PreparedStatement ps=cn.prepareStatement(sql);
		    long currentTime=System.currentTimeMillis();
		    ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId(getTableName()));
		    ps.setLong(2, packageHistoryID);
		    ps.setString(3, number);
		    ps.setLong(4, currentTime);
		    ps.executeUpdate();
		    ps.close();
		 // update table modification time in sequencer
            sql = "update vbSequencer set table_LastModificationTime = ? where table_name = ?";
            ps = cn.prepareStatement(sql);
            ps.setLong(1, currentTime);
            ps.setString(2, getTableName());
            ps.executeUpdate();
            ps.close();	
		}
		catch(Exception ee){
			logger.fatal( "Exception at adding number to  Client Package number " ,ee);
		}
		finally{
			if (cn != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(cn);
                } catch (Exception e) {
                }
            }
		}
		
	}
}
