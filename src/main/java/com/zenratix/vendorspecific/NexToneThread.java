/*
 * Runs a background thread that, in an endless loop, reads answer-side stop records whose
 * disconnect time lies within the last six hours. It pairs each one with its originate-side record
 * by NAS IP and session ID, and passes each matched pair to the accounting DAO as a successful or
 * failed stop request. Matched rows are then deleted. Each pass borrows one pooled connection and
 * one statement, and the statement serves both the initial select and the per-record delete
 * batches.
 */
package com.zenratix.vendorspecific;

import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingDAO;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.utils.IPConvert;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class NexToneThread extends Thread
{
	static Logger logger = Logger.getLogger(NexToneThread.class);
	private static NexToneThread m_nexToneThread = null;
	
	private NexToneThread()
	{
	}
	
	public static NexToneThread getInstance()
	{
		// This check is unsynchronized. The synchronized create method checks again, so concurrent
		// first callers still create and start only one thread.
		if (m_nexToneThread == null)
		{
			createNexToneThread();
		}
		
		return m_nexToneThread;
	}
	
	private static synchronized void createNexToneThread()
	{
		if (m_nexToneThread == null)
		{
			m_nexToneThread = new NexToneThread();
			m_nexToneThread.start();
		}
	}
	
	@Override
	public void run()
	{		
		// Any exception that escapes the inner loop, such as an interrupt during the sleep, is
		// logged as fatal, and this loop then restarts polling.
		while (true)
		{
			try
			{
				while (true)
				{
					ArrayList data = new ArrayList();
					// The cutoff is now minus 21,600,000 ms (six hours), compared directly against
					// the stored disconnectTime.
					String sql = "select * from vbStopAnswerRequest where disconnectTime > " + (System.currentTimeMillis() - (6 * 60 * 60 * 1000));
					Connection connection = null;
					Statement stmt = null;
					
					try
					{
						connection = DatabaseManager.getInstance().getConnection();
						stmt = connection.createStatement();
						ResultSet rs = stmt.executeQuery(sql);
						
						while (rs.next())
						{
							AccountingRequestDTO dto = new AccountingRequestDTO();
							
							// The answer row's own requestID is kept in routeID so that this row
							// can be deleted after it is recorded.
							dto.routeID = rs.getLong("requestID");
							dto.h323_remote_address = IPConvert.longToString(rs.getLong("orgIPAddress"));
							dto.nas_IP_Address = IPConvert.longToString(rs.getLong("nasIPAddress"));
							dto.User_Name = rs.getString("userName");
							dto.Calling_Station_Id = rs.getString("callingStationID");
							dto.Called_Station_Id_In = rs.getString("calledStationIDIn");
							dto.Called_Station_Id_Out = rs.getString("calledStationIDOut");
							dto.Access_Number = rs.getString("accessNumber");
							dto.h323_setup_time = rs.getLong("setupTime");
							dto.h323_connect_time = rs.getLong("connectTime");
							dto.h323_disconnect_time = rs.getLong("disconnectTime");
							dto.Acct_Session_Time = rs.getLong("sessionTime");
							dto.Acct_Session_Id = rs.getString("sessionID");
							dto.Src_Codec = rs.getString("orgCodec");
							dto.Dst_Codec = rs.getString("terCodec");
							// The cause code is stored as lowercase hex, so 16 becomes "10".
							dto.h323_disconnect_cause = Integer.toHexString(rs.getInt("disconnectCauseCode"));
							dto.Acct_Delay_Time = rs.getLong("delayTime");
							data.add(dto);										
						}
						
						rs.close();
						
						// All rows are read and the result set closed first, because the same
						// statement later runs the delete batches.
						for (int i = 0; i < data.size(); i++)
						{
							AccountingRequestDTO dto = (AccountingRequestDTO) data.get(i);
							// The NAS type decides which DTO field receives the originate row's
							// terIPAddress.
							int nasID = SharedSecret.getInstance().getNASTypeID(dto.nas_IP_Address);
							String senderIP = null;
							String query = "select requestID, terIPAddress from vbStopOriginateRequest where nasIPAddress = ? and sessionID = ?";
							PreparedStatement ps = connection.prepareStatement(query);
							ps.setLong(1, IPConvert.stringToLong(dto.nas_IP_Address));
							ps.setString(2, dto.Acct_Session_Id);
							ResultSet rs2 = ps.executeQuery();
							
							// Only the first matching originate row is used. An answer row with no
							// match is left in place and retried on later passes until it ages out
							// of the six-hour window.
							if (rs2.next())
							{
								senderIP = dto.nas_IP_Address;
								dto.accountingRequestID = rs2.getLong("requestID");
								
								// NAS type 13 is NexTone, 14 is IMG
								if (nasID == 13)
								{
									dto.terminating_IP_Address = IPConvert.longToString(rs2.getLong("terIPAddress"));
								}
								else if (nasID == 14)
								{
									dto.h323_remote_address = IPConvert.longToString(rs2.getLong("terIPAddress"));
								}								
							}
							
							rs2.close();
							ps.close();
							
							if (senderIP != null)
							{
								dto.uniqueCheckingStr = dto.nas_IP_Address + dto.Called_Station_Id_In + dto.User_Name + dto.h323_disconnect_time;
								AccountingDAO accountingDAO = AccountingDAO.getInstance();
								
								// A disconnect time equal to or earlier than the connect time
								// counts as a failed call.
								if (dto.h323_disconnect_time > dto.h323_connect_time)
								{
									accountingDAO.insertSuccessfulStopAccountingRequest(dto, senderIP);
								}
								else
								{
									accountingDAO.insertFailedStopAccountingRequest(dto, senderIP);
								}
								
								// Besides the matched pair, both deletes also purge any row whose
								// connectTime is over 24 hours (86,400,000 ms) old.
								String deleteAnswer = "delete from vbStopAnswerRequest where requestID = " + dto.routeID + " or connectTime <" + (System.currentTimeMillis() - 1000 * 60 * 60 * 24);
								String deleteOriginate = "delete from vbStopOriginateRequest where requestID = " + dto.accountingRequestID + " or connectTime <" + (System.currentTimeMillis() - 1000 * 60 * 60 * 24);
								stmt.addBatch(deleteAnswer);
								stmt.addBatch(deleteOriginate);
								stmt.executeBatch();
							}
						}
					}
					catch (Exception ex)
					{
						// A failure abandons the rest of this pass. Records not yet deleted are
						// picked up again on the next pass.
						logger.error("Error processing NexTone/IMG stop records", ex);
						
					}
					finally
					{
						// Close errors are ignored so that the connection is still returned to the
						// pool below.
						if (stmt != null)
						{
							try
							{
								stmt.close();
							}
							catch (Exception ex)
							{
								
							}
						}
						
						if (connection != null)
						{
							try
							{
								DatabaseManager.getInstance().freeConnection(connection);
							}
							catch (Exception ex)
							{
								
							}
						}
					}
					
					// Passes are spaced 250 ms apart.
					Thread.sleep(250);
				}
			}
			catch (Exception ex)
			{
				logger.fatal("Error in NexTone/IMG Thread", ex);
			}
		}
	}	
}
