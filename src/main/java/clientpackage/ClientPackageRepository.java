/*
 * Lazily created singleton that caches live client packages from vbPackageHistory by history ID
 * and links each into its client's packageList, kept in ascending activation-time order. reload
 * keeps rows that are enabled and still have balance or seconds, drops cached packages whose row
 * becomes disabled or runs out of both, then copies the row's columns into each kept DTO. Client
 * objects come from ClientRepository, so clients must be loaded before packages can link to them.
 * ClientPackageNumberRepository looks packages up here by history ID.
 */
package clientpackage;

import client.ClientDTO;
import client.ClientRepository;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class ClientPackageRepository implements Repository  {

	Logger logger = Logger.getLogger(ClientPackageRepository.class);

	static ClientPackageRepository clientPackageRepository=null;
	private String t_Name="vbPackageHistory";
	
	/**
	 * A kept package stays in this map even when its client is not found; it just has no list
	 * entry.
	 */
	HashMap <Long,ClientPackageDTO>clientPackageDTOByHistoryID	=null;
	private ClientPackageRepository() {
		clientPackageDTOByHistoryID=new HashMap<Long, ClientPackageDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}

	public static ClientPackageRepository getInstance() {
		if (clientPackageRepository == null) {
			createClientPackageRepository();
		}
		return clientPackageRepository;
	}

	private static synchronized void createClientPackageRepository() {
		if (clientPackageRepository == null) {
			clientPackageRepository = new ClientPackageRepository();
		}
	}

	public String getTableName() {

		return t_Name;
	}

	/**
	 * A full load reads rows whose deactivation time is not yet past; an incremental load reads
	 * rows modified at or after RepositoryManager.lastModifyTime, whatever their deactivation
	 * time.
	 */
	public synchronized void reload(boolean realoadAll) {
		String sql = " SELECT pkgHistoryID, pkgID, pkgClientID, pkgActivationTime, pkgDeActivationTime, pkgUnusedBalance, pkgLastModificationTime, pkgAutoRenew, pkgCurrentStatus,pkgUnusedSeconds" +  
		" FROM "+getTableName();
		if(realoadAll==true){
			sql+=" where pkgDeActivationTime >="+System.currentTimeMillis() ;
		}
		else{
			sql+=" where pkgLastModificationTime >= "+RepositoryManager.lastModifyTime;
		}
		logger.debug(sql);
		Connection cn=null;
		Statement stmt=null;
		try{
			
		    cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement(); 
			ResultSet rs = stmt.executeQuery(sql);
			
				
			while(rs.next()){
				long pkgHistoryID=rs.getLong(1);
				long clientAccountID=rs.getLong(3);
				double unusedBalance=rs.getDouble(6);
				int currentStatus=rs.getInt(9);
				int unusedSeconds=rs.getInt(10);
				ClientPackageDTO clientPackageDTO=clientPackageDTOByHistoryID.get(pkgHistoryID);
				//package is not in repository
				if(clientPackageDTO==null){
					// A new row is kept only when not disabled and with balance or seconds left;
					// e.g. balance 0 with 120 seconds is kept, balance 0 with 0 seconds is
					// skipped.
					if(currentStatus==ClientPackageDTO.CLIENT_PACKAGE_DISABLE||(unusedBalance<=0 && unusedSeconds <=0)){//package not active or balance 0
						continue;
					}
					else{	
						clientPackageDTO=new ClientPackageDTO();	
						this.clientPackageDTOByHistoryID.put(pkgHistoryID, clientPackageDTO);
						//add this package to client
						clientPackageDTO.pkgActivationTime=rs.getLong(4);
						ClientDTO clientDTO= ClientRepository.getInstance().getClient(clientAccountID);
						if(clientDTO !=null){
							ArrayList<ClientPackageDTO>clientPackageDTOList=clientDTO.packageList;
							if(clientPackageDTOList==null){
								clientPackageDTOList=new ArrayList<ClientPackageDTO>();
								clientDTO.packageList=clientPackageDTOList;					
							}
							int i;
							// Walks back from the end to the first package activated at or before
							// this one and inserts after it, so equal times keep arrival order;
							// e.g. times 10, 20, 30 and a new 25 stops at i=2, giving 10, 20, 25,
							// 30.
							for(i=clientPackageDTOList.size();i>0;i--){
								long activationTimeForExistingPkg=clientPackageDTOList.get(i-1).pkgActivationTime;
								long activationTimeForCurrentPkg=clientPackageDTO.pkgActivationTime;
								if(activationTimeForExistingPkg<=activationTimeForCurrentPkg){
									break;
								}
							}
							clientPackageDTOList.add(i,clientPackageDTO);
							logger.debug("adding new package history id:"+pkgHistoryID);
						}
						else{
							logger.debug(" client dto null for package history id:"+pkgHistoryID +" client id:"+clientAccountID );
						}
					}
				}//package found in repository
				else{
					//making package inactive or balance 0  
					if(currentStatus==ClientPackageDTO.CLIENT_PACKAGE_DISABLE||(unusedBalance<=0 && unusedSeconds <=0)){
						//remove from client packages
						// remove from repository
						ClientDTO clientDTO= ClientRepository.getInstance().getClient(clientPackageDTO.pkgclientAccountID);

						// Removal uses the client ID cached from the earlier load, not the one in
						// this row.
						if(clientDTO !=null){
							ArrayList<ClientPackageDTO>clientPackageDTOList=clientDTO.packageList;
							if(clientPackageDTOList!=null){
								clientPackageDTOList.remove(clientPackageDTO);
							}
						}
						// Once it is out of the map, ClientPackageNumberRepository can no longer
						// find this package.
						this.clientPackageDTOByHistoryID.remove(pkgHistoryID);	
						continue;
					}//package is active and balance >0
					else{	
						//add this package to client						
						ClientDTO clientDTO= ClientRepository.getInstance().getClient(clientAccountID);
						// This branch uses the row's client ID, and the DTO still holds its old
						// activation time because fields are refreshed only after this block.
						if(clientDTO !=null){
							ArrayList<ClientPackageDTO>clientPackageDTOList=clientDTO.packageList;
							if(clientPackageDTOList!=null){
								int i;
								for(i=clientPackageDTOList.size();i>0;i--){
									long activationTimeForExistingPkg=clientPackageDTOList.get(i-1).pkgActivationTime;
									long activationTimeForCurrentPkg=clientPackageDTO.pkgActivationTime;
									if(activationTimeForExistingPkg<=activationTimeForCurrentPkg){
										break;
									}
								}
								// Only the entry just before the insertion slot is compared; when
								// it already has this history ID, the package is not added again.
								if(i>0){
									if(clientPackageDTOList.get(i-1).pkgHistoryID != pkgHistoryID){
										logger.debug("adding package to client package list for  history id:"+pkgHistoryID);
										clientPackageDTOList.add(i,clientPackageDTO);
									}
								}
								else{
									logger.debug("adding package to client package list for  history id:"+pkgHistoryID);
									clientPackageDTOList.add(i,clientPackageDTO);
								}
							}
							else{
								clientPackageDTOList=new ArrayList<ClientPackageDTO>();
								clientDTO.packageList=clientPackageDTOList;	
								clientPackageDTOList.add(clientPackageDTO);
								logger.debug("adding package to client package list for  history id:"+pkgHistoryID);
							}
						}
					}
				}
				//update in memory clientPackage data
				clientPackageDTO.pkgHistoryID=pkgHistoryID;
				// Each kept row, new or existing, has its DTO refreshed from the row here; removed
				// rows never get here because of the continue.
				clientPackageDTO.pkgclientAccountID=clientAccountID;
				clientPackageDTO.pkgDeActivationTime=rs.getLong(5);
				clientPackageDTO.packageID	=rs.getLong(2);
				//client package sorted by activation time in ascending order 
				clientPackageDTO.pkgActivationTime=rs.getLong(4);	
				clientPackageDTO.pkgDeActivationTime=rs.getLong(5);				
				clientPackageDTO.pkgUnusedBalance=unusedBalance;
				clientPackageDTO.pkgAutoRenewable	=rs.getInt(8);
				clientPackageDTO.pkgCurrentStatus=currentStatus;
				clientPackageDTO.pkgUnusedSeconds=unusedSeconds;			

			}
			rs.close();
		}
		catch(Exception ee)
		{
			logger.fatal( "Exception at loading Client Package Repository" ,ee);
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
	 * Same tail-first insertion as in reload, keeping the list ascending by activation time.
	 */
	private void addSorted(ArrayList<ClientPackageDTO>clientPackageDTOList,ClientPackageDTO clientPackageDTO ){
		int i;
		for(i=clientPackageDTOList.size();i>0;i--){
			long activationTimeForExistingPkg=clientPackageDTOList.get(i-1).pkgActivationTime;
			long activationTimeForCurrentPkg=clientPackageDTO.pkgActivationTime;
			if(activationTimeForExistingPkg<=activationTimeForCurrentPkg){
				break;
			}
		}
		clientPackageDTOList.add(i,clientPackageDTO);
		
	}
	/**
	 * Returns null for packages never cached or removed for being disabled or out of both balance
	 * and seconds.
	 */
	public synchronized ClientPackageDTO getClientPackageDTOByHistoryID(long packageHistoryID){
		return clientPackageDTOByHistoryID.get(packageHistoryID);
	}
}
