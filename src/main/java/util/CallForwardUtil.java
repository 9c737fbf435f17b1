/*
 * Sells and cancels packages for a client account and reads or writes that account's call-forward
 * number, each through a pooled JDBC connection taken from and handed back to DatabaseManager.
 * Package checks draw on the cached ClientRepository and PackageRepository objects and on
 * RadiusConfiguration values, while the database supplies the country and reseller lists and
 * receives every write. assignPackageToClient gathers its charge, payment, history and counter
 * writes into one transaction that commits only after all its checks pass, and calls groupAllowed
 * as one of those checks. Most writes also set the changed table's vbSequencer row to the current
 * time.
 */
package util;

import client.ClientDTO;
import client.ClientRepository;

import clientpackage.ClientPackageDTO;
import clientpackage.PackageDTO;
import clientpackage.PackageRepository;

import com.zenratix.utils.RadiusConfiguration;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CallForwardUtil {
	
	static Logger logger = Logger.getLogger(CallForwardUtil.class);
	
	/**
	 * Template for the payment's recharge description: assignPackageToClient replaces GATEWAY,
	 * PACKAGE_NAME and PACKAGE_ID, so package 42 named Basic gives PAYG/Pack Purchase/Basic/42.
	 */
	public static String PACKAGE_BUY_BY_BALANCE_DESC = "GATEWAY/Pack Purchase/PACKAGE_NAME/PACKAGE_ID";
	
	/**
	 * Lists the IDs of packages that are not deleted, have status 1, and whose start and end dates
	 * enclose the current time in milliseconds. When the client's parent account number is -1,
	 * only packages not made by a reseller are listed; otherwise only reseller packages created by
	 * that parent account. Returns null if the connection or statement cannot be obtained, and an
	 * empty or partly filled list if the query fails later.
	 */
	public ArrayList <Long> getAvailablePackageForUser ( long clientID)
	{
	
		 ArrayList <Long> data = null;
		 
		 ClientDTO clientDTO = ClientRepository.getInstance().getClient( clientID );
		
		 long parentId = clientDTO.getParentAccountNo();

		 Connection connection = null;
		 Statement stmt = null;
		 
		 
		 try 
		 {
		     connection = DatabaseManager.getInstance().getConnection();
		
		     stmt = connection.createStatement();
		     long currentTime = System.currentTimeMillis();
		     
		     
		     String	sql = "select pkgID from vbPackage where pkgIsDeleted=0 and pkgStatus=1";
		     
		     // Both bounds are inclusive, so a package whose end date equals the current
		     // millisecond still qualifies.
		     sql = sql + " and pkgStartDate<=" + currentTime + " and pkgEndDate>=" + currentTime; 
		     
		     if(parentId ==-1)
		     	sql = sql + " and  pkgCreateByReseller=0";
		     else
		     	sql = sql + " and pkgCreatedBy=" + parentId + " and pkgCreateByReseller=1";
		    
		     
		     logger.debug(sql);
		     
		     data = new ArrayList();
		     ResultSet resultSet = stmt.executeQuery(sql);
		
			 while (  resultSet.next()) 
			 { 
				data.add(resultSet.getLong(1));
			 }
			
			resultSet.close();
		 }
		 catch( Exception ee )
		 {
		     logger.fatal("Exception at getting package information:", ee);
		 }
		 finally
		 {
		     // The result set is closed inside the try. Closing the statement and returning the
		     // connection run even after a failure, and their own errors are swallowed so the list
		     // is still returned.
		     if( stmt != null)
		     {
		         try {  stmt.close(); } catch( Exception e ) { }
		     }
		
		     if( connection != null )
		     {
		         try {  DatabaseManager.getInstance().freeConnection( connection ); } 
		         catch( Exception e ) { }
		     }
		 }
	
		return data;
	}
	
	/**
	 * Activates (status 1) or cancels (status 0) the package with the given activation short code,
	 * and returns true only when the transaction commits. Any other status passes the lookups,
	 * runs an empty batch and also returns true. Auto-commit is switched off first so the payment
	 * insert and every batched statement commit together; any exception rolls them all back and
	 * returns false. The finally block turns auto-commit back on before the connection returns to
	 * the pool.
	 */
	public boolean assignPackageToClient ( long accountID, int packageShortCode, int status)
	{
	
		 Connection connection = null;
		 Statement stmt = null;
		 String sql;
		
		 try 
		 {
		     connection = DatabaseManager.getInstance().getConnection();
		
		     connection.setAutoCommit(false);
		     stmt = connection.createStatement();
		     sql = "";
		     double clientbalance = 0.0;
		     int packageStatus = 2;
		     //get package data using the packageShortCode
		     sql  = "select pkgID,pkgStatus,pkgCreatedBy,pkgCreateByReseller,pkgAutoRenewable,pkgGroupID from vbPackage where pkgActivationShortCode=" + packageShortCode;
		     
			 ResultSet rs = stmt.executeQuery(sql);
			 
			 // These defaults double as not-found markers: if no package has the short code,
			 // packageID stays -1 and the method returns false before the status test.
			 long packageID = -1;
			 boolean packageCreatedByReseller = false;
			 long packageAddedBy = -1;
			 int autonew = 0;
			 long packageGroupID = -1;
			 if(rs.next())
			 {
				 packageID = rs.getLong(1);
				 packageStatus = rs.getInt(2);
				 packageAddedBy = rs.getLong(3);
				 packageCreatedByReseller = rs.getBoolean(4);
				 autonew = rs.getInt(5);
				 packageGroupID = rs.getLong(6);
			 }
			 
			 rs.close();
			 
			 if(packageID == -1)
			 {
				logger.debug("Invalid package code");
				return false;
			 }
			 
			 // A package row with status 2 is refused for both activation and cancellation.
			 if(packageStatus == 2)
			 {
				 logger.debug("Invalid package status");
				 return false;
			 }
			 
			 
			//get client information	
			ClientDTO clientDTO = ClientRepository.getInstance().getClient(accountID);
			
		//update all information
			 long currentTime = System.currentTimeMillis();
			 //if status==1 it is for activation else, for deactivation
			 if(status ==1)
			 {
				//check whether credit card payment is enabled(if enabled  purchase will be allowed by cards only)
				 String valFromRadiusConfig = RadiusConfiguration.getInstance().getConfigurationValue(106L);
				 // Balance purchases are refused only when the configuration value equals true,
				 // ignoring case; a missing value or any other text leaves them allowed.
				 boolean isPaymentByCards = false;
				 try
				 {
					 isPaymentByCards = (valFromRadiusConfig != null) && (valFromRadiusConfig.equalsIgnoreCase("true")) ? true : false;
				 }
				 catch(Exception e)
				 {
					 logger.fatal("Exception at valFromRadiusConfig: ", e);
				 }
				 
				 if(isPaymentByCards)
				 {
					 logger.debug("package purchase are allowed by cards only....so  ignoring this purchase now");
					 return false;
				 }
				
				// The time window is taken from the cached PackageDTO, not from the row just read;
				// activation needs activation time <= now <= deactivation time.
				PackageDTO packageDTO = PackageRepository.getInstance().getPackageDTOByID(packageID);
				
				if( packageDTO.packageActivationTime > currentTime )
				{
					 logger.debug("package is not activated yet ");
					 return false;
				}
				
				if( packageDTO.packageDeActivationTime < currentTime )
				{
					 logger.debug("package is already deactivated");
					 return false;
				}
				
				double packageBalance = packageDTO.packageValue;
				
				//check the group ID
				if(!groupAllowed(clientDTO, packageDTO.packageGroupID))
				{
					logger.debug("The respective package group is not allowed for this user");
					return false;
				}
				
				
				 boolean isAllowed = false;
				    
			     //the package is allowed if it has no country rows or one of them is for all countries (-1)
	    	    	sql = "select pcPkgID, pcCountryID, pcIsAllowed from vbPackageCountry " 
	    	    		+ " where pcID>0 and pcPkgID=" + packageID;
	    	    	
	    	    	isAllowed = true;
	    	    	rs = stmt.executeQuery(sql);
	    	    	
	    	    	while(rs.next())
	    	        {
	    	    		isAllowed = false;
	    	    		int countryID = rs.getInt(2);
	    	    		if(countryID == -1)
	    	    		{
	    	    			isAllowed = true;
	    	    			break;
	    	    		}
	    	    	}
	    	    	
	    	    	rs.close();
	    	    	
	    	    	if(!isAllowed)
	    	    	{
	    	    		logger.debug("The respective package  is not allowed for this country");
						return false;
	    	    	}
			    
	    	    	//check whether the client is allowed in the the package for his reseller
	    	    	isAllowed = true;
 	    	    	// Same default-allow shape as the country check: with no reseller rows any
 	    	    	// client may buy, otherwise one row's reseller ID must equal the client's
 	    	    	// parent account number.
 	    	    	sql = "select prPkgID, prResellerID from vbPackageReseller " 
	    	    		+ " where prID>0 and prPkgID=" + packageID;
	    	    	
	    	    	rs = stmt.executeQuery(sql);
	    	    	
	    	    	while(rs.next())
	    	        {
	    	    		isAllowed = false;
	    	    		long resellerID = rs.getLong(2);
	    	    		if(resellerID == clientDTO.getParentAccountNo())
	    	    		{
	    	    			isAllowed = true;
	    	    			break;
	    	    		}
	    	    	}
	    	    	
	    	    	rs.close();
	    	    	
	    	    	if(!isAllowed)
	    	    	{
	    	    		logger.debug("package is not allowed for this user due to reseller");
						return false;
	    	    	}
			    
			    
	    	    	clientbalance = clientDTO.getBalance();
					
					// The charge is the package value plus its registration charge: value 10 and
					// registration 2 give 12, so a balance of 11 is refused and a balance of 12
					// passes.
					double totalAmount = packageDTO.packageValue + packageDTO.packageRegValue;
					
					//check the balance of this user
					if(clientbalance < totalAmount)
					{
						logger.debug("Insufficient balance to activate package...please recharge");
						return false;
					}
					else
					{
						
						// Payments go to per-period tables. The first name returned for the
						// current time is split on underscores: a name shaped like vbPayment_X_Y
						// yields base vbPayment and extension X_Y, and that table is created if
						// absent. A name with fewer than two underscores throws here, which rolls
						// back and returns false.
						String extension = (String) (new TableExtensionProvider()).getYearMonthTableNames("vbPayment", stmt, System.currentTimeMillis(), System.currentTimeMillis()).firstElement();
						
						String[] ext = extension.split("_");
						extension = ext[1] + "_" + ext[2];
						TableExtensionProvider.createTableIfDontExists( ext[0], extension, stmt );
						
						
						//update balance
						clientbalance = clientbalance - totalAmount;
						
						
						String desc = " for subscription of package: "  
							+ " of value:" + packageDTO.packageValue + " and Registration charge:" + packageDTO.packageRegValue;
						
						
					 	// The balance is lowered relative to the stored column value, not set from
					 	// the cached balance, and like every addBatch statement it only runs at
					 	// executeBatch below.
					 	sql = "update vbClientBalance set cbBalance = cbBalance - " + totalAmount + " , cbLastModificationTime = " + currentTime
					     	+ " where cbAccountID = " + accountID;
					 	
					 	stmt.addBatch(sql);
					 	
					 	logger.debug(sql);
					 	
					 	 sql = "update vbSequencer set table_LastModificationTime =" + currentTime
					     	+ " where table_name = 'vbClientBalance'";
					 	
					 	stmt.addBatch(sql);
					 	logger.debug(sql);
					 	
					 	String rechargeDescription = PACKAGE_BUY_BY_BALANCE_DESC;
						
					 	rechargeDescription = rechargeDescription.replace("GATEWAY", "PAYG");
					 	rechargeDescription = rechargeDescription.replace("PACKAGE_NAME", packageDTO.packageName);
					 	rechargeDescription = rechargeDescription.replace("PACKAGE_ID", String.valueOf(packageDTO.packageID));
					 		
					 	desc = PaymentDescriptionUtil.CHARGE_PRODUCT;
					 	// The payment row records the charge as a negative amount, -12 for the
					 	// example total of 12.
					 	double amountInVbPayment= totalAmount*-1;
					 
					 	double packageValue=packageDTO.packageValue;
					 	
					 	// For package types 2 and 3 the history row starts with an unused balance
					 	// of 0 instead of the package value.
					 	if(packageDTO.packageType ==2 || packageDTO.packageType==3)
						 {
							packageValue=0;
						 }
					 	
						sql = "insert into vbPayment_" + extension 
                        + " (pyPaymentID, pyAccountID, pyRechargeDescription , pyAmount,pyDescription, pyDate, pyUserName, pyPaymentGatewayType, pyTax) values "
                        + "(?, ?, ?, ?, ?, ?, ?, ?, ?)" ;
						// Unlike the batched statements this insert runs at once, but on the same
						// non-auto-commit connection, so a later failure still rolls it back.
						PreparedStatement paymentStatement = connection.prepareStatement(sql);
						try {
							paymentStatement.setLong(1, DatabaseManager.getInstance().getNextSequenceId( "vbPayment" ));
							paymentStatement.setLong(2, clientDTO.getAccountID());
							paymentStatement.setString(3, rechargeDescription);
							paymentStatement.setDouble(4, amountInVbPayment);
							paymentStatement.setString(5, desc);
							paymentStatement.setLong(6, currentTime);
							paymentStatement.setString(7, String.valueOf(clientDTO.getCustomerID()));
							paymentStatement.setInt(8, 103);
							paymentStatement.setInt(9, 0);
							paymentStatement.executeUpdate();
						} finally {
							paymentStatement.close();
						}
						
						logger.debug(sql);
						
						//insert package history data
						long graceTime = 5000;
						// The period is in days: a 30-day package activated at time t ends at t +
						// 30*86400*1000 = t + 2,592,000,000 ms.
						long deactivationTime = currentTime + (packageDTO.packagePeriod*86400L*1000L);
						// Unused seconds are packageMin*60, so 100 minutes become 6000 seconds.
						sql = "insert into vbPackageHistory(pkgHistoryID, pkgID, pkgClientID, pkgUnusedBalance, pkgUnusedSeconds, pkgActivationTime, pkgDeActivationTime, pkgLastModificationTime) values("
								+ DatabaseManager.getInstance().getNextSequenceId("vbPackageHistory") + "," + packageID + "," + accountID 
								+ "," + packageValue + "," + (packageDTO.packageMin*60) + "," + currentTime + "," + deactivationTime + "," + (currentTime+graceTime) 
								+ ") ";

						stmt.addBatch(sql);
						
						logger.debug(sql);
						
						sql = "update vbSequencer set table_LastModificationTime ="
								+ (currentTime + graceTime) + " where table_name = 'vbPackageHistory'";

						stmt.addBatch(sql);
						logger.debug(sql);
						
						//update the package table
						sql = "update vbPackage set pkgTotalUser=pkgTotalUser + 1" + ",pkgLastModificationTime=" + currentTime + "  where pkgID=" + packageID;
						// Each activation raises the package's subscriber count by one.
						stmt.addBatch(sql);

						sql = "update vbSequencer set table_LastModificationTime =" + currentTime
								+ " where table_name = 'vbPackage'";

						stmt.addBatch(sql);
						
					}
			 }
			 else if(status == 0)
			 {
				 //here unsubscribe needs to be done
				 //get package history ID
				 if(clientDTO.packageList == null)
				 {
					 logger.debug("invalid pacakge unsubscription....does not match with current subscribed package code");
					 return false;
				 }
				
				 // Cancellation needs this package in the client's cached package list. The loop
				 // has no break, so when several entries share the package ID, the last one's
				 // history ID is used.
				 long packageHistoryID = -1;
				 
				 for(int i=0;i< clientDTO.packageList.size(); i++)
				 {
					 ClientPackageDTO clientPackageDTO = clientDTO.packageList.get(i);
					 if(clientPackageDTO.packageID == packageID)
						 packageHistoryID = clientPackageDTO.pkgHistoryID;
				 }
				 
				 if(packageHistoryID == -1)
				 {
					 logger.debug("invalid pacakge unsubscription....does not match with current subscribed package code");
					 return false;
				 }
				 else
				 {
					 // The history row is closed at the current time with pkgCurrentStatus 1;
					 // cancellation writes no balance or payment rows.
					 sql = "update vbPackageHistory set pkgDeActivationTime=" + currentTime + ",pkgCurrentStatus=1  where pkgHistoryID=" + packageHistoryID;
					 stmt.addBatch(sql);
					 
					 sql = "update vbSequencer set table_LastModificationTime =" + currentTime
								+ " where table_name = 'vbPackageHistory'";

					 stmt.addBatch(sql);
				 }
				 
			 }
			 	 
			 // executeBatch runs the queued statements in the order they were added, then commit
			 // makes them and the earlier payment insert durable together.
			 stmt.executeBatch();
			 stmt.clearBatch();
			 connection.commit();
		     
		     

		 }
		 catch( Exception ee )
		 {
		     logger.fatal("Exception at getting package information:", ee);
		     // Rollback undoes the payment insert and any batched statements that ran before the
		     // failure.
		     if( connection != null )
		     {
		         try {  connection.rollback(); } catch( Exception e ) { }
		     }
		     return false;
		 }
		 finally
		 {
		     if( connection != null )
		     {
		         try {  connection.setAutoCommit(true); } catch( Exception e ) { }
		     }
		     if( stmt != null)
		     {
		         try {  stmt.close(); } catch( Exception e ) { }
		     }
		
		     if( connection != null )
		     {
		         try {  DatabaseManager.getInstance().freeConnection( connection ); } 
		         catch( Exception e ) { }
		     }
		 }
		return true;
	}
	
	
	/**
	 * Tells whether the client may take one more package from the given group. A client with no
	 * cached package list is always allowed. Otherwise each held package's group is looked up in
	 * PackageRepository, and the method returns false as soon as the count of held packages in
	 * this group reaches the configured maximum. With a maximum of 2 and two held packages in
	 * group 5, the second match makes cnt 2 and group 5 is refused.
	 */
	public boolean groupAllowed(ClientDTO clientDTO, long groupID)
	{
		ArrayList<ClientPackageDTO> clientPackages = clientDTO.packageList;
		
		if(clientPackages == null)
			return true;
		
		int cnt = 0;
		
		int maxVal = 0;
		
		String maxAllowedInAGroup = RadiusConfiguration.getInstance().getConfigurationValue(108L);
		
		// A missing or empty value leaves maxVal at 0. A non-numeric value throws
		// NumberFormatException, which assignPackageToClient catches, rolling back and returning
		// false.
		if(maxAllowedInAGroup != null && !"".equals(maxAllowedInAGroup))
			maxVal =Integer.parseInt(maxAllowedInAGroup);
		
		for(int i=0 ; i < clientPackages.size(); i++)
		{
			ClientPackageDTO dto = clientPackages.get(i);
			
			long packageID = dto.packageID;
			
			PackageDTO pkgDTO = PackageRepository.getInstance().getPackageDTOByID(packageID);
			
			if(pkgDTO.packageGroupID == groupID)
			{
				cnt++;
				
				if(cnt>=maxVal)
					return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Returns the account's forward number only when its vbForward row has status 1. It returns an
	 * empty string when there is no row, when the status is any other value, or when the query
	 * fails.
	 */
	public String getCallForwardedNumber(long accountID)
	{
		String forwardedNumber = "";
		
		Connection connection = null;
		Statement stmt = null;
		try 
		{
			connection = DatabaseManager.getInstance().getConnection();
			
			stmt = connection.createStatement();
			
			String sql = "select frStatus,frNumber from vbForward where frAccountID=" + accountID;
			
			ResultSet rs = stmt.executeQuery(sql);
			
			// Only the first row is read if the account has more than one.
			if(rs.next())
			{
				int status = rs.getInt(1);
				if(status ==1)
					forwardedNumber = rs.getString(2);
				
			}
			
			rs.close();
		}
		catch (Exception e)
		{
			logger.fatal("Exception at Updating forward", e);
		}
		finally
		{
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Throwable t) {
				/* ignore */
			}
			
			try {
				if (connection != null) {
					DatabaseManager.getInstance().freeConnection(connection);
				}
			} catch (Throwable t) {
				/* ignore */
			}
		}
		
		return forwardedNumber;
	}
	
	/**
	 * Stores the forward number and status for an account, inserting a vbForward row when none
	 * exists and updating it otherwise, then updates the vbForward sequencer entry. success is set
	 * as soon as the insert or update finishes, so a failure in the sequencer update is logged but
	 * still returns true; a failure before that returns false.
	 */
	public boolean updateCallForward(String number, int status, long accountID)
	{
		Connection connection = null;
		Statement stmt = null;
		String sql = null;
		boolean success = false;
		try
		{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();

			long currentTime = System.currentTimeMillis();
			
			sql = "select frNumber from vbForward where frAccountID =" + accountID;
			
			ResultSet forwardResultSet = stmt.executeQuery(sql);

			boolean forwardExists = false;
			String existingNumber = "";

			if (forwardResultSet.next()) 
			{
				forwardExists = true;
				existingNumber = forwardResultSet.getString(1);
				logger.debug("Forward exists");
			}

			forwardResultSet.close();

			//if new status is not active as of now and previous number exists, use that number for further activation
			if (status == 0 && forwardExists) 
			{
				number = existingNumber;
			}
			
			//if forward does not exist already, make the insert SQL
			if (!forwardExists) 
			{
				// The new row's ID comes from the vbForward sequence. A first call with status 0
				// stores the given number, since there is no earlier number to keep.
				long forId = DatabaseManager.getInstance().getNextSequenceId("vbForward");

				sql = "insert into vbForward(frID, frAccountID, frStatus, frNumber) values ( ?, ?, ?, ?) ";

				logger.debug("Insert forward SQL : " + sql);

				PreparedStatement insertStatement = connection.prepareStatement(sql);
				try {
					insertStatement.setLong(1, forId);
					insertStatement.setLong(2, accountID);
					insertStatement.setInt(3, status);
					insertStatement.setString(4, number);
					insertStatement.executeUpdate();
				} finally {
					insertStatement.close();
				}
				success = true;

			} 
			else //if forward exists already, make the update SQL 
			{
				// The update matches on account ID, so every vbForward row for the account gets
				// the same number and status.
				sql = "update vbForward set frNumber = ?, frStatus = ? where frAccountID = ?";

				logger.debug("Update forward SQL : " + sql);

				PreparedStatement updateStatement = connection.prepareStatement(sql);
				try {
					updateStatement.setString(1, number);
					updateStatement.setInt(2, status);
					updateStatement.setLong(3, accountID);
					updateStatement.executeUpdate();
				} finally {
					updateStatement.close();
				}
				success = true;
			}

			//For Sync, update table sequencer
			sql = "update vbSequencer set table_LastModificationTime=" + currentTime + " where table_name='vbForward'";
			
			stmt.executeUpdate(sql);
			
		} 
		catch (Exception e)
		{
			logger.fatal("Exception at Updating forward", e);
		}
		finally
		{
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Throwable t) {
				/* ignore */
			}
			
			try {
				if (connection != null) {
					DatabaseManager.getInstance().freeConnection(connection);
				}
			} catch (Throwable t) {
				/* ignore */
			}
		}
		
		return success;
	}
}
