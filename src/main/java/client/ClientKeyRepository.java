/*
 * Loads each client's key strings from the vbClientKeys table and writes them into the ClientDTO
 * objects that ClientRepository already holds, keeping no map of its own. A key row is applied
 * only if its account is already cached, so clients must be loaded before keys. The single
 * instance registers itself with RepositoryManager when first created.
 */
package client;

import databasemanager.DatabaseManager;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class ClientKeyRepository implements Repository{
	Logger  logger = Logger.getLogger(ClientRepository.class) ;

	private ClientKeyRepository(){
		RepositoryManager.getInstance().addRepository(this);
	}
	
	static ClientKeyRepository clientKeyRepository = null;
	private String t_Name = "vbClientKeys"; 
	
	/**
	 * The unlocked null check is repeated inside the synchronized creator, so two racing callers
	 * still build one instance.
	 */
	public static ClientKeyRepository getInstance(){
		if(clientKeyRepository == null){
			createClientBalanceRepository();
		}
		return clientKeyRepository;
	}

	private static synchronized void createClientBalanceRepository(){
		if(clientKeyRepository == null){
			clientKeyRepository = new ClientKeyRepository();
		}
	}
	
	

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	@Override
	public String getTableName() {
		return  t_Name;
	}


	@Override
	public synchronized  void reload(boolean realoadAll) {
		
		String sql = " select ckAccountID, ckPrivateKey ,ckPublicKey,ckRandomSeed,ckp,ckq "+
		 " from " + t_Name;
	
		
		// An incremental load reads only rows changed at or after
		// RepositoryManager.lastModifyTime.
		if(!realoadAll){
			sql = sql + " where ckLastModificationTime >= " + RepositoryManager.lastModifyTime ;
		}
		
		
		Connection cn = null;
		Statement stmt = null;
	
		try{
			
			cn = DatabaseManager.getInstance().getConnection(); 
			stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while(rs.next()){
				long clientAccountID = rs.getLong(1); 
				// Keys for an account not yet in ClientRepository are dropped, and an incremental
				// load picks them up only if the row changes again.
				ClientDTO dto = ClientRepository.getInstance().getClient(clientAccountID);
				
				if (dto != null) {
					String privateKey = rs.getString(2);
					String publicKey = rs.getString(3);
					String seedStr = rs.getString(4);
					String pStr = rs.getString(5);
					String qStr = rs.getString(6);
					// All five columns are required; an incomplete row leaves the client's earlier
					// keys as they were.
					if (isEmpty(privateKey) || isEmpty(publicKey) || isEmpty(seedStr) || isEmpty(pStr) || isEmpty(qStr)) {
						logger.error("Incomplete key data for client " + clientAccountID);
						continue;
					}
					dto.privateKeyStr = privateKey;
					
					dto.publicKeyStr = publicKey;

					// BigInteger(byte[]) reads the string's bytes in the platform charset as a
					// big-endian number rather than parsing digits, e.g. "12" gives bytes 0x31
					// 0x32, which is 12594.
					dto.privateKey = new BigInteger(privateKey.getBytes());
					dto.publicKey = new BigInteger(publicKey.getBytes());

					dto.seedStr = seedStr;
					dto.randomSeed = new BigInteger(seedStr.getBytes());

					dto.p = new BigInteger(pStr.getBytes());
					dto.q = new BigInteger(qStr.getBytes());
					
				}
			}
			rs.close();
		}catch (Exception ee) {
			logger.fatal("Exception at loading keys Repository", ee);
		}finally{
			if(stmt != null){
			try{
				stmt.close();
			}catch (Exception ee) {}
			}
			if(cn != null){
				try{
					DatabaseManager.getInstance().freeConnection(cn);
				}catch (Exception ee) {}
			}
			
		}
	}
}
