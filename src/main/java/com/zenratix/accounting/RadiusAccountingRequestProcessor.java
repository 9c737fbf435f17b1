/*
 * Decodes one RADIUS accounting request from a UDP datagram into an AccountingRequestDTO, records
 * the call according to its status type and the sender's NAS type, and builds the
 * Accounting-Response datagram to send back. processAccountingRequest walks the header and
 * attributes, may return early without recording, re-bases times in modifyTimes, hands the DTO to
 * VendorSpecificAccounting, and then dispatches. NAS types 13 and 14 pair answer and originate
 * legs through database tables, while other types update the ActiveCall registry and write CDRs
 * through AccountingDAO or the failed-calls queue. Each reply is a header-only packet of 20 bytes,
 * and a null return means no reply is produced.
 */
package com.zenratix.accounting;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.activecall.ActiveCall;
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusFailedCallsQueue;
import com.zenratix.utils.RadiusMessageLogger;
import com.zenratix.vendorspecific.NexToneThread;
import com.zenratix.vendorspecific.VendorSpecificAccounting;

import databasemanager.DatabaseManager;

import java.net.DatagramPacket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Keeps no per-request state in fields, so each call parses into its own locals and DTO.
 */
public class RadiusAccountingRequestProcessor
{

	/**
	 * Shared by all instances; carries debug traces and the fatal errors logged by the recording
	 * paths.
	 */
	static Logger logger = Logger.getLogger(RadiusAccountingRequestProcessor.class);
	/**
	 * Singleton DAO, used only by the stop path for NAS types other than 13 and 14.
	 */
	AccountingDAO dao = AccountingDAO.getInstance();
	
    /**
     * Reads the buffer from offset 0 of pkt.getData(), so the datagram's data must start at the
     * array's start. ip selects the NAS type through SharedSecret and is passed with the sender's
     * port to composeRadiusPacket, and sharedSecret feeds every response authenticator. Returns
     * null for a header length under 20, for status types no branch handles, or when an exception
     * is caught before the reply is built; parse errors in vendor values, such as a non-numeric
     * PDD, propagate out as exceptions.
     */
    public DatagramPacket processAccountingRequest(DatagramPacket pkt, String ip, String sharedSecret) throws Exception
	{
		// Raw packet logging happens only when configuration value 20 equals "1".
		if (RadiusConfiguration.getInstance().getConfigurationValue(20L).equals("1"))
		{
			// create log of the message
			RadiusMessageLogger.log(pkt, ip, sharedSecret);
			logger.debug("After log Packets");
		}

		// Sender's UDP port; every reply built below is addressed back to it.
		int destPort = pkt.getPort();

		// These five values are collected from the attributes but not stored on the DTO; they
		// reach the vendor hook only through the extraAttributes map, and stay null when their
		// attribute is absent.
		String normalGnugkIP = null;
		String meraH323_gw_address = null;
		String xpgk_dst_number_in = null;
		String xpgk_dst_number_out = null;
		String nextone_PortaBilling_username = null;

		// Request Variables
		byte[] buffer = pkt.getData();
		int i = 0;
		AccountingRequestDTO accDTO = new AccountingRequestDTO();

		byte Code = buffer[i++];
		accDTO.Identifier = buffer[i++];
		// Masking with 0xff keeps each byte unsigned before the two-byte big-endian join; bytes
		// 0x01 0x2C give 1 << 8 | 44 = 300.
		int Length = buffer[i++] & 0xff;
		Length = Length << 8 | buffer[i++] & 0xff;
		// The request authenticator is kept because every reply's authenticator is computed from
		// it.
		byte[] Authenticator = new byte[16];
		for (int j = 0; j < Authenticator.length; j++)
		{
			Authenticator[j] = buffer[i++];
		}
		
		// The check runs after the 20 header bytes were already read; a smaller declared length
		// returns null so no reply is sent.
		if (Length < 20) 
		{
			// invalid request
			return null;
		}

		// The loop stops at the declared length, not the buffer size, so trailing bytes in the
		// receive buffer are ignored. Each attribute starts with a type byte and a length byte,
		// and that length counts those two bytes.
		while (i < Length)
		{
			// Reading Attributes
			int Type = buffer[i++] & 0xff;
			int StartatLength = buffer[i++] & 0xff;

			// For a vendor-specific attribute the outer length byte is not used; the cursor skips
			// the 4-byte vendor id and reads one sub-attribute made of vendor type, vendor length
			// and vendor length minus 2 value bytes, so vendor length 12 gives 10 value bytes.
			if (Type == 26) // Vendor Specific
			{
				byte[] ThirthTwoBitsVendor = new byte[4];
				
				for (int j = 0; j < ThirthTwoBitsVendor.length; j++)
				{
					ThirthTwoBitsVendor[j] = buffer[i++];
				}
				
				int VSAttributeType = buffer[i++] & 0xff;
				int VSAttributeLength = buffer[i++] & 0xff;
				int VSStartatLength = VSAttributeLength;

				byte[] VSAttributesValue = new byte[VSStartatLength - 2];
				for (int j = 0; j < VSAttributesValue.length; j++)
				{
					VSAttributesValue[j] = buffer[i++];
				}
				
				// Processing Vendor Specific
				switch (VSAttributeType)
				{
				// Vendor type 1 carries name=value text; the prefix tested picks the target and
				// the text after the first '=' is kept. A later attribute with the same name
				// overwrites the earlier one.
				case 1:
					String temp = new String(VSAttributesValue);

					if (temp.startsWith("h323-ivr-out"))
					{
						logger.debug(temp);
						// The value holds a tag and a colon, e.g. h323-ivr-out=ACCESSCODE:1800
						// leaves ACCESSCODE:1800 and then Access_Number 1800; the other tag fills
						// the user name passed to the vendor hook, and any other tag is dropped.
						temp = temp.substring(temp.indexOf('=') + 1);
						logger.debug(temp);

						if (temp.startsWith("ACCESSCODE:"))
						{
							accDTO.Access_Number = temp.substring(temp.indexOf(':') + 1);
							logger.debug("accDTO.AccessNumber:" + accDTO.Access_Number);
						}
						else if (temp.startsWith("PortaBilling_UserName:"))
						{
							nextone_PortaBilling_username = temp.substring(temp.indexOf(':') + 1);
							logger.debug("Found Portabilling_username:" + nextone_PortaBilling_username );
						}
					}
					else if (temp.startsWith("h323-incoming-conf-id"))
					{
						temp = temp.substring(temp.indexOf('=') + 1);
						accDTO.h323_incoming_conf_id = temp;
					}
					else if (temp.startsWith("h323-gw-address") || temp.startsWith("remote-media-address="))
					{
						// Keeps the text between '=' and the first colon to drop a port, e.g.
						// h323-gw-address=gwhost:1720 gives gwhost; without a colon everything
						// after '=' is kept.
						int start = temp.indexOf('=');
						int end = temp.indexOf(':');
						if (end >= 0)
						{
							meraH323_gw_address = temp.substring(start + 1, end);
						}
						else
						{
							meraH323_gw_address = temp.substring(start + 1);
						}
					}
					else if (temp.startsWith("xpgk-src-codec"))
					{
						temp = temp.substring(temp.indexOf('=') + 1);
						accDTO.Src_Codec = temp;
					}
					else if (temp.startsWith("xpgk-dst-codec"))
					{
						temp = temp.substring(temp.indexOf('=') + 1);
						accDTO.Dst_Codec = temp;
					}
					else if (temp.startsWith("xpgk-pdd-time"))
					{
						temp = temp.substring(temp.indexOf('=') + 1);
						// A colon means hh:mm:ss.fraction, converted to milliseconds by the parser
						// at the end of this class; otherwise the value is taken as a plain
						// number, and non-numeric text throws NumberFormatException out of this
						// method.
						if (temp.indexOf(':') >= 0)
						{
							// PDD Format is hh:mm:sec.sec. convert it to milliseconds
							accDTO.Post_Dial_Delay = getMVTSProPDDToMilli(temp);
						}
						else
						{
							accDTO.Post_Dial_Delay = Long.parseLong(temp);
						}
					}
					else if (temp.startsWith("xpgk-dst-number-in="))
					{
						temp = temp.substring(temp.indexOf('=') + 1);
						xpgk_dst_number_in = temp;
					}
					else if (temp.startsWith("xpgk-dst-number-out="))
					{
						temp = temp.substring(temp.indexOf('=') + 1);
						xpgk_dst_number_out = temp;
					}
					else if (temp.startsWith("call-id="))
					{
						temp = temp.substring(temp.indexOf('=') + 1);
						accDTO.callID = temp;
					}
					else if (temp.startsWith("gw-rxd-cdn="))
					{
						// These two names fill the same locals as the xpgk-dst-number pair, so
						// whichever appears later in the packet wins.
						temp = temp.substring(temp.indexOf('=') + 1);
						xpgk_dst_number_in = temp;
					}
					else if (temp.startsWith("gw-final-xlated-cdn="))
					{
						temp = temp.substring(temp.indexOf('=') + 1);
						xpgk_dst_number_out = temp;
					}
					break;
				case 2:
					// Vendor type 2 is stored as raw text with no name=value split.
					accDTO.Tenor_NAS_Port = new String(VSAttributesValue);
					break;
				case 23:
					temp= new String(VSAttributesValue);
					// Same colon cut as the gateway address; vendor types 230 and 144 also write
					// h323_remote_address, so the last of them in the packet decides the value.
					if (temp.startsWith("h323-remote-address"))
					{
						int start=temp.indexOf('=');
						int end=temp.indexOf(':');
						if (end>=0)
						{
							accDTO.h323_remote_address=temp.substring(start+1,end);
						}
						else
						{
							accDTO.h323_remote_address=temp.substring(start+1);
						}				        	
					}
					break;
				case 24:
					temp = new String(VSAttributesValue);
					if (temp.startsWith("h323-conf-id"))
					{
				    	accDTO.h323_conf_id = temp.substring(temp.indexOf('=') + 1);
					}
					break;
				case 25:
					temp = new String(VSAttributesValue);
					if (temp.startsWith("h323-setup-time"))
					{
						// Times in name=value form go through getDateInMS; for NAS type 14 a bare
						// value is parsed by the other date helper instead, and for other NAS
						// types a bare value leaves the field unchanged. Types 28 and 29 follow
						// the same pattern.
						accDTO.h323_original_setup_time = AccountingAuthenticationUtil.getDateInMS(temp.substring(temp.indexOf('=') + 1));
					}
					else
					{
						if (SharedSecret.getInstance().getNASTypeID(ip) == 14)
						{
							accDTO.h323_original_setup_time = AccountingAuthenticationUtil.getDialogicIMGDateInMS(temp);
						}
					}
					break;
				case 230: 
					temp = new String(VSAttributesValue);
					accDTO.h323_remote_address = temp;

					logger.debug("Got Org Address:"+accDTO.h323_remote_address);
					break;
				case 231:
					temp = new String(VSAttributesValue);
					accDTO.terminating_IP_Address = temp;

					logger.debug("Got TerAddress:"+accDTO.terminating_IP_Address);
					break;
				
				case 26:
					temp = new String(VSAttributesValue);
					if (temp.startsWith("h323-call-origin"))
					{
						accDTO.h323_call_origin = temp.substring(temp.indexOf('=') + 1);
					}
					else
					{
						// A bare origin word from NAS type 14 is stored as is; the dispatch below
						// compares it against "originate" and "answer".
						if (SharedSecret.getInstance().getNASTypeID(ip) == 14)
						{
							accDTO.h323_call_origin = temp;
						}
					}
					break;
				case 27:
					temp = new String(VSAttributesValue);
					if (temp.startsWith("h323-call-type"))
					{
						accDTO.h323_call_type = temp.substring(temp.indexOf('=') + 1);
					}
					break;
				case 28:
					temp = new String(VSAttributesValue);
					if (temp.startsWith("h323-connect-time"))
					{
						accDTO.h323_original_connect_time = AccountingAuthenticationUtil.getDateInMS(temp.substring(temp.indexOf('=') + 1));
					}
					else
					{
						if (SharedSecret.getInstance().getNASTypeID(ip) == 14)
						{
							accDTO.h323_original_connect_time = AccountingAuthenticationUtil.getDialogicIMGDateInMS(temp);
						}
					}
					break;
				case 29:
					temp = new String(VSAttributesValue);
					if (temp.startsWith("h323-disconnect-time"))
					{
						accDTO.h323_original_disconnect_time = AccountingAuthenticationUtil.getDateInMS(temp.substring(temp.indexOf('=') + 1));
					}
					else
					{
						if (SharedSecret.getInstance().getNASTypeID(ip) == 14)
						{
							accDTO.h323_original_disconnect_time = AccountingAuthenticationUtil.getDialogicIMGDateInMS(temp);
						}
					}
					break;
				case 30:
					temp = new String(VSAttributesValue);
					if (temp.startsWith("h323-disconnect-cause"))
					{
						accDTO.h323_disconnect_cause = temp.substring(temp.indexOf('=') + 1);
					}
					else
					{
						if (SharedSecret.getInstance().getNASTypeID(ip) == 14)
						{
							// A bare cause from NAS type 14 is kept whole; the stop handling for
							// NAS types 13 and 14 later parses it as hexadecimal.
							accDTO.h323_disconnect_cause = temp;
						}
					}
					break;
				case 31:
					temp = new String(VSAttributesValue);
					if (temp.startsWith("h323-voice-quality"))
					{
						accDTO.h323_voice_quality = temp.substring(temp.indexOf('=') + 1);
					}
					break;
				case 33:
					temp = new String(VSAttributesValue);
					if (temp.startsWith("h323-gw-id"))
					{
						accDTO.h323_gw_id = temp.substring(temp.indexOf('=') + 1);
					}
					break;
				case 144: // remote address between the first and the last colon
					String tt = new String(VSAttributesValue);
					// Requires at least one character between the first and last colon, e.g.
					// a:b:c:d gives b:c, while a:b or a::b leaves the address unchanged.
					int firstIndex = tt.indexOf(':');
					int lastIndex = tt.lastIndexOf(':');
					
					if (firstIndex != -1 && lastIndex != -1 && (firstIndex + 1) < lastIndex)
					{
						accDTO.h323_remote_address = tt.substring(firstIndex + 1, lastIndex);
					}
					
					break;
				default:
					break;
				}
			}
			else // regular (NON Vendor Specific) RADIUS Attribute
			{
				// Value length is the attribute length minus the two header bytes, e.g. length 6
				// gives 4 value bytes; types not listed in the switch are still consumed and then
				// ignored.
				int NONVSAttributeLength = StartatLength;
				byte[] NONVSAttributeValue = new byte[NONVSAttributeLength - 2];
				
				for (int j = 0; j < NONVSAttributeValue.length; j++)
				{
					NONVSAttributeValue[j] = buffer[i++];
				}
				
				//Processing NON Vendor Specific
				switch (Type)
				{
				case 1:
					accDTO.User_Name = new String(NONVSAttributeValue);
					break;
				case 4:
					accDTO.terminating_IP_Address = AccountingAuthenticationUtil.convertToIPAddress(NONVSAttributeValue);
					break;
				case 6:
					accDTO.Service_Type = new String(NONVSAttributeValue);
					break;
				case 8:
					// Converted to address text but only forwarded to the vendor hook under the
					// NORMAL_EIGHT key.
					normalGnugkIP = AccountingAuthenticationUtil.convertToIPAddress(NONVSAttributeValue);
					break;
				case 30:
					// Both called-station fields start with the same number; the xpgk-dst-number
					// values are not applied here and only reach the vendor hook.
					accDTO.Called_Station_Id_In = accDTO.Called_Station_Id_Out = new String(NONVSAttributeValue);
					break;
				case 31:
					accDTO.Calling_Station_Id = new String(NONVSAttributeValue);
					break;
				case 40:
					// The status type drives the dispatch below: 1 start, 2 stop, 3 interim
					// update, 7 accounting on, 8 accounting off.
					accDTO.Acct_Status_Type = (int)AccountingAuthenticationUtil.convertToInt(NONVSAttributeValue);
					break;
				case 41:
					accDTO.Acct_Delay_Time = AccountingAuthenticationUtil.convertToInt(NONVSAttributeValue);
					break;
				case 42:
					accDTO.routeID = AccountingAuthenticationUtil.convertToInt(NONVSAttributeValue);
					break;
				case 44:
					accDTO.Acct_Session_Id = new String(NONVSAttributeValue);
					break;
				case 46:
					accDTO.Acct_Session_Time = AccountingAuthenticationUtil.convertToInt(NONVSAttributeValue);
					break;
				case 61:
					accDTO.NAS_Port_Type = new String(NONVSAttributeValue);
					break;
				}
			}
		}

		// Till here Request is processed.
		// Now compose the response packet.

		logger.debug("Request is from MVTS:" + (SharedSecret.getInstance().getNASTypeID(ip) == 6));
		logger.debug("H323-call-origin:"+ accDTO.h323_call_origin+":");
		// NAS types 6 and 12 can drop one call leg: configuration value 22 of "1" skips packets
		// whose origin is originate, "2" skips answer, and any other value or a missing origin
		// lets the packet through.
		int radiusType = SharedSecret.getInstance().getNASTypeID(ip); 
		if (radiusType == 6 ||  radiusType ==  12)
		{
			String value = RadiusConfiguration.getInstance().getConfigurationValue(22L);
			logger.debug("Value of mvts pro skip h323-call-origin configuration:" + value + ":");
			if (value != null 
					&& accDTO.h323_call_origin != null 
					&& (value.equals("1") && accDTO.h323_call_origin.equals("originate")
						|| ((value.equals("2")) && accDTO.h323_call_origin.equals("answer"))))
			{
				logger.debug("Skipping the processing of this packet with Radius Configuration Value:" + value +": and h323_call_origine:"+accDTO.h323_call_origin+":");
				// Skipped packets are still acknowledged but nothing is recorded; 20 is the
				// header-only length, 1 + 1 + 2 + 16 bytes, matching the empty attribute array.
				byte[] VSAttributes = new byte[0];
				// 5 = Accounting-Response
				byte[] response_Authenticator = AccountingAuthenticationUtil.getResponseAuthenticator((byte) 5, accDTO.Identifier,
						20, Authenticator, VSAttributes, sharedSecret.getBytes());

				DatagramPacket pkt1 = AccountingAuthenticationUtil.composeRadiusPacket(destPort, ip,
						(byte) 5, accDTO.Identifier,
						(short)20, response_Authenticator, null);
				
				return pkt1;
			}
		}
		
		// Times are re-based before the vendor hook runs, so the hook and every recording path see
		// the derived setup, connect and disconnect times.
		modifyTimes(accDTO);
		
		// Raw map keyed by fixed strings; any of its values may be null.
		HashMap extraAttributes = new HashMap();
		extraAttributes.put("NORMAL_EIGHT", normalGnugkIP);
		extraAttributes.put("VENDOR_SPECIFIC_H323_GW_ADDRESS", meraH323_gw_address);
		extraAttributes.put("XPGK_DST_NUMBER_IN", xpgk_dst_number_in) ;
		extraAttributes.put("XPGK_DST_NUMBER_OUT", xpgk_dst_number_out);
		extraAttributes.put("PortaBilling_UserName", nextone_PortaBilling_username);
		
		VendorSpecificAccounting.doModification(accDTO, ip, extraAttributes);

		// The flag is checked only after the vendor hook; when set, nothing is recorded but the
		// sender still gets the usual header-only reply.
		if (accDTO.doNotRecordThisDTO == true)
		{
			/* Dont record this packet */
			byte[] VSAttributes = new byte[0];
			byte[] response_Authenticator = AccountingAuthenticationUtil.getResponseAuthenticator((byte) 5, accDTO.Identifier,
					20, Authenticator, VSAttributes, sharedSecret.getBytes());

			DatagramPacket pkt1 = AccountingAuthenticationUtil.composeRadiusPacket(destPort, ip,
					(byte) 5, accDTO.Identifier,
					(short)20, response_Authenticator, null);
			
			return pkt1;
		}
		// Stays null for status types with no case and when an exception reaches an outer catch
		// before a reply is built.
		DatagramPacket pkt1 = null; 
		int nasTypeID = SharedSecret.getInstance().getNASTypeID(ip);

		/*
		 * Code for NexTone/IMG
		 */
		if (nasTypeID == 13 || nasTypeID == 14)
		{
			NexToneThread.getInstance();
			try
			{
				// The code treats each call as two legs, answer and originate, sharing an
				// Acct_Session_Id, and joins them through the vbStartAnswerRequest table. A null
				// h323_call_origin makes the equals calls throw, which the outer catch logs, and
				// the method then returns null.
				switch (accDTO.Acct_Status_Type)
				{
					case 1:		// Start Accounting Request
						logger.debug("Accounting Start request for NexTone/IMG.");
						// Answer-leg start stores the origin address, converted to a long by
						// IPConvert, with the session id and setup time so the originate leg's
						// start can look it up.
						if (accDTO.h323_call_origin.equals("answer"))
						{
							String sql = "insert into vbStartAnswerRequest (requestID, orgIPAddress, nasIPAddress, userName, callingStationID, calledStationIDIn, calledStationIDOut, sessionID,setupTime) values(?,?,?,?,?,?,?,?,?)";
							Connection con = null;
							PreparedStatement stmt = null;
							try
							{
								con = DatabaseManager.getInstance().getConnection();
								stmt = con.prepareStatement(sql);
								// Row ids come from the manager's sequence named after the table.
								stmt.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbStartAnswerRequest"));
								stmt.setLong(2, IPConvert.stringToLong(accDTO.h323_remote_address));
								stmt.setLong(3, IPConvert.stringToLong(ip));
								stmt.setString(4, accDTO.User_Name);
								stmt.setString(5, accDTO.Calling_Station_Id);
								stmt.setString(6, accDTO.Called_Station_Id_In);
								stmt.setString(7, accDTO.Called_Station_Id_Out);
								stmt.setString(8, accDTO.Acct_Session_Id);
								stmt.setLong(9, accDTO.h323_setup_time);
								
								stmt.execute();
							}
							catch (Exception ex)
							{
								logger.fatal("Error while inserting in vbStopOriginateRequest", ex);
							}
							finally
							{
								// Each close sits in its own try so a failing statement close
								// still returns the connection to DatabaseManager.
								try { stmt.close(); } catch  (Throwable th) {}
								try { if (con != null) DatabaseManager.getInstance().freeConnection(con); } catch  (Throwable th) {}
							}
						}
						else if (accDTO.h323_call_origin.equals("originate"))
						{
							// Originate-leg start copies its own remote address into the
							// terminating address, then replaces the remote address with the
							// origin stored by the answer leg; with no answer row the remote
							// address keeps the originate value, and with several rows the last
							// one read wins.
							accDTO.terminating_IP_Address = accDTO.h323_remote_address;
							String sql = "select orgIPAddress,userName,calledStationIDIn from vbStartAnswerRequest where sessionID= ?";
							Connection con = null;
							ResultSet rs = null;
							PreparedStatement stmt1 = null;
							try
							{
								con = DatabaseManager.getInstance().getConnection();
								stmt1 = con.prepareStatement(sql);
								stmt1.setString(1, accDTO.Acct_Session_Id);
								rs = stmt1.executeQuery();
								while (rs.next()) 
								{
									accDTO.h323_remote_address = IPConvert.longToString(rs.getLong("orgIPAddress"));
								}

								rs.close();
								stmt1.close();
								// Deletes the matched session's rows plus any row whose setupTime
								// is at least 3,600,000 ms before this setup time, e.g. setup
								// 10,000,000 removes rows at or below 6,400,000; this purge runs
								// only on originate starts.
								sql = "delete from vbStartAnswerRequest where  sessionID=? or setupTime <=?";
								stmt1 = con.prepareStatement(sql);
								stmt1.setString(1, accDTO.Acct_Session_Id);
								stmt1.setLong(2, accDTO.h323_setup_time - 3600000);
								stmt1.execute();
							}
							catch (Exception ex)
							{
								logger.fatal("Error while deleting in vbStartAnswerRequest", ex);
							}
							finally
							{
								try { if (rs != null) rs.close(); if (stmt1 != null) stmt1.close(); } catch (Throwable th) {}
								try { if (con != null) DatabaseManager.getInstance().freeConnection(con); } catch  (Throwable th) {}
							}
						
							// Only the originate leg is registered as an active call here; it runs
							// after the database block, so a database failure there does not stop
							// the registration.
							ActiveCall activeCall = ActiveCall.getInstance();
							activeCall.addActiveCall(accDTO, ip);
						}
					
						// Start requests are acknowledged whatever the call origin and whether or
						// not the database work succeeded.
						byte[] VSAttributesAnsStart = new byte[0];
						byte[] response_Authenticator_AnsStart = AccountingAuthenticationUtil.getResponseAuthenticator((byte) 5, accDTO.Identifier,
									20, Authenticator, VSAttributesAnsStart, sharedSecret.getBytes());
						pkt1 = AccountingAuthenticationUtil.composeRadiusPacket(destPort, ip,
									(byte) 5, 
									accDTO.Identifier, 
									(short)20, response_Authenticator_AnsStart, null);
						break;
					case 2:		// Stop Accounting Request
						logger.debug("Accounting Stop request for NexTone/IMG.");
						// Originate-leg stop writes a row with the NAS as first address and the
						// remote address as the terminating one; access number and both codecs are
						// written as null.
						if (accDTO.h323_call_origin.equals("originate"))
						{
							String sql = "insert into vbStopOriginateRequest (requestID, nasIPAddress, terIPAddress, userName, callingStationID, calledStationIDIn, calledStationIDOut, accessNumber, setupTime, connectTime, disconnectTime, sessionTime, sessionID, orgCodec, terCodec, disconnectCauseCode, delayTime) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
							Connection con = null;
							PreparedStatement stmt = null;
							try
							{
								con = DatabaseManager.getInstance().getConnection();
								stmt = con.prepareStatement(sql);
								stmt.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbStopOriginateRequest"));
								stmt.setLong(2, IPConvert.stringToLong(ip));
								stmt.setLong(3, IPConvert.stringToLong(accDTO.h323_remote_address));
								stmt.setString(4, accDTO.User_Name);
								stmt.setString(5, accDTO.Calling_Station_Id);
								stmt.setString(6, accDTO.Called_Station_Id_In);
								stmt.setString(7, accDTO.Called_Station_Id_Out);
								stmt.setString(8, null);
								stmt.setLong(9, accDTO.h323_setup_time);
								stmt.setLong(10, accDTO.h323_connect_time);
								stmt.setLong(11, accDTO.h323_disconnect_time);
								stmt.setLong(12, accDTO.Acct_Session_Time);
								stmt.setString(13, accDTO.Acct_Session_Id);
								stmt.setString(14, null);
								stmt.setString(15, null);
								// The disconnect cause is read as hexadecimal, e.g. "10" becomes
								// 16, and a missing cause becomes -1; non-hex text throws into the
								// catch below, so the row is skipped while the reply is still
								// sent.
								int h323DicsConnectCauseNumber = -1;
								if (accDTO.h323_disconnect_cause != null)
								{
									h323DicsConnectCauseNumber = Integer.parseInt(accDTO.h323_disconnect_cause, 16);
								}
								stmt.setInt(16, h323DicsConnectCauseNumber);
								stmt.setLong(17, accDTO.Acct_Delay_Time);
	
								stmt.execute();
							}
							catch (Exception ex)
							{
								logger.fatal("Error while inserting in vbStopOriginateRequest", ex);
							}
							finally
							{
								try { stmt.close(); } catch  (Throwable th) {}
								try { if (con != null) DatabaseManager.getInstance().freeConnection(con); } catch  (Throwable th) {}
							}
						}
						else if (accDTO.h323_call_origin.equals("answer"))
						{
							// Answer-leg stop removes the active call first, then writes the
							// answer-side row with the remote address as the origin address.
							logger.debug("Removing active call for session ID:" + accDTO.Acct_Session_Id);
							ActiveCall activeCall2 = ActiveCall.getInstance();
							activeCall2.removeActiveCall(accDTO, ip);
					
							String sql = "insert into vbStopAnswerRequest (requestID, orgIPAddress, nasIPAddress, userName, callingStationID, calledStationIDIn, calledStationIDOut, accessNumber, setupTime, connectTime, disconnectTime, sessionTime, sessionID, orgCodec, terCodec, disconnectCauseCode, delayTime) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
							Connection con = null;
							PreparedStatement stmt = null;
							try
							{
								con = DatabaseManager.getInstance().getConnection();
								stmt = con.prepareStatement(sql);
								stmt.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbStopAnswerRequest"));
								stmt.setLong(2, IPConvert.stringToLong(accDTO.h323_remote_address));
								stmt.setLong(3, IPConvert.stringToLong(ip));
								stmt.setString(4, accDTO.User_Name);
								stmt.setString(5, accDTO.Calling_Station_Id);
								stmt.setString(6, accDTO.Called_Station_Id_In);
								stmt.setString(7, accDTO.Called_Station_Id_Out);
								stmt.setString(8, null);
								stmt.setLong(9, accDTO.h323_setup_time);
								stmt.setLong(10, accDTO.h323_connect_time);
								stmt.setLong(11, accDTO.h323_disconnect_time);
								stmt.setLong(12, accDTO.Acct_Session_Time);
								stmt.setString(13, accDTO.Acct_Session_Id);
								stmt.setString(14, null);
								stmt.setString(15, null);
								int h323DicsConnectCauseNumber = -1;
								if (accDTO.h323_disconnect_cause != null)
								{
									h323DicsConnectCauseNumber = Integer.parseInt(accDTO.h323_disconnect_cause, 16);
								}
								stmt.setInt(16, h323DicsConnectCauseNumber);
								stmt.setLong(17, accDTO.Acct_Delay_Time);
								
								stmt.execute();
							}
							catch (Exception ex)
							{
								logger.fatal("Error while inserting in vbStopOriginateRequest", ex);
							}
							finally
							{
								try { stmt.close(); } catch  (Throwable th) {}
								try { if (con != null) DatabaseManager.getInstance().freeConnection(con); } catch  (Throwable th) {}
							}
						}
						else
						{
							// Unknown origins are only logged, yet the stop is still acknowledged
							// below.
							logger.debug("Unknown h323_call_origin:" + accDTO.h323_call_origin);
						}
					
						byte[] VSAttributesStop = new byte[0];
						byte[] response_Authenticator = AccountingAuthenticationUtil.getResponseAuthenticator((byte) 5, 
										accDTO.Identifier,20, Authenticator, VSAttributesStop, sharedSecret.getBytes());

						pkt1 = AccountingAuthenticationUtil.composeRadiusPacket(destPort, ip,
										(byte) 5, accDTO.Identifier,
										(short)20, response_Authenticator, null);
							break;
					default:
						// No reply is built for other status types, so the method returns null.
						logger.debug("Unknown Acct_Status_Type for NexTone/IMG:" + accDTO.Acct_Status_Type);
						break;					
				}
			}
			catch (Exception ex)
			{
				logger.fatal("Error in Radius Accounting Request Processor for NexTone/IMG", ex);
			}
		}
		else	/* Other than NexTone*/
		{
	
			try
			{
				switch (accDTO.Acct_Status_Type)
				{
					case 1:		// Start Accounting Request
						logger.debug("Accounting Start request.");
						// Other NAS types register the call on start and acknowledge it; no
						// database row is written.
						ActiveCall activeCall = ActiveCall.getInstance();
						activeCall.addActiveCall(accDTO, ip);
						
						byte[] VSAttributesAnsStart = new byte[0];
						byte[] response_Authenticator_AnsStart = AccountingAuthenticationUtil.getResponseAuthenticator((byte) 5, 
											accDTO.Identifier, 20, Authenticator, VSAttributesAnsStart, 
											sharedSecret.getBytes());

						pkt1 = AccountingAuthenticationUtil.composeRadiusPacket(destPort, ip,
									(byte) 5, 
									accDTO.Identifier, 
									(short)20, response_Authenticator_AnsStart, null);
						break;
					case 2:		// Stop Accounting Request
						logger.debug("Accounting Stop request.");
						// Without a remote address the record goes to the port-based CDR path and
						// the active call is left in place; otherwise it is removed after
						// recording.
						if (accDTO.h323_remote_address== null || accDTO.h323_remote_address.length() == 0)
						{
							// call insertActualCDR for port based CDR
							logger.debug("Going to insert in portbasedCDR. h323_remote_address:"+ accDTO.h323_remote_address);
							dao.insertPortBasedCDR(accDTO);
						}
						else
						{
							// A disconnect strictly after connect counts as a completed call;
							// equal times, which modifyTimes produces when connect was absent or
							// later than disconnect, send the DTO with its NAS address to the
							// failed-calls queue instead.
							if (accDTO.h323_disconnect_time > accDTO.h323_connect_time)
							{
								dao.insertSuccessfulStopAccountingRequest(accDTO, ip);
							}
							else
							{
								accDTO.nas_IP_Address = ip;
								RadiusFailedCallsQueue.getInstance().push(accDTO);
							}
							
							ActiveCall activeCall2 = ActiveCall.getInstance();
							activeCall2.removeActiveCall(accDTO, ip);
						}
						
						byte[] VSAttributesStop = new byte[0];
						byte[] response_Authenticator_Stop = AccountingAuthenticationUtil.getResponseAuthenticator((byte) 5, 
									accDTO.Identifier,20, Authenticator, VSAttributesStop, 
									sharedSecret.getBytes());

						pkt1 = AccountingAuthenticationUtil.composeRadiusPacket(destPort, ip,
									(byte) 5, 
									accDTO.Identifier,
									(short)20, response_Authenticator_Stop, null);
						break;
					case 3:		// Interim-Update Accounting Request
						logger.debug("Accounting Interim-Update request.");
						ActiveCall activeCall1 = ActiveCall.getInstance();
						// Interim updates refresh the stored active call; nothing is written
						// through the DAO.
						activeCall1.updateActiveCall(accDTO);
						
						byte[] VSAttributesInterim = new byte[0];
						byte[] response_Authenticator_Interim = AccountingAuthenticationUtil.getResponseAuthenticator((byte) 5, 
													accDTO.Identifier, 20, Authenticator, VSAttributesInterim,
													sharedSecret.getBytes());
						pkt1 = AccountingAuthenticationUtil.composeRadiusPacket(destPort, ip,
									(byte) 5, 
									accDTO.Identifier,
									(short)20, response_Authenticator_Interim, null);
						break;
					case 7:		// Accounting ON accounting request
						logger.debug("Accounting ON accounting request.");

						// Accounting on and off are only acknowledged; no call state changes.
						byte[] VSAttributesON = new byte[0];
						byte[] response_Authenticator = AccountingAuthenticationUtil.getResponseAuthenticator((byte) 5, 
														accDTO.Identifier, 20, Authenticator, VSAttributesON, 
														sharedSecret.getBytes());

						pkt1 = AccountingAuthenticationUtil.composeRadiusPacket(destPort, ip,
										(byte) 5, 
										accDTO.Identifier,
										(short)20, response_Authenticator, null);
						break;
					case 8:		// Accounting OFF accounting request
						logger.debug("Accounting Off accounting request.");

						byte[] VSAttributesOFF = new byte[0];
						byte[] response_Authenticator1 = AccountingAuthenticationUtil.getResponseAuthenticator((byte) 5, 
																accDTO.Identifier, 20, Authenticator, VSAttributesOFF, 
																sharedSecret.getBytes());

						pkt1 = AccountingAuthenticationUtil.composeRadiusPacket(destPort, ip,
															  (byte) 5, 
											      accDTO.Identifier,
											      (short)20, response_Authenticator1, null);

						break;
					default:
						// Unhandled status types get no reply; pkt1 stays null.
						logger.debug("Unknown Acct_Status_Type:" + accDTO.Acct_Status_Type);
						break;					
				}
			}
			catch (Exception ex)
			{
				// Exceptions from the DAO, the queue or ActiveCall land here; if one occurs before
				// pkt1 is assigned, the request is not acknowledged.
				logger.fatal("Error in Radius Accounting Request Processor", ex);
			}
		}
		return pkt1;
	}
    
	/**
	 * Re-bases the reported times onto this server's clock. The shift is now minus the original
	 * disconnect minus 1000 times Acct_Delay_Time, in milliseconds, and is added to all three
	 * times, so their gaps are kept and disconnect lands at now minus the delay. Example: now
	 * 200,000, disconnect 100,000, setup 40,000, connect 50,000 and delay 2 give a shift of 98,000
	 * and times 198,000, 138,000 and 148,000. A value of -1 marks an absent time.
	 */
	private void modifyTimes(AccountingRequestDTO accDTO)
	{
		long now = System.currentTimeMillis();
		// With no disconnect there is no reference point, so the shift is 0 and any reported setup
		// or connect time is kept unchanged.
		long timeElapsedInSec = (accDTO.h323_original_disconnect_time == -1) ? 0 : now - accDTO.h323_original_disconnect_time - 1000 * accDTO.Acct_Delay_Time;
		
		if (accDTO.h323_original_disconnect_time == -1)
		{
			accDTO.h323_disconnect_time = System.currentTimeMillis();
		}
		else
		{
			accDTO.h323_disconnect_time = accDTO.h323_original_disconnect_time + timeElapsedInSec;
		}
		
		if (accDTO.h323_original_setup_time == -1)
		{
			// An absent setup time copies the derived disconnect time; the connect time below is
			// handled the same way.
			accDTO.h323_setup_time = accDTO.h323_disconnect_time;
		}
		else
		{
			accDTO.h323_setup_time = accDTO.h323_original_setup_time + timeElapsedInSec;
		}
		
		if (accDTO.h323_original_connect_time == -1)
		{
			accDTO.h323_connect_time = accDTO.h323_disconnect_time;
		}
		else
		{
			accDTO.h323_connect_time = accDTO.h323_original_connect_time + timeElapsedInSec;
		}
		
		// connect time must not be later than disconnect time
		if (accDTO.h323_connect_time > accDTO.h323_disconnect_time)
		{
			// Clamping makes connect equal to disconnect, which the stop branch then treats as a
			// failed call.
			accDTO.h323_connect_time = accDTO.h323_disconnect_time;
		}
	}
	
	/**
	 * Parses hh:mm:ss.fraction into milliseconds: digits before the first colon are hours, digits
	 * before the second are minutes, and the rest is parsed as a double of seconds. Example:
	 * "01:02:03.5" gives (3600 + 120 + 3.5) * 1000 = 3,723,500. The final cast drops any fraction
	 * of a millisecond.
	 */
	private static long getMVTSProPDDToMilli(String time)
	{
		int h =0;
		int m = 0;
		double s = 0;
		
		int i=0;
		while(time.length()>i && time.charAt(i) != ':')
		{
			// Builds the number one character at a time, so each character before the colon must
			// be an ASCII digit.
			h = h * 10 + time.charAt(i) - '0';
			i++;
		}
		// Steps past the colon; if the string already ended, the index only moves beyond its
		// length and the later length checks stop further reads.
		i++;

		while(time.length()>i && time.charAt(i) != ':')
		{
			m = m * 10 + time.charAt(i) - '0';
			i++;
		}
		i++;
		
		// Seconds are optional: "1:2" leaves s at 0 and yields 3,720,000.
		if (time.length() > i)
		{
			s = Double.parseDouble(time.substring(i));
		}

		return (long)((h*60.0*60.0 + m*60 + s ) * 1000.);
	}
}
