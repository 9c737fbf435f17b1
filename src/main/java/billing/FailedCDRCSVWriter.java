/*
 * Stores failed stop-accounting requests as failed call records in tables named vbFailedCDR_<n>,
 * where n is a 30-day bucket of the disconnect time. A writer thread takes requests from
 * QueueManager.m_failedStopAccountingQueue and, depending on
 * ConfigurationConstants.delayFailedCDRWriting, either appends a delimited line to a .tmp_ file or
 * inserts a row directly. Buffered files are renamed to .csv_ by renameTmpFile, bulk-loaded by
 * dumpFromFileToDB and then moved or deleted. Both paths fill in missing client accounts, strip
 * the longest matching calling-ID prefix, ask BillGenerator for destination codes and create a
 * missing month table from its base table. The current file path, bucket, byte count and creation
 * time are shared between run, createLine, renameTmpFile and shutDown.
 */
package billing;

import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.accounting.RateAndLeaseDetailsDTO;
import com.zenratix.utils.CDRTableUtil;
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.RadiusConfiguration;

import core.ConfigurationConstants;

import databasemanager.DatabaseManager;
import databasemanager.DatabaseManagerFailed;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import pin.PinRepository;

import queuemanager.QueueManager;

/**
 * Runs as its own thread; start it after getInstance so the queue is drained, and call shutDown to
 * end the loop and flush the open file.
 */
public class FailedCDRCSVWriter extends Thread
{
    /**
     * Single shared writer, created lazily by getInstance or createInstance.
     */
    static FailedCDRCSVWriter instance;
    static Logger logger = Logger.getLogger( FailedCDRCSVWriter.class.getName() );    
    /**
     * Characters appended to the current .tmp_ file since it was last renamed; a value above zero
     * means there is unflushed data, and renameTmpFile resets it to zero.
     */
    private int m_totalWrite;
    /**
     * Table and file name prefix; the bucket number is appended after an underscore, giving names
     * such as vbFailedCDR_501.
     */
    public static String failedCDRTableName = "vbFailedCDR";
    /**
     * Bucket number of the file now being written; it stays 0 until the first line is created, so
     * createLine knows there is no earlier file to rename.
     */
    long previousExtension=0;    
    /**
     * 30*24*60*60 is 2,592,000 as an int and fits, but multiplying by the long literal 1000l gives
     * 2,592,000,000, which is past the int limit of 2,147,483,647 and is only correct because the
     * product is long.
     */
    public static final long MILLIS_IN_MONTH = 30*24*60*60*1000l;    
    /**
     * Time the current file window started; run compares it with csvSqlFileFlashTimeInMillis to
     * flush idle files, and renameTmpFile resets it.
     */
    public long fileCreationTime = 0l;
    /**
     * Full path of the .tmp_ file being appended to, in the form
     * folder/vbFailedCDR_<bucket>.tmp_<millis>; null until createLine first sets it.
     */
    String fileName = null ;
    /**
     * Folder scanned at construction for leftover .tmp files.
     */
    File watchDir;
    /**
     * The null check runs without a lock; createInstance repeats it under synchronization so
     * concurrent first callers still end up with one instance.
     */
    public static FailedCDRCSVWriter getInstance() {
	  if ( instance == null) {
		createInstance();
	  }
	  return instance;
    }
    public static synchronized FailedCDRCSVWriter createInstance() {
        if ( instance == null) {
            instance = new FailedCDRCSVWriter();
        }
        return instance;
    }
                
    /**
     * Leftover temporary files are loaded into the database during construction, before any new
     * lines are written.
     */
    public FailedCDRCSVWriter() {
        m_totalWrite = 0;
        fileCreationTime = System.currentTimeMillis();
        watchDir = new File(
			    ConfigurationConstants.debugAndCdrCSVFolder );
        renameOldTempFiles();
    }
    
    /**
     * Loop flag for run; shutDown clears it so the loop ends after its current pass.
     */
    boolean running = true;
    
    /**
     * Converts every file whose name contains .tmp into a .csv name and loads it through
     * dumpFromFileToDB. For example, vbFailedCDR_501.tmp_1700 becomes vbFailedCDR_501.csv_1700,
     * and the load then targets table vbFailedCDR_501.
     */
    private void renameOldTempFiles() {
        
        logger.debug( "renaming old files" );
        
        File[] allFiles = watchDir.listFiles();
        
        String parentDir = watchDir.getAbsolutePath();
        
        for ( int i = 0; i < allFiles.length; i++ ) {
            String fileName = allFiles[ i ].getName();
            
            // The check is a substring match, so it catches both .tmp and .tmp_<millis> names, and
            // also files written under other table prefixes in the same folder.
            if ( fileName.contains( ".tmp" ) ) {
                fileName = fileName.replace( ".tmp", ".csv" );
                logger.debug( "new file name:" + fileName );
                
                File destinationFile = new File( parentDir , fileName );
                
                logger.debug( "dest file path:" + destinationFile.getAbsolutePath() );
                try {
                    // renameTo reports failure through its return value, which is not checked
                    // here, so the load is tried on the destination path either way; exceptions
                    // from either call are logged and the scan continues with the next file.
                    allFiles[ i ].renameTo( destinationFile );
                    dumpFromFileToDB( destinationFile.getAbsolutePath() );
                } catch ( Exception e ) {
                    logger.fatal("Moving file with renameTo: " + e.getMessage(),e);
                }
            }
        }
    }
    
    @Override
    public void run() {
        
        // Set again here so that the thread can be started after a previous shutDown.
        running = true;
        
        while ( running ) {
            try {
                // The size is read once and then exactly that many entries are taken, so requests
                // that arrive during the loop wait for the next pass, and take does not block for
                // those counted entries.
                int size = QueueManager.m_failedStopAccountingQueue.size();
                
                if ( size > 0 ) {
                    
                    for ( int i = 0; i < size; i++ ) {
                        AccountingRequestDTO accReq = QueueManager.m_failedStopAccountingQueue.take(); 
                        // The mode is read for each request, so changing the setting while running
                        // switches between buffered file output and direct insert from the next
                        // request on.
                        if(ConfigurationConstants.delayFailedCDRWriting)
                        	createLine( accReq );
                        else
                        	insertFailedCDR( accReq );
                    }
                } else {
                    
                    // The thread sleeps only when the queue was empty, so an idle age flush can
                    // happen only between bursts of traffic.
                    Thread.sleep( 1000 );
                    
                    long currentTimeMillis = System.currentTimeMillis();
                    
                    // An idle flush needs all three conditions: buffered mode, a file older than
                    // the configured flush time, and at least one character written. An empty file
                    // window is therefore never renamed or loaded.
                    if ( ConfigurationConstants.delayFailedCDRWriting &&
                            ( currentTimeMillis - fileCreationTime ) > ConfigurationConstants.csvSqlFileFlashTimeInMillis &&
                            m_totalWrite > 0) {
                            renameTmpFile();
                            // The next file keeps the current bucket but gets a fresh millisecond
                            // suffix, so it cannot collide with the file that was just renamed.
                            fileName = ConfigurationConstants.debugAndCdrCSVFolder + "/" +
						                failedCDRTableName + "_" + previousExtension + ".tmp_" +
						                currentTimeMillis;                  
                    }
                }
                
            } catch(Exception ee){
                
                // Any failure in a pass, including an interrupted sleep or take, is logged and the
                // loop continues.
                logger.debug("QueueManager Error", ee);
            }
        }
    }
    
    /**
     * Builds one delimited record for a failed request and appends it to the current bucket file.
     * The file is rolled over when the bucket changes or the size limit is exceeded.
     */
    private void createLine( AccountingRequestDTO accReq ) {
        
        // Integer division gives the bucket; for a disconnect time of 1,300,000,000,000 this is
        // 1,300,000,000,000 / 2,592,000,000, which is 501.
        long extension = accReq.h323_disconnect_time / MILLIS_IN_MONTH;
        long currentTimeMillis = System.currentTimeMillis();
        try {
            
            // A record from a different bucket closes the current file, so each file only holds
            // rows for one table. The rename is skipped on the first call, while previousExtension
            // is still 0.
            if(previousExtension!= extension){
            
            	if(previousExtension>0)
            	   renameTmpFile();
            	fileName = ConfigurationConstants.debugAndCdrCSVFolder + "/" + 
						   failedCDRTableName + "_" + extension + ".tmp_" + 
						   currentTimeMillis;
            }
            
            previousExtension = extension;
            
            long orgClientAccountID = accReq.orgClientAccountID;            
            long terClientAccountID = accReq.terClientAccountID;             
            String incomingCallingID = null;
            String outgoingCallingID = null;
            String calledStationIDIn = accReq.Called_Station_Id_In;
            String calledStationIDOut = accReq.Called_Station_Id_Out;
            
            // A -1 terminating account means the request did not carry one; it is resolved from
            // the terminating address, port, called number and route flag, and only then are the
            // account's calling-ID prefixes searched.
            if ( terClientAccountID == -1 ) {
                terClientAccountID = AccountingAuthenticationUtil.
                        getTerminatingClientAccountID(
                        accReq.terminating_IP_Address,
                        accReq.terminatingPort, 
                        accReq.Called_Station_Id_Out,
                        accReq.forwardedCallByRoute );
                
                if ( terClientAccountID != -1 ) {
                    
                    ArrayList allCallingIDList = CallingIDRepository.getInstance().
                            getTerBothCallingIDList( terClientAccountID );
                    
                    if ( allCallingIDList != null ) {
                        for ( int i = 0; i < allCallingIDList.size(); i++ ) {
                            String temp = ( String ) allCallingIDList.get( i );
                            
                            // Longest prefix match: with prefixes 88 and 8801 and a called number
                            // 8801711, both match and 8801 is kept because it is longer.
                            if ( calledStationIDOut.startsWith( temp ) ) {
                                if ( outgoingCallingID == null ||
                                        outgoingCallingID.length() < temp.length() ) {
                                    outgoingCallingID = temp;
                                }
                            }
                        }
                    }
                }
            } else {
                // When the request already has the terminating account, its terPrefix is used as
                // the outgoing calling ID without a list search.
                outgoingCallingID = accReq.terPrefix;
            }
            
            // The outgoing prefix is removed from the called number; with prefix 8801 and number
            // 8801711 the number used for rating becomes 711.
            if ( outgoingCallingID != null ) {
                calledStationIDOut = accReq.Called_Station_Id_Out.
                        substring( outgoingCallingID.length() );
            }
            
            // The originating account is resolved the same way as the terminating one, but the
            // prefix search below also runs when the account came in on the request.
            if(orgClientAccountID == -1 ) {
                orgClientAccountID = AccountingAuthenticationUtil.
                        getOriginatingClientAccountID(
                        accReq.User_Name,
                        calledStationIDIn,
                        accReq.Calling_Station_Id,
                        accReq.h323_remote_address,
                        accReq.orgPort);
            }
            
            if ( orgClientAccountID != -1 ) {
                
                ArrayList allCallingIDList = CallingIDRepository.getInstance().
                        getOrgBothCallingIDList( orgClientAccountID );
                
                if ( allCallingIDList != null ) {
                    for ( int i = 0; i < allCallingIDList.size(); i++ ) {
                        String temp = ( String ) allCallingIDList.get( i );
                        
                        if ( calledStationIDIn.startsWith( temp ) ) {
                            if ( incomingCallingID == null ||
                                    incomingCallingID.length() < temp.length() ) {
                                incomingCallingID = temp;
                            }
                        }
                    }
                    
                    if ( incomingCallingID != null ) {
                        calledStationIDIn = calledStationIDIn.
                                substring( incomingCallingID.length() );
                    }
                }
            }
            
            // Each record takes the next value of the vbStop_Accounting_Request sequence as its
            // cdrID, which is the first column.
            long stopAccountingRequestID = DatabaseManager.getInstance().
                    getNextSequenceId( "vbStop_Accounting_Request" );
            
            int disconnectCause = 0;
            
            // The disconnect cause is parsed as hexadecimal, so 10 becomes 16; an empty, null or
            // unparseable value leaves 0.
            if ( accReq.h323_disconnect_cause != null &&
                    accReq.h323_disconnect_cause.length() != 0 ) {
                try {
                    disconnectCause = Integer.parseInt( accReq.
                            h323_disconnect_cause, 16 );
                } catch (NumberFormatException err) {}
            }
            
            ClientDTO clientDTO = ClientRepository.getInstance().getClient( terClientAccountID );
            
            String orgDestCode = null;
            String terDestCode = null;
            
            // Destination codes are only computed when the terminating client is unknown or the
            // call type is neither 1 nor 2; otherwise both stay null, and string concatenation
            // writes them as the text null.
            if ( (clientDTO==null || (accReq.callType != 1 && accReq.callType != 2)) ) {
                BillGenerator bg = new BillGenerator(); 
                
                // A non-empty terDestCode on the request replaces the stripped called number as
                // the number used for the terminating rate.
                String terNumberToCheckRate = calledStationIDOut;
                if(accReq.terDestCode!=null && accReq.terDestCode.length()>0){
                	terNumberToCheckRate=accReq.terDestCode;
                	logger.debug("ter number to check rate:"+terNumberToCheckRate);
                }
                
                // get bill for the original call
                BillDTO billdto =
                      bg.getBillInformation(
                                      orgClientAccountID, 
                                      terClientAccountID, 
                                      incomingCallingID, 
                                      outgoingCallingID,
                                      calledStationIDIn, 
                                      terNumberToCheckRate,
                                      accReq.accessNumberSellingRateId,
                                      accReq.nas_IP_Address,
                                      accReq.h323_connect_time,
                                      accReq.h323_disconnect_time,
                                      false); 
                
                
                orgDestCode = billdto.getOrgDestinationCode();
                terDestCode = billdto.getTerDestinationCode();
            }
            
            // Empty strings here keep null calling IDs out of the line; the destination codes are
            // not substituted in the same way.
            if ( incomingCallingID == null ) {
                incomingCallingID = "";
            }
            
            if ( outgoingCallingID == null ) {
                outgoingCallingID = "";
            }
            
            // The 29 fields follow the column order of the insert in insertFailedCDR. LOAD DATA
            // without a column list maps them to the table columns by position, so a new field
            // must be added at the matching place in both the line and the table.
            String line = stopAccountingRequestID + SuccessfulCDRCSVWriter.
                    fieldSeparatorInCSV +
                    IPConvert.stringToLong( accReq.h323_remote_address ) + 
                    SuccessfulCDRCSVWriter.fieldSeparatorInCSV + 
                    IPConvert.stringToLong( accReq.nas_IP_Address ) + 
                    SuccessfulCDRCSVWriter.fieldSeparatorInCSV +
                    IPConvert.stringToLong( accReq.terminating_IP_Address ) + 
                    SuccessfulCDRCSVWriter.fieldSeparatorInCSV +
                    accReq.User_Name + SuccessfulCDRCSVWriter.fieldSeparatorInCSV +
                    accReq.Calling_Station_Id + SuccessfulCDRCSVWriter.
                    fieldSeparatorInCSV + 
                    orgClientAccountID +
                    SuccessfulCDRCSVWriter.fieldSeparatorInCSV +
                    terClientAccountID + SuccessfulCDRCSVWriter.fieldSeparatorInCSV +
                    incomingCallingID + SuccessfulCDRCSVWriter.fieldSeparatorInCSV + 
                    outgoingCallingID + SuccessfulCDRCSVWriter.fieldSeparatorInCSV + 
                    calledStationIDIn + 
                    SuccessfulCDRCSVWriter.fieldSeparatorInCSV +
                    accReq.Access_Number + SuccessfulCDRCSVWriter.fieldSeparatorInCSV + 
                    accReq.h323_setup_time + SuccessfulCDRCSVWriter.fieldSeparatorInCSV +
                    accReq.h323_disconnect_time + SuccessfulCDRCSVWriter.
                    fieldSeparatorInCSV +
                    orgDestCode + SuccessfulCDRCSVWriter.fieldSeparatorInCSV +
                    terDestCode + SuccessfulCDRCSVWriter.fieldSeparatorInCSV +
                    accReq.Src_Codec + SuccessfulCDRCSVWriter.fieldSeparatorInCSV +
                    accReq.Dst_Codec + SuccessfulCDRCSVWriter.fieldSeparatorInCSV +
                    disconnectCause + SuccessfulCDRCSVWriter.fieldSeparatorInCSV +
                    accReq.uniqueCheckingStr + SuccessfulCDRCSVWriter.fieldSeparatorInCSV +
                    accReq.Acct_Session_Id + SuccessfulCDRCSVWriter.fieldSeparatorInCSV + 
                    accReq.orgPort + SuccessfulCDRCSVWriter.fieldSeparatorInCSV +
                    accReq.terminatingPort + SuccessfulCDRCSVWriter.fieldSeparatorInCSV +
                    accReq.callType + SuccessfulCDRCSVWriter.fieldSeparatorInCSV +
                    accReq.orginalSrcIP + SuccessfulCDRCSVWriter.fieldSeparatorInCSV +
                    accReq.orgSrcPort  + SuccessfulCDRCSVWriter.fieldSeparatorInCSV +
                    accReq.orgMediaIP  + SuccessfulCDRCSVWriter.fieldSeparatorInCSV + 
                    accReq.terMediaIP  + SuccessfulCDRCSVWriter.fieldSeparatorInCSV;
            
            // The proxy flag is written as 1 or 0, and every line ends with the configured line
            // separator that dumpFromFileToDB passes to LOAD DATA.
            if(accReq.isProxyCall)
            	line += "1";
            else
            	line += "0";
            line += SuccessfulCDRCSVWriter.lineSeparatorInCSV;
            
            // The file is opened in append mode and closed for each record, so every line is on
            // disk before the next request is handled.
            FileWriter fileWriter = new FileWriter( fileName, true );
            
            fileWriter.write( line );
            
            fileWriter.close();
            
            // The limit is counted in characters of the written lines, not in bytes on disk.
            m_totalWrite += line.length();
            
            // When the limit is passed, the full file is loaded at once and a new file is started
            // for the same bucket, named with the time captured at the start of this call.
            if ( m_totalWrite > ConfigurationConstants.csvFileBufferSize ) {
                renameTmpFile();
                
                fileName = ConfigurationConstants.debugAndCdrCSVFolder + "/" +
						    failedCDRTableName + "_" + extension + ".tmp_" +
						    currentTimeMillis;
                
            }          
            
        } catch ( Exception ee ) {
            // Failures are logged and the request is not retried; the line for it may or may not
            // have been written.
            logger.fatal( "Exception at creating line", ee );
        }
    }
    
    /**
     * Closes the current .tmp_ file by giving it a .csv_ name and loading it into its month table,
     * then resets the size count and the window start.
     */
    private void renameTmpFile() {
    	
    	try{
    		File originalFile = new File( fileName );
    		File destinationFile = null;
    		
    		// the dot of the ".tmp_" suffix; the folder path may contain dots too
    		int indexOfDot = fileName.lastIndexOf(".");
    		String destinationFileName = fileName;
    		
    		// idx+4 skips the four characters of .tmp, so folder/vbFailedCDR_501.tmp_1700 becomes
    		// folder/vbFailedCDR_501.csv_1700 and keeps the timestamp suffix.
    		if(indexOfDot >  0 ) {
    			destinationFileName = fileName.substring( 0, indexOfDot ) + ".csv" + fileName.substring( indexOfDot+4 );
    			
    		}
    		
    		logger.debug("destination file name is:" + destinationFileName);
    		
    		destinationFile = new File(destinationFileName);
    		  		
    		// The load below uses the destination path whether or not this rename succeeded.
    		originalFile.renameTo( destinationFile );
		    
    		dumpFromFileToDB(destinationFile.getAbsolutePath());
		    // This reset and the new window time are skipped if an exception is thrown above, so
		    // the next flush check sees the old count.
		    m_totalWrite = 0 ;     		   		    		    		    
		    logger.debug("originalFile: "+originalFile.getAbsolutePath()+
		    		     " renamed: "+destinationFile.getAbsolutePath());
		    fileCreationTime = System.currentTimeMillis();
    	}catch(Exception ee){	
    		
    		logger.debug("Csv File copy error: ",ee);
    	}
    	
    }
    
    /**
     * Bulk-loads one .csv file into the table named by the file name, creating the table from its
     * base table when it is missing. The file is then deleted, or moved to the processed
     * directory.
     */
    public void dumpFromFileToDB(String fileName){
    	
    	String sql = null;
    	Connection cn = null;
    	Statement stmt = null;
    	File file = new File(fileName);
    	
    	 // The table name is the text between the last slash and the first .csv, so
    	 // /data/vbFailedCDR_501.csv_1700 loads into vbFailedCDR_501; a path using other
    	 // separators keeps its folder in the name.
    	 int indexOfSlash = fileName.lastIndexOf("/") + 1;
         String tableName = fileName.substring(indexOfSlash, fileName.indexOf(".csv"));
         
    	boolean success = false; 
    	try{
    		
    		// This uses the failed-record connection pool, the same one insertFailedCDR uses, so
    		// both modes write to the same database.
    		cn = DatabaseManagerFailed.getInstance().getConnection();
        	stmt = cn.createStatement();     
        	 
        	try{
        		
	        	// IGNORE skips rows that clash with an existing unique key, so loading the same
	        	// file again does not fail on duplicates. LOCAL reads the file from this process's
	        	// host.
	        	sql = "load data local infile"+
				      " '"+file.getAbsolutePath()+"'"+
				      " ignore into table "+tableName+
				      "  FIELDS terminated by '"+SuccessfulCDRCSVWriter.fieldSeparatorInCSV+"'"+
				      " lines terminated by '"+SuccessfulCDRCSVWriter.lineSeparatorInCSV+"' "; 	        	         	
	        	logger.debug(sql);
	        	stmt.executeUpdate(sql);
	        	success = true;
        	} catch(Exception ex) {        	
        		// A missing table is detected only by the text doesn't exist in the exception; any
        		// other failure is logged and the file is treated as failed.
        		if(ex.toString().contains("doesn't exist")){
        			try{
        				
        				String baseTable = tableName;
	        			// The base table is the part before the first underscore, so
	        			// vbFailedCDR_501 is created LIKE vbFailedCDR, copying that table's
	        			// structure.
	        			int indexof_ = tableName.indexOf("_");
	        			if(indexof_ > -1 ) {
	        				baseTable = tableName.substring( 0, indexof_ );
	        			}
	        			
	        			logger.debug("Creating Table with new extension");
        				String tablesql = "create table "+ tableName +" like  "+ baseTable;
        				         					
        				logger.debug(tablesql);
        				stmt.execute(tablesql);
        				
        				// The same LOAD statement is run again once the table exists.
        				stmt.executeUpdate(sql);
        				
        				success = true;
			        	
        				// After a successful retry the new table is checked with CHECK TABLE; a
        				// failure there is logged but does not undo the success flag.
        				stmt.executeUpdate("check table "+tableName);
			        	
			        }catch(Exception ex1){
			        	logger.fatal("Exception in createNewCDRTable() method : ",ex1);			        	
			        }        			        
        		}else{
        			logger.fatal("Exception at loading data from infile:",ex);
        		}
        		
        	}
        	
        	// This runs after the load attempt, whether or not it succeeded; files whose path
        	// contains vbPacket are deleted rather than moved.
        	if(fileName.contains("vbPacket")){
        		file.delete();
        	}else{
        		moveProcessedFile(file);
        	}
    	}catch(Exception ee){    		
    		logger.debug(" Exception for table: "+tableName,ee );        		
    	} finally {
    		
    		try{
    				
		    	if(fileName.contains("vbPacket")){    			
		    		file.delete();	    			
		    	}else{	    			
		    		// Non-packet files go to the processed or failed destination according to
		    		// whether the load succeeded.
		    		if(success){
		    			moveProcessedFile(file);
		    		}
		    		else{
		    			moveProcessingFailedFile(file);
		    		}
		    	}
		    	// Whatever is still at the original path, for example after a rename that did not
		    	// take effect, is deleted here.
		    	if(file.exists())
		    		file.delete();
		    	
    		}catch(Exception ee){
            	
    			
    			logger.debug(fileName+" can not be deleted.");
            }
			
			// The statement is closed before the connection goes back to the pool, and failures in
			// either step are ignored.
			try{
				if (stmt != null ) { 
					stmt.close(); 
				}         		
			}  				
			catch (Exception err1){}
			
			try{
				if (cn != null ) { 
					DatabaseManagerFailed.getInstance().freeConnection(cn);
				}    			
			}
			catch (Exception err1){}
		}
    }
    
    /**
     * Direct-insert mode: resolves accounts and prefixes like createLine, prices the call to get
     * destination codes, and inserts one row into vbFailedCDR_<bucket>. On any failure it checks
     * whether the unique string already exists, to tell a duplicate apart from an error.
     */
    public void insertFailedCDR( AccountingRequestDTO accReq ) throws Exception {
        // Requests with no usable called number, meaning null, -1 or empty, are only logged and
        // produce no row.
        if (accReq.Called_Station_Id_In == null || accReq.Called_Station_Id_In.
                equals("-1")||accReq.Called_Station_Id_In.length()==0 ) {
            logger.debug("Found call without Called_Station_Id:" +
                    accReq.Called_Station_Id_In);            
            
        } else{
            logger.debug("Called_Station_Id_In:" + accReq.Called_Station_Id_In);
            logger.debug("Called_Station_Id_Out:" + accReq.Called_Station_Id_Out);
            
            Connection cn = null;
            Statement stmt = null;
            
            PreparedStatement ps = null;
            // The same 30-day bucket as in createLine, so both modes write the same request to the
            // same table.
            String extension = "" + (accReq.h323_disconnect_time / MILLIS_IN_MONTH);
            // Used only in the failure path, to look up an existing row with the same uniqueStr.
            String failedUniqueChequeSql = "select cdrID from vbFailedCDR_"+extension+" where uniqueStr = ?";  
            
            // The 29 placeholders are bound in this column order below; keep this list aligned
            // with the field order in createLine.
            String insertFailedSql = "insert into vbFailedCDR_" + extension +
                    "(cdrID, orgIPAddress, nasIPAddress, terIPAddress, userName, callingStationID,"+
                    " orgClientAccountID, terClientAccountID, incomingCallingID, outgoingCallingID, calledStationID, accessNumber, setupTime,"+
                    " disconnectTime, orgDestCode, terDestCode, orgCodec, terCodec, disconnectCauseCode,"+
                    " uniqueStr,acctSessionID,orgPort,terPort,callType,originalSrcIP,originalSrcPort,orgMediaIP,terMediaIP,isProxyCall) values (?,?,?,?,?,?,"+
                    "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            
            try {
                cn = DatabaseManagerFailed.getInstance().getConnection();                
                ps = cn.prepareStatement( insertFailedSql );  
                // This separate plain statement is used for creating the table and running CHECK
                // TABLE after a failed insert.
                stmt = cn.createStatement();
                
                long orgClientAccountID = accReq.orgClientAccountID;
                
                long terClientAccountID = accReq.terClientAccountID;
                
                String incomingCallingID = null;
                String outgoingCallingID = null;
                
                String calledStationIDIn = accReq.Called_Station_Id_In;
                String calledStationIDOut = accReq.Called_Station_Id_Out;
                
                if(terClientAccountID == -1 ) {
                    terClientAccountID = AccountingAuthenticationUtil.
                            getTerminatingClientAccountID(
                            accReq.terminating_IP_Address,
                            accReq.terminatingPort, 
                            accReq.Called_Station_Id_Out,
                            accReq.forwardedCallByRoute );
                    
                    if ( terClientAccountID != -1 ) {
                        
                        ArrayList allCallingIDList = CallingIDRepository.getInstance().
                                getTerBothCallingIDList( terClientAccountID );
                        
                        if ( allCallingIDList != null ) {
                            for ( int i = 0; i < allCallingIDList.size(); i++ ) {
                                String temp = ( String ) allCallingIDList.get( i );
                                
                                if ( calledStationIDOut.startsWith( temp ) ) {
                                    if ( outgoingCallingID == null ||
                                            outgoingCallingID.length() < temp.length() ) {
                                        outgoingCallingID = temp;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // As in createLine, a known terminating account uses its terPrefix and skips
                    // the list search.
                    outgoingCallingID = accReq.terPrefix;
                }
                
                if ( outgoingCallingID != null ) {
                    calledStationIDOut = calledStationIDOut.
                            substring( outgoingCallingID.length() );
                }
                
                if(orgClientAccountID == -1 ) {
                    orgClientAccountID = AccountingAuthenticationUtil.
                            getOriginatingClientAccountID(
                            accReq.User_Name,
                            calledStationIDIn,
                            accReq.Calling_Station_Id,
                            accReq.h323_remote_address,
                            accReq.orgPort);
                }
                
                // The originating prefix search runs whenever an account is known, and only the
                // stripped number is bound to calledStationID.
                if ( orgClientAccountID != -1 ) {
                    
                    ArrayList allCallingIDList = CallingIDRepository.getInstance().
                            getOrgBothCallingIDList( orgClientAccountID );
                    
                    if (allCallingIDList != null) {
                        for (int i = 0; i < allCallingIDList.size(); i++) {
                            String temp = (String) allCallingIDList.get(i);
                            
                            if (calledStationIDIn.startsWith(temp)) {
                                if (incomingCallingID == null ||
                                        incomingCallingID.length() <
                                        temp.length()) {
                                    incomingCallingID = temp;
                                }
                            }
                        }
                        
                        if (incomingCallingID != null) {
                            calledStationIDIn = calledStationIDIn.
                                    substring(incomingCallingID.length());
                        }
                    }
                }
                
                long stopAccountingRequestID = DatabaseManager.getInstance().getNextSequenceId("vbStop_Accounting_Request");
                
                ps.setLong(1, stopAccountingRequestID);                                                                
                ps.setLong(2, IPConvert.stringToLong(accReq.h323_remote_address));
                ps.setLong(3, IPConvert.stringToLong(accReq.nas_IP_Address));
                ps.setLong(4, IPConvert.stringToLong(accReq.terminating_IP_Address));
                ps.setString(5, accReq.User_Name);
                ps.setString(6, accReq.Calling_Station_Id);
                ps.setLong(7, orgClientAccountID);
                ps.setLong(8, terClientAccountID);
                ps.setString(9, incomingCallingID);
                ps.setString(10, outgoingCallingID);
                ps.setString(11, calledStationIDIn);
                ps.setString(12, accReq.Access_Number);
                ps.setLong(13, accReq.h323_setup_time);
                ps.setLong(14, accReq.h323_disconnect_time);
                
                // The RADIUS configuration value is parsed as an integer; any failure, including a
                // missing value, leaves 0.
                int freePintoPinCall = 0;
                try {
                    freePintoPinCall = Integer.parseInt( 
                        RadiusConfiguration.getInstance().getConfigurationValue(
                        30L ) );
                } catch ( Exception ee){}
                
                // Parsed as hexadecimal with a 0 fallback, exactly as in createLine.
                int disconnectCause = 0;
                if(accReq.h323_disconnect_cause != null && 
                   accReq.h323_disconnect_cause.length() != 0 ) {
                    try {
                        disconnectCause = Integer.parseInt( accReq.
                                h323_disconnect_cause, 16 );
                    } catch (NumberFormatException err) {}
                    
                }
                
                // The terminating client decides the pricing branch; an unknown client goes
                // through the general branch below.
                ClientDTO clientDTO = ClientRepository.getInstance().getClient( terClientAccountID );
                
                if(clientDTO!=null && clientDTO.getCustomerTypeID()==1){
					// For customer type 1, a PIN on the terminating account together with the
					// setting equal to 1 leaves both destination codes null without any rating.
					if(PinRepository.getInstance().getPinByAccountID(terClientAccountID) != null && freePintoPinCall==1 ){
						ps.setString(15, null);
						ps.setString(16, null);
					}else{
						BillDTO billdto=null;
						BillGenerator bg = new BillGenerator();
						
						// When the request carries rate entries, only the terminating side is
						// rated here, and the originating code, rate, duration and amount are
						// copied from the first entry.
						if(    accReq.rateAndLeaseDTOList != null 
							&& accReq.rateAndLeaseDTOList.size()> 0){
							
							RateAndLeaseDetailsDTO dto = accReq.rateAndLeaseDTOList.get( 0 );                		
			        		String terNumberToCheckRate = calledStationIDOut;
							if(accReq.terDestCode!=null && accReq.terDestCode.length()>0){
								terNumberToCheckRate=accReq.terDestCode;
								logger.debug("ter number to check rate:"+terNumberToCheckRate);
							}
			        		// terminating bill; the originating part comes from the first rate entry
							billdto = bg.getTerminatingBillInformation(
											terClientAccountID, 
											outgoingCallingID, 
											terNumberToCheckRate,
											accReq.h323_connect_time, 
											accReq.h323_disconnect_time,
											accReq.nas_IP_Address,
											accReq.terRateID); 
							
							// These setters fill in the originating side of the terminating-only
							// bill, so the later getOrgDestinationCode reads the value from the
							// rate entry.
							billdto.setOrgDestinationCode( dto.m_DestCode);
							billdto.setOrgRateID(dto.m_rateID);
							billdto.setOriginatingBill( 
											dto.m_billedDuration,
											dto.m_AggregateBilledAmount );
							billdto.SetOriginatingMissing( false );
						}else{
    		        		
							// Without rate entries, both sides are rated together; the original
							// unstripped called number is passed as the originating number.
							String terNumberToCheckRate = calledStationIDOut;
							if(accReq.terDestCode!=null && accReq.terDestCode.length()>0){
								terNumberToCheckRate=accReq.terDestCode;
								logger.debug("ter number to check rate:"+terNumberToCheckRate);
							}
	    		        	// get bill for the original call
	    		        	billdto =
	    		        	      bg.getBillInformation(
	    		        	                      orgClientAccountID, 
	    		        	                      terClientAccountID, 
	    		        	                      incomingCallingID, 
	    		        	                      outgoingCallingID,
	    		        	                      accReq.Called_Station_Id_In, 
	    		        	                      terNumberToCheckRate,
	    		        	                      accReq.accessNumberSellingRateId,
	    		        	                      accReq.nas_IP_Address,
	    		        	                      accReq.h323_connect_time,
	    		        	                      accReq.h323_disconnect_time,
	    		        	                      false); 
		        	    }
						ps.setString(15, billdto.getOrgDestinationCode());
						ps.setString(16, billdto.getTerDestinationCode()); 
					}            	                    	
				}else{
					// Every other client type, and an unknown client, follows the same two-way
					// choice as above, but with no PIN exemption.
					BillDTO billdto=null;
					BillGenerator bg = new BillGenerator();
					
					if(    accReq.rateAndLeaseDTOList != null 
						&& accReq.rateAndLeaseDTOList.size()> 0){
						
						RateAndLeaseDetailsDTO dto = accReq.rateAndLeaseDTOList.get( 0 );                		
		        		String terNumberToCheckRate = calledStationIDOut;
						if(accReq.terDestCode!=null && accReq.terDestCode.length()>0){
							terNumberToCheckRate=accReq.terDestCode;
							logger.debug("ter number to check rate:"+terNumberToCheckRate);
						}
		        		// terminating bill; the originating part comes from the first rate entry
						billdto = bg.getTerminatingBillInformation(
										terClientAccountID, 
										outgoingCallingID, 
										terNumberToCheckRate,
										accReq.h323_connect_time, 
										accReq.h323_disconnect_time,
										accReq.nas_IP_Address,
										accReq.terRateID); 
						
						billdto.setOrgDestinationCode( dto.m_DestCode);
						billdto.setOrgRateID(dto.m_rateID);
						billdto.setOriginatingBill( 
										dto.m_billedDuration,
										dto.m_AggregateBilledAmount );
						billdto.SetOriginatingMissing( false );
					}else{		        		
						String terNumberToCheckRate = calledStationIDOut;
						if(accReq.terDestCode!=null && accReq.terDestCode.length()>0){
							terNumberToCheckRate=accReq.terDestCode;
							logger.debug("ter number to check rate:"+terNumberToCheckRate);
						}
	    		        	// get bill for the original call
	    		        	billdto =
	    		        	      bg.getBillInformation(
	    		        	                      orgClientAccountID, 
	    		        	                      terClientAccountID, 
	    		        	                      incomingCallingID, 
	    		        	                      outgoingCallingID,
	    		        	                      accReq.Called_Station_Id_In, 
	    		        	                      terNumberToCheckRate,
	    		        	                      accReq.accessNumberSellingRateId,
	    		        	                      accReq.nas_IP_Address,
	    		        	                      accReq.h323_connect_time,
	    		        	                      accReq.h323_disconnect_time,
	    		        	                      false); 
	        	    }
					ps.setString(15, billdto.getOrgDestinationCode());
					ps.setString(16, billdto.getTerDestinationCode()); 
				}
                
                ps.setString(17, accReq.Src_Codec);
                ps.setString(18, accReq.Dst_Codec);
                // The parsed decimal value of the hexadecimal cause is stored.
                ps.setInt(19, disconnectCause);
                ps.setString(20, accReq.uniqueCheckingStr);
                ps.setString(21, accReq.Acct_Session_Id);
                ps.setInt( 22, accReq.orgPort);
                ps.setInt( 23, accReq.terminatingPort); 
                ps.setInt( 24,accReq.callType );
                ps.setLong( 25, accReq.orginalSrcIP);                 
                ps.setInt( 26, accReq.orgSrcPort );               
                ps.setLong( 27,accReq.orgMediaIP );               
                ps.setLong( 28,accReq.terMediaIP );
                // The proxy flag is bound as a boolean here, while createLine writes it as 1 or 0.
                ps.setBoolean( 29, accReq.isProxyCall );
                try {
                    ps.execute();
                }
                catch (Exception e) {
                    // CDRTableUtil decides whether the failure came from a missing table; when it
                    // reports that it created vbFailedCDR_<bucket>, the insert is repeated once
                    // and the table is checked.
                    boolean createdNewTable =
                            CDRTableUtil.createTableIfDontExists(
                            "vbFailedCDR", extension, stmt);
                    
                    if(createdNewTable) {
                    	logger.fatal("Error While Inserting Failed CDR", e);
                        // Now insert the CDR again
                        ps.execute();
                        
                        //Check the inserted table
                        String failedCDRCheck = "check table vbFailedCDR_" + extension;
                        stmt.execute(failedCDRCheck);
                    } else {
                        // Any other insert failure is rethrown to the outer handler, which checks
                        // for duplicates.
                        throw e;
                    }
                }
            } catch ( Exception e) {
            	
            	// The lookup on uniqueStr tells whether a row for this request already exists, so
            	// a repeated accounting packet is logged as a duplicate instead of as an error.
            	PreparedStatement uniquePS = cn.prepareStatement(failedUniqueChequeSql);
            	uniquePS.setString( 1, accReq.uniqueCheckingStr );
            	ResultSet unique =  uniquePS.executeQuery();
            	
            	boolean x = false;
            	
            	if(unique.next())
            		x = true;
            	
            	unique.close();
            	uniquePS.close();
            	
            	if(!x){
            		logger.fatal("Error while Inserting Failed CDR",e);
            	}
            	else
            	{
            		logger.fatal( "Got Duplicate Failed CDR Accounting Packet");        		
            		
            	}        	
            }  finally {
                // Resources are released in this order: the statement, then the prepared
                // statement, then the pooled connection. Each close failure is ignored so the
                // connection is still returned.
                if (stmt != null ) { try { stmt.close(); }catch (Exception err){} }
                if (ps != null ) { try { ps.close(); }catch (Exception err){} }
                if (cn != null ) { try { DatabaseManagerFailed.getInstance().freeConnection( cn ); }catch (Throwable err){} }
            }
        }
    }
    
    /**
     * Called from outside the writer thread; the loop stops after its current pass.
     */
    public void shutDown() {
        
        running = false;
        
        // Any characters already written are flushed by renaming and loading the open file, so
        // buffered records reach the database on shutdown.
        if ( m_totalWrite > 0 ) {
            renameTmpFile();
        }
    }
    
    /**
     * Moves a loaded file into the processed directory, keeping its file name.
     */
    public void moveProcessedFile(File originalFile){
    	 File parentDir = originalFile.getParentFile();
    	 
    	 // The suffix is appended to the parent path as text, so a parent of /data/cdr with a
    	 // suffix of Processed gives /data/cdrProcessed.
    	 String destinationDirStr = parentDir.toString() + ConfigurationConstants.
                 debugAndCdrCSVProcessedFolderExtension;
    	 
    	 File destinationDir = new File( destinationDirStr );
         
         File destinationFile = new File( destinationDir,
                 originalFile.getName() );
         
         boolean moved = false ;
         
         // move file to processed folder
         try {
             // The result of renameTo is stored but not read; if the move fails, dumpFromFileToDB
             // deletes the file that is still in place.
             moved = originalFile.renameTo( destinationFile );
         } catch ( Exception e ) {
             logger.fatal("Moving file with renameTo: " + e.getMessage(),e);
         }
         
    }
    
    /**
     * Handles a file whose load did not succeed. The destination is built from the same configured
     * suffix as in moveProcessedFile.
     */
    public void moveProcessingFailedFile(File originalFile){
    	 File parentDir = originalFile.getParentFile();
    	 
    	 // As in moveProcessedFile, the suffix is appended directly to the parent directory path.
    	 String destinationDirStr = parentDir.toString() + ConfigurationConstants.
                 debugAndCdrCSVProcessedFolderExtension;
    	 
    	 File destinationDir = new File( destinationDirStr );
         
         File destinationFile = new File( destinationDir,
                 originalFile.getName() );
         
         boolean moved = false ;
         
         // move file to processed folder
         try {
             moved = originalFile.renameTo( destinationFile );
         } catch ( Exception e ) {
             logger.fatal("Moving file with renameTo: " + e.getMessage(),e);
         }
         
    }

}
