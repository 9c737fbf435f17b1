/*
 * Drains accounting requests from QueueManager.m_CDRSQLQueue on a dedicated thread and turns each
 * one into a delimited line for the successful CDR table. Where a reseller chain or several rate
 * entries apply, it also writes lines for the reseller CDR table, and both kinds of line are
 * appended to .tmp_ files. A file is rotated when a call's month bucket changes, when written
 * characters pass a size limit, or when the queue has been idle past a flush interval. Rotation
 * renames .tmp_ to .csv_, then either bulk-loads the file into MySQL or moves it to a processed
 * folder. In delayed mode, per-account balance changes are summed in three maps and written in
 * batches around rotation.
 */
package billing;

import client.ClientDTO;
import client.ClientRepository;

import clientpackage.PackageDTO;
import clientpackage.PackageRepository;

import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.accounting.RateAndLeaseDetailsDTO;
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.RadiusConfiguration;

import core.ConfigurationConstants;

import databasemanager.DatabaseManager;
import databasemanager.DatabaseManagerReseller;
import databasemanager.DatabaseManagerSuccessful;

import did.DIDRateRepository;
import did.DidRateDTO;

import fnf.FNFRepository;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import queuemanager.QueueManager;

/**
 * Singleton thread: the constructor calls start(), so the first getInstance or createInstance call
 * is what begins queue processing. The instance lock guards the file names, write counters and
 * balance maps that are shared by run, shutDown and the rotation code.
 */
public class SuccessfulCDRCSVWriter extends Thread {
    static Logger logger = Logger.getLogger(SuccessfulCDRCSVWriter.class);
    /**
     * Fixed 30-day month of 2,592,000,000 ms. Dividing a disconnect time by it gives the numeric
     * table suffix; for example, 5,184,000,000 ms gives 2, so every call in that 30-day bucket
     * goes to vbSuccessfulCDR_2.
     */
    public static final long MILLIS_IN_MONTH = 30L * 24L * 3600L * 1000L; 
    Calendar cal = Calendar.getInstance();
    /**
     * Characters appended to the current successful CDR file since the last rename. A value above
     * the configured buffer size forces a rotation, and any positive value lets the idle flush
     * rotate the file; renameTmpFile resets it to 0.
     */
    private int m_totalWrite;
    /**
     * Same character count for the reseller file; it grows in createLinesForResellerCDR and is
     * reset only when a reseller file was open at rename time.
     */
    private int m_totalWritereseller;
    /**
     * Folder that renameOldTempFiles scans at start-up for leftover .tmp files from an earlier
     * run.
     */
    File watchDir;
    /**
     * These names double as database table names: dumpFromFileToDB takes the table name from the
     * file name and uses the reseller pool when that name contains ResellerCDRTableName.
     */
    public static final String successfulCDRTableName = "vbSuccessfulCDR";
    public static final String ResellerCDRTableName = "vbResellerCDR";
    String tableNamePartsSeparator = "_";
    /**
     * Line and field delimiters for both file kinds. The same strings are handed to LOAD DATA, and
     * escapeCSVField backslash-escapes the first character of each one inside field values.
     */
    public static String lineSeparatorInCSV = "<br>";
    public static String fieldSeparatorInCSV = "{col}";
    static SuccessfulCDRCSVWriter instance = null;

    /**
     * Month bucket of the last handled call. It stays 0 until the first call, which lets
     * createLine skip renaming a file that was never opened.
     */
    long previousExtension = 0;
    /**
     * Time of the last rotation, or of construction; the idle flush compares the current time
     * minus this value with the configured flush interval.
     */
    public long fileCreationTime = 0;
    /**
     * Path of the current successful CDR .tmp_ file; it stays null until createLine handles its
     * first call.
     */
    String fileName = null;
    /**
     * Path of the current reseller .tmp_ file. createLinesForResellerCDR creates it lazily and
     * renameTmpFile sets it back to null, so a new reseller file starts only when a reseller line
     * is needed.
     */
    String fileNameReseller = null;
    
/*
 * Do not update same entry multiple times from different files.
 * Accumulate updates in following maps and make updates in a batch 
 */    
    HashMap<Long, Double> updateClientPackageBalanceMap = null;
    /**
     * Account ID mapped to the summed amount to subtract from the main balance. The terminating
     * map below holds amounts to add instead. Like the package map, both are filled only in
     * delayed mode and cleared after each batch write.
     */
    HashMap<Long, Double> updateClientBalanceMap = null;
    HashMap<Long, Double> updateTerClientBalanceMap = null;
    
    /**
     * Timestamp suffix taken at the last rotation. The reseller file reuses it, so files from one
     * period share the same stamp.
     */
    String currentFileNameExtension=null;
    /**
     * Lazy singleton access. The unlocked null check is repeated inside the synchronized
     * createInstance, so callers that race here still end up with one instance.
     */
    public static SuccessfulCDRCSVWriter getInstance(){
        if(instance == null){
            createInstance();
        }
        return instance;
    }
    public static synchronized SuccessfulCDRCSVWriter createInstance(){
        if(instance == null){
            instance = new SuccessfulCDRCSVWriter();
        }
        return instance;
    }
    /**
     * Private, so the only way to obtain the object is through createInstance.
     */
    private SuccessfulCDRCSVWriter(){
        super("SuccessfulCDRCSVWriter");
        m_totalWrite = 0;
        fileCreationTime = System.currentTimeMillis();

        updateClientPackageBalanceMap = new HashMap<Long, Double>();
        updateClientBalanceMap = new HashMap<Long, Double>();
        updateTerClientBalanceMap = new HashMap<Long, Double>();
        watchDir = new File (ConfigurationConstants.successfulCdrCSVFolder);
        // Leftover .tmp files are renamed, and in delayed mode loaded, before start(). Files from
        // an earlier run are therefore handled before this thread writes new lines into the same
        // folder.
        renameOldTempFiles();
        
        start();
    }
    /**
     * Set to true by run and to false by shutDown. The loop re-checks it after each drained batch
     * or idle tick, then performs one last rename when it exits.
     */
    public static boolean running = false;
    public void run(){
    	running = true;
        while (running) {
            try {
                // Only the count seen at this moment is drained. Requests that arrive meanwhile
                // are handled on the next pass, and the idle check runs only when a pass finds the
                // queue empty.
                int size = QueueManager.m_CDRSQLQueue.size();
                if(size> 0){
                    logger.debug("successful CDR SQL queue size: "+size+" at "+new Date().toString());
                    for(int i=0; i<size; i++){
                        // The lock is taken per request rather than per batch, so shutDown's
                        // synchronized block can get in between two lines.
                        synchronized(this){
                            AccountingRequestDTO accReq = QueueManager.m_CDRSQLQueue.take();
                            createLine(accReq);
                        }
                    }
                }else{
                    // Idle branch: wait one second, then rotate only if the flush interval has
                    // passed and something was written. A file with no writes is never rotated
                    // here.
                    sleep(1000);
                    synchronized(this){
                    long currentTime = System.currentTimeMillis();
                    if(currentTime - fileCreationTime > ConfigurationConstants.successfulCSVSqlFileFlashTimeInMillis && m_totalWrite>0){
                        // Delayed mode writes the summed balance changes before renameTmpFile
                        // loads the CDR rows of the same period, then clears each map.
                        if (ConfigurationConstants.delaySuccessfulCDRWriting) {
                            if(updateClientPackageBalanceMap.size()>0){
                                updateClientPackageBalanceFromMap();
                                updateClientPackageBalanceMap.clear();
                            }
                            if(updateClientBalanceMap.size() >0){
                                updateClientBalanceFromMap();
                                updateClientBalanceMap.clear();
                            }
                            if(updateTerClientBalanceMap.size() >0){
                                updateTerClientBalanceFromMap();
                                updateTerClientBalanceMap.clear();
                            }
                        }
                        logger.debug("creating new  successful cdr file");
                        renameTmpFile();
                        // The new stamp is taken from the current time, not from any call's
                        // disconnect time.
                        currentFileNameExtension = getDayInYYYY_MM_DD_HH_MM_SS(currentTime);
                        // The new name keeps the current month bucket. previousExtension is not
                        // changed, so the next createLine appends to this fresh file without
                        // triggering another rename.
                        fileName = ConfigurationConstants.successfulCdrCSVFolder+"/"+successfulCDRTableName+tableNamePartsSeparator+previousExtension+".tmp_"+currentFileNameExtension;
                    }
                    }
                }               
            }catch(Exception ee){
                logger.debug("QueueManager Error", ee);
            }
        }
        // Final rename when the loop ends.
        renameTmpFile();       
    }

    /**
     * Performs the same idle rotation as the run loop, for use outside it. Unlike that branch, it
     * takes no lock of its own.
     */
    public void checkAndRenameFile(){
        long currentTime = System.currentTimeMillis();
        if(currentTime - fileCreationTime > ConfigurationConstants.successfulCSVSqlFileFlashTimeInMillis && m_totalWrite>0){
        	if (ConfigurationConstants.delaySuccessfulCDRWriting) {
	            if(updateClientPackageBalanceMap.size()>0){
	                updateClientPackageBalanceFromMap();
	                updateClientPackageBalanceMap.clear();
	            }
	            if(updateClientBalanceMap.size() >0){
	                updateClientBalanceFromMap();
	                updateClientBalanceMap.clear();
	            }
	            if(updateTerClientBalanceMap.size() >0){
	                updateTerClientBalanceFromMap();
	                updateTerClientBalanceMap.clear();
	            }
        	}
            logger.debug("creating new  successful cdr file");
            renameTmpFile();
            currentFileNameExtension = getDayInYYYY_MM_DD_HH_MM_SS(currentTime);
            fileName = ConfigurationConstants.successfulCdrCSVFolder+"/"+successfulCDRTableName+tableNamePartsSeparator+previousExtension+".tmp_"+currentFileNameExtension;
        }
    }


    /**
     * Builds one successful CDR line and appends it to the current file. The line carries rating
     * results for the originating and terminating sides. In delayed mode it also queues balance
     * changes, and it writes reseller lines and a DID cost row when they apply. It then rotates
     * the file if either size counter has passed the limit.
     */
    public void createLine(AccountingRequestDTO accReq) throws Exception{
        // Calls with no inbound called number are dropped without writing anything; that covers
        // null, an empty string or the literal "-1".
        if(accReq.Called_Station_Id_In == null || accReq.Called_Station_Id_In.equals("-1") || accReq.Called_Station_Id_In.length() ==0){
            logger.debug("Found call without Called_Station_Id:"+accReq.Called_Station_Id_In);
            return;
        }
        logger.debug("Called_Station_Id_In:"+accReq.Called_Station_Id_In);
        logger.debug("Called_Station_Id_Out:"+accReq.Called_Station_Id_Out);
        StringBuffer line = new StringBuffer();
        
        // Month bucket for the table suffix; for example, a disconnect time of 7,776,000,000 ms
        // divided by 2,592,000,000 gives 3.
        long extension = accReq.h323_disconnect_time / MILLIS_IN_MONTH;
        long currentTimeMillis = System.currentTimeMillis();
        
        // A call in a different bucket closes the old file first. Because previousExtension is 0
        // only before the first call, there is no earlier file to rename in that case.
        if(previousExtension != extension){
           if(previousExtension > 0){
               renameTmpFile();
           }
           currentFileNameExtension = getDayInYYYY_MM_DD_HH_MM_SS(currentTimeMillis);
           // File name form is <folder>/vbSuccessfulCDR_<bucket>.tmp_<stamp>; renameTmpFile later
           // turns the .tmp_ part into .csv_.
           fileName = ConfigurationConstants.successfulCdrCSVFolder+"/"+successfulCDRTableName+"_"+extension+".tmp_"+currentFileNameExtension;
        }
        previousExtension = extension;

        boolean checkFNFRate = false;
        try{
            long orgClientAccountID = accReq.orgClientAccountID;
            long terClientAccountID = accReq.terClientAccountID;
            String incomingCallingID = accReq.incomingPrefix;
            String outgoingCallingID = accReq.terPrefix;
            outgoingCallingID = accReq.terPrefix;
            String calledStationIDOut = accReq.Called_Station_Id_Out;
            String calledStationIDIn=accReq.Called_Station_Id_In;
            
            // The terminating prefix is stripped by its length alone; for example, prefix "99" and
            // number "99123" give "123". The inbound prefix below, by contrast, is removed only
            // when the number actually starts with it.
            if(outgoingCallingID != null){
                calledStationIDOut = calledStationIDOut.substring(outgoingCallingID.length());
                
            }
            logger.debug("ter client ID after:"+terClientAccountID);
            // Looked up once and reused for the balance maps and the reseller lines. When it is
            // null, no reseller lines or DID cost row are written.
            ClientDTO originatingClientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);

            if (incomingCallingID != null)
            {
            	   if (calledStationIDIn.startsWith(incomingCallingID))
               {
            		
            		// For example, inbound prefix "55" turns "55987" into "987", while "987" stays
            		// unchanged.
            		calledStationIDIn = calledStationIDIn.substring(incomingCallingID.length());
           
              }
            }

            //This is done because we are now storing null value for IN cld and terminating prefix column
            //We are not sure yet how other objects will behave if we do the null storing.
            if(incomingCallingID ==null){
                incomingCallingID="";
            }
            if(outgoingCallingID==null){
                outgoingCallingID ="";
            }
            long stopAccountingRequestID = accReq.accountingRequestID;
            // A missing ID (-1) is replaced from the vbStop_Accounting_Request sequence and
            // written back into accReq. The reseller lines and the DID cost row below then carry
            // the same CDR ID.
            if (stopAccountingRequestID == -1) {
                accReq.accountingRequestID = DatabaseManager.getInstance().getNextSequenceId("vbStop_Accounting_Request");
            }
            // Column order must match the target table, because LOAD DATA maps fields by position.
            // The order is: ID, three addresses as numbers, user, calling number, both account
            // IDs, both prefixes, stripped inbound called number, access number, then setup,
            // connect, disconnect and session times.
            line.append(accReq.accountingRequestID+fieldSeparatorInCSV);
            line.append(IPConvert.stringToLong(accReq.h323_remote_address)+fieldSeparatorInCSV);
            line.append(IPConvert.stringToLong(accReq.nas_IP_Address)+fieldSeparatorInCSV);    //radippaddr
            line.append(IPConvert.stringToLong(accReq.terminating_IP_Address)+fieldSeparatorInCSV);
            line.append(escapeCSVField(accReq.User_Name)+fieldSeparatorInCSV);
            line.append(escapeCSVField(accReq.Calling_Station_Id)+fieldSeparatorInCSV);
            line.append(orgClientAccountID+fieldSeparatorInCSV);
            line.append(terClientAccountID+fieldSeparatorInCSV);
            line.append(escapeCSVField(incomingCallingID)+fieldSeparatorInCSV);
            line.append(escapeCSVField(outgoingCallingID)+fieldSeparatorInCSV);
            line.append(escapeCSVField(calledStationIDIn)+fieldSeparatorInCSV);
            line.append(escapeCSVField(accReq.Access_Number)+fieldSeparatorInCSV);
            
            line.append(accReq.h323_setup_time+fieldSeparatorInCSV);
            line.append(accReq.h323_connect_time+fieldSeparatorInCSV);
            line.append(accReq.h323_disconnect_time+fieldSeparatorInCSV);
            line.append(accReq.Acct_Session_Time+fieldSeparatorInCSV);
            // Floor rounding is the default. Setting configuration value 26 to 0 switches to
            // ceiling rounding, where value 36 is a number of milliseconds taken off the 999 ms
            // round-up. A failed lookup or parse keeps whatever was already set.
            int floorCallDuration=1;
            int durationForCeilCalculation=0;
            try{
				String floorCallDurationStr=RadiusConfiguration.getInstance().getConfigurationValue(26L);
				if(floorCallDurationStr!=null){
					floorCallDuration=Integer.parseInt(floorCallDurationStr);
				}
				if(floorCallDuration==0){
					String durationForCeilCalculationStr=RadiusConfiguration.getInstance().getConfigurationValue(36L);
					if(durationForCeilCalculationStr!=null){
						durationForCeilCalculation=Integer.parseInt(durationForCeilCalculationStr);
					}
				}
			}catch(Exception ex){
				logger.debug("Exception at getting Floor/Ceil selection and call duration for ceil calculation",ex);
			}
		
            int durationAdjustForCeilFloor=0;
			if(floorCallDuration==0){
				durationAdjustForCeilFloor=999-durationForCeilCalculation;
			}
            
			// Duration is in whole seconds from connect to disconnect. For 2,500 ms, floor gives 2
			// and ceiling with 0 gives (2500+999)/1000 = 3. Ceiling with 500 gives (2500+499)/1000
			// = 2, so only remainders above 500 ms round up.
			int duration = (int)((accReq.h323_disconnect_time - accReq.h323_connect_time+durationAdjustForCeilFloor) / 1000);

            int updateTerClientBalanceInt=0;
            try{
                // Value 52 set to 1 enables crediting the terminating client further down; a
                // missing or non-numeric value leaves it at 0.
                updateTerClientBalanceInt = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(52L));
            }catch(Exception e){}
           
            String emptyValue="";
            PinDTO terPinDTO=PinRepository.getInstance().getPinByAccountID(terClientAccountID);
            // Terminating account with a PIN and call type 1 or 2. Destination codes and rate IDs
            // are left empty, both durations are the RADIUS duration and both amounts are 0.0. No
            // balance, reseller or DID cost updates follow in this branch.
            if(terPinDTO!=null && (accReq.callType==1
                    || accReq.callType==2)){
                logger.debug("Found terminating PIN client with account ID:"+terClientAccountID);
                //write CDR for Pin
                line.append(emptyValue+fieldSeparatorInCSV);//origDestinationCode
                line.append(emptyValue+fieldSeparatorInCSV);//originating rate id
                line.append(duration+fieldSeparatorInCSV);//originating billed duration
                line.append(0.0+fieldSeparatorInCSV);//originating billed amount
                line.append(emptyValue+fieldSeparatorInCSV);//terminationg dest code
                line.append(emptyValue+fieldSeparatorInCSV);//terminating rate id
                line.append(duration+fieldSeparatorInCSV);//terminating billed duration
                line.append(0.0+fieldSeparatorInCSV);//terminating billed amount

                line.append(escapeCSVField(accReq.Src_Codec)+fieldSeparatorInCSV);//originating codec
                line.append(escapeCSVField(accReq.Dst_Codec)+fieldSeparatorInCSV);//termintaing codec
                int disconnectCause = 0;
                if(accReq.h323_disconnect_cause != null && accReq.h323_disconnect_cause.length()!=0){
                    try{
                        // The cause arrives as hex text, so "10" becomes 16; text that cannot be
                        // parsed leaves 0.
                        disconnectCause = Integer.parseInt(accReq.h323_disconnect_cause,16);  //parsed in hex string
                    }catch(NumberFormatException e){
                        
                    }
                }
                line.append(disconnectCause+fieldSeparatorInCSV);
                line.append(escapeCSVField(accReq.Acct_Delay_Time)+fieldSeparatorInCSV);
                line.append(escapeCSVField(accReq.uniqueCheckingStr)+fieldSeparatorInCSV);   //for checking ids
                line.append(escapeCSVField(accReq.Acct_Session_Id)+fieldSeparatorInCSV);
                line.append(escapeCSVField(accReq.orgPort)+fieldSeparatorInCSV);    //original radius port
                line.append(escapeCSVField(accReq.terminatingPort)+fieldSeparatorInCSV);  //terminating radius port
                line.append(accReq.clientPackageID+fieldSeparatorInCSV);
                line.append(accReq.callType+fieldSeparatorInCSV);
                line.append(accReq.overheadDuration+fieldSeparatorInCSV);
                line.append(accReq.overheadBillingAmount+fieldSeparatorInCSV);
                line.append(escapeCSVField(accReq.seltaRaDesc)+fieldSeparatorInCSV);
                line.append(escapeCSVField(accReq.orginalSrcIP)+fieldSeparatorInCSV);
                line.append(escapeCSVField(accReq.orgSrcPort)+fieldSeparatorInCSV);
                line.append(escapeCSVField(accReq.orgMediaIP)+fieldSeparatorInCSV); 
                line.append(escapeCSVField(accReq.terMediaIP)+fieldSeparatorInCSV); 
                // The preceding field already ends with a separator, so this adds an empty column
                // followed by the 0/1 proxy flag. The normal branch below builds the same ending.
                if(accReq.isProxyCall){
                    line.append(fieldSeparatorInCSV+"1");
                }else{
                    line.append(fieldSeparatorInCSV+"0");
                }
                line.append(lineSeparatorInCSV);
        		// Each line is written by opening, appending and closing the file. Nothing stays
        		// buffered between calls, so a rename between two lines loses no data.
        		String filename1 = fileName;
        		FileWriter fileWriter = new FileWriter(filename1, true);
        		fileWriter.write(line.toString());
        		fileWriter.flush();
        		fileWriter.close();
        		m_totalWrite+= line.length();
                
            }else{
                //for normal accounting 
                BillGenerator bg = new BillGenerator();
                BillDTO billdto;
                String orgDestCode = null;
                long orgRateID = -1;
                double orgBill = 0;
                boolean orgbillMissing = true;
                int billedduration = 0;
                
                // New-style request: the originating data comes from the first rate entry, and
                // only the terminating side is rated here.
                if(accReq.rateAndLeaseDTOList!=null && accReq.rateAndLeaseDTOList.size()>0){

                    //take originating rate and bill from the first rate details, compute terminating bill here
                    RateAndLeaseDetailsDTO dto = accReq.rateAndLeaseDTOList.get(0);
                    String terNumberToCheckRate = calledStationIDOut;
                    orgDestCode = dto.m_DestCode;
                    orgRateID   = dto.m_rateID;
                    orgBill = dto.m_AggregateBilledAmount;
                    billedduration = dto.m_billedDuration;
                    // The overhead fields of accReq are overwritten from the first rate entry
                    // before the tail columns below read them.
                    accReq.overheadBillingAmount = dto.seltaRaAmount;
                    accReq.overheadDuration = dto.overheadDuration;
                    accReq.seltaRaDesc = dto.seltaRaDesc;
                    orgbillMissing=false;
                    // When a terminating destination code is present, it replaces the stripped
                    // dialled number for the terminating rate lookup.
                    if(accReq.terDestCode !=null && accReq.terDestCode.length()>0){
                        terNumberToCheckRate = accReq.terDestCode;
                        logger.debug("ter number to check rate:"+terNumberToCheckRate);
                    }
                    
                    billdto=bg.getTerminatingBillInformation(terClientAccountID,
                                                             outgoingCallingID,
                                                             terNumberToCheckRate,
                                                             accReq.h323_connect_time,
                                                             accReq.h323_disconnect_time,
                                                             accReq.nas_IP_Address,
                                                             accReq.terRateID);

               }//end of accReq.rateAndLeaseDTOList !=null
                else{
                    //old style accounting request without rate and lease details
                    logger.debug("Old Style Accounting for session id for delayed writing:"+accReq.Acct_Session_Id);
                    // Old-style request: both sides are rated here, with the FNFRepository result
                    // for the inbound called number passed in.
                    checkFNFRate=FNFRepository.getInstance().isFNFNumberForClient(orgClientAccountID, accReq.Called_Station_Id_In);
                    billdto=bg.getBillInformation(orgClientAccountID,terClientAccountID,
                            incomingCallingID,outgoingCallingID,
                            accReq.Called_Station_Id_In,calledStationIDOut,
                            accReq.accessNumberSellingRateId,
                            accReq.nas_IP_Address,
                            accReq.h323_connect_time,accReq.h323_disconnect_time,
                            checkFNFRate);
                }

                // Whatever the terminating-only lookup set for the originating side is replaced
                // with the first rate entry's values, and that side is marked present.
                if(!orgbillMissing){
                    billdto.setOrgDestinationCode(orgDestCode);
                    billdto.setOrgRateID(orgRateID);
                    billdto.setOriginatingBill(billedduration,orgBill);
                    billdto.SetOriginatingMissing(orgbillMissing);
                }
                line.append(escapeCSVField(billdto.getOrgDestinationCode())+fieldSeparatorInCSV);//origDestinationCode
                // Missing originating rate: the rate ID and amount stay empty but the RADIUS
                // duration is written, so the row still loads with a duration.
                if(billdto.isOriginatingMissing()){
                    line.append(emptyValue+fieldSeparatorInCSV);
                    //if originating rate is missing then the duration comming from RADIUS is put only the billed amount is kept empty
                    line.append(duration+fieldSeparatorInCSV);
                    line.append(emptyValue+fieldSeparatorInCSV);
                }else{
                    line.append(billdto.getOrgRateID()+fieldSeparatorInCSV);//originating rate id
                    line.append(billdto.getOriginatingBillDuration()+fieldSeparatorInCSV);//originating billed duration
                    double billedAmount = billdto.getOriginatingBillAmount();
                    // Package types 2 and 3 write a zero originating amount to the CDR. The
                    // balance update below still reads the amount from billdto, not this zeroed
                    // local copy.
                    if(accReq.clientPackageID>0){
                        PackageDTO packageDTO = PackageRepository.getInstance().getPackageDTOByID(accReq.clientPackageID);
                        if(packageDTO !=null && (packageDTO.packageType == 2 || packageDTO.packageType == 3)){
                            billedAmount = 0;
                        }
                    }
                    line.append(billedAmount+fieldSeparatorInCSV);//originating billed amount
                }
                line.append(escapeCSVField(billdto.getTerDestinationCode())+fieldSeparatorInCSV);//terminationg dest code
                // Same rule for the terminating side: when no rate is found, only the RADIUS
                // duration is written.
                if(billdto.isTerminatingMissing()){
                    line.append(emptyValue+fieldSeparatorInCSV);
                    //if terminating rate is missing then the duration comming from RADIUS is put only the bill amount is kept empty
                    line.append(duration+fieldSeparatorInCSV);
                    line.append(emptyValue+fieldSeparatorInCSV);
                }else{
                    line.append(billdto.getTerRateID()+fieldSeparatorInCSV);//terminating rate id
                    line.append(billdto.getTerminatingBillDuration()+fieldSeparatorInCSV);//terminating billed duration
                    line.append(billdto.getTerminatingBillAmount()+fieldSeparatorInCSV);//terminating billed amount
                }

                line.append(escapeCSVField(accReq.Src_Codec)+fieldSeparatorInCSV);//originating codec
                line.append(escapeCSVField(accReq.Dst_Codec)+fieldSeparatorInCSV);//termintaing codec
                int disconnectCause = 0;
                if(accReq.h323_disconnect_cause != null && accReq.h323_disconnect_cause.length()!=0){
                    try{
                        disconnectCause = Integer.parseInt(accReq.h323_disconnect_cause,16);  //parsed in hex string
                    }catch(NumberFormatException e){
                        
                    }
                }
                line.append(disconnectCause+fieldSeparatorInCSV);
                line.append(escapeCSVField(accReq.Acct_Delay_Time)+fieldSeparatorInCSV);
                line.append(escapeCSVField(accReq.uniqueCheckingStr)+fieldSeparatorInCSV);   //for checking ids
                line.append(escapeCSVField(accReq.Acct_Session_Id)+fieldSeparatorInCSV);
                line.append(escapeCSVField(accReq.orgPort)+fieldSeparatorInCSV);    //original radius port
                line.append(escapeCSVField(accReq.terminatingPort)+fieldSeparatorInCSV);  //terminating radius port
                line.append(accReq.clientPackageID+fieldSeparatorInCSV);
                line.append(accReq.callType+fieldSeparatorInCSV);
                line.append(accReq.overheadDuration+fieldSeparatorInCSV);
                line.append(accReq.overheadBillingAmount+fieldSeparatorInCSV);
                line.append(escapeCSVField(accReq.seltaRaDesc)+fieldSeparatorInCSV);
                line.append(escapeCSVField(accReq.orginalSrcIP)+fieldSeparatorInCSV);
                line.append(escapeCSVField(accReq.orgSrcPort)+fieldSeparatorInCSV);
                line.append(escapeCSVField(accReq.orgMediaIP)+fieldSeparatorInCSV); 
                line.append(escapeCSVField(accReq.terMediaIP)+fieldSeparatorInCSV); 
                if(accReq.isProxyCall){
                    line.append(fieldSeparatorInCSV+"1");
                }else{
                    line.append(fieldSeparatorInCSV+"0");
                }
                line.append(lineSeparatorInCSV);
                    
        		String filename1 = fileName;
        		FileWriter fileWriter = new FileWriter(filename1, true);
        		fileWriter.write(line.toString());
        		fileWriter.flush();
        		fileWriter.close();
        		// The size counter is raised only after the write succeeds, so a failed write
        		// leaves the rotation threshold unchanged.
        		m_totalWrite+= line.length();
                //update package minute and money balance                
                if(ConfigurationConstants.delaySuccessfulCDRWriting){
	                // Delayed mode only. In-memory client objects are adjusted now and amounts are
	                // summed in the maps for the next rotation. A package ID other than -1 charges
	                // the package balance; otherwise the main balance is charged.
	                if(billdto.isOriginatingMissing()==false && billdto.getOriginatingBillAmount()>0){
	                    if(accReq.clientPackageID!=-1){
	                        logger.debug("updating package balance");
	                        updateClientPackageBalanceMap(originatingClientDTO, billdto.getOriginatingBillAmount());
	                    
	                    }else{
	                        updateClientBalanceMap(originatingClientDTO, billdto.getOriginatingBillAmount());
	                    }
	                }
	                // The terminating credit is queued only when value 52 enables it, the account
	                // is real and the amount is positive.
	                if(updateTerClientBalanceInt==1 && terClientAccountID !=-1 && billdto.getTerminatingBillAmount()>0){
	                    updateTerClientBalanceMap(terClientAccountID, billdto.getTerminatingBillAmount());
	                }
                }

                //insert in reseller CDR table 
                if(originatingClientDTO!=null){
                    // Reseller lines reuse the month bucket and CDR ID of the main line.
                    createLinesForResellerCDR(accReq,extension,orgClientAccountID,incomingCallingID, outgoingCallingID,originatingClientDTO,accReq.accountingRequestID);
                    
                    //insert DID call Cost if applicable
                    if(accReq.accessNumberBuyingRateId!=-1 || accReq.accessNumberSellingRateId!=-1){
                        Connection con=DatabaseManager.getInstance().getConnection();
                        Statement stmt=con.createStatement();
                        try{
                            insertAccessNumberBill(accReq.accountingRequestID, accReq.Access_Number, duration, accReq.h323_disconnect_time,accReq.accessNumberBuyingRateId,accReq.accessNumberSellingRateId, stmt);
                        }catch(Exception ee){
                            logger.fatal("Exception at insertAccessNumberBill",ee);
                        }finally{
                            if(stmt !=null){
                                try{stmt.close();}catch(Exception e){}
                            }
                            if(con !=null){
                                try{DatabaseManager.getInstance().freeConnection(con);}catch(Exception e){}
                            }
                        }
                            
                    }
                }

                
            }  //end of else...block...if(terPinDTO!=null)

            // Size-based rotation after the write. If either file passes the buffer size, both are
            // closed, because renameTmpFile handles both paths.
            if (m_totalWrite > ConfigurationConstants.successfulCSVFileBufferSize || m_totalWritereseller > ConfigurationConstants.successfulCSVFileBufferSize) {
                    renameTmpFile();
                    currentFileNameExtension = getDayInYYYY_MM_DD_HH_MM_SS(currentTimeMillis);
                    fileName = ConfigurationConstants.successfulCdrCSVFolder+"/"+successfulCDRTableName+"_"+extension+".tmp_"+currentFileNameExtension;
            }

        }catch(Exception e){
            // Any failure while building or writing the line is logged and this request is
            // skipped; the run loop goes on with the next one.
            logger.fatal("Exception at writing successful cdr csv",e);
        }
    }

    /**
     * Closes the current period. It renames .tmp_ to .csv_, then either loads the file into the
     * database (delayed mode) or moves it to the processed folder. The reseller file gets the same
     * treatment if one is open. Counters and fileCreationTime are then reset, and exceptions are
     * only logged.
     */
    private void renameTmpFile(){
        try{
            File originalFile = new File(fileName);
            File destinationFile =null;
            // Take …/vbSuccessfulCDR_3.tmp_<stamp>: its last dot comes before "tmp". Keeping the
            // text before the dot, adding ".csv" and skipping the four characters ".tmp" gives
            // …/vbSuccessfulCDR_3.csv_<stamp>.
            int indexOfDot = fileName.lastIndexOf(".");
            String destinationFileName=fileName;
            if(indexOfDot >0){
                destinationFileName = fileName.substring(0, indexOfDot)+".csv"+fileName.substring(indexOfDot+4);
            }
            logger.debug("destination file name is:"+destinationFileName);
            // Without delayed mode, the renamed file goes straight into the processed folder,
            // named as the parent path plus the configured suffix and created on first use. It is
            // not loaded into the database here.
            if(!ConfigurationConstants.delaySuccessfulCDRWriting){
                File parentDir  = originalFile.getParentFile();
                logger.debug("parent directory String is:"+parentDir.toString());
                String destinationDirStr = parentDir.toString()+ConfigurationConstants.debugAndCdrCSVProcessedFolderExtension;
                logger.debug("destination directory String:"+destinationDirStr);
                File destinationDir = new File(destinationDirStr);
                if(!destinationDir.exists()){
                    destinationDir.mkdir();
                }
                File destinationFileWithDirectory = new File(destinationFileName);
                destinationFile = new File(destinationDir,destinationFileWithDirectory.getName());
            }else{
                destinationFile = new File(destinationFileName);
            }
            originalFile.renameTo(destinationFile);
            if(ConfigurationConstants.delaySuccessfulCDRWriting){
                logger.debug("Inserting to db:"+destinationFileName);
                // Delayed mode loads the file right after the rename; dumpFromFileToDB then moves
                // it out of the CSV folder whether the load succeeded or not.
                dumpFromFileToDB(destinationFile.getAbsolutePath());
            }
            // Reset whatever the rename outcome, so the size and idle triggers start over for the
            // next file.
            m_totalWrite = 0;
            logger.debug("originalFile: "+originalFile.getAbsolutePath()+" renamed: "+destinationFile.getAbsolutePath());
            
            if(fileNameReseller != null ){
                originalFile = new File(fileNameReseller);
                destinationFile =null;
                indexOfDot = fileNameReseller.lastIndexOf(".");
                destinationFileName=fileNameReseller;
                
                if(indexOfDot >0){
                    destinationFileName = fileNameReseller.substring(0, indexOfDot)+".csv"+fileNameReseller.substring(indexOfDot+4);
                }
                if(!ConfigurationConstants.delaySuccessfulCDRWriting){
                    File parentDir  = originalFile.getParentFile();
                    String destinationDirStr = parentDir.toString()+ConfigurationConstants.debugAndCdrCSVProcessedFolderExtension;
                    File destinationDir = new File(destinationDirStr);
                    if(!destinationDir.exists()){
                        destinationDir.mkdir();
                    }
                    File destinationFileWithDirectory = new File(destinationFileName);
                    destinationFile = new File(destinationDir,destinationFileWithDirectory.getName());
                }else{
                    destinationFile = new File(destinationFileName);
                }
                originalFile.renameTo(destinationFile);
                if(ConfigurationConstants.delaySuccessfulCDRWriting){
                    dumpFromFileToDB(destinationFile.getAbsolutePath());
                }
                m_totalWritereseller = 0;
                logger.debug("originalFile: "+originalFile.getAbsolutePath()+" renamed: "+destinationFile.getAbsolutePath());
                // Cleared so the next reseller line opens a new file with the new stamp.
                fileNameReseller = null;
            }
            // Restarts the idle flush interval from now.
            fileCreationTime =System.currentTimeMillis();
        }catch(Exception ee){
            logger.debug("Csv File copy error: ",ee);
        }
    }

    /**
     * Moves a loaded file, keeping its name, into the processed folder: the parent path plus the
     * configured suffix, created if absent.
     */
    public void moveProcessedFile(File originalFile){
        File parentDir = originalFile.getParentFile();
        String destinationDirStr = parentDir.toString()+ConfigurationConstants.debugAndCdrCSVProcessedFolderExtension;
        File destinationDir = new File(destinationDirStr);
        if(!destinationDir.exists()){
            destinationDir.mkdir();
        }
        File destinationFile = new File(destinationDir, originalFile.getName());
        try{
            originalFile.renameTo(destinationFile);
        }catch(Exception e){
            logger.fatal("Moving file with renameTo: "+e.getMessage(), e);
        }
    }
    
    /**
     * Uses the same destination folder as moveProcessedFile. Only the debug log line marks the
     * failure, and the rename result is held in a local variable.
     */
    public void moveProcessingFailedFile(File originalFile){
        File parentDir = originalFile.getParentFile();
        String destinationDirStr = parentDir.toString()+ConfigurationConstants.debugAndCdrCSVProcessedFolderExtension;
        File destinationDir = new File(destinationDirStr);
        if(!destinationDir.exists()){
            destinationDir.mkdir();
        }
        File destinationFile = new File(destinationDir, originalFile.getName());
        logger.debug("moving processing failed file: original:"+originalFile+" destination:"+destinationFile);
        boolean moved = false;
        try{
            moved = originalFile.renameTo(destinationFile);
        }catch(Exception e){
            logger.fatal("Failed Moving file with renameTo: "+e.getMessage(), e);
        }
    }

    /**
     * Bulk-loads one .csv_ file into the table named by the file, using the reseller or the
     * successful-CDR connection pool. If the table is missing, it first creates it from the base
     * table. In finally, the file is moved out and the statement and connection are released to
     * the pool they came from.
     */
    public void dumpFromFileToDB(String fileName){
        String sql=null;
        Connection cn=null;
        Statement stmt=null;
        File file = new File(fileName);
        int indexOfSlash = fileName.lastIndexOf("/")+1;
        // The table name is the text after the last '/' up to the first ".csv"; for example,
        // vbSuccessfulCDR_3.csv_<stamp> gives vbSuccessfulCDR_3.
        String tableName= fileName.substring(indexOfSlash, fileName.indexOf(".csv"));
        boolean success=false;
        boolean resellerCDR=false;
        int insertRowCount = 0;
        try{
            // Reseller files go through DatabaseManagerReseller; all others go through
            // DatabaseManagerSuccessful. The finally block frees the connection back to the same
            // manager.
            if(tableName.contains(ResellerCDRTableName)){
                resellerCDR = true;
            }

            if(resellerCDR){
                cn = DatabaseManagerReseller.getInstance().getConnection();
            }else{
                cn = DatabaseManagerSuccessful.getInstance().getConnection();
            }
            // With no connection, the file is moved to the processed folder without being loaded.
            if(cn == null){
                moveProcessingFailedFile(file);
                return;
            }
            stmt = cn.createStatement();
            //CSV file dump code -- dumping whole file in database
            try{
                // MySQL LOAD DATA LOCAL with IGNORE skips rows whose unique keys already exist, so
                // loading a file again does not duplicate rows. Backslash is MySQL's default
                // escape character, which matches escapeCSVField.
                sql = "load data local infile '"+file.getAbsolutePath() +"' ignore into table "+tableName+"  FIELDS terminated by '"+fieldSeparatorInCSV+"' lines terminated by '"+lineSeparatorInCSV+"' ";
                logger.debug(sql);
                insertRowCount = stmt.executeUpdate(sql);
                success = true;
            }catch(Exception ex){
                // A missing month table is created from the base name before the first '_'. For
                // example, vbSuccessfulCDR_3 is created like vbSuccessfulCDR, then the same load
                // is run again and the new table is checked.
                if(ex.toString().contains("doesn't exist")){
                    try{
                        String baseTable = tableName;
                        int indexof_ = tableName.indexOf("_");
                        if(indexof_ > -1){
                            baseTable = tableName.substring(0, indexof_);
                        }
                        logger.debug("Creating Table with new extension");
                        String tablesql = "create table "+tableName +" like  "+baseTable;
                        logger.debug(tablesql);
                        stmt.execute(tablesql);
                        insertRowCount = stmt.executeUpdate(sql);
                        success = true;
                        stmt.executeUpdate("check table "+tableName);
                    }catch(Exception ex1){
                        logger.fatal("Exception in createNewCDRTable() method : ", ex1);
                    }
                }else{
                    logger.fatal("Exception at loading data from infile:",ex);
                }
            }
        }catch(Exception ee){
            logger.debug(" Exception for table: "+tableName, ee);
        }finally{
            logger.debug("dumpFromFileToDB-> fileName: "+fileName+"tableName:"+tableName+" load data success:"+success+" insertRowCount: "+insertRowCount);
            // Both outcomes move the file into the same processed folder; success shows only in
            // the log.
            if(success){
                moveProcessedFile(file);
            }else{
                moveProcessingFailedFile(file);
            }
            //free connection and statement
            if(stmt !=null){
                try{stmt.close();}catch (Exception ee){}
            }
            if(cn !=null){
                if(resellerCDR){
                    try{
                        DatabaseManagerReseller.getInstance().freeConnection(cn);
                    }catch(Exception ccee){}

                }else{
                    try{
                        DatabaseManagerSuccessful.getInstance().freeConnection(cn);
                    }catch(Exception ccee){}
                }
            }
        }
    }
    /**
     * Computes and stores the DID cost of a call. Rate type 2 charges the cost as is, and type 3
     * charges per minute of the duration, so 90 s at 0.6 gives 0.9. Any other type, an unknown ID
     * or an ID of -1 leaves 0.0, and the row goes into vbDIDCallCost keyed by the CDR ID.
     */
    private void insertAccessNumberBill(long stopAccountingRequestID,String access_Number, int duration,long h323_disconnect_time, long buyingRateID, long sellingRateID, Statement stmt) {

        double buyingCost=0.0;
        double sellingCost=0.0;
        DidRateDTO didRateDTO=null;
        try{
            if(buyingRateID !=-1){
                didRateDTO = DIDRateRepository.getInstance().getDIDRateByID(buyingRateID);
                if(didRateDTO !=null){
                    if(didRateDTO.rateType == 2){
                        buyingCost = didRateDTO.cost;
                    }else if(didRateDTO.rateType == 3){
                        buyingCost = duration*didRateDTO.cost/60d;
                    }
                }
            }
            if(sellingRateID != -1){
                didRateDTO = DIDRateRepository.getInstance().getDIDRateByID(sellingRateID);
                if(didRateDTO !=null){
                    if(didRateDTO.rateType == 2){
                        sellingCost = didRateDTO.cost;
                    }else if(didRateDTO.rateType == 3){
                        sellingCost = duration*didRateDTO.cost/60d;
                    }
                }
            }
            String sql = " insert into vbDIDCallCost(cdrID,dccDidNo,dccOrgRateID,dccOrgCost,dccTerRateID,dccTerCost,dccCallDuration,dccDisconnectTime) values(?,?,?,?,?,?,?,?)";
            // Prepared on the given statement's connection, so the insert shares the caller's
            // pooled connection; it is closed in finally.
            PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
            try{
                ps.setLong(1, stopAccountingRequestID);
                ps.setString(2, String.valueOf(access_Number));
                ps.setLong(3, buyingRateID);
                ps.setDouble(4, buyingCost);
                ps.setLong(5, sellingRateID);
                ps.setDouble(6, sellingCost);
                ps.setInt(7, duration);
                ps.setLong(8, h323_disconnect_time);
                ps.execute();
            }finally{
                ps.close();
            }

        }catch(Exception e){
            logger.fatal("Exception at Inserting  DID call cost", e);
        }

    }

    /**
     * Writes reseller lines for one call. With rate entries, each entry tied to a child account
     * gives one line. Without them, the method walks up the parent chain, rates each parent and
     * writes one line per level. In delayed mode it also queues each account's charge, and it
     * returns false once any parent level was processed.
     */
    public boolean createLinesForResellerCDR(AccountingRequestDTO accReq, long extension, long orgClientAccountID, String incomingCallingID, String outgoingCallingID,  ClientDTO originatingClientDTO, long stopAccountingRequestID) {
        boolean cdrInserted = true;
        try{
            FileWriter fileWriter = null;
            ClientDTO orgClient = originatingClientDTO;
            HashMap <Long,Long> accountIDMap = new HashMap<Long,Long>();
            Long orgClientAccoutIDObj = new Long(orgClientAccountID);
            // Seeds the visited set with the originating account, so the parent walk stops if the
            // chain leads back to an account already seen.
            accountIDMap.put(orgClientAccoutIDObj,orgClientAccoutIDObj);
            long childClientAccountID = orgClient.getAccountID();
            long parentClientAccountID = orgClient.getParentAccountNo();

            logger.debug("Parent Account ID:"+parentClientAccountID);

            // The reseller file is opened only when there is a parent or more than one rate entry.
            // Its name reuses the current bucket and stamp and is kept until the next rename.
            if((parentClientAccountID !=-1) || (accReq.rateAndLeaseDTOList!=null && accReq.rateAndLeaseDTOList.size()>1)){

                if(fileNameReseller == null){
                   fileNameReseller = ConfigurationConstants.successfulCdrCSVFolder+"/"+ResellerCDRTableName+"_"+extension+".tmp_"+currentFileNameExtension;
                }  
                fileWriter = new FileWriter(fileNameReseller,true);
            }

            if(accReq.rateAndLeaseDTOList!=null && accReq.rateAndLeaseDTOList.size()>0){
                for(int i=0; i<accReq.rateAndLeaseDTOList.size();i++){
                    RateAndLeaseDetailsDTO rateAndDetailsDTO = accReq.rateAndLeaseDTOList.get(i);
                    if(rateAndDetailsDTO.m_childAccountID==-1){ // rateAndDetailsDTO for master account, it contains no lease or aggregate information so don't insert in reseller cdr
                        continue;
                    }
                    // Each line gets its own reseller CDR ID, drawn in createResellerCDRLineForCSV
                    // when the entry has none.
                    String line = createResellerCDRLineForCSV(stopAccountingRequestID, accReq.h323_connect_time, accReq.h323_disconnect_time, extension,ResellerCDRTableName,rateAndDetailsDTO);
                    fileWriter.write(line.toString());
                    m_totalWritereseller+= line.length();
                    // Delayed mode charges the entry's account its aggregate billed amount through
                    // updateClientBalanceMap.
                    if(ConfigurationConstants.delaySuccessfulCDRWriting){
                        ClientDTO clientDTO = ClientRepository.getInstance().getClient(rateAndDetailsDTO.m_accountID);
                        updateClientBalanceMap(clientDTO, rateAndDetailsDTO.m_AggregateBilledAmount);
                    }
                }
            }else{
                // Old-style walk up the parent chain. Each unvisited parent is rated as if it were
                // the caller's originator and gets one line naming the child it sits above. A
                // parent not found in ClientRepository ends the walk.
                while (parentClientAccountID != -1) {
                    Long parentClientAccountIDObj = new Long(parentClientAccountID);
                    if (accountIDMap.get(parentClientAccountIDObj) != null) {
                        break;
                    }
                    accountIDMap.put(parentClientAccountIDObj, parentClientAccountIDObj);
                    cdrInserted = false;
                    BillGenerator bg = new BillGenerator();
                    String orgDestCode = null;
                    int orgBilledDuration = 0;
                    double orgBilledAmount = 0;
                    long orgRateID = -1;

                        // The terminating account is passed as -1, so only the parent's
                        // originating rate matters here. When that rate is missing, the line
                        // carries a null code, 0 duration, 0 amount and rate ID -1.
                        BillDTO parentBilldto = bg.getBillInformation(parentClientAccountID,
                                                                  -1,
                                                                  incomingCallingID,
                                                                  outgoingCallingID,
                                                                  accReq.Called_Station_Id_In,
                                                                  accReq.Called_Station_Id_Out,
                                                                  accReq.accessNumberSellingRateId,
                                                                  accReq.nas_IP_Address,
                                                                  accReq.h323_connect_time,
                                                                  accReq.h323_disconnect_time);
                        RateAndLeaseDetailsDTO rateAndDetailsDTO = new RateAndLeaseDetailsDTO();
                        rateAndDetailsDTO.m_accountID = parentClientAccountID;
                        rateAndDetailsDTO.m_childAccountID = childClientAccountID;
                        if(parentBilldto.isOriginatingMissing()==false){
                            orgDestCode = parentBilldto.getOrgDestinationCode();
                            orgBilledAmount = parentBilldto.getOriginatingBillAmount();
                            orgBilledDuration = parentBilldto.getOriginatingBillDuration();
                            orgRateID = parentBilldto.getOrgRateID();
                        }

                        rateAndDetailsDTO.m_DestCode = orgDestCode;
                        rateAndDetailsDTO.m_billedDuration = orgBilledDuration;
                        rateAndDetailsDTO.m_AggregateBilledAmount = orgBilledAmount;
                        rateAndDetailsDTO.m_rateID = orgRateID;

                        String line = createResellerCDRLineForCSV(stopAccountingRequestID, accReq.h323_connect_time, accReq.h323_disconnect_time, extension,ResellerCDRTableName,rateAndDetailsDTO);
                        fileWriter.write(line.toString());
                        m_totalWritereseller+= line.length();
                        ClientDTO parentClientDTO = ClientRepository.getInstance().getClient(parentClientAccountID);
                        if(parentClientDTO !=null){
                            // Moves one level up: this parent becomes the child account of the
                            // next line.
                            childClientAccountID = parentClientAccountID;
                            parentClientAccountID = parentClientDTO.getParentAccountNo();
                            if(ConfigurationConstants.delaySuccessfulCDRWriting){
                                updateClientBalanceMap(parentClientDTO, orgBilledAmount);
                            }
                        }else{
                            parentClientAccountID=-1;
                        }
                    }
                }
                // Flushed and closed once, after all lines of this call have been written.
                if(fileWriter !=null){
                    fileWriter.flush();
                    fileWriter.close();
                }

        }catch(Exception Ex){
            logger.fatal("Error while inserting Reseller CDR",Ex);
            logger.debug("Trying to insert in main db");
        }
        return cdrInserted;
    }

    /**
     * Builds one reseller line in this order: reseller CDR ID (drawn from the sequence when -1 and
     * stored back in the DTO), stop ID, account, child account, connect and disconnect times,
     * destination code, billed duration, amount and rate ID. The last field has no trailing field
     * separator.
     */
    private String createResellerCDRLineForCSV(long stopAccountingRequestID, long connectTime, long disconnectTime, long extension,String tableName,RateAndLeaseDetailsDTO rateAndDetailsDTO) throws Exception{

        StringBuffer lineBuffer = new StringBuffer();
        if(rateAndDetailsDTO.resellerCDRID==-1){
            rateAndDetailsDTO.resellerCDRID = DatabaseManager.getInstance().getNextSequenceId(ResellerCDRTableName);
        }
        lineBuffer.append(rateAndDetailsDTO.resellerCDRID + fieldSeparatorInCSV);
        lineBuffer.append(stopAccountingRequestID+ fieldSeparatorInCSV);
        lineBuffer.append(rateAndDetailsDTO.m_accountID + fieldSeparatorInCSV);
        lineBuffer.append(rateAndDetailsDTO.m_childAccountID + fieldSeparatorInCSV);
        lineBuffer.append(connectTime+ fieldSeparatorInCSV);
        lineBuffer.append(disconnectTime+ fieldSeparatorInCSV);

        lineBuffer.append(escapeCSVField(rateAndDetailsDTO.m_DestCode)+ fieldSeparatorInCSV);
        lineBuffer.append(rateAndDetailsDTO.m_billedDuration+ fieldSeparatorInCSV);
        lineBuffer.append(rateAndDetailsDTO.m_AggregateBilledAmount+ fieldSeparatorInCSV);
        lineBuffer.append(rateAndDetailsDTO.m_rateID);
        lineBuffer.append(lineSeparatorInCSV);
        return lineBuffer.toString();
    }

    /**
     * Puts a backslash before each backslash and before the first character of each separator ('{'
     * and '<' with the defaults), so LOAD DATA reads them as literal text. A null value becomes
     * the text "null" through String.valueOf.
     */
    private static String escapeCSVField(Object value){
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for(int i=0; i<text.length(); i++){
            char c = text.charAt(i);
            if(c == '\\' || c == fieldSeparatorInCSV.charAt(0) || c == lineSeparatorInCSV.charAt(0)){
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }
    
    /**
     * Delayed-mode package charge. It lowers the in-memory package balance and any lease amount
     * right away, then sums the amount per account for updateClientPackageBalanceFromMap. Zero
     * amounts are ignored.
     */
    public void updateClientPackageBalanceMap(ClientDTO clientDTO, double billedAmount)throws Exception{
        if(billedAmount==0){
            return;
        }
        clientDTO.packageBalance = clientDTO.packageBalance - billedAmount;
        if(AuthorizationProcessor.leaseAmountByAccountID !=null){
            LeaseDTO leaseDTO = AuthorizationProcessor.leaseAmountByAccountID.get(clientDTO.getAccountID());
    
            if(leaseDTO != null ){
                leaseDTO.decreaseLeaseAmount(billedAmount);
            }
        }

        double billTotal = 0;
        // For example, charges of 0.5 and 0.25 to account 7 leave 0.75 in the map, which is
        // written as a single update.
        if(updateClientPackageBalanceMap.containsKey(clientDTO.getAccountID())){
            billTotal = updateClientPackageBalanceMap.get(clientDTO.getAccountID());
        }
        billTotal += billedAmount;
        updateClientPackageBalanceMap.put(clientDTO.getAccountID(), billTotal);
    }
    
    /**
     * Writes every summed package charge as one JDBC batch, then stamps vbSequencer's modification
     * time for vbClientBalance. Errors are only logged, and the callers clear the map after this
     * returns.
     */
    public void updateClientPackageBalanceFromMap(){
        long currentTimeMillis = System.currentTimeMillis();
        Connection con=null;
        PreparedStatement ps=null;
        Statement stmt=null;
        logger.debug("updateClientPackageBalanceFromMap-> size:"+updateClientPackageBalanceMap.size());
        try{
            con = DatabaseManager.getInstance().getConnection();
            String updateQuery1 = " update vbClientBalance set cbPackageBalance = cbPackageBalance - ?, cbLastModificationTime =? where cbAccountID = ?";
            ps = con.prepareStatement(updateQuery1);
            
            for(Map.Entry<Long, Double>entry : updateClientPackageBalanceMap.entrySet()){
                long clientAccountID = entry.getKey();
                double billedAmount = entry.getValue();
                ps.setDouble(1, billedAmount);
                ps.setLong(2, currentTimeMillis);
                ps.setLong(3, clientAccountID);
                ps.addBatch();
            }
            ps.executeBatch();
            ps.clearBatch();
                        
            updateQuery1 = "update vbSequencer set table_LastModificationTime="+currentTimeMillis+" where table_name='vbClientBalance'";
            stmt = con.createStatement();
            stmt.executeUpdate(updateQuery1);
        }catch(Exception e){
                logger.fatal("",e);
            }finally{
                if(stmt !=null){
                    try{stmt.close();}catch(Exception e){}
                }
                if(ps !=null){
                    try{ps.close();}catch(Exception e){}
                }
                if(con !=null){
                    try{DatabaseManager.getInstance().freeConnection(con);}catch(Exception e){}
            }
        }
    }
    
    /**
     * Immediate variant: it makes the same in-memory change, tracks the lease change in the given
     * Hashtable and runs the SQL at once on the caller's statement.
     */
    public void updateClientPackageBalance(ClientDTO clientDTO, double billedAmount, Statement stmt, Hashtable<Long,Double> leaseTrackingMap) {
        if(billedAmount==0){
            return;
        }
        try{
        //update package balance here 
            clientDTO.packageBalance = clientDTO.packageBalance - billedAmount;
            if(leaseTrackingMap != null){
                Double leaseBalance = leaseTrackingMap.get(clientDTO.getAccountID());
                if(leaseBalance != null){
                    leaseBalance = leaseBalance.doubleValue() - billedAmount;
                    leaseTrackingMap.put(clientDTO.getAccountID(), leaseBalance);
                }
            }
            long currentTimeMillis = System.currentTimeMillis();
            String updateQuery1 = " update vbClientBalance set cbPackageBalance = cbPackageBalance - "+billedAmount +", cbLastModificationTime ="+currentTimeMillis
                                  +" where cbAccountID = "+clientDTO.getAccountID();
            stmt.executeUpdate(updateQuery1);
            updateQuery1 = "update vbSequencer set table_LastModificationTime="+currentTimeMillis+" where table_name='vbClientBalance'";
            stmt.executeUpdate(updateQuery1);

        }catch(Exception e){
            logger.fatal("Exception at updating client package balance:", e);
        }
    }

    /**
     * Same as the package version but for the main balance; it also lowers the client's total
     * limit by the same amount.
     */
    public void updateClientBalanceMap(ClientDTO clientDTO, double billedAmount)throws Exception{
        if(billedAmount==0){
            return;
        }
        clientDTO.setBalance(clientDTO.getBalance() - billedAmount);
        clientDTO.setTotalLimit(clientDTO.getTotalLimit() - billedAmount);
        if(AuthorizationProcessor.leaseAmountByAccountID !=null){
            LeaseDTO leaseDTO = AuthorizationProcessor.leaseAmountByAccountID.get(clientDTO.getAccountID());
    
            if(leaseDTO != null ){
                leaseDTO.decreaseLeaseAmount(billedAmount);
            }
        }

        double billTotal = 0;
        if(updateClientBalanceMap.containsKey(clientDTO.getAccountID())){
            billTotal = updateClientBalanceMap.get(clientDTO.getAccountID());
        }
        billTotal += billedAmount;
        updateClientBalanceMap.put(clientDTO.getAccountID(), billTotal);
    }

    /**
     * Batch-subtracts the summed main-balance charges, then stamps vbSequencer, in the same way as
     * updateClientPackageBalanceFromMap.
     */
    public void updateClientBalanceFromMap(){
        long currentTimeMillis = System.currentTimeMillis();
        Connection con=null;
        PreparedStatement ps=null;
        Statement stmt=null;
        logger.debug("updateClientBalanceFromMap-> size:"+updateClientBalanceMap.size());
        try{
            
            con = DatabaseManager.getInstance().getConnection();
            String updateQuery1 = " update vbClientBalance set cbBalance = cbBalance - ?, cbLastModificationTime =? where cbAccountID = ?";
            ps = con.prepareStatement(updateQuery1);
            
            for(Map.Entry<Long, Double>entry : updateClientBalanceMap.entrySet()){
                long clientAccountID = entry.getKey();
                double billedAmount = entry.getValue();
                ps.setDouble(1, billedAmount);
                ps.setLong(2, currentTimeMillis);
                ps.setLong(3, clientAccountID);
                ps.addBatch();
            }
            ps.executeBatch();
            ps.clearBatch();
            stmt = con.createStatement();            
            updateQuery1 = "update vbSequencer set table_LastModificationTime="+currentTimeMillis+" where table_name='vbClientBalance'";
            stmt.executeUpdate(updateQuery1);
        }catch(Exception e){
                logger.fatal("",e);
            }finally{
                if(stmt !=null){
                    try{stmt.close();}catch(Exception e){}
                }
                if(ps !=null){
                    try{ps.close();}catch(Exception e){}
                }
                if(con !=null){
                    try{DatabaseManager.getInstance().freeConnection(con);}catch(Exception e){}
            }
        }
    }
    
    /**
     * Immediate variant of the main-balance charge, running its SQL right away on the caller's
     * statement and tracking the lease change in the given Hashtable.
     */
    public void updateClientBalance(ClientDTO clientDTO, double billedAmount, Statement stmt, Hashtable<Long,Double> leaseTrackingMap) {
        if(billedAmount==0){
            return;
        }
        try{
        //update balance here
            clientDTO.setBalance(clientDTO.getBalance() - billedAmount);
            clientDTO.setTotalLimit(clientDTO.getTotalLimit() - billedAmount);
            if(leaseTrackingMap != null){
                Double leaseBalance = leaseTrackingMap.get(clientDTO.getAccountID());
                if(leaseBalance != null){
                    leaseBalance = leaseBalance.doubleValue() - billedAmount;
                    leaseTrackingMap.put(clientDTO.getAccountID(), leaseBalance);
                }
            }
            long currentTimeMillis = System.currentTimeMillis();
            String updateQuery1 = " update vbClientBalance set cbBalance = cbBalance - "+billedAmount +", cbLastModificationTime ="+currentTimeMillis
                                  +" where cbAccountID = "+clientDTO.getAccountID();
            stmt.executeUpdate(updateQuery1);
            updateQuery1 = "update vbSequencer set table_LastModificationTime="+currentTimeMillis+" where table_name='vbClientBalance'";
            stmt.executeUpdate(updateQuery1);

        }catch(Exception e){
            logger.fatal("Exception at updating client balance:", e);
        }
    }
    
    /**
     * Sums credits per terminating account. Unlike the other map methods, it changes no in-memory
     * client and does not skip zero amounts.
     */
    public void updateTerClientBalanceMap(long terClientID, double billedAmount){
        double billTotal = 0;
        if(updateTerClientBalanceMap.containsKey(terClientID)){
            billTotal = updateTerClientBalanceMap.get(terClientID);
        }
        billTotal += billedAmount;
        updateTerClientBalanceMap.put(terClientID, billTotal);
        
    }
    
    public void updateTerClientBalanceFromMap(){
        long currentTimeMillis = System.currentTimeMillis();
        Connection con=null;
        PreparedStatement ps=null;
        Statement stmt=null;
        logger.debug("updateTerClientBalanceFromMap-> size:"+updateTerClientBalanceMap.size());
        try{
            
            con = DatabaseManager.getInstance().getConnection();
            // Adds rather than subtracts: terminating amounts are credited to cbBalance.
            String updateQuery1 = " update vbClientBalance set cbBalance = cbBalance + ?, cbLastModificationTime =? where cbAccountID = ?";
            ps = con.prepareStatement(updateQuery1);
            
            for(Map.Entry<Long, Double>entry : updateTerClientBalanceMap.entrySet()){
                long clientAccountID = entry.getKey();
                double billedAmount = entry.getValue();
                ps.setDouble(1, billedAmount);
                ps.setLong(2, currentTimeMillis);
                ps.setLong(3, clientAccountID);
                ps.addBatch();
            }
            ps.executeBatch();
            ps.clearBatch();
            stmt = con.createStatement();            
            updateQuery1 = "update vbSequencer set table_LastModificationTime="+currentTimeMillis+" where table_name='vbClientBalance'";
            stmt.executeUpdate(updateQuery1);
        }catch(Exception e){
                logger.fatal("",e);
            }finally{
                if(stmt !=null){
                    try{stmt.close();}catch(Exception e){}
                }
                if(ps !=null){
                    try{ps.close();}catch(Exception e){}
                }
                if(con !=null){
                    try{DatabaseManager.getInstance().freeConnection(con);}catch(Exception e){}
            }
        }
    }
    
    /**
     * Immediate variant of the terminating credit; it adds the amount to cbBalance on the caller's
     * statement.
     */
    public void updateTerClientBalance(long terClientID, double billedAmount, Statement stmt) {
        
        try{
        //update terminating client balance here 
            long currentTimeMillis = System.currentTimeMillis();
            String updateQuery1 = " update vbClientBalance set cbBalance = cbBalance + "+billedAmount +", cbLastModificationTime ="+currentTimeMillis
                                  +" where cbAccountID = "+terClientID;
            stmt.executeUpdate(updateQuery1);
            updateQuery1 = "update vbSequencer set table_LastModificationTime="+currentTimeMillis+" where table_name='vbClientBalance'";
            stmt.executeUpdate(updateQuery1);

        }catch(Exception e){
            logger.fatal("Exception at updating ter client balance:", e);
        }
    }
    
    /**
     * Builds the file stamp as year_month_day_hour_minute_second_millis with no zero padding.
     * Calendar months are 0-based, hence the +1. It reuses the instance's shared Calendar.
     */
    public String getDayInYYYY_MM_DD_HH_MM_SS( long timeInMillis ){
        
        String ret="";
        
        cal.setTimeInMillis( timeInMillis );

        ret=ret+cal.get(Calendar.YEAR);
        ret=ret+"_";
        ret=ret+(cal.get(Calendar.MONTH)+1);
        ret=ret+"_";
        ret=ret+cal.get(Calendar.DAY_OF_MONTH);
        ret=ret+"_";
        ret=ret+cal.get(Calendar.HOUR_OF_DAY);
        ret=ret+"_";
        ret=ret+cal.get(Calendar.MINUTE);
        ret=ret+"_";
        ret=ret+cal.get(Calendar.SECOND);
        ret=ret+"_";
        ret=ret+cal.get(Calendar.MILLISECOND);
        
        return ret;
        
    }
    /**
     * Waits in 200 ms steps until the queue is empty. Then, under the lock, it renames the current
     * file if anything was written, writes any delayed balance batches and stops the loop. Here
     * the rename runs before the balance batches, the reverse of the idle rotation.
     */
    public void shutDown() {
        while(running){
            if(QueueManager.m_CDRSQLQueue.size()>0){
                try{
                    sleep(200);
                }catch(Exception e){}
            }else{
                break;
            }
        }
        logger.debug("now shutting down cdr writer..");
        synchronized(this){
        if(m_totalWrite>0){
            renameTmpFile();
            if (ConfigurationConstants.delaySuccessfulCDRWriting) {

	            if(updateClientPackageBalanceMap.size()>0){
	                updateClientPackageBalanceFromMap();
	                updateClientPackageBalanceMap.clear();
	            }
	            if(updateClientBalanceMap.size() >0){
	                updateClientBalanceFromMap();
	                updateClientBalanceMap.clear();
	            }
	            if(updateTerClientBalanceMap.size() >0){
	                updateTerClientBalanceFromMap();
	                updateTerClientBalanceMap.clear();
	            }
            }
        }
        running = false;
        }
    }
    /**
     * Start-up handling of .tmp files left in the CSV folder. Each is renamed with ".tmp" after
     * the first dot replaced by ".csv", then moved to the processed folder or, in delayed mode,
     * loaded into the database. If the folder cannot be listed, listFiles returns null and the
     * exception is logged.
     */
    private void renameOldTempFiles() {

        try{

            logger.debug("renaming old files");
            String fileName;
            File[] allFiles=watchDir.listFiles();
            File originalFile;
            String parentDir = watchDir.getAbsolutePath();
            for(int i=0;i<allFiles.length;i++){
                
                fileName = allFiles[i].getName(); 
                if(fileName.contains(".tmp")){
                    
                    originalFile=new File(watchDir+"/"+fileName);
                    File destinationFile = null;
                    // Takes the first dot, unlike renameTmpFile, which takes the last. For names
                    // built by this class both give the same position, because the stamp contains
                    // no dots.
                    int indexOfDot = fileName.indexOf(".");
                    String destinationFileName=fileName;
                    if(indexOfDot >0){
                        destinationFileName = fileName.substring(0, indexOfDot)+".csv"+fileName.substring(indexOfDot+4);
                    }
                    logger.debug("destination file name is:"+destinationFileName);
                    if(!ConfigurationConstants.delaySuccessfulCDRWriting){
                        
                        String destinationDirStr = parentDir.toString()+ConfigurationConstants.debugAndCdrCSVProcessedFolderExtension;
                        logger.debug("destination directory String:"+destinationDirStr);
                        File destinationDir = new File(destinationDirStr);
                        if(!destinationDir.exists()){
                            destinationDir.mkdir();
                        }
                        File destinationFileWithDirectory = new File(destinationFileName);
                        destinationFile = new File(destinationDir,destinationFileWithDirectory.getName());
                        originalFile.renameTo(destinationFile);
                    }else{
                        destinationFile = new File(watchDir+"/"+destinationFileName);
                        originalFile.renameTo(destinationFile);
                        dumpFromFileToDB(destinationFile.getAbsolutePath());
                    }
                    logger.debug("originalFile: "+originalFile.getAbsolutePath()+" renamed: "+destinationFile.getAbsolutePath());
                }
            }
        }catch(Exception e){
            logger.fatal("Exception at renameOldTempFiles",e);
        }            
    }

}
