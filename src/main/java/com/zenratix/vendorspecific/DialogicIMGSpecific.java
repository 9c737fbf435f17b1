/*
 * Fills in a missing originating address on accounting records from this gateway type, and leaves
 * authentication records unchanged.
 */
package com.zenratix.vendorspecific;

import com.zenratix.accounting.AccountingRequestDTO;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class DialogicIMGSpecific {

	static Logger logger = Logger.getLogger(DialogicIMGSpecific.class.getName());

	public void doAccountingModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes){
		logger.debug("Going to check originating ip for IMG");
		// A null or empty h323_remote_address is replaced by the sender IP; an existing value is
		// kept as it is.
		if((accDTO.h323_remote_address==null)||(accDTO.h323_remote_address.length()==0)){
			logger.debug("Current h323_remote_address is "+accDTO.h323_remote_address+" new h323_remote_address is "+senderIP);
			accDTO.h323_remote_address=senderIP;
		}
	} // doAccountingModification end

	public void doAuthenticationModification(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes){

	} // do authentication - methid end

} // class end
