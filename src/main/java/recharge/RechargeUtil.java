/*
 * Redeems prepaid recharge cards, moves balance between prepaid accounts and takes card payments,
 * all against the billing tables reached through DatabaseManager. Card redemption looks up the
 * card in vbRechargeCard and checks its batch's validity window and owning parent. It then queues
 * updates to the card, the client balance, rate plans and package history, and writes credit rows
 * into a month-suffixed vbPayment_YYYY_MM table. That table is created on demand when the insert
 * fails. The two balance-transfer methods debit one account and credit another inside one
 * manual-commit transaction, with a payment row for each side. After changing a table the methods
 * stamp that table's row in vbSequencer with the same timestamp, and they adjust cached ClientDTO
 * totals in memory to mirror the rows written.
 */
package recharge;

import client.ClientDTO;
import client.ClientRepository;

import clientpackage.PackageDTO;
import clientpackage.PackageRepository;

import com.zenratix.utils.CDRTableUtil;
import com.zenratix.utils.RadiusConfiguration;

import databasemanager.DatabaseManager;

import ivr.IVRCurrencyDTO;
import ivr.IVRCurrencyRepository;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import pin.PinBatchDTO;
import pin.PinBatchRepository;
import pin.PinDTO;
import pin.PinRepository;

import state.Dialog;

import util.BalanceTransferLimitDTO;
import util.BalanceTransferLimitUtil;
import util.PaymentDescriptionUtil;

public class RechargeUtil {
	/**
	 * Public codes for recharge message and attribute kinds, numbered consecutively from 1000; no
	 * method in this class reads them.
	 */
	public static final int RECHARGE_REQUEST = 1000;
	public static final int RECHARGE_CHALLENGE = 1001;
	public static final int RECHARGE_WITH_AUTH = 1002;
	public static final int RECHARGE_RESPONSE = 1003;
	public static final int RECHARGE_STATUS = 1004;	
	public static final int RECHARGE_PIN = 1005;
	public static final int RECHARGE_CARD_NUMBER = 1006;
	public static final int RECHARGE_NONCE = 1007;
	public static final int RECHARGE_CHALLENGE_RESPONSE = 1008;
	
	
	/**
	 * Public outcome codes for a recharge; the methods below report their outcome as a boolean
	 * rather than through these values.
	 */
	public static final int RECHARGE_SUCCESSFUL = 1;
	public static final int RECHARGE_FAILED = 2;
	public static final int RECHARGE_FAILED_REASON = 3;
	
	private static Logger logger = Logger.getLogger( RechargeUtil.class );
	
	/**
	 * 1000*60*60*24*365 is 31,536,000,000, well past the int limit of 2,147,483,647, so the
	 * leading 1000L keeps the whole product in long arithmetic.
	 */
	private static final long MILLIS_IN_YEAR = 1000L*60*60*24*365;	
	/**
	 * Inclusive bounds for the random billing password given to a newly created account:
	 * nextInt(9999-1000+1) yields 0..8999, and adding 1000 gives 1000..9999, so the password
	 * always has four digits.
	 */
	public static int PASSWORD_MIN = 1000, PASSWORD_MAX = 9999;

    /**
     * Action text and module number written into the vbBillingActivity row that records a newly
     * created account.
     */
    public static String ACTION_ADD = "Add";
	public static int CLIENT_MODULE=1;	
	public RechargeUtil(){}
	
	/**
	 * Prepares a value for embedding inside a single-quoted SQL literal: each backslash becomes
	 * two backslashes and each single quote becomes two quotes, so a\b'c turns into a\\b''c. Null
	 * is returned as null, and string concatenation then writes it as the text null.
	 */
	private static String escapeSql(String value){
		if(value==null){
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Redeems the card whose number the caller keyed in as DTMF digits. When the dialog has no
	 * account yet (m_orgClientID is -1), it first creates pin, client, balance, details and
	 * caller-ID rows funded by the card. Otherwise it credits the existing account after checking
	 * that the card's parent owns it. Any failed check returns false before the main batch runs.
	 * On success it appends prompt file names to playFileList and returns true.
	 */
	public boolean createAndRechargeAccount(Dialog aDialog,ArrayList<String> playFileList){
		boolean recharged = false;		
		String rechargeCard = aDialog.dtmfArray.toString();
		Connection cn = null;
	    Statement stmt = null;
	    
	    try{
	    	cn = DatabaseManager.getInstance().getConnection();
	    	String sql;
	    	stmt = cn.createStatement();
	    	
	    	// -1 marks "not read yet"; both ids are overwritten from the card row before they are
	    	// used.
	    	long cardBatchID=-1;
			long cardID =-1; 
	    	sql="select rcID,rcStatus, rcBatchID, rcAccountID " +
	    			"  from  vbRechargeCard where rcCardNo=?";
			PreparedStatement cardPs = cn.prepareStatement(sql);
			cardPs.setString(1, rechargeCard);
			ResultSet rs = cardPs.executeQuery();			
			// No row means the card number does not exist, and the method returns false at once.
			if(rs.next()){
				int cardStatus = rs.getInt("rcStatus");
				// Status 2 marks a disabled card.
				if(cardStatus==2){
					logger.debug("Recharge Card No:"+rechargeCard+" is Disabled");
					return recharged;
				}
				int cardAccountID = rs.getInt("rcAccountID");
				// rcAccountID stays -1 until a card is redeemed, because redemption writes the
				// receiving account id there. Any other value means the card was already used.
				if(cardAccountID!=-1){
					logger.debug("Card Already Used");
					return recharged;
				}
				cardBatchID = rs.getLong("rcBatchID");
				cardID = rs.getLong("rcID");
				
			}else{
				return recharged;
			}
			rs.close();
			cardPs.close();
			int extendExpireDays=0; 
			// Batch columns are read by position below: 1 activation time, 2 card balance, 3
			// owning parent, 4 expiration time, 5 for-all flag, 6 expiry-extension days, 7 rate
			// plan, 8 top-up rate plan, 9 package id.
			sql ="select rcbActivationTime, rcbCardBalance, "+
			"rbcParent, rcbExpirationTime,rcbForAll,rcbExtendExpirationDays" +
					",rcbRatePlanID,rcbTopUpRatePlanID,rcbPackageID   from vbRechargeCardBatch where rcbID="+cardBatchID;
			rs = stmt.executeQuery(sql);
			
			double cardBalance = 0; 
			long newRatePlanID = -1;
			long newTopupRatePlanID = -1;
			long cardparentAccountID = -1;
			long cardPacakageID = -1;
			
			// The result set read below comes from this second execution of the same query.
			rs=stmt.executeQuery(sql);
			int allowAllClientTORecharge = 0;
			// One timestamp is taken here and reused for every row written, every sequencer stamp
			// and the monthly payment table name.
			long currentTime = System.currentTimeMillis();
			// If the batch row is missing, the defaults stay in place: balance 0, parent -1,
			// package -1, no extension days. The activation and expiration checks are skipped in
			// that case.
			if(rs.next()){
				allowAllClientTORecharge = rs.getInt(5);
				cardparentAccountID = rs.getLong(3);
				long activationTime = rs.getLong(1);
				long expirationTime = rs.getLong(4);
				// A card is usable only while activation <= now <= expiration.
				if(activationTime>currentTime){
					logger.debug("Recharge Card's Activation Time is less than current time");
					return recharged;
				}
				if(expirationTime<currentTime){
					logger.debug("Recharge Card Expired");
					return recharged;
				}
				cardBalance = rs.getDouble(2);
				extendExpireDays = rs.getInt(6);
				newRatePlanID = rs.getLong(7);
				newTopupRatePlanID = rs.getLong(8);
				cardPacakageID = rs.getLong( 9 );
			}
			rs.close();
			
			// Starts as the caller's existing account; the new-account branch replaces it with a
			// freshly allocated id.
			long pinAccountID = aDialog.m_orgClientID;
			String desc = "Recharge Card Number :"+rechargeCard;
			String pyDescription = "Account Recharge by Recharge Card";
			String username = aDialog.m_callerID;
			
			
			PinDTO pinDTO = null;
			ClientDTO clientDTO = null;
			
			// -1 means the caller has no account, so one is built here keyed on the caller ID.
			if(aDialog.m_orgClientID == -1){	
				/*
				 * Create a Pin
				 */
				Random rand = new Random();
				int pinPassword = rand.nextInt((PASSWORD_MAX - PASSWORD_MIN) + 1) + PASSWORD_MIN;				
				long ivrCurLanVid = 1;
				// Packs 1 above the low byte and the IVR language in the low byte: language 3
				// gives (1<<8)|3 = 259.
				ivrCurLanVid = (ivrCurLanVid<<8)|aDialog.m_ivrLanguage;				
				// Packs two flags of 1 into adjacent bytes: ((0|1)<<8)|1 = 257.
				int authType = 0;
				authType = authType|1;
				authType = authType<<8;
				authType = authType|1;
				
				logger.debug("Current Time is:"+currentTime);
				
				long expirationTime = currentTime;
				// With 30 extension days the pin expires 30*86,400,000 = 2,592,000,000 ms from
				// now; 24L keeps this product in long arithmetic. Without extension days the pin
				// gets ten years (315,360,000,000 ms).
				if(extendExpireDays>0){
					expirationTime = currentTime+(extendExpireDays*24L*60*60*1000);
				}else{
					expirationTime = currentTime + (10*MILLIS_IN_YEAR);									
				}
				
				// A single id from the vbClient sequence becomes the key shared by the pin,
				// client, balance, details and caller-ID rows.
				pinAccountID = DatabaseManager.getInstance().getNextSequenceId("vbClient");
				// The pin number is the caller ID. Batch -1 and serial -1 mark a pin made outside
				// any batch, and its first-use time is set to now.
				String pinInsert = "insert into vbPin ( pinNO, pinSerialNo, pinBatchID," +
				"  pinActivationTime, pinExpirationTime,pinAccountID,pinFirstUseTime,pinLastModificationTime )" +
				" values('"+escapeSql(aDialog.m_callerID)+"','"+-1 +"',-1,"+currentTime+","+expirationTime+","+pinAccountID+","+currentTime+","+currentTime+")";							
				stmt.addBatch(pinInsert);								
				
				// The new client takes the caller ID as customer ID, the card batch's parent as
				// its parent, and the batch's rate plans (possibly -1). It also gets the random
				// password, one concurrent call and package -1.
				String ClientInsert = "insert into vbClient(clAccountID,clCustomerID, clStatus,clCustomerType," +
						"clParentAccountID,clRatePlanID,clBillingPassword,clMaxCalls," +
						" clIVRCurrencyAndLanguage,clAuthenticationType,clLastModificationTime,clTopUpRatePlan,clANIAsCallBackCallerID " +
						",clPackageID ) values(" + pinAccountID + 
						",'" + escapeSql(aDialog.m_callerID) + "',"+ 1 +
						",1," + cardparentAccountID + "," + newRatePlanID + 
						",'" + pinPassword + "'," + 1 + "," +
						ivrCurLanVid +"," +authType+","+currentTime +","+newTopupRatePlanID+",0,-1)";								
				stmt.addBatch(ClientInsert);																								
				
				// The balance row opens with the card's value as its balance and a zero credit
				// limit.
				String balanceInsert = " insert into vbClientBalance(cbAccountID,cbCreditLimit,cbBalance,cbLastModificationTime,cbPackageBalance) values(" +
				pinAccountID+",0,"+cardBalance+","+currentTime+",0)";
				stmt.addBatch(balanceInsert);			
				
				String clientDetailsSQL = "insert into vbClientDetails(cdClientAccountID,cdRoleID,cdPaymentType,cdLastModificationTime) " +
						"values("+pinAccountID+",-1,1"+","+currentTime+")";						
				stmt.addBatch(clientDetailsSQL);		
				
				// Each table just written gets its vbSequencer row stamped with the same time.
				String updateSequencer = "update vbSequencer set table_LastModificationTime="+currentTime+" where table_name='vbClient'";				
				stmt.addBatch(updateSequencer);
				updateSequencer = "update vbSequencer set table_LastModificationTime="+currentTime+" where table_name='vbPin'";				
				stmt.addBatch(updateSequencer);
				updateSequencer = "update vbSequencer set table_LastModificationTime="+currentTime+" where table_name='vbClientBalance'";				
				stmt.addBatch(updateSequencer);
				updateSequencer = "update vbSequencer set table_LastModificationTime="+currentTime+" where table_name='vbClientDetails'";				
				stmt.addBatch(updateSequencer);
				
				// The account rows must exist before the caller-ID and activity inserts below
				// reference pinAccountID, so the batch runs here rather than with the later one.
				stmt.executeBatch();											
				stmt.clearBatch();
				
				// desc is reused as the activity-log description; it names the caller and, when
				// the batch sets one, the rate plan.
				desc = aDialog.m_callerID+" Added";
				if(newRatePlanID!=-1){
					desc = desc+"  with org RatePlan ID:"+newRatePlanID;
				}
				// Maps the caller's number to the new account through a prepared statement, with
				// its own sequence id.
				sql = "insert into vbCallerID(ciCallerIDID,ciCallerIDCode,ciAccountID, ciLastModificationTime) " +
				"values (?,?,?,?)";
				PreparedStatement ps = cn.prepareStatement(sql);
				ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbCallerID"));
				ps.setString(2, aDialog.m_callerID);
				ps.setLong(3, pinAccountID);
				ps.setLong(4, currentTime);
				ps.executeUpdate();
				ps.close();
				
				sql = "update vbSequencer set table_LastModificationTime = ? where table_name = ?";
				ps = cn.prepareStatement(sql);
				ps.setLong(1, currentTime);
				ps.setString(2, "vbCallerID");
				ps.executeUpdate();
				ps.close();
				
				// A failure writing the activity row is only logged, so the redemption still goes
				// ahead.
				try{
					sql = "insert into vbBillingActivity(blActivityID,blActivityAction" +
					",blActivityModuleID,blActivityModuleKeyValue,blActivityUser,blActivityDate" +
					",blActivityDesc,blLoginIP) values(?,?,?,?,?,?,?,?) ";
					ps = cn.prepareStatement(sql);
					ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbBillingActivity"));
					ps.setString(2, RechargeUtil.ACTION_ADD);
					ps.setInt(3, RechargeUtil.CLIENT_MODULE);
					ps.setString(4,aDialog.m_callerID);
					ps.setString(5, "Rcharge card :"+rechargeCard);
					ps.setLong(6, currentTime);
					ps.setString(7, desc);
					ps.setString(8, aDialog.m_ORGIpAddress);
					ps.executeUpdate();
					ps.close();

				}catch(Exception ex)
				{
					logger.fatal(ex.getMessage());
				}
				
				// Stores the new account on the dialog, so the rest of the call sees the caller as
				// that account.
				aDialog.m_orgClientID = pinAccountID;
				
				pyDescription = "Initial Balance";				
			}else{										  
				// Existing account: the cached client and pin are loaded for the parent check, the
				// customer name and the expiry extension below.
				clientDTO = ClientRepository.getInstance().getClient(aDialog.m_orgClientID);
				
				pinDTO = PinRepository.getInstance().getPinByAccountID(aDialog.m_orgClientID);
				logger.debug("rcb card parent id:"+cardparentAccountID+" client parent account id:"+clientDTO.getParentAccountNo());
				
				
				// With the for-all flag set, the card's parent may be the client's parent or any
				// ancestor above it. Trace: client parent 20, account 20's parent 5, card parent
				// 5. First 5 != 20, so account 20 is loaded and the loop continues. Then 5 == 5
				// sets the flag. When the chain ends (lookup returns null) without a match, the
				// flag stays false and the method returns false.
				if( allowAllClientTORecharge != 0 ){
					// check the parent structure
					
					boolean flag = false;
					ClientDTO parentCheckDTO = clientDTO;
					while( true ){
						if(cardparentAccountID==parentCheckDTO.getParentAccountNo()){
							flag = true;
						}else{
							// go up the tree till you reach the root;
							parentCheckDTO = ClientRepository.getInstance().getClient(parentCheckDTO.getParentAccountNo());
							if(parentCheckDTO != null ){
								continue;
							}					
						}
						if( flag == false ){
							logger.debug("Recharge Card Expired");
							return recharged;
						}
						break;
					}
				}else if(cardparentAccountID!=clientDTO.getParentAccountNo()){
					logger.debug("Parent didn't matched. Client's Parent:"+clientDTO.getParentAccountNo()+
							" and card parent:"+cardparentAccountID);
					return recharged;
				}	
				// Payment rows for an existing account carry its customer ID as the user name.
				username = clientDTO.getCustomerID();
				// Only the plans the batch sets (not -1) are included. With plan 7 and top-up plan
				// 9 the text becomes "set clRatePlanID=7, clTopUpRatePlan=9
				// ,clLastModificationTime=...". The update is only queued and runs with the main
				// batch.
				if(newRatePlanID!=-1 || newTopupRatePlanID!=-1){
					sql = "update vbClient set ";
					boolean addcomma=false;
					if(newRatePlanID !=-1 ){
						sql+=" clRatePlanID="+newRatePlanID;
						addcomma=true;
					}
					if(newTopupRatePlanID!=-1){
						if(addcomma){
							sql+=",";
						}
						sql+=" clTopUpRatePlan="+newTopupRatePlanID;
					}
					sql += " ,clLastModificationTime="+currentTime+" where clAccountID="+clientDTO.getAccountID();
					
					stmt.addBatch(sql);
					sql = "update vbSequencer set table_LastModificationTime = "+currentTime+" where table_name='vbClient'";
					stmt.addBatch(sql);
				}
			}
			
			
			logger.debug("card package id is:"+cardPacakageID);
			logger.debug("card balance is:"+cardBalance);
			// Builds the monthly suffix YYYY_MM from the shared timestamp. Calendar.MONTH is
			// zero-based, hence the +1, and months up to 9 get a leading zero, so month 3 yields
			// _03 and month 11 yields _11.
			java.util.Calendar calendar = java.util.Calendar.getInstance();
			calendar.setTimeInMillis( currentTime );
			
			int year = calendar.get( Calendar.YEAR );
		    int month = calendar.get(Calendar.MONTH)+1;  //0 is jan		    
		    
		    String extension = year+"_";
		    if(month<=9){
		    	extension+="0"+month;
		    }else{
		    	extension+=month;
		    }
		    
		    String rechargeDescription="";
		    
			// A batch with zero balance and a positive package id makes this a package card, not a
			// money card.
			if( cardBalance == 0 && cardPacakageID > 0 ){
				// this is a package recharge card ... 
				PackageDTO packageDTO  = PackageRepository.getInstance().getPackageDTOByID( cardPacakageID );
				// The package must exist, must not have status 2, and the current time must fall
				// inside its activation window; otherwise nothing is written and false is
				// returned.
				if(packageDTO==null){
					logger.debug("did not find the package with id:"+cardPacakageID);
					return false;
				}
				
				if( packageDTO.packageStatus == 2 ){
					logger.debug("Requested package is blocked");
							
					return false;
				}
				
				if( packageDTO.packageActivationTime > currentTime ){
					logger.debug("Requested package is not active yet");					
					return false;
				}
				
				if( packageDTO.packageDeActivationTime < currentTime ){
					
					logger.debug("Requested package is expired already");				
					return false;
				}				
				
				// For packages whose type is not 4, the card buys the package. Two payment rows
				// cancel each other: with registration value 2 and package value 10 they record
				// +12 and -12. A history row then records the package's value, packageMin*60
				// unused seconds (100 minutes give 6000), and an end time packagePeriod days
				// ahead.
				if(packageDTO.packageType != 4){					
					rechargeDescription = PaymentDescriptionUtil.PACK_BY_RECHARGE_CARD_DESC;
					rechargeDescription = rechargeDescription.replace("CARD_SERIAL_NO", rechargeCard);
					
					double taxAmount =0;
					rechargeDescription = rechargeDescription.replace("PACKAGE_NAME" , packageDTO.packageName );
					rechargeDescription = rechargeDescription.replace("PACKAGE_ID" , packageDTO.packageID+"" );
					
					desc = PaymentDescriptionUtil.PAYMENT_GENERAL;
					
					
					double amountInVbPayment = packageDTO.packageRegValue + packageDTO.packageValue;
					long deactivationTime = currentTime + ( packageDTO.packagePeriod * 24L * 60 * 60 * 1000 );
					
					// These inserts are only queued; they run with the main batch, in the month
					// table named by the suffix.
					sql = "insert into vbPayment_"+extension +" (pyPaymentID, pyAccountID, pyRechargeDescription , pyAmount" +
							",pyDescription, pyDate, pyUserName, pyPaymentGatewayType, pyTax) values "+
							"("+DatabaseManager.getInstance().getNextSequenceId("vbPayment")+
							","+pinAccountID+",'"+rechargeDescription+"',"+amountInVbPayment+",'"+desc+"',"+currentTime+",'"+
							escapeSql(username)+"',"+113+","+taxAmount+")";					
					stmt.addBatch(sql);
					logger.debug( sql );
					
					
					rechargeDescription = PaymentDescriptionUtil.PACKAGE_ACTIVATION_DESC;
					rechargeDescription = rechargeDescription.replace( "PACKAGE_NAME" , packageDTO.packageName );
					desc = PaymentDescriptionUtil.CHARGE_PRODUCT;   					
					
					amountInVbPayment = -amountInVbPayment;
					
					sql = "insert into vbPayment_"+extension +" (pyPaymentID, pyAccountID, pyRechargeDescription , pyAmount" +
							",pyDescription, pyDate, pyUserName, pyPaymentGatewayType, pyTax) values "+
							"("+DatabaseManager.getInstance().getNextSequenceId("vbPayment")+
							","+pinAccountID+",'"+rechargeDescription+"',"+amountInVbPayment+",'"+desc+"',"+currentTime+",'"+
							escapeSql(username)+"',"+113+","+taxAmount+")";					
					
					stmt.addBatch(sql);
										
					sql = "insert into vbPackageHistory(pkgHistoryID, pkgID, pkgClientID, pkgUnusedBalance" +
					", pkgUnusedSeconds, pkgActivationTime, pkgDeActivationTime, pkgAutoRenew" +
					", pkgPaymentDescription, pkgLastModificationTime) " +
					"values("+DatabaseManager.getInstance().getNextSequenceId("vbPackageHistory")+
					","+cardPacakageID+","+pinAccountID+","+packageDTO.packageValue+","+( packageDTO.packageMin * 60 )+
					","+currentTime+","+deactivationTime+","+0+", '"+"Package Buy By RechargeCard" +"', "+currentTime+") ";
					stmt.addBatch(sql);
					
					logger.debug( sql );					
					
				}else{					
					// A type-4 package is paid out as plain balance: its value becomes cardBalance
					// and follows the money-card path below.
					cardBalance = packageDTO.packageValue;
				}
				
			}
			
			// Setting rcAccountID marks the card as used; the rcAccountID check near the top then
			// rejects any later attempt with the same card.
			String cardUpdateSQL = "update vbRechargeCard set rcAccountID = "+pinAccountID+
			", rcRefillTime = "+currentTime+",rcLastModificationTime="+currentTime+" where rcID = "+cardID;
			stmt.addBatch( cardUpdateSQL );	
			
			
			
			// Zero-balance cards (package purchases) leave the balance row untouched.
			if( cardBalance > 0 ){
				String rechargeClientSQL = "update vbClientBalance set cbBalance = cbBalance + "+cardBalance+
		    			",cbLastModificationTime="+currentTime+" where cbAccountID = "+pinAccountID;
		    	stmt.addBatch( rechargeClientSQL );
			}
			
			
	    	
			
	    	// Runs every queued statement together: rate-plan changes, package rows, the card
	    	// update and the balance credit.
	    	stmt.executeBatch();
	    	stmt.clearBatch();
	    	
	    	
	    	// The credit payment row is written after the batch through a prepared statement. Any
	    	// exception from the insert leads to an attempt to create the month's table. When
	    	// creation succeeds the insert is retried once and the table is checked; otherwise the
	    	// error is only logged and the method goes on.
	    	if( cardBalance > 0 ){
	    		// you have to do the payment here
	    		rechargeDescription = PaymentDescriptionUtil.RECHARGE_BY_RECHARGE_CARD_DESCRIPTION;
	    		rechargeDescription = rechargeDescription.replaceAll("VOUCHER_SERIAL", rechargeCard);
				rechargeDescription = rechargeDescription.replaceAll("AMOUNT", cardBalance+"");				
								
				    		   		
	    		sql = "insert into vbPayment_"+extension+" (pyPaymentID, pyAccountID, pyDescription" +
	    				", pyAmount,pyRechargeDescription, pyDate, pyUserName,pyPaymentGatewayType) values " +
	    				"(?,?,?,?,?,?,?,?)";
	    		PreparedStatement ps = cn.prepareStatement(sql);
	    		ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbPayment"));
	    		ps.setLong(2, pinAccountID);
	    		ps.setString(3, PaymentDescriptionUtil.PAYMENT_GENERAL );
	    		ps.setDouble(4, cardBalance);
	    		ps.setString(5, rechargeDescription);
	    		ps.setLong(6, currentTime);
	    		ps.setString(7, username);
	    		ps.setInt(8,102);
	    		try{
	    			ps.executeUpdate();
	    		}catch(Exception ee){
	    			boolean tableCreated=CDRTableUtil.createTableIfDontExists("vbPayment",extension, stmt);
	    			
	    			if (tableCreated){
	    				logger.debug("table created:"+tableCreated);
	    				ps.executeUpdate();
	    				String checkSQL="check table vbPayment_"+extension;
	    				logger.debug("after check table"+checkSQL);
	    				stmt.execute(checkSQL);
	    			}else{
	    				logger.fatal("Exception at inserting to payment info:",ee);
	    			}
	    		}
	    		ps.close();	    		
	    		// clientDTO is null for an account created in this call, so only an existing
	    		// account's cached total is raised.
	    		if(clientDTO!=null){
	    			clientDTO.setTotalLimit(clientDTO.getTotalLimit()+cardBalance);
	    		}
	    	}			    	
	    	
	    	
	    	// Stamps both tables touched by the batch in one statement.
	    	sql = "update vbSequencer set table_LastModificationTime = "+currentTime+
	    	" where table_name in ('vbRechargeCard','vbClientBalance')";
	    	stmt.executeUpdate(sql);
	    	
	    	
	    	// Only an existing pin is extended (pinDTO is null for a new account), and only
	    	// forward. With 30 days, the expiry becomes now + 2,592,000,000 ms unless the pin
	    	// already expires later.
	    	if(extendExpireDays>0 && pinDTO!=null){
	    		long expirationTime = currentTime+(extendExpireDays*24L*60*60*1000);
	    		if(pinDTO.pinExpirationTime<expirationTime){
	    			sql = "update vbPin set pinExpirationTime="+expirationTime+" , pinLastModificationTime="+
	    			currentTime+" where pinAccountID="+pinDTO.pinAccountID;
	    			stmt.execute(sql);
	    			
	    			sql = "update vbSequencer set table_LastModificationTime = "+currentTime+
	    			" where table_name='vbPin'";
	    			stmt.execute(sql);
	    		}
	    	}
	    	// Success is recorded only once all database work above has finished without an
	    	// exception.
	    	recharged = true;
	    	// The prompt list gets "credit" for balance cards, including type-4 packages, or
	    	// "pack" for package purchases, followed by the shared closing prompt.
	    	if(playFileList!=null){
	    		if(cardBalance>0){
	    			playFileList.add("credit");
	    		}else if(cardPacakageID>0){
	    			playFileList.add("pack");
	    		}
	    		playFileList.add("has-been-applied-to-your-account");
	    	}
			
		}catch(Exception e){				  			
			logger.fatal("Exception at recharging account by recharge card:", e);
			return recharged;
		} finally {			  
		    // Closes the statement and restores auto-commit before returning the connection to the
		    // pool, ignoring errors from either step.
		    try {
		    	if(stmt!=null){
		    		stmt.close();			    		
                }
            } catch (Throwable e) {}
            try {
            	if(cn!=null){
            		try {
	            		cn.setAutoCommit(true);
	            	} catch (Exception ex) {}
            		DatabaseManager.getInstance().freeConnection(cn);
            	}
            } catch (Exception exe) {
            }
            
		}
		return recharged;
	}
	
	
	/**
	 * Redeems a card for a known account id: the same card, batch, parent and package logic as the
	 * existing-account path above, with two differences. Agent cards are also accepted, and pins
	 * from one-time-use batches are refused. It returns true once everything has run, false on any
	 * failed check, and false without logging on any exception.
	 */
	public boolean rechargeAccount(long clientAccountID, String rechargeCardNo,ArrayList<String> playFileList){
		
		Connection cn = null;
	    Statement stmt = null;
	    
	    try{
	    	cn = DatabaseManager.getInstance().getConnection();
	    	String sql;
	    	stmt = cn.createStatement();
	    	
	    	long cardBatchID=-1;
			long cardID =-1; 
			// The client is loaded before the card checks because its parent and customer ID are
			// used throughout.
			ClientDTO clientDTO= ClientRepository.getInstance().getClient(clientAccountID);
	    	sql="select rcID,rcStatus, rcBatchID, rcAccountID " +
	    			"  from  vbRechargeCard where rcCardNo=?";
			PreparedStatement cardPs = cn.prepareStatement(sql);
			cardPs.setString(1, rechargeCardNo);
			ResultSet rs = cardPs.executeQuery();			
			if(rs.next()){
				int cardStatus = rs.getInt("rcStatus");
				if(cardStatus==2){
					logger.debug("Recharge Card No:"+rechargeCardNo+" is Disabled");
					return false;
				}
				int cardAccountID = rs.getInt("rcAccountID");
				if(cardAccountID!=-1){
					logger.debug("Card Already Used");
					return false;
				}
				cardBatchID = rs.getLong("rcBatchID");
				cardID = rs.getLong("rcID");				
			}else{
				return false;
			}
			rs.close();
			cardPs.close();
			logger.debug("card batch id:"+cardBatchID);
			
			int extendExpireDays=0;
			
			sql ="select rcbActivationTime, rcbCardBalance, "+
			"rbcParent, rcbExpirationTime,rcbForAll,rcbExtendExpirationDays" +
					",rcbRatePlanID,rcbTopUpRatePlanID,rcbPackageID  from vbRechargeCardBatch where rcbID="+cardBatchID;
			rs = stmt.executeQuery(sql);
			
			double cardBalance = 0; 
			long newRatePlanID = -1;
			long newTopupRatePlanID = -1;
			int allowAllClientTORecharge = 0;
			
			long cardparentAccountID = -1;
			long cardPacakageID = -1;
						
			if(rs.next()){
				allowAllClientTORecharge = rs.getInt(5);
				cardparentAccountID = rs.getLong(3);
				long activationTime = rs.getLong(1);
				long expirationTime = rs.getLong(4);
				// Each bound is compared against a fresh clock reading; the timestamp for the rows
				// is taken later.
				if(activationTime>System.currentTimeMillis()){
					logger.debug("Recharge Card's Activation Time is less than current time");
					return false;
				}
				if(expirationTime<System.currentTimeMillis()){
					logger.debug("Recharge Card Expired");
					return false;
				}
				cardBalance = rs.getDouble(2);
				extendExpireDays = rs.getInt(6);
				newRatePlanID = rs.getLong(7);
				newTopupRatePlanID = rs.getLong(8);
				cardPacakageID = rs.getLong( 9 );
			}
			rs.close();
			
				logger.debug("rcb card parent id:"+cardparentAccountID+" client parent account id:"+clientDTO.getParentAccountNo());
				boolean isAgent = false;
				
				// a card issued by a reseller of reseller type 2 counts as an agent card
				ClientDTO cardClientDTO = ClientRepository.getInstance().getClient(cardparentAccountID);
				if(cardClientDTO!=null && cardClientDTO.getCustomerTypeID()==4){
					if(cardClientDTO.m_resellerType==2){
						isAgent = true;
					}
				}
				
				// With the for-all flag, an agent card is accepted immediately; otherwise the
				// ancestor walk is the same as in createAndRechargeAccount.
				if( allowAllClientTORecharge != 0 ){
					// check the parent structure
					
					boolean flag = false;
					ClientDTO parentCheckDTO = clientDTO;
					while( true ){
						
						if( isAgent ){
							logger.debug("Pin is trying to recharge by comission based resellers recharge card ");
							flag = true;
						}else if(cardparentAccountID==parentCheckDTO.getParentAccountNo()){
							
							flag = true;
						}else{
							// go up the tree till you reach the root;
							parentCheckDTO = ClientRepository.getInstance().getClient(parentCheckDTO.getParentAccountNo());
							if(parentCheckDTO != null ){
								continue;
							}					
						}
						if( flag == false ){
							logger.debug("Recharge Card  parent does not match");
							return false;
						}
						break;
					}
				}else{
					
				
					// Exact parent match is the default rule; the only exception is an agent card
					// used by a client whose parent is -1.
					if(cardparentAccountID!=clientDTO.getParentAccountNo()){
						
						if( isAgent && clientDTO.getParentAccountNo() == -1 ){
							// admin's client trying to recharge with a agent generated recharge card ... it will work						
							logger.debug("Admin's client is trying to recharge with agent generated recharge card");
						}else{
							logger.debug("Parent didn't matched. Client's Parent:"+clientDTO.getParentAccountNo()+
									" and card parent:"+cardparentAccountID);
							return false;			
						}
					}
				}
				
				// Pins from a batch of type 2 cannot be recharged; pins with batch -1 were not
				// made from a batch and skip this check.
				PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(clientAccountID);
				if(pinDTO!=null && pinDTO.pinBatchID!=-1){
					PinBatchDTO pinBatchDTO = PinBatchRepository.getInstance().getPinBatch(pinDTO.pinBatchID );
					if( pinBatchDTO!=null && pinBatchDTO.m_pinType == 2 ){
						logger.debug("Can't Recharge One time use only pin");
						return false;
					}
				}
				
				logger.debug("card package id is:"+cardPacakageID);
				logger.debug("card balance is:"+cardBalance);
				// This single timestamp is shared by all rows, sequencer stamps and the monthly
				// payment table name.
				long currentTime = System.currentTimeMillis();
				java.util.Calendar calendar = java.util.Calendar.getInstance();
				calendar.setTimeInMillis( currentTime );
				
				int year = calendar.get( Calendar.YEAR );
			    int month = calendar.get(Calendar.MONTH)+1;  //0 is jan
			    
			    String extension = year+"_";
			    if(month<=9){
			    	extension+="0"+month;
			    }else{
			    	extension+=month;
			    }
			    
			    String rechargeDescription="";
			    String desc="";
				// Same package rules and paired +/- payment rows as in createAndRechargeAccount,
				// here keyed on clientAccountID, with the customer ID written unescaped.
				if( cardBalance == 0 && cardPacakageID > 0 ){
					// this is a package recharge card ... 
					PackageDTO packageDTO  = PackageRepository.getInstance().getPackageDTOByID( cardPacakageID );
					if(packageDTO==null){
						logger.debug("did not find the package with id:"+cardPacakageID);
						return false;
					}
					
					if( packageDTO.packageStatus == 2 ){
						logger.debug("Requested package is blocked");
								
						return false;
					}
					
					if( packageDTO.packageActivationTime > currentTime ){
						logger.debug("Requested package is not active yet");					
						return false;
					}
					
					if( packageDTO.packageDeActivationTime < currentTime ){
						
						logger.debug("Requested package is expired already");				
						return false;
					}				
					
					if(packageDTO.packageType != 4){					
						rechargeDescription = PaymentDescriptionUtil.PACK_BY_RECHARGE_CARD_DESC;
						rechargeDescription = rechargeDescription.replace("CARD_SERIAL_NO", rechargeCardNo);
						
						double taxAmount =0;
						rechargeDescription = rechargeDescription.replace("PACKAGE_NAME" , packageDTO.packageName );
						rechargeDescription = rechargeDescription.replace("PACKAGE_ID" , packageDTO.packageID+"" );
						
						desc = PaymentDescriptionUtil.PAYMENT_GENERAL;
						
						
						double amountInVbPayment = packageDTO.packageRegValue + packageDTO.packageValue;
						long deactivationTime = currentTime + ( packageDTO.packagePeriod * 24L * 60 * 60 * 1000 );
						
						sql = "insert into vbPayment_"+extension +" (pyPaymentID, pyAccountID, pyRechargeDescription , pyAmount" +
								",pyDescription, pyDate, pyUserName, pyPaymentGatewayType, pyTax) values "+
								"("+DatabaseManager.getInstance().getNextSequenceId("vbPayment")+
								","+clientAccountID+",'"+rechargeDescription+"',"+amountInVbPayment+",'"+desc+"',"+currentTime+",'"+
								clientDTO.getCustomerID()+"',"+113+","+taxAmount+")";					
						stmt.addBatch(sql);
						logger.debug( sql );
						
						rechargeDescription = PaymentDescriptionUtil.PACKAGE_ACTIVATION_DESC;
						rechargeDescription = rechargeDescription.replace( "PACKAGE_NAME" , packageDTO.packageName );
						desc = PaymentDescriptionUtil.CHARGE_PRODUCT;   					
						
						amountInVbPayment = -amountInVbPayment;
						
						sql = "insert into vbPayment_"+extension +" (pyPaymentID, pyAccountID, pyRechargeDescription , pyAmount" +
								",pyDescription, pyDate, pyUserName, pyPaymentGatewayType, pyTax) values "+
								"("+DatabaseManager.getInstance().getNextSequenceId("vbPayment")+
								","+clientAccountID+",'"+rechargeDescription+"',"+amountInVbPayment+",'"+desc+"',"+currentTime+",'"+
								clientDTO.getCustomerID()+"',"+113+","+taxAmount+")";					
						
						stmt.addBatch(sql);
						
						sql = "insert into vbPackageHistory(pkgHistoryID, pkgID, pkgClientID, pkgUnusedBalance" +
						", pkgUnusedSeconds, pkgActivationTime, pkgDeActivationTime, pkgAutoRenew" +
						", pkgPaymentDescription, pkgLastModificationTime) " +
						"values("+DatabaseManager.getInstance().getNextSequenceId("vbPackageHistory")+
						","+cardPacakageID+","+clientAccountID+","+packageDTO.packageValue+","+( packageDTO.packageMin * 60 )+
						","+currentTime+","+deactivationTime+","+0+", '"+"Package Buy By RechargeCard" +"', "+currentTime+") ";
						stmt.addBatch(sql);
						
						logger.debug( sql );					
						
					}else{					
						cardBalance = packageDTO.packageValue;
					}
					
				}
				
				// Marks the card as used by this account, which the rcAccountID check rejects on
				// any later attempt.
				String cardUpdateSQL = "update vbRechargeCard set rcAccountID = "+clientDTO.getAccountID()+
				", rcRefillTime = "+currentTime+",rcLastModificationTime="+currentTime+" where rcID = "+cardID;
				stmt.addBatch( cardUpdateSQL );			
				
				/*
				 * Paying the card balance
				 */				
				if( cardBalance > 0 ){
					String rechargeClientSQL = "update vbClientBalance set cbBalance = cbBalance + "+cardBalance+
			    			",cbLastModificationTime="+currentTime+" where cbAccountID = "+clientDTO.getAccountID();
			    	stmt.addBatch( rechargeClientSQL );
				}
				
				
				/*
				 * Adding Rate plan
				 */				
				if(newRatePlanID!=-1 || newTopupRatePlanID!=-1){					
					// Only the plans the batch sets are written, joined by a comma when both are
					// present.
					sql = "update vbClient set ";
					boolean addcomma=false;
					if(newRatePlanID !=-1 ){
						sql+=" clRatePlanID="+newRatePlanID;
						addcomma=true;
					}
					if(newTopupRatePlanID!=-1){
						if(addcomma){
							sql+=",";
						}
						sql+=" clTopUpRatePlan="+newTopupRatePlanID;
					}
					sql += " ,clLastModificationTime="+currentTime+" where clAccountID="+clientDTO.getAccountID();					
					stmt.addBatch(sql);					
					sql = "update vbSequencer set table_LastModificationTime = "+currentTime+" where table_name='vbClient'";
					stmt.addBatch(sql);
				}				
		    		
		    	
				
		    	// Runs the card update, balance credit, plan changes and package rows together.
		    	stmt.executeBatch();
		    	stmt.clearBatch();
		    	
		    	
		    	// Writes the credit row; a failed insert triggers creation of the month table and
		    	// one retry, as in createAndRechargeAccount.
		    	if( cardBalance > 0 ){
		    		// you have to do the payment here
		    		rechargeDescription = PaymentDescriptionUtil.RECHARGE_BY_RECHARGE_CARD_DESCRIPTION;
		    		rechargeDescription = rechargeDescription.replaceAll("VOUCHER_SERIAL", rechargeCardNo);
					rechargeDescription = rechargeDescription.replaceAll("AMOUNT", cardBalance+"");				
									
					    		   		
		    		sql = "insert into vbPayment_"+extension+" (pyPaymentID, pyAccountID, pyDescription" +
		    				", pyAmount,pyRechargeDescription, pyDate, pyUserName,pyPaymentGatewayType) values " +
		    				"(?,?,?,?,?,?,?,?)";
		    		PreparedStatement ps = cn.prepareStatement(sql);
		    		ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbPayment"));
		    		ps.setLong(2, clientDTO.getAccountID());
		    		ps.setString(3, PaymentDescriptionUtil.PAYMENT_GENERAL );
		    		ps.setDouble(4, cardBalance);
		    		ps.setString(5, rechargeDescription);
		    		ps.setLong(6, currentTime);
		    		ps.setString(7, clientDTO.getCustomerID());
		    		ps.setInt(8,102);
		    		try{
		    			ps.executeUpdate();
		    		}catch(Exception ee){
		    			boolean tableCreated=CDRTableUtil.createTableIfDontExists("vbPayment",extension, stmt);
		    			
		    			if (tableCreated){
		    				logger.debug("table created:"+tableCreated);
		    				ps.executeUpdate();
		    				String checkSQL="check table vbPayment_"+extension;
		    				logger.debug("after check table"+checkSQL);
		    				stmt.execute(checkSQL);
		    			}else{
		    				logger.fatal("Exception at inserting to payment info:",ee);
		    			}
		    		}
		    		ps.close();	    		
		    		// Raises the cached total so it agrees with the balance credited above.
		    		clientDTO.setTotalLimit(clientDTO.getTotalLimit()+cardBalance);		    		
		    	}			    	
		    	
		    	
		    	sql = "update vbSequencer set table_LastModificationTime = "+currentTime+" where "+
		    	"table_name in ('vbRechargeCard','vbClientBalance')";
		    	stmt.executeUpdate(sql);
		    	
		    	
		    	// Only lengthens the pin's life: a pin already expiring later than now plus the
		    	// extension days is left alone.
		    	if(extendExpireDays>0 && pinDTO!=null){
		    		long expirationTime = currentTime+(extendExpireDays*24L*60*60*1000);
		    		if(pinDTO.pinExpirationTime<expirationTime){
		    			sql = "update vbPin set pinExpirationTime="+expirationTime+" , pinLastModificationTime="+
		    			currentTime+" where pinAccountID="+clientAccountID;
		    			stmt.execute(sql);
		    			
		    			sql = "update vbSequencer set table_LastModificationTime = "+currentTime+
		    			" where table_name='vbPin'";
		    			stmt.execute(sql);
		    		}
		    	}
		    	
		    	// "credit" covers money cards and type-4 packages; "pack" covers package
		    	// purchases.
		    	if(playFileList!=null){
		    		if(cardBalance>0){
		    			playFileList.add("credit");
		    		}else if(cardPacakageID>0){
		    			playFileList.add("pack");
		    		}
		    		playFileList.add("has-been-applied-to-your-account");
		    	}
			
		}catch(Exception e){				  			
			// Exceptions are swallowed here and reported only as false.
			return false;
		} finally {			  
		    try {
		    	if(stmt!=null){
		    		stmt.close();			    		
                }
            } catch (Throwable e) {}
            try {
            	if(cn!=null){
            		try {
	            		cn.setAutoCommit(true);
	            	} catch (Exception ex) {}
            		DatabaseManager.getInstance().freeConnection(cn);
            	}
            } catch (Exception exe) {
            }
            
		}
		// Reached only when the try block completed without returning early.
		return true;
	}

    /**
     * Moves an amount from one account to the account owning the target pin, taking a fee from the
     * received side only. Auto-commit is switched off first, so the credit, both payment rows, the
     * debit and the sequencer stamp commit together or roll back together. Validation failures
     * return false before any write. The cached totals of both clients are adjusted after the
     * writes succeed.
     */
    public boolean transferBalance( long srcClientAccountID , String targetedPinNO , String transferAmountStr ){

    	String sql = null;
    	Connection cn = null;
    	boolean transferSuccessful = false;
    	PreparedStatement ps = null;
    	try{
    		// A non-numeric amount throws here and is handled by the outer catch: logged, with no
    		// rollback needed because the connection is not yet open.
    		double transferAmount = Double.parseDouble(transferAmountStr );
    		
    		cn =DatabaseManager.getInstance().getConnection();
    		// Disabled before the first write so that the catch block's rollback can undo every
    		// statement below.
    		cn.setAutoCommit(false);
    		 ClientDTO clientDTO = ClientRepository.getInstance().getClient(srcClientAccountID);
     	   
			if(clientDTO==null ) {
				logger.fatal("Invalid src  Client");
				return false;
			}
			
			// Status 2 marks a blocked source client.
			if(clientDTO.getStatusID()==2){
				logger.debug("Client is Blocked");
				return false;
			}
			
			// The source must hold at least the amount being sent.
			if(clientDTO.getBalance()<transferAmount){
				logger.debug("Do not have Enough Balance");
				return false;
			}

			
			// Configuration entry 90 sets a minimum balance for sending; a missing or non-numeric
			// value leaves it at 0, which lets any non-negative balance through.
			int minBalanceToTransferBalance=0;
			try{
				minBalanceToTransferBalance = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(90L));
			}catch(Exception e){
				
			}
			
			if(clientDTO.getBalance()<minBalanceToTransferBalance){
				logger.debug("Do not have Enough Balance to transfer balance to another account");
				return false;
			}
			
			PinDTO srcpinDTO =PinRepository.getInstance().getPinByAccountID(srcClientAccountID);
			if(srcpinDTO==null ){
				logger.fatal("Invalid src  Client");
				return false;
			}

			// A pin counts as expired only once it has been used (pinFirstUseTime above -1) and
			// its expiry has passed; an unused pin passes regardless of its expiry.
			if(srcpinDTO.pinFirstUseTime>-1 && srcpinDTO.pinExpirationTime<System.currentTimeMillis()){
				logger.fatal("src pin expired");
				return false;
			}


     	   PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(targetedPinNO);
     	   if(pinDTO==null) {
     		  logger.fatal("Invalid Targeted Client");
     		 return false;
     	   }
     	   
     	   
     	   // One-time-use pins (batch type 2) cannot receive transfers; pins with batch -1 skip
     	   // this check.
     	   if(pinDTO.pinBatchID!=-1){
				PinBatchDTO pinBatchDTO = PinBatchRepository.getInstance().getPinBatch(pinDTO.pinBatchID );
				if( pinBatchDTO!=null && pinBatchDTO.m_pinType == 2 ){
					logger.debug("Can't transfer balance to One time use only pin");
					return false;
				}
			}

     	  if(pinDTO.pinFirstUseTime>-1 && pinDTO.pinExpirationTime<System.currentTimeMillis()){
				logger.fatal("target  pin expired");
				return false;
			}


     	   


     	   
     	   ClientDTO destClientDTO = ClientRepository.getInstance().getClient(pinDTO.pinAccountID);

     	  // Source and target must share the same parent account and the same rate plan.
     	  if(destClientDTO.getParentAccountNo()!=clientDTO.getParentAccountNo()){
     		 logger.fatal("Target Client Parent is Different");
     		 return false;
     	  }

     	  if(clientDTO.getRatePlanID()!=destClientDTO.getRatePlanID()){
     		 logger.fatal("Target Client Rate is Different");
     		 return false;
     	  }

     	   long currentTime = System.currentTimeMillis();
     	   SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");



     	   String transferFee=null;
    	   BalanceTransferLimitUtil limitUtil = new BalanceTransferLimitUtil();
    	   // The limit settings can veto the transfer with a reason, or supply a fee.
    	   BalanceTransferLimitDTO limitDTO =  limitUtil.getBalanceTransferLimitSettings(srcClientAccountID, transferAmount);
    	   if(limitDTO!=null && limitDTO.limitReason!=null){
    		   logger.fatal("balance transfer failed due to reason:"+limitDTO.limitReason);
    		   return false;
    	   }
    	   
    	   logger.debug("after limit settings..");

    	   if(limitDTO!=null){
    		   transferFee=limitDTO.transferFee;
    	   }

    	   // A fee ending in % is a percentage of the amount: "5%" on 20 gives 1, so the target
    	   // receives 19. Any other fee is a flat amount: "0.5" gives 19.5. With no settings or no
    	   // fee, the full amount arrives.
    	   double feeAmount =0;
    	   if( transferFee != null ){
    		   if( transferFee.contains("%")){
    			   double percentage = Double.parseDouble(transferFee.substring(0, transferFee.length()-1));
    			   feeAmount = transferAmount *(percentage/100);
    		   }else{
    			   feeAmount = Double.parseDouble(transferFee);
    		   }
    	   }
    	   double actualReceivedAmount = transferAmount-feeAmount;
			   
    	   logger.debug("transferFee:"+transferFee+" feeAmount:"+feeAmount+" transferAmount:"+transferAmount+" actualBalanceTransfer:"+actualReceivedAmount);
    	   
     	   // The target is credited with the amount after the fee; the source is debited the full
     	   // amount further down.
     	   sql = "update vbClientBalance set cbBalance = cbBalance + ?, cbLastModificationTime = ? " +
				"where cbAccountID = ?";
     	   ps = cn.prepareStatement(sql);
         ps.setDouble(1, actualReceivedAmount);
         ps.setLong(2, currentTime);
     	   ps.setLong(3, pinDTO.pinAccountID);
     	   ps.executeUpdate();
     	   ps.close();
     	  
     	   // Mirrors the credit in the target's cached total.
     	   destClientDTO.setTotalLimit(destClientDTO.getTotalLimit()+actualReceivedAmount );
     	   
     	   java.util.Calendar calendar = java.util.Calendar.getInstance();
     	   calendar.setTimeInMillis( currentTime );
     	   
     	   int year = calendar.get( Calendar.YEAR );
 	       int month = calendar.get(Calendar.MONTH)+1;  //0 is jan

 	       String extension = year+"_";
 	       if(month<=9){
 	    	   extension+="0"+month;
 	       }else{
 	    	   extension+=month;
 	       }

     	   String rechargeDescription = PaymentDescriptionUtil.BALANCE_RECEIVED_DESCRIPTION;

     	   rechargeDescription = rechargeDescription.replaceAll("MSISDN" , clientDTO.getCustomerID() );
			   rechargeDescription = rechargeDescription.replaceAll("AMOUNT" , actualReceivedAmount+"" );
			   rechargeDescription = rechargeDescription.replaceAll("TIMESTAMP", formatter.format(new Date( currentTime ) ));

     	   // The received row belongs to the target account but carries the source's customer ID
     	   // as user name and in its description.
     	   sql = "insert into vbPayment_"+extension+" (pyPaymentID, pyAccountID, pyDescription" +
 						", pyAmount,pyRechargeDescription, pyDate, pyUserName,pyPaymentGatewayType) values " +
 						"(?,?,?,?,?,?,?,?)";
 				ps = cn.prepareStatement(sql);
 				ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbPayment"));
 				ps.setLong(2, pinDTO.pinAccountID);
 				ps.setString(3, PaymentDescriptionUtil.PAYMENT_GENERAL );
 				ps.setDouble(4, actualReceivedAmount);
 				ps.setString(5, rechargeDescription);
 				ps.setLong(6, currentTime);
 				ps.setString(7, clientDTO.getCustomerID());
 				ps.setInt(8,101);
 				// A failed insert leads to an attempt to create the month table with a separate
 				// statement, followed by one retry. Errors in that attempt are swallowed and do
 				// not abort the transaction.
 				try{
 					ps.executeUpdate();
 				}catch(Exception ee){
 					Statement stmt=null;
 					try{
 						stmt=cn.createStatement();
	 					boolean tableCreated=CDRTableUtil.createTableIfDontExists("vbPayment",extension, stmt);

	 					if (tableCreated){
	 						logger.debug("table created:"+tableCreated);
	 						ps.executeUpdate();
	 						String checkSQL="check table vbPayment_"+extension;
	 						logger.debug("after check table"+checkSQL);
	 						stmt.execute(checkSQL);
	 					}else{
	 						logger.fatal("Exception at inserting to payment info:",ee);
	 					}
 					}catch(Exception e){

 					}finally{
 						try{
 							stmt.close();
 						}catch(Exception e){

 						}
 					}

 				}
 				ps.close();

     	   // the parameter carries the sign, so "cbBalance ?" becomes a subtraction
     	   sql = "update vbClientBalance set cbBalance = cbBalance ?," +
						"cbLastModificationTime = ?  " +
						"where cbAccountID = ?";
					ps = cn.prepareStatement(sql);
					ps.setDouble(1, -transferAmount);
					ps.setLong(2, currentTime);
					ps.setLong(3, srcClientAccountID);
					ps.executeUpdate();
					ps.close();

				// The sent row records the full negative amount under the source, dated one
				// millisecond after the received row, and names the target in its description.
				sql = "insert into vbPayment_"+extension+" (pyPaymentID, pyAccountID, pyDescription" +
						", pyAmount,pyRechargeDescription, pyDate, pyUserName,pyPaymentGatewayType) values " +
						"(?,?,?,?,?,?,?,?)";
				ps = cn.prepareStatement(sql);
				ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbPayment"));
				ps.setLong(2, srcClientAccountID);
				ps.setString(3, PaymentDescriptionUtil.PAYMENT_GENERAL);
				ps.setDouble(4, -transferAmount);
				rechargeDescription = PaymentDescriptionUtil.BALANCE_TRANSFERRED_DESCRIPTION;

				rechargeDescription = rechargeDescription.replaceAll("MSISDN" , destClientDTO.getCustomerID() );
				rechargeDescription = rechargeDescription.replaceAll("AMOUNT", transferAmount+"" );
				rechargeDescription = rechargeDescription.replaceAll("TIMESTAMP", formatter.format(new Date( currentTime )) );

				ps.setString(5, rechargeDescription);
				ps.setLong(6, currentTime+1);
				ps.setString(7, clientDTO.getCustomerID());

		    	ps.setInt(8,100);
		    	ps.executeUpdate();
		    	ps.close();

		    	sql = "update vbSequencer set table_LastModificationTime = ? where table_name = ?";
				ps = cn.prepareStatement(sql);
				ps.setLong(1, currentTime);
		    	ps.setString(2, "vbClientBalance");
				ps.executeUpdate();
				ps.close();

				// Cached balance and total of the source drop by the full amount, not the post-fee
				// amount.
				clientDTO.setBalance(clientDTO.getBalance()-transferAmount);
    		   clientDTO.setTotalLimit(clientDTO.getTotalLimit()-transferAmount);

    		   transferSuccessful = true;
			   // Commit is the last step; any exception before it lands in the catch and rolls
			   // back.
			   cn.commit();
    	}catch(Exception e){
			// Rolls back every write made since auto-commit was switched off, then logs the error;
			// the method returns false.
			try {				   		   				
				if (cn!=null){
					cn.rollback();
				}
			} catch (SQLException e1) {}		        
			logger.fatal("DAO "+e.toString());
    	} finally{			    
    		// Restores auto-commit before the pooled connection is handed back.
    		try {				   		   			
    			if (cn!=null){
    				cn.setAutoCommit(true);	            	   
    			}			    					    	 
    		} catch (SQLException e) {        	
    		}		       
    		try {
    			if (cn!=null){
    				DatabaseManager.getInstance().freeConnection(cn);
    			}			    	
    		} catch (Exception exe) {
    			logger.fatal("DAO finally :"+exe.toString());
    		}	
    	  	
    	}
		return transferSuccessful;
    }

	/**
	 * Moves the entire balance of another account, named by the dialog's target user name and
	 * unlocked by the billing password keyed as DTMF, into the caller's account. After the checks,
	 * auto-commit is switched off. The debit, both payment rows, the credit and the sequencer
	 * stamp then run, and switching auto-commit back on commits them. It returns true only when
	 * all of that succeeds.
	 */
	public boolean rechargeAccountByPIN(Dialog aDialog){
		Connection cn = null;
		boolean successful = false;
		PreparedStatement ps = null;
		try{
			String pinNo = new String(aDialog.m_TerToUserName);
			cn = DatabaseManager.getInstance().getConnection();
		    logger.debug("Pin NO : "+pinNo);
		    String password = aDialog.dtmfArray.toString();
			// Only accounts not marked deleted are considered; the customer ID is bound as a
			// parameter.
			String sql = "select clAccountID,clBillingPassword,clStatus,clParentAccountID,clRatePlanID from vbClient " +
				"where clIsDeleted =0 and clCustomerID=?";

			ps= cn.prepareStatement(sql);
			ps.setString(1, pinNo);

			ResultSet rs = ps.executeQuery();
			long srcAccountID=-1;
			long parentAccountID=-1;
			long ratePlanID=-1;
			String clientpassword="";
			if(rs.next()){
				srcAccountID = rs.getLong(1);
				clientpassword =rs.getString(2);
				int status = rs.getInt(3);
				// Status 2 marks a disabled source account.
				if(status==2){
					logger.debug("Pin NO:"+pinNo+" is Disabled");
					return false;
				}

				parentAccountID =rs.getLong(4);
				ratePlanID = rs.getLong(5);

			}else{
				logger.debug("Pin NO :"+pinNo+" not found");
				return false;
			}
			rs.close();
			ps.close();
			// A wrong password logs the same text as an unknown pin.
			if(!clientpassword.equals(password)){
				logger.debug("Pin NO :"+pinNo+" not found");
				return false;
			}

			// The source account must differ from the caller's own account.
			if(srcAccountID==aDialog.m_orgClientID){
				logger.debug("can't recharge your pin by the same pin");
				return false;
			}

			// A source with a row in vbRunningCall is in a call, and its balance is left alone.
			sql = "select orgClientAccountID from vbRunningCall where orgClientAccountID=?";
			ps= cn.prepareStatement(sql);
			ps.setLong(1, srcAccountID);

			rs = ps.executeQuery();
			if(rs.next()){
				logger.debug("Can't recharge with pin  while call is running for  pin :"+pinNo);
				return false;
			}
			rs.close();
			ps.close();

			double transferAmount=0;

			// The amount moved is the source's whole balance; a missing balance row leaves it at
			// 0, and 0 or below is rejected.
			sql = "select cbBalance from vbClientBalance where cbAccountID=?";
			ps= cn.prepareStatement(sql);
			ps.setLong(1, srcAccountID);

			rs = ps.executeQuery();
			if(rs.next()){
				transferAmount = rs.getDouble(1);
			}
			rs.close();
			ps.close();
			if(transferAmount<=0){
				logger.debug("insufficient Balance");
				return false;
			}

			// As in transferBalance, source and receiver must share parent and rate plan.
			ClientDTO clientDTO = ClientRepository.getInstance().getClient(aDialog.m_orgClientID);
			if(parentAccountID!=clientDTO.getParentAccountNo()){
				logger.debug("parent does not match..");
				return false;
			}

			if(ratePlanID!=clientDTO.getRatePlanID()){
				logger.debug("Rate Plan does not match");
				return false;
			}

			long currentTime = System.currentTimeMillis();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// Auto-commit is switched off only now, just before the first write; the reads above
			// run in auto-commit mode.
			cn.setAutoCommit(false);

			sql = "update vbClientBalance set cbBalance = cbBalance ?," +
			"cbLastModificationTime = ?  " +
			"where cbAccountID = ?";
			ps = cn.prepareStatement(sql);
			ps.setDouble(1, -transferAmount);
			ps.setLong(2, currentTime);
			ps.setLong(3, srcAccountID);
			ps.executeUpdate();
			ps.close();

			java.util.Calendar calendar = java.util.Calendar.getInstance();
			calendar.setTimeInMillis(currentTime);

			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH)+1;

	    	String extension = year+"_";
	    	if(month<=9){
	    		extension+="0"+month;
	    	}else{
	    		extension+=month;
	    	}

			// The debit row is written under the source account, but its user name and description
			// carry the receiver's customer ID.
			sql = "insert into vbPayment_"+extension+" (pyPaymentID, pyAccountID, pyDescription" +
			", pyAmount,pyRechargeDescription, pyDate, pyUserName,pyPaymentGatewayType) values " +
			"(?,?,?,?,?,?,?,?)";
			ps = cn.prepareStatement(sql);
			ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbPayment"));
			ps.setLong(2, srcAccountID);
			ps.setString(3, PaymentDescriptionUtil.PAYMENT_GENERAL );
			ps.setDouble(4, -transferAmount);
			String rechargeDescription = PaymentDescriptionUtil.BALANCE_TRANSFERRED_DESCRIPTION;
			rechargeDescription = rechargeDescription.replaceAll("MSISDN" , clientDTO.getCustomerID() );
			rechargeDescription = rechargeDescription.replaceAll("AMOUNT" , transferAmount+"" );
			rechargeDescription = rechargeDescription.replaceAll("TIMESTAMP", formatter.format(new Date( currentTime ) ));

			ps.setString(5, rechargeDescription);
			ps.setLong(6, currentTime+1);
			ps.setString(7, clientDTO.getCustomerID());
			ps.setInt(8,100);
			// On a failed insert the month table is created if possible and the insert retried
			// once; errors there are swallowed.
			try{
				ps.executeUpdate();
			}catch(Exception ee){
				Statement stmt=null;
				try{
					stmt=cn.createStatement();
					boolean tableCreated=CDRTableUtil.createTableIfDontExists("vbPayment",extension, stmt);

					if (tableCreated){
						logger.debug("table created:"+tableCreated);
						ps.executeUpdate();
						String checkSQL="check table vbPayment_"+extension;
						logger.debug("after check table"+checkSQL);
						stmt.execute(checkSQL);
					}else{
						logger.fatal("Exception at inserting to payment info:",ee);
					}
					}catch(Exception e){

					}finally{
						try{
							stmt.close();
						}catch(Exception e){

						}
					}

				}

				ps.close();


				// Credits the receiver with the full amount; no fee applies on this path.
				sql = "update vbClientBalance set cbBalance = cbBalance + ?, cbLastModificationTime = ? where cbAccountID = ?";
				ps = cn.prepareStatement(sql);
				ps.setDouble(1, transferAmount);
				ps.setLong(2, currentTime);
				ps.setLong(3, clientDTO.getAccountID());
				ps.executeUpdate();
				ps.close();

				clientDTO.setTotalLimit(clientDTO.getTotalLimit()+transferAmount);

				rechargeDescription = PaymentDescriptionUtil.BALANCE_RECEIVED_DESCRIPTION;

				rechargeDescription = rechargeDescription.replaceAll("MSISDN" , clientDTO.getCustomerID() );
				rechargeDescription = rechargeDescription.replaceAll("AMOUNT" , transferAmount+"" );
				rechargeDescription = rechargeDescription.replaceAll("TIMESTAMP", formatter.format(new Date( currentTime ) ));

				// The credit row mirrors the debit with a positive amount under the receiver,
				// dated one millisecond before the debit row.
				sql = "insert into vbPayment_"+extension+" (pyPaymentID, pyAccountID, pyDescription" +
				", pyAmount,pyRechargeDescription, pyDate, pyUserName,pyPaymentGatewayType) values " +
				"(?,?,?,?,?,?,?,?)";
					ps = cn.prepareStatement(sql);
					ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbPayment"));
					ps.setLong(2, clientDTO.getAccountID());
					ps.setString(3, PaymentDescriptionUtil.PAYMENT_GENERAL );
					ps.setDouble(4, transferAmount);
					ps.setString(5, rechargeDescription);
					ps.setLong(6, currentTime);
					ps.setString(7, clientDTO.getCustomerID());
					ps.setInt(8,101);
					ps.executeUpdate();
					ps.close();

					sql = "update vbSequencer set table_LastModificationTime = ? where table_name = ?";
					ps = cn.prepareStatement(sql);
					ps.setLong(1, currentTime);
					ps.setString(2, "vbClientBalance");
					ps.executeUpdate();
					ps.close();
					// Under JDBC, switching auto-commit back on commits the open transaction, so
					// this line is what makes the writes above permanent.
					cn.setAutoCommit(true);
					successful = true;
			}catch(Exception e){
				try {
					cn.rollback();
				} catch (SQLException e1) {
						logger.debug("Exception at Transaction Roll back:"+e1);
				}
				return false;
			}finally{
				// Auto-commit is restored here on every path before the connection goes back to
				// the pool.
				try {
					cn.setAutoCommit(true);
				} catch (SQLException e1) {}
				if(ps!=null){
					try{
						ps.close();
					}catch(Exception e){

					}
				}
				try {
	            	if(cn!=null){
	            		DatabaseManager.getInstance().freeConnection( cn );
	            	}
	            } catch (Exception exe) {}
			}
			return successful;
         }


	/**
	 * Charges a card through the payment gateway configured for the client's parent. When a
	 * non-empty transaction id comes back, it credits the account and records the payment with its
	 * tax. It returns true only when the database work after a successful charge completes.
	 */
	public boolean payByCreditCard( long accountID,double amount, String cardNumber, String expireDate ) {
		
		boolean successful  = false;
		
		ClientDTO clientDTO = ClientRepository.getInstance().getClient( accountID );
		
		// Gateway settings belong to the client's parent account; type 1 selects this gateway.
		// Without settings, no charge is attempted.
		OnlinePaymentConfigDTO paymentConfigDTO = 
			PayementGatewayInfoRepository.getInstance().getPaymentConfigByClientIDAndtype( clientDTO.getParentAccountNo() , 1 );
		
		if( paymentConfigDTO == null ){
			return false;
		}
		
		// Yields the gateway's transaction id, or the empty string when the charge failed.
		String txnID = doDirectPaymentByPPaypal( accountID,amount, cardNumber, expireDate , paymentConfigDTO );
		
		
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// A blank id means nothing was charged, so nothing is written and false is returned.
		if(txnID!=null && txnID.trim().length()>0){
	    	Connection cn = null;
	    	Statement stmt = null;
	    	    	
	    	try{
	    		cn = DatabaseManager.getInstance().getConnection();
	    		stmt = cn.createStatement();
	    		long currentTime = System.currentTimeMillis();
	    		// totalAmount keeps the gross charge, while amount is reduced by tax. At 10
	    		// percent on 50, taxAmount is 5 and amount becomes 45; a fixed tax of 3 gives
	    		// taxAmount 3 and amount 47. The balance credit and pyAmount use totalAmount,
	    		// while the description text uses amount.
	    		double totalAmount = amount;
	    		
	    		double tax = paymentConfigDTO.getTaxAmount();
	    		int taxType = paymentConfigDTO.getTaxType();
	    		
	    		double taxAmount=0;
				/*
				 * this is an stupid way to calculating tax a taxAmount 
				 * but this will do for the time being
				 */
				if( tax > 0 ){
					if( taxType == OnlinePaymentConfigDTO.ONLINE_PAYMENT_TAX_TYPE_PERCENTAGE ){
						taxAmount = ( amount * tax ) / 100 ;
						amount = amount - ( amount * tax ) / 100;
					}else if( taxType == OnlinePaymentConfigDTO.ONLINE_PAYMENT_TAX_TYPE_FIXED ){
						taxAmount = tax;
						amount = amount-tax;
					}
				}
	    		
	    		// Each statement here commits on its own; there is no surrounding transaction.
	    		String rechargeClientSQL = "update vbClientBalance set cbBalance = cbBalance + "+totalAmount+
	    			",cbLastModificationTime="+currentTime+" where cbAccountID = "+accountID;
	    		stmt.executeUpdate( rechargeClientSQL );
	    		
	    		java.util.Calendar calendar = java.util.Calendar.getInstance();
		    	calendar.setTimeInMillis( currentTime );	    	
			    
		    	int year = calendar.get( Calendar.YEAR );
		    	int month = calendar.get(Calendar.MONTH)+1;
		    	
		    	String extension = year+"_";
		    	if(month<=9){
		    		extension+="0"+month;
		    	}else{
		    		extension+=month;
		    	}
		    	
		    	// The row stores the tax and the gateway transaction id alongside the amount, in
		    	// the current month's table.
		    	String sql = "insert into vbPayment_"+extension+" (pyPaymentID, pyAccountID, pyDescription" +
		    	", pyAmount,pyRechargeDescription, pyDate, pyUserName,pyPaymentGatewayType,pyTax,pyTransactionID) values " +
		    	"(?,?,?,?,?,?,?,?,?,?)";
		    	
		    	String rechargeDescription = PaymentDescriptionUtil.ONLINE_PAYMENT_DESCRIPTION;
				rechargeDescription = rechargeDescription.replaceAll("GATEWAY", "Paypal");
				rechargeDescription = rechargeDescription.replaceAll("AMOUNT", Double.toString( amount ) );
				rechargeDescription = rechargeDescription.replaceAll("TRANSACTION_ID", txnID );
				
				PreparedStatement ps = cn.prepareStatement(sql);
				ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbPayment"));
				ps.setLong(2, clientDTO.getAccountID());
				ps.setString(3, "Account Recharge by Credit Card By IVR");
				ps.setDouble(4,totalAmount);
				ps.setString(5, rechargeDescription);
				ps.setLong(6, currentTime);
				ps.setString(7, clientDTO.getCustomerID());
				ps.setInt(8,1);
				ps.setDouble( 9 , taxAmount );
				ps.setString( 10 , txnID );
				
	
				ps.executeUpdate();
				ps.close();
	
				// Mirrors the balance credit in the cached total.
				clientDTO.setTotalLimit(clientDTO.getTotalLimit()+totalAmount);		    		
	    		
			    	
			    sql = "update vbSequencer set table_LastModificationTime = "+currentTime+
			    " where table_name ='vbClientBalance'";
			    stmt.executeUpdate(sql);
			    successful = true;
			    
	    	}catch(Exception ee){
	    		logger.fatal("Exception at recharging balance through credit card by IVR, transaction:"+txnID+" account:"+accountID, ee);
	    	}finally{
	    		if(stmt!=null){
		    		try{
		    			stmt.close();
		    		}catch(Exception e){}
		    	}
		    	if(cn!=null){
		    		try{
		    	   		DatabaseManager.getInstance().freeConnection(cn);
		    		}catch(Exception e){
		    			
		    		}
		    	}    		
	    	}
		}
		
		
		return successful;
	}
	   
	  /**
	   * Sends a direct card sale to the PayPal NVP endpoint as a form POST, then parses the
	   * name=value reply. It returns the transaction id only when ACK is Success. A non-200
	   * status, a missing Success or any exception yields the empty string; an HTTP error status
	   * surfaces as an exception from getInputStream.
	   */
	  String doDirectPaymentByPPaypal( long accountID, double totalamount, String cardNumber, String expireDate , OnlinePaymentConfigDTO paymentConfigDTO  ) {
		  
		  String txnID = "";
		  
		  ClientDTO clientDTO = ClientRepository.getInstance().getClient( accountID );
		  // The amount is sent in the client's IVR currency, or USD when no currency record is
		  // found.
		  IVRCurrencyDTO dto = IVRCurrencyRepository.getInstance().getCurrencyDTOByID( clientDTO.getIVRCurrency() );
		  String currency = "USD";
		  if ( dto != null ) {
			  currency = dto.currencyName;
		  }
		  
	        try { // Build query string.
	            String rawData = "VERSION=56.0&SIGNATURE=" + paymentConfigDTO.getsignaturekey() 
	            	+ "&USER=" + paymentConfigDTO.getApikey() + "&PWD=" + paymentConfigDTO.gettransactionkey() 
	            	+ "&METHOD=DoDirectPayment&PAYMENTACTION=Sale&"
	            	+ "AMT=" + totalamount + "&ACCT=" + cardNumber + "&EXPDATE=" + expireDate 
	            	+ "&CURRENCYCODE=" + currency;
	            
	            String contentType = "application/x-www-form-urlencoded";
	            // the request body is sent without URL encoding
	            String encodedData = rawData;
	            // Send header and encoded data to PayPal.
	            
	            String urlString = "https://api-3t.paypal.com/nvp";
	            // isLiveAccount 0 switches the request to the sandbox endpoint.
	            if( paymentConfigDTO.isLiveAccount == 0 )
	            	urlString = "https://api-3t.sandbox.paypal.com/nvp";
	            
	            URL u = new URL( urlString );
	            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
	            conn.setDoOutput(true);
	            conn.setRequestMethod("POST");
	            conn.setRequestProperty("Content-Type", contentType);
	            // The length is taken from the body string, the same text written below.
	            conn.setRequestProperty("Content-Length", String.valueOf((encodedData.length())));
	            
	            OutputStream os = conn.getOutputStream();
	            os.write(encodedData.getBytes()); 
	            os.flush();
	            os.close();
	            logger.debug("doDirectPayment request sent...checking response");
	            
	    		int responseCode = conn.getResponseCode();
	    		logger.debug("Response Code : " + responseCode);
	    		
	    		// The reply lines are joined without separators before parsing.
	    		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	    		String inputLine;
	    		StringBuffer httpResponse = new StringBuffer();

	    		while ((inputLine = in.readLine()) != null) 
	    		{
	    			httpResponse.append(inputLine);
	    		}
	    		in.close();
	            
	            if (responseCode == 200) 
	            {
	            	// The whole reply is URL-decoded first, then split into name=value pairs on &.
	            	StringTokenizer strTok = new StringTokenizer( URLDecoder.decode(httpResponse.toString(),"UTF-8"), "&");
	            	System.out.println( URLDecoder.decode(httpResponse.toString(),"UTF-8") );

	            	boolean paymentStatus = false;
	            	currency = "";
	            	
	            	while( strTok.hasMoreTokens() ) {
	            		String token = strTok.nextToken();
	            		
		            	// A pair without = leaves value null, and such pairs are ignored by the
		            	// checks below.
		            	StringTokenizer tmpTok = new StringTokenizer( token, "=" );
		            	String key = null;
		            	String value = null;
		            	if( tmpTok.hasMoreTokens() ) {
		            		key = tmpTok.nextToken();
		            	}
		            	if( tmpTok.hasMoreTokens() ) {
		            		value = tmpTok.nextToken();
		            	}
		            	logger.debug("key:"+key+" value:"+value);
		            	if( key != null && key.equals("TRANSACTIONID") && value != null ){
		            		txnID = value;
		            	}
		            	
		            	if( key != null && key.equals("CURRENCYCODE") && value != null ) {
		            		currency = value;
		            	}
		            	
		            	// Only an ACK of exactly Success counts as a completed charge.
		            	if( key != null && key.equals("ACK") && value != null && value.equals("Success") ) {
		            		paymentStatus = true;
		            	}
		            	
		            	logger.debug(token);
		            	
		            }
	            	
	            	if( paymentStatus ){
		            	return txnID;
	            	}else{
	            		// Clears any transaction id seen in a reply that was not acknowledged as
	            		// Success.
	            		txnID = "";
	            	}	            	
	            }
	            logger.debug( URLDecoder.decode(httpResponse.toString(),"UTF-8") );
	            
	        }
	        catch (Exception ee) {
	            ee.printStackTrace();
	        }
	        
	        return txnID;
	    }
	  
	  
	  /**
	   * Has an empty body, so calling it changes nothing.
	   */
	  public void assignPacakgeToClient( long clientID , long pacakgeID , String cardID ){
		  
	  }
	  
	  /**
	   * Manual run of one direct payment: resolves the account of a fixed pin, loads the gateway
	   * settings of parent -1 with type 1, charges a fixed amount and prints the transaction id
	   * returned.
	   */
	  public static void main(String args[]) {
	    	RechargeUtil util = new RechargeUtil();	    	
	    	String cardNo = "5500005555555559";
	    	String customerID = "22020";
	    	String expireDate = "072016";
	    	double amount = 5;
	    	
	    	long accountID = PinRepository.getInstance().getPinByPinNO(customerID).pinAccountID;
	    	OnlinePaymentConfigDTO paymentConfigDTO= 
	    				PayementGatewayInfoRepository.getInstance().getPaymentConfigByClientIDAndtype(
	    						-1L,1);

	    	
	    	String txnID= util.doDirectPaymentByPPaypal( accountID, amount, cardNo, expireDate, paymentConfigDTO );
	    	System.out.println("payment status is:"+txnID );
	    }

}
