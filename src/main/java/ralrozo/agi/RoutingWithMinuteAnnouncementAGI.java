/*
 * Answers one Asterisk AGI request that arrives on a socket and decides where the call goes.
 * First, if the called extension is a PIN, the call is dialled to that PIN. Next, if the dialled
 * number is a DID, each of its target accounts is dialled in turn, with voicemail as a fallback.
 * Otherwise the switch must be known by its shared secret and the caller must be authorized; the
 * caller then hears their remaining minutes, gets a random caller ID, and is dialled over routes
 * chosen by longest destination prefix, rotated round-robin within each priority. Every AGI helper
 * writes one command line to the output stream and polls the input stream for the reply.
 */
package ralrozo.agi;

import callroute.RouteDTO;
import callroute.RouteRepository;

import client.CallerIDRepository;
import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.utils.MessageParser;
import com.zenratix.utils.RadiusConfiguration;

import destination.DestinationDTO;
import destination.DestinationRepository;

import did.DIDRepository;

import gateway.GatewayDTO;
import gateway.GatewayRepository;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import voicemail.VoiceMailRepository;

public class RoutingWithMinuteAnnouncementAGI {
	Logger logger = Logger.getLogger(RoutingWithMinuteAnnouncementAGI.class);

	Socket socket;

	java.io.InputStream iStream;

	java.io.OutputStream oStream;
	
	long actualDuration = 0;

	/**
	 * Handles the whole call synchronously inside the constructor, then closes both streams and
	 * ignores errors on close. Nulling the fields afterwards turns any later send call into a
	 * no-op.
	 */
	public RoutingWithMinuteAnnouncementAGI(Socket p_socket, InputStream p_inputStream, OutputStream p_outPutStream, String p_req) {
		this.socket = p_socket;
		this.iStream = p_inputStream;
		this.oStream = p_outPutStream;
		service(p_req);
		try {
			this.iStream.close();
			this.oStream.close();
		} catch (Exception e) {}
		iStream = null;
		oStream = null;
	}
	
	/**
	 * Leaves the socket and the streams null, and service dereferences the socket, so these fields
	 * must be set before service is called on such an instance.
	 */
	public RoutingWithMinuteAnnouncementAGI() {}
	
	/**
	 * The stages run in a fixed order, and each one returns as soon as it has handled the call:
	 * PIN dialling, then DID targets, then switch check and authorization, then route selection
	 * and dialling.
	 */
	public void service (String req) {
		long start = System.currentTimeMillis();
		logger.debug("BEGIN: service :" + start);
		// The originating IP is only passed on to the authorization call.
		String originatingIP = MessageParser.getOriginatingIP(req);
		
		long orgAccountID = -1;

		logger.debug("Get an Agi Request");
		// The remote address of the AGI connection identifies the switch. It is used for the
		// shared secret lookup, authorization, route lookup and the capacity check.
		String switchIP = this.socket.getInetAddress().getHostAddress();
		logger.debug("Switch IP: "+switchIP);

		String callerID = MessageParser.getCallerID(req);
		logger.debug("Caller ID: "+callerID);

		// The caller ID is used as the user name
		String username = callerID;
		logger.debug("User Name: "+username);

		String dialedNumber = MessageParser.getDnid(req);
		logger.debug("Dialed Number: "+dialedNumber);

		String callerPIN = null; //use for pin service
		String callerSerial = null; //use for pin service get SIP UserName for a caller PIN number
		String calledPIN = null; //use for pin service
		String calledSerial = null; //use for pin service get SIP UserName for a Called PIN number
		
		long lastDIDPINAccountID = -1;

		calledSerial = MessageParser.getExtension(req);
		logger.debug("Called Extension : "+calledSerial);

		// When the request carries no DNID, the called extension stands in as the dialled number
		// for the DID and routing stages.
		if(dialedNumber == null) dialedNumber = calledSerial;

		// A match means the called extension is itself a PIN.
		PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(calledSerial);
		//If we found Pin DTO then load the remaining pin part and route the number to the pin user
		if(pinDTO != null) {
			logger.debug("Got called Party PIN"+pinDTO.pinNO);
			calledPIN = pinDTO.pinNO;
			//get the calller pin based on the caller ID
			callerPIN = username;
			logger.debug("Got Caller PIN "+callerPIN);
			//Get the user name using the PIN number

			PinDTO callerPINDTO = PinRepository.getInstance().getPinByPinNO(callerPIN);
			if(callerPINDTO != null) {
				logger.debug("Got caller PinDTO");
				callerSerial = callerPINDTO.pinSerialNO;
				logger.debug("Got Caller Serial"+callerSerial);
				// Set Caller ID
				this.setCallerID(callerSerial); //set SIP/Caller-XX
	
				logger.debug("Caller Serial : "+callerSerial +" and caller PIN:"+ callerPIN);
				logger.debug("Called Serial : "+calledSerial +" and called PIN:"+ calledPIN);
				
				// A Dial reply of -1 ends handling here. Any other reply, including 0 after a
				// failed read, sends the call to the called PIN account's voicemail if one exists,
				// and hangs up otherwise.
				int result = this.exec("Dial", "SIP/" + calledPIN);
	
				logger.debug("exec(\"Dial\", \"SIP/\" + calledPIN); returned :"+ result);
				
				if(result != -1){ //set call if not success go for voice mail
					if(VoiceMailRepository.getInstance().voiceMailExists(pinDTO.pinAccountID)){ 
						logger.debug("Going for voice mail");
						exec("VoiceMail", calledPIN + "@default");
					}
					else{
						hangUp();
					}
				}
				
				return;
			}
			
			// This is reached when the caller ID is not a PIN. If it is registered to an account
			// that has a client record, the called PIN is dialled without changing the caller ID.
			// If not, handling falls through to the DID stage.
			long accountID = CallerIDRepository.getInstance().getAccountID(callerPIN);
			if(accountID != -1) {
				// get the caller client 
				ClientDTO clientDTO = ClientRepository.getInstance().getClient(accountID);
				if(clientDTO != null){
					logger.debug("Got callerID Client");
						
					logger.debug("Called Serial : "+calledSerial +" and called PIN:"+ calledPIN);
					
					int result = this.exec("Dial", "SIP/" + calledPIN);
		
					logger.debug("exec(\"Dial\", \"SIP/\" + calledPIN); returned :"+ result);
					
					if(result != -1){ //set call if not success go for voice mail
						if(VoiceMailRepository.getInstance().voiceMailExists(pinDTO.pinAccountID)){ 
							logger.debug("Going for voice mail");
							exec("VoiceMail", calledPIN + "@default");
						}
						else{
							hangUp();
						}
					}
					
					return;
				}
			}
		}		
		
		////////////////////////////////////////// for DID Client-START///////////////////////////////////////
		
		try{
			// The list holds Long account IDs. A target with a PIN is dialled by its PIN number, a
			// target without one is dialled by its last caller ID, and a target that has neither
			// is skipped.
			ArrayList targetClientList = DIDRepository.getInstance().getTargetClientAccountIDListByDIDNO(dialedNumber);
			if(targetClientList != null){
				Long clientAccountID;
				PinDTO pinDTO1;
				
				String lastDIDPIN = null;
				for(int i=0; i<targetClientList.size(); i++){
					clientAccountID = (Long)targetClientList.get(i);
					
					pinDTO1 = PinRepository.getInstance().getPinByAccountID(clientAccountID);
					if(pinDTO1 == null){//if PIN not exist then check callerID
						String clientCallerID = CallerIDRepository.getInstance().getLastCallerID(clientAccountID); //for last call client at pin
						if(clientCallerID != null){
							lastDIDPIN = clientCallerID;
							lastDIDPINAccountID = clientAccountID;
							
							int result = this.exec("Dial", "SIP/" + clientCallerID);
							logger.debug("exec(\"Dial\", \"SIP/"+ clientCallerID+ ");" + " returned :"+ result);
							// A reply of -1 is taken as the call being handled, so the remaining
							// targets are not tried.
							if(result == -1) return;
						}
					}
					else{
						lastDIDPIN = pinDTO1.pinNO;
						lastDIDPINAccountID = pinDTO1.pinAccountID;
						
						int result = this.exec("Dial", "SIP/" + pinDTO1.pinNO);
						logger.debug("exec(\"Dial\", \"SIP/"+ pinDTO1.pinNO+ ");" + " returned :"+ result);
						if(result == -1) return;
					}
				}
				
				if(targetClientList.size() > 0){ //no target took the call: send to voice mail of the last reachable one
					// If no target had a PIN or a caller ID, lastDIDPIN stays null and the method
					// returns without voicemail or hangup.
					if(lastDIDPIN != null){
						if(VoiceMailRepository.getInstance().voiceMailExists(lastDIDPINAccountID)){
							logger.debug("Going for voice mail");
							exec("VoiceMail", lastDIDPIN + "@default");
						}
						else{
							hangUp();
						}
					}
					return;
				}
			}
		}catch (Exception ex) {
			 // A failure in the DID stage is only logged, and the call continues into the
			 // authorization path.
			 logger.fatal("Exception while getting the DID clients", ex);
		}

		////////////////////////////////////////// for DID Client-END ///////////////////////////////////////
		

		// Now ensure the request is coming from one of our asterisk servers
		long switchID = SharedSecret.getInstance().getSharedSecretID(switchIP);

		// if no shared secret defined then ignore the call
		if(switchID == -1) {
			logger.debug("NO Shared Secret Entry found for the switch ip :"+ switchIP);
			return;
		}

		// The authorizer fills this map. ACTUAL_TIME and ACCOUNT_ID are read from it further down,
		// and both are unboxed as Long.
		HashMap param = new HashMap();
		int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(username, dialedNumber, callerID, null, originatingIP, switchIP, param);

		logger.debug("Authorization Result:"+ authorizationResult);

		// This local hides the field of the same name, and the S() option of every Dial below uses
		// the local.
		long actualDuration = 0;
		
		switch (authorizationResult) {
		case -1 :
			logger.debug("Originating client not found");
			break;
		case -2 :
			logger.debug("balance zero or negative");
			break;
		case -3 :
			logger.debug("invalid number dialed. Rate not assigned");
			break;
		case -4 :
			logger.debug("insufficient balance");
			break;
		case -6 :
			logger.debug("Account Blocked");				
			break;
		case -7 :
			logger.debug("PIN BUSY");
			break;
		case -8 :
		case -5 :
			logger.debug("Autherization Failed");
			break;			
		case 1:
			logger.debug("Client Authorized. User Name :" + callerID);
			 actualDuration = (Long)param.get("ACTUAL_TIME");
			this.Playback("vm-youhave");
			// The value is divided by 60 and truncated before it is spoken, so 150 is announced as
			// "2".
			this.sayNumber(Long.toString((long)(actualDuration/60)));
			this.Playback("minutes");
			
			break;
		}

		// if client is not authorized then just forget the call
		if(authorizationResult != 1){
			hangUp();
			return;
		}

		//now ready to route the call 
		String newCallerID = getRandomCallerID();
		// The random ID is recorded against the real caller ID in the shared
		// AGIServer.callerIDMapping before the channel caller ID is replaced.
		AGIServer.callerIDMapping.put(newCallerID, callerID);
    	this.setCallerID(newCallerID); //set SIP/Caller-XX
    	
    	orgAccountID = (Long)param.get("ACCOUNT_ID");
    	logger.debug("client account ID: "+ orgAccountID);

        ArrayList routeList = new ArrayList();
        HashMap routeListMap = new HashMap();
        RouteDTO routeDTO;
        GatewayDTO gatewayDTO;
        DestinationDTO destinationDTO;
        int codeLength;
        int dialedNumberLength;
        
        
        // Among the account's calling IDs, the longest one that prefixes the dialled number is
        // removed. For example, with "88" and "880" on file, "8801712345" becomes "1712345".
        String dialedNumberWithoutCallingID = dialedNumber; //if there exist Calling ID remove it

        if(orgAccountID != -1){
            String callingID = null;
            ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgAccountID);
            if(allCallingIDList != null){
				String temp = null;
				for(int i = 0; i < allCallingIDList.size(); i++){
					temp = (String) allCallingIDList.get(i);
					
					//select longest Calling ID(comparing with dialed number
					if(dialedNumber.startsWith(temp) && (callingID == null || callingID.length() < temp.length())){
						callingID = temp;
					}
				}	
            }
            
            if(callingID != null){
                    dialedNumberWithoutCallingID = dialedNumber.substring(callingID.length());
            }
        }
        logger.debug("dialedNumberWithoutCallingID: " +dialedNumberWithoutCallingID);
        // When neither the client nor any ancestor has a route, orgAccountID ends at -1, and -1 is
        // then used for the route lookup.
        while(orgAccountID != -1){ //1. while it is not switch(-1) 2. it is route is not assigned for client
        	if(RouteRepository.getInstance().isClientHaveRoute(orgAccountID)){
				break;
        	}
        	

			ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgAccountID);
			if(clientDTO != null){
				orgAccountID = clientDTO.getParentAccountNo();
			} 
			else{
				orgAccountID = -1;
			}
        }
        
        // Searches for routes for the current account. If none are found, it moves to the parent
        // account and searches again. The search at -1 happens once and then the loop exits.
        while(true){
            //get maxDigeit if Found Get the routes associated with this client switchIP and the destinationCode			
    		codeLength = DestinationRepository.getInstance().getMaxDestinationCodeLength();
    		dialedNumberLength = dialedNumberWithoutCallingID.length();
    		
    		// The longest prefix tried can never exceed the number's own length, which keeps
    		// substring in bounds.
    		if(codeLength > dialedNumberLength){
    			codeLength = dialedNumberLength;
    		}
    		
            // Prefixes are tried from longest to shortest: with a maximum of 4 and "4420...", it
            // tries "4420", "442", "44" and "4". Unless the configuration stops at the first
            // match, routes from every matching prefix are gathered, with longer prefixes first.
            while(codeLength>0){
                destinationDTO = DestinationRepository.getInstance().getDestination(dialedNumberWithoutCallingID.substring(0, codeLength));

                if(destinationDTO != null){
                    ArrayList tempRouteList = RouteRepository.getInstance().getRouteByClientSwitchID(orgAccountID, switchID, destinationDTO.m_destinationID);

                    if(tempRouteList == null){
                            codeLength--;
                            continue;
                    }	
                    
                    // The list is treated as runs of equal priority. Each run is rotated so that
                    // it starts just after the route used last time, and i then jumps to the end
                    // of the run.
                    for(int i=0; i<tempRouteList.size(); i++){
                        routeDTO = (RouteDTO)tempRouteList.get(i);
                        // The key joins the numeric sum of the account ID and 59, the destination
                        // code and the priority. Rotation state is therefore kept separately for
                        // each combination, in the map shared with RoutingAGI.
                        String key = (orgAccountID+59)+ destinationDTO.m_destinationCode+';'+routeDTO.priority;

                        RouteDTO lastHit = (RouteDTO)RoutingAGI.lastDestinationGatewayMap.get(key);

                        int firstSamePriorityIndex = i;
                        int lastSamePriorityIndex = tempRouteList.size() - 1;
                        int lastHitIndex = -1;

                        //There is hit on this key last time
                        if(lastHit != null){
                            //Find upto which index has the same priority as the lastHit routeDTO
                            ArrayList roundRobinList = new ArrayList();
                            RouteDTO tempRoute;
                            
                            // The scan stops at the first route with a different priority. If the
                            // previous hit is no longer in the run, lastHitIndex stays -1.
                            for(int j=firstSamePriorityIndex; j<=lastSamePriorityIndex; j++){
                                tempRoute = (RouteDTO)tempRouteList.get(j);
                                if(lastHit.priority != tempRoute.priority){
                                        lastSamePriorityIndex = j-1;
                                        break;
                                }
                                else{//Actually found
                                    if(tempRoute.getRouteID() == lastHit.getRouteID()){
                                            lastHitIndex = j;
                                    }
                                }
                            }

                            //First the portion after the lastHit
                            for(int k=Math.max(lastHitIndex+1, firstSamePriorityIndex); k<=lastSamePriorityIndex; k++){
                                roundRobinList.add(tempRouteList.get(k));
                            }

                            //then the portion before and including the lastHit
                            for(int k=firstSamePriorityIndex; k<=lastHitIndex; k++){
                                roundRobinList.add(tempRouteList.get(k));
                            }

                            //Copy the elements of the roundRobinList into tempRouteList
                            //Start from position firstSame
                            int l = firstSamePriorityIndex;
                            // Reorders tempRouteList in place. The bound on l keeps the writes
                            // inside the list.
                            for(int k=0; k<roundRobinList.size()&&l<tempRouteList.size(); k++,l++){
                                tempRouteList.set(l, roundRobinList.get(k));
                            }

                            // The new head of the run is stored as the last hit, so the next call
                            // starts just after it.
                            RoutingAGI.lastDestinationGatewayMap.put(key, roundRobinList.get(0));
                            // The for loop's i++ then moves to the first route of the next run.
                            i = lastSamePriorityIndex;
                        }
                        else{
                            // On the first hit, the run is kept in its order and its head is
                            // recorded as the last hit. i then advances to the run's final index.
                            RoutingAGI.lastDestinationGatewayMap.put(key, tempRouteList.get(i));
                            while(i<tempRouteList.size()-1){
                                RouteDTO routeDTO1 = (RouteDTO)tempRouteList.get(i);
                                RouteDTO routeDTO2 = (RouteDTO)tempRouteList.get(i+1);

                                if(routeDTO1.priority  != routeDTO2.priority){
                                    break;
                                }

                                i++;
                            }
                        }
                    }
                    
                    // Routes already collected, as judged by the map's key lookup, are skipped,
                    // and the collection order is kept.
                    for(int i=0; i<tempRouteList.size(); i++){
                        routeDTO = (RouteDTO)tempRouteList.get(i);
                        if(routeListMap.get(routeDTO) == null){
							routeListMap.put(routeDTO, routeDTO);
							routeList.add(routeDTO);
                        }
                    }

                    // Stop at the longest matching destination only when configured to do so
                    String useLongestDest = RadiusConfiguration.getInstance().getConfigurationValue(21L);
                    // A value that is not numeric makes Long.parseLong throw.
                    if(useLongestDest != null && Long.parseLong(useLongestDest) == 1){
                            break;
                    }
                }

                codeLength--;
            }

            // The loop ends once any route has been found, or after the search at -1 has been
            // made.
            if(routeList.size() != 0 || orgAccountID == -1){
                break;
            }
            
            ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgAccountID);
			if(clientDTO != null){
				orgAccountID = clientDTO.getParentAccountNo();
			}
			else{
				orgAccountID = -1;
			}
        }
        
        logger.debug("RouteList size: "+routeList.size());
        for(int i=0;i<routeList.size();i++){
            routeDTO = (RouteDTO)routeList.get(i);
            gatewayDTO = GatewayRepository.getInstance().getGateway(routeDTO.getTerminatingGWID());
            logger.debug(gatewayDTO.m_gatewayIP);
        }

        long end1 = System.currentTimeMillis();
        logger.debug("End Finding Rout:"+ end1);

        logger.debug("Time Required to calculate routes:"+(end1-start)+" ms ");

        int reply = 0;
        boolean successfulCall = false;
        // Only routes that pass RoutingAGI.checkCapacity are dialled, in list order. A Dial reply
        // of -1 counts as success and stops the loop; any other reply moves on to the next route.
        for(int i=0;i<routeList.size();i++){
            routeDTO = (RouteDTO)routeList.get(i);
            gatewayDTO = GatewayRepository.getInstance().getGateway(routeDTO.getTerminatingGWID());
            if(RoutingAGI.checkCapacity(routeDTO, gatewayDTO, switchIP)){
                logger.debug("Protocol ID: "+routeDTO.getRoutingProtocolID());

                //Completely Removing digit now (implementing strip digit)
                String dialedNumberAfterPrefixStrip = dialedNumberWithoutCallingID;
                // For example, strip digits of 2 turn "0044..." into "44...". A strip count longer
                // than the number makes substring throw.
                if(routeDTO.m_stripDigits>0){
                    dialedNumberAfterPrefixStrip = dialedNumberWithoutCallingID.substring(routeDTO.m_stripDigits);
                }

                logger.debug("dialedNumber after digit Strip:" + dialedNumberAfterPrefixStrip );
                // A number containing |, &, a comma, CR or LF would split the Dial options or the
                // AGI command line. Such a number stops the whole loop, and a hangup follows.
                if(!dialedNumberAfterPrefixStrip.matches("[^|&,\\r\\n]*")){
                    break;
                }

                //add prifix;
                if(routeDTO.getPrefix() == null){
                    // Protocol 1 dials over SIP and protocol 2 over H323. Any other ID sends
                    // nothing, and because reply cannot be -1 at that point, the route counts as
                    // failed.
                    if(routeDTO.getRoutingProtocolID() == 1){
                            // In Asterisk Dial syntax, 60 is the ring timeout in seconds and S(n)
                            // hangs up n seconds after the call is answered, which caps the call
                            // at ACTUAL_TIME.
                            reply = this.exec("Dial", "SIP/"+dialedNumberAfterPrefixStrip+"@"+gatewayDTO.getGatewayIP()+":"+routeDTO.getTerminatingPort()+"|60|S(" + actualDuration + ")");
                    }
                    else if(routeDTO.getRoutingProtocolID() == 2){
                            reply = this.exec("Dial", "H323/"+dialedNumberAfterPrefixStrip+"@"+gatewayDTO.getGatewayIP()+":"+routeDTO.getTerminatingPort()+"|60|S(" + actualDuration + ")");
                    }
                }
                else{
                    if(routeDTO.getRoutingProtocolID() == 1){

                            // The route prefix is added after stripping, so prefix "9" and
                            // "4420..." give "94420...".
                            reply = this.exec("Dial", "SIP/"+routeDTO.getPrefix()+dialedNumberAfterPrefixStrip+"@"+gatewayDTO.getGatewayIP()+":"+routeDTO.getTerminatingPort()+"|60|S(" + actualDuration + ")");
                    }
                    else if(routeDTO.getRoutingProtocolID() == 2){
                            reply = this.exec("Dial", "H323/"+routeDTO.getPrefix()+dialedNumberAfterPrefixStrip+"@"+gatewayDTO.getGatewayIP()+":"+routeDTO.getTerminatingPort()+"|60|S(" + actualDuration + ")");
                    }
                }

                if(reply==-1){
                    successfulCall = true;
                    break;
                }
                successfulCall = false;
            }
        }

        // Also covers an empty route list and a number rejected by the character check.
        if(!successfulCall){
            hangUp();
        }
	}


	/**
	 * Sends "EXEC command option" and polls up to 3000 times, sleeping 20 ms only when nothing is
	 * available. For a reply such as "200 result=0 endpos=12", the text after the first '=' is cut
	 * at whitespace, giving 0. If no result line arrives the method returns -1. It returns 0 on
	 * any exception, including a chunk larger than the 1024-byte buffer or an unparsable code.
	 */
	int exec(String command, String option) {
		int reply = -1;
		String resp = null;
		String createCommand = "EXEC "+command+" "+option;
		logger.debug("sending:" +createCommand);
		send((createCommand+"\n").getBytes());

		byte[] response = new byte[1024];

		int available = 0;

		try {
			for (int i=0; i<3000; i++) {
				available = iStream.available();
				if (available > 0) {
					iStream.read(response, 0, available);
					resp = new String(response);
					logger.debug("got result in Exec:"+ resp);
					if (resp.indexOf("200 result=") > -1) {
						String resultCode = resp.substring(resp.indexOf("=") + 1).trim().split("\\s")[0];
						reply = Integer.parseInt(resultCode);
						break;
					}
				} else {
					Thread.sleep(20);
				}
			}
		} catch (Exception ex) {
			reply = 0;
		}
		return reply;
	}
	
	/**
	 * Waits up to 200 polls of 5 ms for a "200 result" line. Errors and a missing reply are
	 * ignored.
	 */
	void hangUp() {
			String resp = null;

			String hangUP = "HANGUP\n";
			send(hangUP.getBytes());

			byte[] response = new byte[50];
			
			int available = 0;

			try {
				for (int i=0; i<200; i++) {
					available = iStream.available();
					if (available > 0) {
						iStream.read(response, 0, available);
						resp = new String(response);
						if (resp.indexOf("200 result") > -1) {
							logger.debug("Got HangUp Result:"+ resp);
							break;
						}
					} else {
						Thread.sleep(5);
					}
				}
			} catch (Exception ex) {
			}

	}
	
	void sayNumber(String number) {
			// The empty quoted escape-digit argument of SAY NUMBER means that no key interrupts
			// the number.
			String sayNumber = "SAY NUMBER "+"\""+number+"\"" + "  \"\"" + "\n";
			send(sayNumber.getBytes());

			byte[] response = new byte[100];
			
			int available = 0;

			try {
				// Only the first available chunk is read, and its content is not checked.
				for (int i=0; i<1000; i++) {
					available = iStream.available();
					if (available > 0) {
						iStream.read(response, 0, available);
						break;
					} else {
						Thread.sleep(5);
					}
				}
			} catch (Exception ex) {
			}
	}
	
	/**
	 * Sends ANSWER and reads the first reply chunk, for up to 1000 polls of 5 ms, without parsing
	 * it.
	 */
	void answer() {
			String answer = "ANSWER" + "\n";
			send(answer.getBytes());

			byte[] response = new byte[1024];
			
			int available = 0;

			try {
				for (int i=0; i<1000; i++) {
					available = iStream.available();
					if (available > 0) {
						iStream.read(response, 0, available);
						break;
					} else {
						Thread.sleep(5);
					}
				}
			} catch (Exception ex) {
			}
	}
	
	void Playback(String fileName) {
			// The noanswer option lets Playback play the file without answering the channel first.
			String createCommand = "EXEC Playback "+fileName+"|noanswer\n";
			send(createCommand.getBytes());

			byte[] response = new byte[100];
			
			int available = 0;

			try {
				for (int i=0; i<1000; i++) {
					available = iStream.available();
					if (available > 0) {
						iStream.read(response, 0, available);
						break;
					} else {
						Thread.sleep(5);
					}
				}
			} catch (Exception ex) {
			}
	}
	
	void SetVar(String destNumber) {
			// Uses the Set application to put destNumber into the channel variable DNID.
			String createCommand = "EXEC Set DNID="+destNumber+"\n";
			send(createCommand.getBytes());

			byte[] response = new byte[100];
			
			int available = 0;

			try {
				for (int i=0; i<1000; i++) {
					available = iStream.available();
					if (available > 0) {
						iStream.read(response, 0, available);
						break;
					} else {
						Thread.sleep(5);
					}
				}
			} catch (Exception ex) {
			}
	}

	void setCallerID(String callerID) {
			// The caller ID is sent wrapped in double quotes. The reply is read but not parsed.
			String setCallerID = "SET CALLERID "+"\""+callerID+"\"" + "\n";
			send(setCallerID.getBytes());

			byte[] response = new byte[100];
			
			int available = 0;

			try {
				for (int i=0; i<1000; i++) {
					available = iStream.available();
					if (available > 0) {
						iStream.read(response, 0, available);
						break;
					} else {
						Thread.sleep(5);
					}
				}
			} catch (Exception ex) {
			}
	}
	
	/**
	 * One Random instance is shared by all callers of the static method.
	 */
	private static final Random callerIDRandom = new Random();

	/**
	 * Builds six random decimal digits into a long, so leading zeros are lost: the digits 0, 4, 5,
	 * 1, 2, 3 give "45123".
	 */
	public static String getRandomCallerID() {
        Random rnd = callerIDRandom;
        long retValue = 0;

        for(int i=0;i<6;i++)
        {
            retValue = retValue * 10 + rnd.nextInt(10);
        }

        return retValue+"";
    }
	
	/**
	 * Same as the String overload but for a numeric caller ID, with a 50-byte reply buffer.
	 */
	void setCallerID(long callerID) {
			String setCallerID = "SET CALLERID "+"\""+callerID+"\"" + "\n";
			send(setCallerID.getBytes());

			byte[] response = new byte[50];
			
			int available = 0;

			try {
				for (int i=0; i<1000; i++) {
					available = iStream.available();
					if (available > 0) {
						iStream.read(response, 0, available);
						break;
					} else {
						Thread.sleep(5);
					}
				}
			} catch (Exception ex) {
			}
	}
	
	
	/**
	 * Writes and flushes the bytes, and does nothing once the stream has been nulled. Write errors
	 * are logged and not rethrown, so the caller goes on to poll for a reply.
	 */
	public void send(byte[] data) {
		try {
			if (oStream != null) {
				oStream.write(data);
				oStream.flush();
			}
		} catch (Exception x) {
			logger.fatal("Could not send data to  ", x);
		}
	}


}
