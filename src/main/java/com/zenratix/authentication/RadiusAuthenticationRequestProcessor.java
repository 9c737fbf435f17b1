/*
 * Parses a RADIUS request datagram into an AccountingRequestDTO plus a map of extra string values,
 * then builds the reply packet. The header and each attribute are read in order with one running
 * index into the packet bytes. Standard attributes fill DTO fields, and vendor-specific ones are
 * matched by sub-type and by the text before '='. The DTO and map go first to doModification and
 * then to getAuthenticationAuthorizationResponse. The returned attribute bytes and code are signed
 * with the request authenticator and the shared secret into the returned packet.
 */
package com.zenratix.authentication;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusMessageLogger;
import com.zenratix.vendorspecific.VendorSpecificAuthenticationAndAuthorization;

import java.net.DatagramPacket;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class RadiusAuthenticationRequestProcessor
{
	static Logger logger = Logger.getLogger(RadiusAuthenticationRequestProcessor.class);
	
	 /**
	  * Returns null when the declared length is under 20, otherwise a reply addressed to senderIP.
	  * Parse errors are thrown to the caller, for example a short attribute, a read past the
	  * buffer or a non-numeric number.
	  */
	 public DatagramPacket processAuthenticationRequest(DatagramPacket requestPacket, String senderIP, String sharedSecret)
	 throws Exception
	 {
		 /** if reqyest debugging for message logging is on */
	        if(RadiusConfiguration.getInstance().getConfigurationValue(20L).equals("1"))
	        {
	            RadiusMessageLogger.log(requestPacket, senderIP, sharedSecret);
	        }

		 
		int port = requestPacket.getPort();
		// These locals collect values that have no DTO field; each stays null unless its attribute
		// appears, and all of them are put into extraAttributes after parsing.
		String quintumAX_h323_ivr_out_ACCESSCODE = null;
		String gnugkEight = null;
		String meraH323_gw_address = null;
		String xpgk_dst_number_in = null;
		String xpgk_dst_number_out = null;
		String xpgk_request_type = null;
		String ser_normal_207_sip = null;
		String nextone_PortaBilling_username=null;

		// data is the whole receive buffer, so reads are bounded by the declared Length rather
		// than by the array size; datai is the single cursor shared by header and attribute
		// parsing.
		byte[] data = requestPacket.getData();
		int datai = 0;
		AccountingRequestDTO accDTO = new AccountingRequestDTO();
		//Extract Header	
		byte Code = data[datai++]; 
		accDTO.Identifier = data[datai++]; 		
		// The two length bytes are big-endian and masked to avoid sign extension: bytes 0x00 and
		// 0x26 give 0 << 8 | 38 = 38. A length below 20 cannot hold the fixed header, so no reply
		// is made.
		int Length =  data[datai++] & 0xff;
		Length = Length << 8 | (data[datai++] & 0xff); 
		if(Length < 20) return null;		 
		// The 16 request authenticator bytes are kept because the response authenticator is
		// computed from them.
		byte Authenticator[] = new byte[16];
		
		for(int i=0; i<Authenticator.length; i++)
		{ 
			Authenticator[i] = data[datai++]; 
		}	
		
		// Each pass consumes one attribute: a type byte, a length byte that counts both of these
		// bytes, then length minus 2 value bytes. A length byte under 2 gives a negative array
		// size and throws.
		while (datai < Length)
		{
	      byte Attribute_Value[];
	      byte vendorID[] = new byte[4];
	      int Attribute_Type, Attribute_Value_Length;
	      
	      Attribute_Type = data[datai++] & 0xff;
	      Attribute_Value_Length = data[datai++] & 0xff;
		  // Vendor Specific Attribute
			  if(Attribute_Type == 26) 
			  {
					// Vendor-specific attribute: a 4-byte vendor ID followed by one sub-attribute
					// with its own type and length. The outer length read above is not used here,
					// so the cursor moves past 4 vendor ID bytes plus the sub-length.
					for (int m=0; m<vendorID.length; m++) 
					{ 
						vendorID[m] = data[datai++];
					}

					int Vendor_Attribute_Type = data[datai++] & 0xff;
					int Vendor_Attribute_Length = (data[datai++] & 0xff);

					// The sub-length also counts its own type and length bytes, so 2 is
					// subtracted: a sub-length of 30 gives 28 value bytes.
					Attribute_Value = new byte[ Vendor_Attribute_Length - 2];
					for(int iii=0; iii<Attribute_Value.length; iii++)
					{
						Attribute_Value[iii] = data[datai++];					
					}

					// The vendor ID is not checked; the sub-type alone chooses how the value is
					// used.
					switch(Vendor_Attribute_Type) // VSA Attribute Type
					{
						case 1:
							{
								String Attribute_Value_Str = new String(Attribute_Value);
								// h323-ivr-out=ACCESSCODE:1234	
								if (Attribute_Value_Str.startsWith("h323-ivr-out"))
								{
									logger.debug(Attribute_Value_Str);
									// Only the text after '=' is kept:
									// h323-ivr-out=ACCESSCODE:1234 leaves ACCESSCODE:1234, and the
									// ':' split below yields 1234, which is stored both in
									// Access_Number and under the access-code map key.
									Attribute_Value_Str = Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1);
									logger.debug(Attribute_Value_Str);
									if (Attribute_Value_Str.startsWith("ACCESSCODE:") )
									{
										accDTO.Access_Number = Attribute_Value_Str.substring(Attribute_Value_Str.indexOf(':')+1);
										quintumAX_h323_ivr_out_ACCESSCODE = accDTO.Access_Number;	
										logger.debug("accDTO.AccessNumber:" + accDTO.Access_Number);
									}
									else if(Attribute_Value_Str.startsWith("PortaBilling_UserName:"))
									{
										nextone_PortaBilling_username=Attribute_Value_Str.substring(Attribute_Value_Str.indexOf(':')+1);
										logger.debug("Found Portabilling_username:" + nextone_PortaBilling_username);
									}
								}
								else if(Attribute_Value_Str.startsWith("h323-incoming-conf-id"))
								{
									// indexOf returns -1 when '=' is missing, so substring(0)
									// keeps the whole text; each branch in this case relies on
									// this.
									Attribute_Value_Str = Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1);
									accDTO.h323_incoming_conf_id = Attribute_Value_Str;
								}
								else if(Attribute_Value_Str.startsWith("h323-gw-address"))
								{
									Attribute_Value_Str = Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1);
									meraH323_gw_address = Attribute_Value_Str;
								}
								else if (Attribute_Value_Str.startsWith("xpgk-src-codec"))
								{
									Attribute_Value_Str = Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1);
									accDTO.Src_Codec = Attribute_Value_Str;
								}
								else if (Attribute_Value_Str.startsWith("xpgk-dst-codec"))
								{
									Attribute_Value_Str = Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1);
									accDTO.Dst_Codec = Attribute_Value_Str;
								}
								else if (Attribute_Value_Str.startsWith("xpgk-pdd-time"))
								{
									Attribute_Value_Str = Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1);
									// A non-numeric value throws NumberFormatException out of this
									// method, and no reply is built for the packet.
									accDTO.Post_Dial_Delay = Long.parseLong(Attribute_Value_Str);
								}
								else if (Attribute_Value_Str.startsWith("xpgk-request-type"))
								{
									xpgk_request_type = Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1);
								}
								else if (Attribute_Value_Str.startsWith("xpgk-source-addr="))
								{
									Attribute_Value_Str = Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1);
									// Only the part before the first ':' is kept, so host:port
									// text becomes host. This branch and h323-gw-address both
									// write meraH323_gw_address, so the one later in the packet
									// wins.
									int colonIndex = Attribute_Value_Str.indexOf(":");
									if(colonIndex>=0)
										Attribute_Value_Str = Attribute_Value_Str.substring(0, colonIndex);
									meraH323_gw_address = Attribute_Value_Str;
								}
								else if(Attribute_Value_Str.startsWith("xpgk-dst-number-in="))
								{
									Attribute_Value_Str = Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1);
									xpgk_dst_number_in = Attribute_Value_Str;
								}
								else if(Attribute_Value_Str.startsWith("xpgk-dst-number-out="))
								{
									Attribute_Value_Str = Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1);
									xpgk_dst_number_out = Attribute_Value_Str;
								}
							}//case
							break;

						case 2:
							{
								// Sub-type 2 is stored as raw text, with no name=value split.
								accDTO.Tenor_NAS_Port = new String(Attribute_Value);
							}
							break;						

						case 23: 
							{
								String Attribute_Value_Str = new String(Attribute_Value);
								logger.debug("attribute value at 23 is:" + Attribute_Value_Str);

								// For these sub-types, the value is stored only when its text
								// starts with the expected name; otherwise the attribute is
								// consumed and ignored.
								if (Attribute_Value_Str.startsWith("h323-remote-address"))
								{
									accDTO.h323_remote_address = Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1);
								}
							}
							break;
							
						case 24: 
							{
								String Attribute_Value_Str = new String(Attribute_Value);
								
								if (Attribute_Value_Str.startsWith("h323-conf-id"))
								{
									accDTO.h323_conf_id = Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1);
								}
							}
							break;
							
						case 25: 
							{
								String Attribute_Value_Str = new String(Attribute_Value);
								
								if (Attribute_Value_Str.startsWith("h323-setup-time"))
								{
									// The text after '=' is turned into milliseconds by
									// getDateInMS.
									accDTO.h323_original_setup_time = AccountingAuthenticationUtil.getDateInMS(Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1));
								}
							}
							break;
							
						case 26: 
							{
								String Attribute_Value_Str = new String(Attribute_Value);
								
								if (Attribute_Value_Str.startsWith("h323-call-origin"))
								{
									accDTO.h323_call_origin = Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1);
								}
							}
							break;
							
						case 27: 
							{
								String Attribute_Value_Str = new String(Attribute_Value);
								
								if (Attribute_Value_Str.startsWith("h323-call-type"))
								{
									accDTO.h323_call_type= Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1);
								}
							}
							break;
							
						case 28: 
							{
								String Attribute_Value_Str = new String(Attribute_Value);
								if (Attribute_Value_Str.startsWith("h323-connect-time"))
								{
									accDTO.h323_original_connect_time = AccountingAuthenticationUtil.getDateInMS(Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1));
								}
							}
							break;
							
						case 29: 
							{
								String Attribute_Value_Str = new String(Attribute_Value);
								
								if (Attribute_Value_Str.startsWith("h323-disconnect-time"))
								{
									accDTO.h323_original_disconnect_time = AccountingAuthenticationUtil.getDateInMS(Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1));
								}
							}
						case 30: 
						{
							String Attribute_Value_Str = new String(Attribute_Value);
							if (Attribute_Value_Str.startsWith("h323-disconnect-cause"))
							{
								accDTO.h323_disconnect_cause = Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1);
							}
						}
						break;

							
						case 31: 
							{
								String Attribute_Value_Str = new String(Attribute_Value);
								
								if (Attribute_Value_Str.startsWith("h323-voice-quality"))
								{
									accDTO.h323_voice_quality = Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1);
								}
							}
							break;
							
						case 33: 
							{
								String Attribute_Value_Str = new String(Attribute_Value);
								
								if (Attribute_Value_Str.startsWith("h323-gw-id"))
								{
									accDTO.h323_gw_id = Attribute_Value_Str.substring(Attribute_Value_Str.indexOf('=')+1);
								}
							}
							break;

							
					}			
			} // Vendor Specific Attribute
			else
			{
			   // Standard attributes: the value is length minus 2 bytes, so a length of 10 gives 8
			   // value bytes. Types not listed below are consumed and then skipped.
			   Attribute_Value = new byte[Attribute_Value_Length - 2];
	 		   for(int ii=0; ii<Attribute_Value.length; ii++)
			   {
				   Attribute_Value[ii] = data[datai++];  
			   }
			   switch(Attribute_Type)
			   {
			   		case 1:
			   			accDTO.User_Name = new String(Attribute_Value);
						logger.debug("User Name:" + accDTO.User_Name);
			   			break;
			   		case 2:
						accDTO.User_Password = new String(Attribute_Value); 			   			
			   			break;
			   		case 4:
						// Binary address bytes are turned into text by convertToIPAddress, as for
						// type 8 below.
						accDTO.terminating_IP_Address = AccountingAuthenticationUtil.convertToIPAddress(Attribute_Value);
			   			break;
			   		case 6:
			   			accDTO.Service_Type = new String(Attribute_Value);
			   			break;
			   		case 8:
			   			gnugkEight = AccountingAuthenticationUtil.convertToIPAddress(Attribute_Value); 
						break;
			   		case 30:
			   			accDTO.Called_Station_Id_In = (new String(Attribute_Value));
			   			break;
			   		case 31:
			   			accDTO.Calling_Station_Id = (new String(Attribute_Value)); 
			   			logger.debug("Calling Station ID:" + accDTO.Calling_Station_Id);
			   			break;
			   		case 40:
			   			// Numeric attributes are decoded from their value bytes by convertToInt;
			   			// type 40 is also narrowed to int.
			   			accDTO.Acct_Status_Type = ((int)AccountingAuthenticationUtil.convertToInt(Attribute_Value)); 
			   			break;
			   		case 41:
			   			accDTO.Acct_Delay_Time = AccountingAuthenticationUtil.convertToInt(Attribute_Value); 
			   			break;
			   		case 42:
			   			accDTO.routeID = AccountingAuthenticationUtil.convertToInt(Attribute_Value); 
			   			break;
			   		case 44:
			   			accDTO.Acct_Session_Id = new String(Attribute_Value);
			   			break;
			   		case 46:
			   			accDTO.Acct_Session_Time = AccountingAuthenticationUtil.convertToInt(Attribute_Value); 
			   			break;
			   		case 61:
			   			accDTO.NAS_Port_Type = new String(Attribute_Value);
			   			break;
			   		case 207:
						// Type 207 is kept only when its text contains both "sip" and '@';
						// otherwise the map value stays null.
						String ser_207 = new String(Attribute_Value);
						if(ser_207.indexOf("sip") != -1)
						{
							if(ser_207.indexOf('@') != -1)
								ser_normal_207_sip = ser_207;
						}
						break;
					default:
			   }
			}
		}//while
	
	
		// Every key is always put; a value is null when its attribute did not appear in the
		// request.
		HashMap<String,String> extraAttributes = new HashMap<String,String>();
		extraAttributes.put("NORMAL_EIGHT", gnugkEight); // extracted from attribute 8
		extraAttributes.put("VENDOR_SPECIFIC_H323_GW_ADDRESS",meraH323_gw_address);// extracted from a vendor specific attribute
		extraAttributes.put("XPGK_DST_NUMBER_IN", xpgk_dst_number_in);// extracted from a vendor specific attribute
		extraAttributes.put("XPGK_DST_NUMBER_OUT", xpgk_dst_number_out);// extracted from a vendor specific attribute
		extraAttributes.put("XPGK_REQUEST_TYPE", xpgk_request_type);// extracted from a vendor specific attribute
		extraAttributes.put("quintumAX_h323_ivr_out_ACCESSCODE", quintumAX_h323_ivr_out_ACCESSCODE); 
		extraAttributes.put("ser_normal_207_sip", ser_normal_207_sip);// extracted from attribute 207 when it holds a sip address
		
		extraAttributes.put("PortaBilling_UserName",nextone_PortaBilling_username);
		
		SharedSecret.getInstance().getNASTypeID(senderIP);

		//start should modification 
		VendorSpecificAuthenticationAndAuthorization.doModification(accDTO, senderIP, extraAttributes);
		logger.debug(new StringBuilder("H323_remote_address:").append(accDTO.h323_remote_address).toString());
	 	//end should modification
		
	 	byte st[] = new byte[1];
	 	// st is a one-element array so its value can be read back after the next call; it starts
	 	// at 3.
	 	st[0] = 3;
		// The response is built after doModification from the same DTO and map. st[0] is read
		// after this call, so whatever it holds then, 3 if it is unchanged, becomes the code in
		// both the authenticator and the packet header.
		byte Attributes[] = VendorSpecificAuthenticationAndAuthorization.getAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, st);
		// 20 is the fixed header: 1 code byte, 1 identifier byte, 2 length bytes and 16
		// authenticator bytes. For example, 18 attribute bytes give a response length of 38.
		int responseLength = 20 + Attributes.length;

		// The response authenticator covers the code, identifier, length, request authenticator,
		// attributes and shared secret bytes, so all of them must be final before this call.
		byte[] responseAuthenticator = AccountingAuthenticationUtil.getResponseAuthenticator(st[0], (byte)(accDTO.Identifier & 0xff), responseLength, Authenticator, Attributes, sharedSecret.getBytes());
		// The reply goes to senderIP on the port the request came from.
		DatagramPacket packet = AccountingAuthenticationUtil.composeRadiusPacket(port, senderIP, st[0], accDTO.Identifier, (short)responseLength, responseAuthenticator, Attributes);

		return packet;    
	 } 
	  
}
