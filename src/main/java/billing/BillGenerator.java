/*
 * Prices a call for its originating and terminating clients and fills a BillDTO with rate IDs,
 * destination codes, billed seconds and charged amounts. getBillInformation clears the instance
 * fields and lets getRateID find each side's rate ID from the client's rate plan. That lookup may
 * try an FNF plan first, or a prefix/switch-IP plan when configuration entry 27 is 1. It then
 * prices each side with getBilledDuration and, for slotted rates, checkForMatchingInterval, adding
 * access-number charges to the originating side. getTerminatingBillInformation prices the
 * terminating side alone, optionally from a rate ID already known. Lookup results pass between
 * methods through the m_ fields, so one instance serves one call at a time.
 */
package billing;

import client.ClientDTO;
import client.ClientMultiRatePlanRepository;
import client.ClientRepository;

import com.zenratix.utils.RadiusConfiguration;

import destination.DestinationDTO;
import destination.DestinationRepository;

import did.DIDRateRepository;
import did.DidRateDTO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.log4j.Logger;

import rate.RateDTO;
import rate.RateRepository;
import rate.SlotDTO;
import rate.SlottedRateRepository;

import rateplan.FNFDestinationRatePlanRepository;
import rateplan.RatePlanRepository;

public class BillGenerator
{
	static Logger logger = Logger.getLogger(BillGenerator.class.getName());
	
	/**
	 * Destination codes from the last rate lookup, or from the dial-number fallback when no rate
	 * was found; copied into the BillDTO.
	 */
	String m_orgDestinationCode;
	String m_terDestinationCode;
	
	/**
	 * Rate IDs for the current call, where -1 means none found; getRateID only searches a side
	 * whose ID is still -1.
	 */
	long m_originatingRateID;
	long m_terminatingRateID;
	
	/**
	 * Percentages added on top of each side's amount: set from the plan during lookup, then
	 * replaced by the rate's own taxPercentage when that is above zero.
	 */
	double m_originationTax;
	double m_terminationTax;
	
	
	/**
	 * Terminating-only pricing: finds or takes the terminating rate, then bills the call with
	 * either a flat or a time-slotted rate. Unlike getBillInformation it does not reset the m_
	 * fields first, and SQLException from the repositories propagates to the caller.
	 */
	public BillDTO getTerminatingBillInformation(
			long p_terminatingClientAccountID,		
			String	p_outgoingCallingID,
			String	p_outgoingDialedNumber,
			long	callStartTime,
			long 	callEndTime,
			String	switchIP,
			long 	terRateID
	) throws SQLException
	{
		BillDTO	billDTO = new BillDTO();
		// A terRateID other than -1 skips the plan lookup below and is billed directly.
		m_terminatingRateID = terRateID;
		ClientDTO terClientDTO = ClientRepository.getInstance().getClient(p_terminatingClientAccountID);
		
		if(m_terminatingRateID == -1){
		
		// GET RATE PLAN ID ASSOCIATED WITH TERMINATING CLIENT
		// AND GET THE RATE ID MATCHING THE MAX PREFIX OF THE CALLED/DIALED NUMBER FROM
		// THAT RATE PLAN ID; ALSO GET THE DESTINATION CODE, WHICH MAY BE USED LATER	

			if (terClientDTO != null)
			{
				HashMap	terDestMap = new HashMap();
				
				long clientRatePlan = terClientDTO.getTerRatePlanID();
						
				int useMultiRate=0;
				try{
					// Configuration entry 27 parsed as an int; a missing or unparsable value
					// leaves useMultiRate at 0, so only the client's own plan is used.
					useMultiRate= Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(27));
				}catch(Exception ignore){
					
				}
				
				if(useMultiRate ==1) {
					long multiratePlan = ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(
							p_terminatingClientAccountID,
							p_outgoingCallingID,
							switchIP
							);
				// The prefix/switch-IP plan replaces the client's terminating plan only when one
				// is actually found.
				if(multiratePlan!=-1) clientRatePlan = multiratePlan;
				
				}
				
				if (clientRatePlan != -1)
				{
					m_terminatingRateID = RatePlanRepository.getInstance().getRateID(clientRatePlan,p_outgoingDialedNumber,terDestMap);
				}
				
				if (m_terminatingRateID != -1)
				{
					// terDestMap is filled by RatePlanRepository.getRateID; its DESTINATION_CODE
					// entry becomes this side's destination code.
					m_terDestinationCode = (String)terDestMap.get("DESTINATION_CODE");
					// GET TAX PERCENTAGE ASSOCIATED WITH THIS CLIENT'S RATE PLAN
					m_terminationTax = RatePlanRepository.getInstance().getTaxPercengate(clientRatePlan);					
				}
			}
		} else {
			// With a supplied rate ID no plan lookup runs, so the dialed number itself stands in
			// as the destination code and the tax comes from the client's terminating plan.
			m_terDestinationCode = p_outgoingDialedNumber;
			long clientRatePlan = terClientDTO.getTerRatePlanID();
			m_terminationTax = RatePlanRepository.getInstance().getTaxPercengate(clientRatePlan);
		}
		
			if (m_terminatingRateID != -1)
			{
				billDTO.setTerRateID(m_terminatingRateID);
				billDTO.setTerDestinationCode(m_terDestinationCode);
				
				// GET RATE INFORMATION FOR THE FOUND RATE ID
					RateDTO	rateDTO = RateRepository.getInstance().getRate(m_terminatingRateID);
						
					double terminatingRate = 0;						

					double durationAdjustForCeilFloor = 0;
					
					int terminatingCallDuration = 0;					
					double terminatingBilledAmount = 0;
					// Defaults to 1, meaning the millisecond remainder is dropped; only a
					// configured 0 (entry 26) switches to rounding up and reads entry 36.
					int floorCallDuration = 1;
					int durationForCeilCalculation = 0;
					try {
						String floorCallDurationStr = RadiusConfiguration.getInstance().getConfigurationValue(26);
						if(floorCallDurationStr != null) {
							floorCallDuration = Integer.parseInt(floorCallDurationStr);
						}
						
						if(floorCallDuration == 0) {
							String durationForCeilCalculationStr = RadiusConfiguration.getInstance().getConfigurationValue(36);
							if(durationForCeilCalculationStr != null) {
								durationForCeilCalculation = Integer.parseInt(durationForCeilCalculationStr);
							}
						}

					}catch(Exception ex) {
						logger.debug("Exception at getting Floor/Ceil selection and call duration for ceil calculation",ex);
					}
					
					if(floorCallDuration == 0) {
						// Added before the division by 1000 so that seconds round up. With entry
						// 36 at 0 the shift is 999 ms: 12001 ms becomes 13000, which is 13 s,
						// while 12000 ms stays 12 s.
						durationAdjustForCeilFloor =  999 - durationForCeilCalculation;
					}
					
					
					if (rateDTO != null)
					{							
						terminatingRate = rateDTO.m_flatRate;															

						// Calls whose rounded length is at or under the rate's failed-call
						// duration are recorded with zero seconds and zero amount.
						if ((((callEndTime - callStartTime)+durationAdjustForCeilFloor) / 1000) <= rateDTO.m_failedCallDuration) {	
							billDTO.setTerminatingBill(0,0);
						} else {
							// CALCULATE THE BILL
							if (rateDTO.taxPercentage > 0) {
								// A rate-level tax above zero overrides the plan tax fetched
								// earlier; zero or negative keeps the plan value.
								m_terminationTax = rateDTO.taxPercentage;
							}
							if (rateDTO.m_isSlotted == 2){
								terminatingCallDuration = (int)(((callEndTime - callStartTime)+durationAdjustForCeilFloor) / 1000);							
								int terminatingBilledDuration = 
									getBilledDuration(terminatingCallDuration,rateDTO.m_gracePeriod,rateDTO.m_firstInterval,rateDTO.m_incrementInterval);

								// Per-minute rate times billed seconds over 60, plus connection
								// fee, then tax. For example, 90 s at 1.2 with fee 0.05 gives
								// 1.85, and 10% tax makes it 2.035.
								terminatingBilledAmount = (((terminatingBilledDuration * terminatingRate) / 60) + rateDTO.m_connectionFee);																	
								terminatingBilledAmount += ((terminatingBilledAmount * m_terminationTax) / 100);
								billDTO.setTerminatingBill(terminatingBilledDuration, terminatingBilledAmount);
								
							} else if(rateDTO.m_isSlotted == 1){

								logger.debug("Terminating Slotted Rate Found");

								int terminatingFirstInterval=0;
								int terminatingIncrementInterval=0;

								// Slotted rate: the first slot whose day and time window match the
								// call start supplies the rate and intervals; if none matches, no
								// terminating bill is set.
								ArrayList<SlotDTO> slottedList = SlottedRateRepository.getInstance().getSlottedDTOListByRateID(m_terminatingRateID);

								if(slottedList != null){
									for(int i = 0;i < slottedList.size(); i++){
										SlotDTO slotDTO = slottedList.get(i);
										logger.debug(" checking with slot day:"+slotDTO.m_slotDay);
										if(checkForMatchingInterval(slotDTO.m_slotDay,slotDTO.m_slotStartHour,slotDTO.m_slotStartMin, slotDTO.m_slotEndHour, slotDTO.m_slotEndMin,callStartTime, callEndTime)){
											logger.debug("found match with "+slotDTO.m_slotDay);
											terminatingRate = slotDTO.m_slotRate;
											logger.debug("Slotted Rate :"+terminatingRate);
											terminatingFirstInterval = slotDTO.m_slotfirstInterval;
											terminatingIncrementInterval = slotDTO.m_slotincrementInterval;

											// The grace period still comes from the rate itself;
											// only the rate and the intervals come from the slot.
											terminatingCallDuration = (int)(((callEndTime - callStartTime)+durationAdjustForCeilFloor) / 1000);							
											int terminatingBilledDuration = 
												getBilledDuration(terminatingCallDuration,rateDTO.m_gracePeriod,terminatingFirstInterval,terminatingIncrementInterval);

											terminatingBilledAmount = (((terminatingBilledDuration * terminatingRate) / 60) + rateDTO.m_connectionFee);																	
											terminatingBilledAmount += ((terminatingBilledAmount * m_terminationTax) / 100);
											billDTO.setTerminatingBill(terminatingBilledDuration, terminatingBilledAmount);
											break;
										}									
									}
								}
							}
						}
					}
			}
		
		// When no rate ID was found the DTO comes back without terminating fields set.
		return billDTO;
	}
	
	public BillDTO getBillInformation(
		long	p_orgClientAccountID,
		long	p_terClientAccountID,
		String	p_incomingCallingID,
		String	p_outgoingCallingID,
		String	p_incomingDialNumber,
		String	p_outgoingDialNumber,
		long 	p_accessNumberSellingRateID,
		String	p_switchIP,
		long	callStartTime,
		long 	callEndTime)
	{		
		// Delegates with chkFNFRate false, so only the normal rate plans are searched.
		return getBillInformation(p_orgClientAccountID,p_terClientAccountID ,p_incomingCallingID ,p_outgoingCallingID,
				p_incomingDialNumber, p_outgoingDialNumber ,p_accessNumberSellingRateID ,p_switchIP ,callStartTime , callEndTime, false);
	}
	
	
	/**
	 * Full two-sided pricing. It resets state, looks up both rate IDs, falls back to a dial-number
	 * destination code where a rate is missing, then bills each side independently. Any exception
	 * is logged and the partly filled DTO is still returned.
	 */
	public BillDTO getBillInformation(
			long	p_orgClientAccountID,
			long	p_terClientAccountID,
			String	p_incomingCallingID,
			String	p_outgoingCallingID,
			String	p_incomingDialNumber,
			String	p_outgoingDialNumber,
			long 	p_accessNumberSellingRateID,
			String	p_switchIP,
			long	callStartTime,
			long 	callEndTime, boolean chkFNFRate)
		{

			
			// A null, empty or blank incoming dial number returns this empty DTO before any
			// lookup.
			BillDTO billDTO = new BillDTO();
			
			// CHECK FOR VALIDITY OF INPUTS
			if (p_incomingDialNumber == null || p_incomingDialNumber.trim().length() == 0)
				return billDTO;
			
			try
			{
				int originatingIsSlotted = -1;			
				int originatingFirstInterval = -1;
				int originatingIncrementInterval = -1;
				int originatingGracePeriod = -1;
				double originatingFlatRate = -1;
				
				int originatingCallDuration = 0;
				int originatingBilledDuration = 0;
				double originatingBilledAmount = 0;
				double originatingSlottedRate = 0;
				
				int terminatingIsSlotted = -1;			
				int terminatingFirstInterval = -1;
				int terminatingIncrementInterval = -1;
				int terminatingGracePeriod = -1;
				double terminatingFlatRate = -1;

				int terminatingCallDuration = 0;
				int terminatingBilledDuration = 0;
				double terminatingBilledAmount = 0;
				double terminatingSlottedRate = 0;


				m_originationTax = 0;
				m_terminationTax = 0;
				
				String destinationCode = null;
				m_orgDestinationCode = null;
				m_terDestinationCode = null;
				
				// The reset to -1 is required because getRateID skips any side whose ID is not -1;
				// without it, IDs left from an earlier call on this instance would be reused.
				m_originatingRateID = -1;
				m_terminatingRateID = -1;
				
				// GET RATE PLAN ID ASSOCIATED WITH ORIGINATING CLIENT
				// AND GET THE RATE ID MATCHING THE MAX PREFIX OF THE CALLING/INCOMING NUMBER FROM
				// THAT RATE PLAN ID; ALSO GET THE DESTINATION CODE, WHICH MAY BE USED LATER
				// SAME PRINCIPLE FOLLOWED FOR TERMINATING CLIENT ALSO
				
				getRateID(p_orgClientAccountID,
						p_terClientAccountID,
						p_incomingCallingID ,
						p_outgoingCallingID,						
						p_incomingDialNumber,
						p_outgoingDialNumber,
						p_switchIP,
						callEndTime, chkFNFRate);
				
				// When either side lacks a rate, the longest known destination prefix of the
				// incoming dial number becomes that side's destination code.
				if (m_originatingRateID == -1 || m_terminatingRateID == -1)
				{
					// NO RATE FOUND; USE THE INCOMING DIAL NUMBER FOR THE DESTINATION CODE
					destinationCode = this.getDestinationCodeFromDialNumber(p_incomingDialNumber);
					
					if (m_originatingRateID == -1)
						m_orgDestinationCode = destinationCode;

					if (m_terminatingRateID == -1)
						m_terDestinationCode = destinationCode;
				}
				
				//used for getting floor ceil selection and call duration for ceil calculation
				int floorCallDuration = 1;
				int durationForCeilCalculation = 0;
				try {
					// Same floor/ceil selection as in getTerminatingBillInformation: entry 26
					// equal to 0 turns on rounding up, with entry 36 as the threshold.
					String floorCallDurationStr = RadiusConfiguration.getInstance().getConfigurationValue(26);
					if(floorCallDurationStr != null) {
						floorCallDuration = Integer.parseInt(floorCallDurationStr);
					}
					
					if(floorCallDuration == 0) {
						String durationForCeilCalculationStr = RadiusConfiguration.getInstance().getConfigurationValue(36);
						if(durationForCeilCalculationStr != null) {
							durationForCeilCalculation = Integer.parseInt(durationForCeilCalculationStr);
						}
					}

				}catch(Exception ex) {
					logger.debug("Exception at getting Floor/Ceil selection and call duration for ceil calculation",ex);
				}
				
				int durationAdjustForCeilFloor = 0;
				if(floorCallDuration == 0) {
					// With entry 36 at 500 the shift is 499 ms: 12500 ms gives 12999, which is 12
					// s, and 12501 ms gives 13000, which is 13 s. A remainder above the threshold
					// rounds up.
					durationAdjustForCeilFloor =  999 - durationForCeilCalculation;
				}
				
				
				// SET THE DESTINATION CODE (OBTAINED EITHER FROM RATE PLAN OR FROM DIAL NUMBER)
				billDTO.setOrgDestinationCode(m_orgDestinationCode);
				billDTO.setTerDestinationCode(m_terDestinationCode);
			
				// GETTING RATE, FOR BILLING PURPOSE, FOR ORIGINATING CLIENT
				// GET RATE INFORMATION FOR THE FOUND RATE ID
				if (m_originatingRateID != -1)
				{					
					// SET ORIGINATING RATE ID
					billDTO.setOrgRateID(m_originatingRateID);
					// GET RATE INFORMATION FOR THE RATE ID
					RateDTO	rateDTO = RateRepository.getInstance().getRate(m_originatingRateID);										
					if (rateDTO != null)
					{
						originatingIsSlotted = rateDTO.m_isSlotted;										
						originatingFirstInterval = rateDTO.m_firstInterval;
						originatingIncrementInterval = rateDTO.m_incrementInterval;
						originatingGracePeriod = rateDTO.m_gracePeriod;
						originatingFlatRate = rateDTO.m_flatRate;
						
						if (rateDTO.taxPercentage > 0) {
							m_originationTax = rateDTO.taxPercentage;
						}												
						
						// Failed-call rule: a rounded length at or under the rate's limit yields a
						// zero bill, and access-number charges are not added.
						if ((((callEndTime - callStartTime)+ durationAdjustForCeilFloor)/1000) <= rateDTO.m_failedCallDuration) {
							originatingBilledDuration =0;
							originatingBilledAmount =0;							
							billDTO.setOriginatingBill(originatingBilledDuration, originatingBilledAmount);
						} else {
							// CALCULATE THE BILL
							if (originatingIsSlotted == 2)
							{
								// Flat rate (isSlotted 2); values of isSlotted other than 1 or 2
								// leave the originating bill unset.
								originatingCallDuration = (int)(((callEndTime - callStartTime)+ durationAdjustForCeilFloor) / 1000);
								originatingBilledDuration = getBilledDuration(originatingCallDuration,originatingGracePeriod,originatingFirstInterval,originatingIncrementInterval);
								// Amount is billed seconds times the per-minute rate over 60 plus
								// connection fee; the tax percentage is applied to that sum on the
								// next line.
								originatingBilledAmount = ( ( originatingBilledDuration * originatingFlatRate) / 60) + rateDTO.m_connectionFee;																	
								originatingBilledAmount += ((originatingBilledAmount * m_originationTax) / 100);											
								billDTO.setOriginatingBill(originatingBilledDuration, originatingBilledAmount);
								// Runs after the originating bill is set and after tax, so
								// access-number charges are added outside the taxed amount.
								processAccessNumberBilling(p_accessNumberSellingRateID,billDTO);											
							}
							else
								if (originatingIsSlotted == 1)
								{
									// Slots are tried in list order and the first match wins. A
									// null list or no matching slot leaves the originating bill
									// unset and skips access-number billing.
									ArrayList<SlotDTO> slottedList = SlottedRateRepository.getInstance().getSlottedDTOListByRateID(m_originatingRateID);

									if(slottedList != null){
										for(int i = 0;i < slottedList.size(); i++){
											SlotDTO slotDTO = slottedList.get(i);
											logger.debug(" checking with slot day:"+slotDTO.m_slotDay);
											if(checkForMatchingInterval(slotDTO.m_slotDay,slotDTO.m_slotStartHour,slotDTO.m_slotStartMin, slotDTO.m_slotEndHour, slotDTO.m_slotEndMin,callStartTime, callEndTime)){
												logger.debug("found match with "+slotDTO.m_slotDay);
												originatingSlottedRate = slotDTO.m_slotRate;
												logger.debug("Slotted Rate :"+originatingSlottedRate);
												originatingFirstInterval = slotDTO.m_slotfirstInterval;
												originatingIncrementInterval = slotDTO.m_slotincrementInterval;

												originatingCallDuration = (int)(((callEndTime - callStartTime)+durationAdjustForCeilFloor) / 1000);							
												originatingBilledDuration = 
													getBilledDuration(originatingCallDuration,originatingGracePeriod,originatingFirstInterval,originatingIncrementInterval);

												// The slot's rate replaces the flat rate; the
												// connection fee and tax still come from the rate
												// record.
												originatingBilledAmount = (((originatingBilledDuration * originatingSlottedRate) / 60) + rateDTO.m_connectionFee);																	
												originatingBilledAmount += ((originatingBilledAmount * m_originationTax) / 100);
												billDTO.setOriginatingBill(originatingBilledDuration, originatingBilledAmount);
												processAccessNumberBilling(p_accessNumberSellingRateID,billDTO);
												break;
											}									
										}
									}
								}							
						}
					}
					else
					{							
						// Rate ID found but no rate record: only the rate ID and destination code
						// are set on the originating side.
						logger.error("Originating Call Rate Missing");
					}

				}

				// GETTING RATE, FOR BILLING PURPOSE, FOR TERMINATING CLIENT
				// GET RATE INFORMATION FOR THE FOUND RATE ID
				if (m_terminatingRateID != -1)
				{
					// The terminating side mirrors the originating side but never adds
					// access-number charges.
					billDTO.setTerRateID(m_terminatingRateID);
					// GET RATE INFORMATION FOR THE RATE ID
					RateDTO	rateDTO = RateRepository.getInstance().getRate(m_terminatingRateID);													
					if (rateDTO != null)
					{
						terminatingIsSlotted = rateDTO.m_isSlotted;										
						terminatingFirstInterval = rateDTO.m_firstInterval;
						terminatingIncrementInterval = rateDTO.m_incrementInterval;
						terminatingGracePeriod = rateDTO.m_gracePeriod;
						terminatingFlatRate = rateDTO.m_flatRate;							
						
						if (rateDTO.taxPercentage > 0) {
							m_terminationTax = rateDTO.taxPercentage;
						}												
						
						if ((((callEndTime - callStartTime)+durationAdjustForCeilFloor) / 1000) <= rateDTO.m_failedCallDuration) {	
							terminatingBilledDuration =0;
							terminatingBilledAmount =0;							
							billDTO.setTerminatingBill(terminatingBilledDuration, terminatingBilledAmount);
						} else {
							// CALCULATE THE BILL
							if (terminatingIsSlotted == 2){
								terminatingCallDuration = (int)(((callEndTime - callStartTime)+durationAdjustForCeilFloor) / 1000);							
								terminatingBilledDuration = 
									getBilledDuration(terminatingCallDuration,terminatingGracePeriod,terminatingFirstInterval,terminatingIncrementInterval);

								terminatingBilledAmount = (((terminatingBilledDuration * terminatingFlatRate) / 60) + rateDTO.m_connectionFee);																	
								terminatingBilledAmount += ((terminatingBilledAmount * m_terminationTax) / 100);
								billDTO.setTerminatingBill(terminatingBilledDuration, terminatingBilledAmount);
								
							} else if(terminatingIsSlotted == 1){

								logger.debug("Terminating Slotted Rate Found");

								ArrayList<SlotDTO> slottedList = SlottedRateRepository.getInstance().getSlottedDTOListByRateID(m_terminatingRateID);

								if(slottedList != null){
									for(int i = 0;i < slottedList.size(); i++){
										SlotDTO slotDTO = slottedList.get(i);
										logger.debug(" checking with slot day:"+slotDTO.m_slotDay);
										if(checkForMatchingInterval(slotDTO.m_slotDay,slotDTO.m_slotStartHour,slotDTO.m_slotStartMin, slotDTO.m_slotEndHour, slotDTO.m_slotEndMin,callStartTime, callEndTime)){
											logger.debug("found match with "+slotDTO.m_slotDay);
											terminatingSlottedRate = slotDTO.m_slotRate;
											logger.debug("Slotted Rate :"+terminatingSlottedRate);
											terminatingFirstInterval = slotDTO.m_slotfirstInterval;
											terminatingIncrementInterval = slotDTO.m_slotincrementInterval;

											terminatingCallDuration = (int)(((callEndTime - callStartTime)+durationAdjustForCeilFloor) / 1000);							
											terminatingBilledDuration = 
												getBilledDuration(terminatingCallDuration,rateDTO.m_gracePeriod,terminatingFirstInterval,terminatingIncrementInterval);

											terminatingBilledAmount = (((terminatingBilledDuration * terminatingSlottedRate) / 60) + rateDTO.m_connectionFee);																	
											terminatingBilledAmount += ((terminatingBilledAmount * m_terminationTax) / 100);
											billDTO.setTerminatingBill(terminatingBilledDuration, terminatingBilledAmount);
											break;
										}									
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Errors are logged and swallowed; whatever fields were set before the failure are
				// returned.
				logger.fatal("Error while getting Bill information", e);
			}
			
			return billDTO;
		}

	/**
	 * Tells whether a call falls in a rate slot, judged from the call's start time alone in the
	 * JVM default time zone. day -1 matches any call. day 0 matches any weekday by time only.
	 * Otherwise day is compared with Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7
	 * (Saturday).
	 */
	public boolean checkForMatchingInterval(int day,int slotStartHour,int slotStartMinute,int slotEndHour,int slotEndMinute,long callStartTime,long callEndTime){
		if(day==-1){
			return true;
		}else{
			Calendar callStartTimeCalender = Calendar.getInstance();
			callStartTimeCalender.setTimeInMillis(callStartTime);
			int callStartDay = callStartTimeCalender.get(Calendar.DAY_OF_WEEK);
			int callStartHour = callStartTimeCalender.get(Calendar.HOUR_OF_DAY);
			int callStartMinute = callStartTimeCalender.get(Calendar.MINUTE);

			// Times are compared in minutes since midnight at minute precision, so 08:00–17:59
			// covers minutes 480 to 1079 inclusive.
			if(callStartDay == day||day==0){
				int callStartMinuteFull = callStartHour * 60 + callStartMinute;
				int slotStartMinuteFull = slotStartHour * 60 + slotStartMinute;

				// SLOT CROSSING MIDNIGHT: MATCH FROM START TO END OF DAY OR FROM START OF DAY TO END
				if((slotEndHour * 60 + slotEndMinute) < slotStartMinuteFull){
					// An end before the start means the slot crosses midnight. For example, with
					// 22:00–02:00 (1320 to 120), a 23:00 start matches on the slot's day. A 01:30
					// start matches here only when day is 0.
					return callStartMinuteFull >= slotStartMinuteFull || (day==0 && callStartMinuteFull <= (slotEndHour * 60 + slotEndMinute));
				}

				// Normal slot: both start and end bounds are inclusive.
				if(callStartMinuteFull >= slotStartMinuteFull){
					int slotEndMinuteFull = slotEndHour * 60 + slotEndMinute;
					if(callStartMinuteFull <= slotEndMinuteFull){
						return true;
					}
				}
				return false;
			}else{
				// SLOT CROSSING MIDNIGHT: THE PART AFTER MIDNIGHT FALLS ON THE NEXT DAY
				return (slotEndHour * 60 + slotEndMinute) < (slotStartHour * 60 + slotStartMinute) && callStartDay == day % 7 + 1 && (callStartHour * 60 + callStartMinute) <= (slotEndHour * 60 + slotEndMinute);
			}
		}
	}	
	
	/**
	 * Finds the longest prefix of the dial number that is a known destination code, or returns
	 * null for null or empty input or when nothing matches. With a maximum code length of 4,
	 * "12345" is tried as "1234", "123", "12", then "1".
	 */
	public String getDestinationCodeFromDialNumber(String p_dialNumber) {
		String destinationCode = null;		
		
		if (p_dialNumber != null && p_dialNumber.length() != 0) {
			DestinationRepository destRepo = DestinationRepository.getInstance();							
							
			int maxCodeLength = destRepo.getMaxDestinationCodeLength();
			// Caps the first prefix at the number's own length so substring stays in range.
			if (p_dialNumber.length() < maxCodeLength) maxCodeLength = p_dialNumber.length();										
			
			// TRY THE LONGEST PREFIX FIRST
			for(int i =0; i < maxCodeLength; i ++)
			{
				int codeLength = (maxCodeLength - i);
				
				String code = p_dialNumber.substring(0,codeLength);
				
				DestinationDTO destDTO = destRepo.getDestination(code);
														
				if (destDTO != null)
				{						
					destinationCode = code;
					break;						
					
				}									
			}
		}			
		return destinationCode;
	}


	private long getTerRateID(long p_terminatingClientAccountID, String switchIP, String p_outgoingCallingID,
			String p_outgoingDialedNumber, HashMap terDestMap) {
		long rateID=-1;
		ClientDTO terClientDTO = ClientRepository.getInstance().getClient(p_terminatingClientAccountID);
				
		long clientRatePlan = terClientDTO.getTerRatePlanID();
		int useMultiRate=0;
		try{
			useMultiRate= Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(27));
		}catch(Exception ignore){
			
		}
		
		if(useMultiRate ==1) {
			long multiRatePlan = ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(
					p_terminatingClientAccountID,
					p_outgoingCallingID,
					switchIP
					);
			if(multiRatePlan!=-1) clientRatePlan = multiRatePlan;
		}
		
		if (clientRatePlan != -1)
		{
			rateID = RatePlanRepository.getInstance().getRateID(clientRatePlan,p_outgoingDialedNumber,terDestMap);
		}
		
		if (rateID != -1)
		{
			m_terDestinationCode = (String)terDestMap.get("DESTINATION_CODE");
			// GET TAX PERCENTAGE ASSOCIATED WITH THIS CLIENT'S RATE PLAN
			m_terminationTax = RatePlanRepository.getInstance().getTaxPercengate(clientRatePlan);					
		}
		return rateID;
	}

	private long getOrgRateID(long p_orgClientAccountID, String switchIP,String p_incomingCallingID,
			String p_incomingDialNumber, HashMap orgDestMap) {
		long rateID =-1;
		ClientDTO orgClientDTO = ClientRepository.getInstance().getClient(p_orgClientAccountID);
				
		long clientRatePlan = orgClientDTO.getRatePlanID();
		int useMultiRate=0;
		try{
			useMultiRate= Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(27));
		}catch(Exception ignore){
			
		}
		
		if(useMultiRate ==1) {
			long multiRatePlan = ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(
					p_orgClientAccountID,
					p_incomingCallingID,
					switchIP
					);
			if(multiRatePlan!=-1) clientRatePlan = multiRatePlan;
		}
		
		if (clientRatePlan != -1)
		{
			rateID = RatePlanRepository.getInstance().getRateID(clientRatePlan,p_incomingDialNumber,orgDestMap);
		}
		
		if (rateID != -1)
		{
			m_terDestinationCode = (String)orgDestMap.get("DESTINATION_CODE");
			// GET TAX PERCENTAGE ASSOCIATED WITH THIS CLIENT'S RATE PLAN
			m_terminationTax = RatePlanRepository.getInstance().getTaxPercengate(clientRatePlan);					
		}
		return rateID;
	}
	
	
	/**
	 * Fills m_originatingRateID and m_terminatingRateID, plus the destination codes and plan
	 * taxes, for whichever side is still -1. The originating side uses the client's rate plan and
	 * the incoming dial number; the terminating side uses the terminating plan and the outgoing
	 * dial number. Failures are logged, not thrown.
	 */
	private void getRateID(long p_orgClientAccountID, long p_terClientAccountID,String p_incomingCallingID,
			String p_outgoingCallingID, String p_incomingDialNumber, String p_outgoingDialNumber,
			String switchIP,long disconnectTime, boolean checkFNFRate) throws Exception {
		
			int useMultiRate=0;
			try{
				useMultiRate= Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(27));
			}catch(Exception ignore){
				
			}
			try {
				if (m_originatingRateID == -1)
				{
					ClientDTO orgClientDTO = ClientRepository.getInstance().getClient(p_orgClientAccountID);
							
					// CHECK FOR VALIDITY OF CLIENT ACCOUNT ID
					if (orgClientDTO != null)
					{
						HashMap	orgDestMap = new HashMap();
						
						long clientRatePlan = orgClientDTO.getRatePlanID();
						// When requested, the FNF plan keyed by the client's base plan is tried
						// first, and a hit there skips the normal and multi-rate lookup.
						if (checkFNFRate && clientRatePlan != -1)
						{
							m_originatingRateID = FNFDestinationRatePlanRepository.getInstance().getRateID(clientRatePlan,p_incomingDialNumber,orgDestMap);
							
							if(m_originatingRateID != -1) {
								logger.debug("Found FNF Rate for Dialed number:"+p_incomingCallingID);
								m_orgDestinationCode = (String)orgDestMap.get("DESTINATION_CODE");
								// GET TAX PERCENTAGE ASSOCIATED WITH THIS CLIENT'S RATE PLAN
								m_originationTax = RatePlanRepository.getInstance().getTaxPercengate(clientRatePlan);
							}
						}
						
						// Normal lookup, reached when FNF was not requested or found nothing; the
						// prefix/switch-IP plan overrides only if one exists.
						if(m_originatingRateID == -1) {
							
						
							if(useMultiRate ==1) {
								long multiRatePlan = ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(
										p_orgClientAccountID,
										p_incomingCallingID,
										switchIP
										);
								if(multiRatePlan!=-1) clientRatePlan = multiRatePlan;
							}
							if (clientRatePlan != -1)
							{
								m_originatingRateID = RatePlanRepository.getInstance().getRateID(clientRatePlan,p_incomingDialNumber,orgDestMap);
							}

							if(m_originatingRateID != -1) {
								m_orgDestinationCode = (String)orgDestMap.get("DESTINATION_CODE");
								// GET TAX PERCENTAGE ASSOCIATED WITH THIS CLIENT'S RATE PLAN
								m_originationTax = RatePlanRepository.getInstance().getTaxPercengate(clientRatePlan);
							}
						}
					}
				}
				if (m_terminatingRateID == -1)
				{
					ClientDTO terClientDTO = ClientRepository.getInstance().getClient(p_terClientAccountID);
							
					if (terClientDTO != null)
					{
						HashMap	terDestMap = new HashMap();
						
						// Terminating pricing uses the client's terminating plan, which can differ
						// from the plan used when the same client originates.
						long clientRatePlan = terClientDTO.getTerRatePlanID();
								
						logger.debug("Got Terminating rate Plan ID:"+clientRatePlan+" for client ID:"+p_terClientAccountID);
						
						if(useMultiRate ==1) {
							long multiRatePlan = ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(
									p_terClientAccountID,
									p_outgoingCallingID,
									switchIP
									);
							if(multiRatePlan!=-1) clientRatePlan = multiRatePlan;
						}
						if (clientRatePlan != -1)
						{
							m_terminatingRateID = RatePlanRepository.getInstance().getRateID(clientRatePlan,p_outgoingDialNumber,terDestMap);
						}
						
						if (m_terminatingRateID != -1)
						{
							m_terDestinationCode = (String)terDestMap.get("DESTINATION_CODE");
							// GET TAX PERCENTAGE ASSOCIATED WITH THIS CLIENT'S RATE PLAN
							m_terminationTax = RatePlanRepository.getInstance().getTaxPercengate(clientRatePlan);					
						}
					}
				}
			}
			catch (Exception e) {
				// A failure on the originating side also skips the terminating lookup, leaving it
				// at -1.
				logger.error("Error while getting rate ID", e);
			}
	}
		
	/**
	 * Converts seconds talked into billable seconds. Grace seconds are free, any chargeable time
	 * bills at least the first interval, and the rest rounds up to whole increments. For example,
	 * with grace 5, first 30 and increment 6, 95 s gives 90 remaining, then 60 after the first
	 * interval, then 10 increments, for a total of 90. A 20 s call gives 30.
	 */
	public static int getBilledDuration(int p_callDuration,int p_gracePeriod,int p_firstInterval,int p_incrementInterval)
	{
		int val = p_callDuration - p_gracePeriod;
		
		if (val <= 0) return 0;
		// Any chargeable length up to the first interval is billed as the full first interval.
		if (val <= p_firstInterval) return p_firstInterval;
		
		val -= p_firstInterval; 
		
		// ROUND THE REMAINDER UP TO WHOLE INCREMENT INTERVALS
		int temp;
		if(p_incrementInterval != 0){
			// Integer ceiling division: with increment 60, a remainder of 40 becomes 1 whole
			// increment.
			temp = ((val + p_incrementInterval - 1) / p_incrementInterval);			
		}else{
			// A zero increment bills only the first interval however long the call lasts, and
			// avoids dividing by zero.
			temp = 0;
		}
						
		return (p_firstInterval + (temp * p_incrementInterval));
	}

	/**
	 * Adds the access-number charge chosen by sellingRateID to the originating amount. Type 2 adds
	 * a fixed cost; type 3 adds the fixed cost plus the same cost per minute of originating billed
	 * duration; any other type or a missing rate changes nothing.
	 */
	public void processAccessNumberBilling(long sellingRateID, BillDTO billDTO){
		DidRateDTO  didRateDTO;
		didRateDTO = DIDRateRepository.getInstance().getDIDRateByID(sellingRateID);
		if(didRateDTO != null) {
			if(didRateDTO.rateType==2) {
				billDTO.m_originatingBillAmount +=didRateDTO.cost;
			} else if(didRateDTO.rateType ==3) {
				billDTO.m_originatingBillAmount +=didRateDTO.cost;
				logger.debug("Bill before Access Fee:"+billDTO.m_originatingBillAmount);
				// Per-minute part uses the already billed duration. For example, 90 s at cost 0.02
				// adds 0.03 on top of the fixed 0.02.
				billDTO.m_originatingBillAmount += ((billDTO.m_originatingBillDuration*didRateDTO.cost)/60.0);
				logger.debug("Bill after Access Fee:"+billDTO.m_originatingBillAmount);
			}
		}
	}
	
}
