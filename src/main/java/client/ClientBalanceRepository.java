/*
 * Copies balance figures from vbClientBalance onto the ClientDTO objects held by ClientRepository,
 * and keeps no map of its own. reload reads every row on a full load, or otherwise only rows
 * changed since RepositoryManager.lastModifyTime. For each account that ClientRepository returns,
 * it sets credit limit, balance, package balance, billed duration after last recharge and
 * threshold amount, then derives the total limit. Rows for other accounts are skipped.
 */
package client;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class ClientBalanceRepository implements Repository {

	/**
	 * Messages are logged under ClientRepository's logger category.
	 */
	Logger logger = Logger.getLogger(ClientRepository.class);
	static ClientBalanceRepository clientBalanceRepository = null;
	
	private String t_Name="vbClientBalance";
	private ClientBalanceRepository(){
		RepositoryManager.getInstance().addRepository(this);
	}
	
	/**
	 * @return ClientBalanceRepository
	 */
	public static ClientBalanceRepository getInstance(){
		if(clientBalanceRepository == null){
			createClientBalanceRepository();
		}
		return clientBalanceRepository;
	}


	private synchronized static void createClientBalanceRepository(){
		if(clientBalanceRepository == null){
			clientBalanceRepository = new ClientBalanceRepository();
			// Building this singleton also calls ClientKeyRepository.getInstance, once, at that
			// moment.
			ClientKeyRepository.getInstance();
		}
	}
	
	   /**
	 * @return the t_Name
	 */
	@Override
	public String getTableName() {
		return t_Name;
	}


	/* (non-Javadoc)
	 * @see repository.Repository#reload(boolean)
	 */
	@Override
	public synchronized void reload(boolean realoadAll) {
		String sql = " select cbAccountID, cbCreditLimit ,cbBalance,cbPackageBalance,cbBilledDurationAfterLastRecharge,cbThresholdAmount  from vbClientBalance";
		if(!realoadAll){
			sql = sql + " where cbLastModificationTime >= "+RepositoryManager.lastModifyTime;
		}
		
		Connection cn = null;
		Statement stmt = null;
		 
		try{
			cn =DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			
			ResultSet rs =  stmt.executeQuery(sql);
			
			
			while ( rs.next() ){
				long clientAccountID = rs.getLong(1);
				
				double creditLimit = rs.getDouble(2);
				
				double balance = rs.getDouble(3);
				
				// A row is applied only if ClientRepository already returns a client for its
				// account. Otherwise the row is passed over without notice.
				ClientDTO dto = ClientRepository.getInstance().getClient(clientAccountID);
				if(dto != null){
					dto.setCreditLimt(creditLimit);
					dto.setBalance(balance);
					dto.setTotalLimit(dto.getCreditLimit() + dto.getBalance());
					dto.packageBalance=rs.getDouble(4);
					dto.durationAfterLastRecharge=rs.getInt(5);
					dto.threshHoldAmount= rs.getDouble(6);
					
					
					
					// The total limit is credit limit plus balance minus threshold. For example,
					// credit 100, balance 50 and threshold 10 give 140.
					dto.setTotalLimit(dto.getCreditLimit() + dto.getBalance() - dto.threshHoldAmount);
				}
			}
			rs.close();
		}catch (Exception ee) {
			logger.fatal("Exception at loading Balance Repository", ee);
		}finally{

			// The null checks cover a failure in getConnection or createStatement that happens
			// before these variables are assigned.
			if (stmt != null)
				try {
					stmt.close();
					
				} catch (Exception ex) {
					stmt = null;
				}

			if (cn != null)
				try {
					DatabaseManager.getInstance().freeConnection(cn);
					
				} catch (Exception ex) {
					cn = null;
				}
		}
	}
	
	
}
