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
	
	

	@Override
	public String getTableName() {
		return  t_Name;
	}


	@Override
	public synchronized  void reload(boolean realoadAll) {
		
		String sql = " select ckAccountID, ckPrivateKey ,ckPublicKey,ckRandomSeed,ckp,ckq "+
		 " from " + t_Name;
	
		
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
				ClientDTO dto = ClientRepository.getInstance().getClient(clientAccountID);
				
				if (dto != null) {
					String privateKey = rs.getString(2);
					dto.privateKeyStr = privateKey;
					
					String publicKey = rs.getString(3);
					dto.publicKeyStr = publicKey;

					dto.privateKey = new BigInteger(privateKey.getBytes());
					dto.publicKey = new BigInteger(publicKey.getBytes());

					String seedStr = rs.getString(4);
					dto.seedStr = seedStr;
					dto.randomSeed = new BigInteger(seedStr.getBytes());

					dto.p = new BigInteger(rs.getString(5).getBytes());
					dto.q = new BigInteger(rs.getString(6).getBytes());
					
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
