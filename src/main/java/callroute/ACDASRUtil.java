package callroute;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Keeps per-route call counts in a ring of four 30-minute slots shared by all routes. ACD is
 * average duration of successful calls and ASR is the percentage of successful calls.
 */
public class ACDASRUtil {
	private static ACDASRUtil acd_asr_util=null; 
	static Logger logger = Logger.getLogger(ACDASRUtil.class);
	
	/**
	 * routeID as key and  ArrayDTO as value
	 */
	private HashMap<Long,ACDASRDTO[]> map=null;
	private final int ARRAY_SIZE=4; //array contains the last 2 hours of call data, in 30 minute slots
	private int current_index=0;
	private long last_update_time=0l; //contains the time the current slot was started
	private ACDASRUtil(){
		map = new HashMap<Long,ACDASRDTO[]>();
		last_update_time = System.currentTimeMillis();
	}
	
	private synchronized static void createACDASRUtil(){
		if(acd_asr_util==null){
			acd_asr_util = new ACDASRUtil();
		}
	}
	/**
	 * The instance is only created inside the synchronized createACDASRUtil, which checks for null
	 * again, so at most one instance is built.
	 */
	public static ACDASRUtil getInstanceOf(){
		if(acd_asr_util==null){
			createACDASRUtil();
		}
		return acd_asr_util;
	}
	
	/**
	 * update ACD ASR in runtime
	 * 
	 * @param route_id
	 * @param isSuccessful
	 * @param duration_in_sec
	 */
	public void updateACDASR(long route_id,boolean isSuccessful,long duration_in_sec){
		logger.debug("******************Updating Quality for route id:"+route_id+" ,isSuccessful="+isSuccessful+" , duration:"+duration_in_sec+"***************************");
		RouteDTO dto = RouteRepository.getInstance().getRouteDTOByID(route_id);
		// only routing types 2 and 3 keep quality statistics
		if(dto == null || (dto.routingType != 2 && dto.routingType != 3)){
			return;
		}
		
		// Slots only rotate when a call arrives for a route with routing type 2 or 3. After 75
		// minutes elapsed_slots is 2, so two slots are cleared. The loop stops at ARRAY_SIZE
		// because clearing more than four slots would clear the same slots again.
		if(System.currentTimeMillis()-last_update_time>=30*60*1000){
			//now is the time to update next index, clearing every slot that passed without calls
			long elapsed_slots = (System.currentTimeMillis()-last_update_time)/(30*60*1000);
			for(long k=0; k<elapsed_slots && k<ARRAY_SIZE; k++){
				this.initiateNextIndex();
			}
			// The slot start is reset to now rather than advanced by whole slots, so the leftover
			// 15 minutes of the 75-minute example are dropped.
			last_update_time = System.currentTimeMillis();
		}
		ACDASRDTO[]acd_asr_arr=map.get(Long.valueOf(route_id));
		// A new route gets four zeroed slots. It uses the shared current_index, so it rotates
		// together with every other route.
		if(acd_asr_arr==null){
			acd_asr_arr=new ACDASRDTO[ARRAY_SIZE];
			for(int j=0; j<ARRAY_SIZE; j++){
				acd_asr_arr[j]=new ACDASRDTO();
			}
			map.put(route_id, acd_asr_arr);
		}
		
		// Calls are only ever counted in the current slot. The other three hold history until they
		// are reused.
		ACDASRDTO acd_asr_dto=acd_asr_arr[current_index];
		
		if(isSuccessful){
			acd_asr_dto.totalCallDuration += duration_in_sec;
			acd_asr_dto.totalSuccessfulCalls ++;
		}
		else{
			acd_asr_dto.totalFailedCalls ++;
		}
	}
	
	/**
	 * moves to the next slot, clears it and drops routes that no longer use quality based routing
	 */
	private void initiateNextIndex(){
		// The index is advanced before clearing, so the slot being zeroed is the oldest one. The
		// slot that was current keeps its counts.
		current_index=(current_index+1)%ARRAY_SIZE;
		
		Iterator<Long> itr = map.keySet().iterator();
		while(itr.hasNext()){
			long route_id = itr.next();
			RouteDTO route_dto = RouteRepository.getInstance().getRouteDTOByID(route_id);
			if(route_dto == null || (route_dto.routingType != 2 && route_dto.routingType != 3)){
				//no more need for the route in this ACD ACR array
				itr.remove();
				continue;
			}
			ACDASRDTO[] acd_asr_dto_arr = map.get(route_id);
			ACDASRDTO acd_asr_dto = acd_asr_dto_arr[current_index];
			
			acd_asr_dto.totalCallDuration=0;
			acd_asr_dto.totalFailedCalls=0;
			acd_asr_dto.totalSuccessfulCalls=0;
		}
	}
	
	
	/**
	 * return Quality Index for quality based routing
	 * @param route_id
	 * @param destinationID
	 * @return
	 */
	public double getQualityIndex(long route_id, long destinationID){
		logger.debug("inside [getQualityIndex]");
		double quality_index=0;
		long total_successful_calls=0;
		long total_failed_calls=0;
		long total_duration=0;
		ACDASRDTO[] acd_asr_arr=map.get(Long.valueOf(route_id));
		if(acd_asr_arr!=null){

			RouteQualityDTO quality_dto=RouteQualityRepository.getInstanceOf().getByDestID(destinationID);
			if(quality_dto==null){
				return quality_index;
			}
			for(ACDASRDTO dto : acd_asr_arr){
				total_successful_calls+=dto.totalSuccessfulCalls;
				total_failed_calls+=dto.totalFailedCalls;
				total_duration+=dto.totalCallDuration;
			}
			// This check also keeps total_calls and the ACD divisor from being zero.
			if(total_successful_calls==0){
				logger.debug("No successful call for the route so returning from function. RotueID="+route_id);
				return 0;
			}
			
			long total_calls = total_successful_calls+total_failed_calls;
			// The division is done in long before widening to double. For example, 2 successful
			// calls out of 3 gives 66, not 66.67.
			double asr = total_successful_calls*100/total_calls;		//ASR is always in percentile.
			// Also whole-number division: 250 seconds over 3 successful calls gives 83.
			double acd = total_duration/total_successful_calls;
			quality_index = asr*quality_dto.rqASR + acd*quality_dto.rqACD;
			logger.debug("Quality based routing for route ID="+route_id+" ,ASR="+asr+", ACD="+acd+" , and the quality index is:"+quality_index);
		}
		else{
			// When a route has no slots yet, these RouteRepository static flags are reset and the
			// timestamp is set to now.
			RouteRepository.checkQuality = false;
			RouteRepository.isFirstTime	= true;
			RouteRepository.first_invocation_time = System.currentTimeMillis();
			logger.debug("Found null quality array for route ID="+route_id);
			logger.debug("check quality is:"+RouteRepository.checkQuality);
		}
		
		return quality_index;
	}
	/**
	 * Returns 0 when data or cutoffs are missing or either metric is below its cutoff. Otherwise
	 * returns (acd+asr)*100 cut to int, so ACD 60 and ASR 50 give 11000.
	 */
	public int getQualityBasedLCR(long route_id){
		logger.debug("inside [get quality based LCR]");
		long total_successful_calls=0;
		long total_failed_calls=0;
		long total_duration=0;
		double acd=0.0;
		double asr=0.0;
		ACDASRDTO[] acd_asr_arr=map.get(Long.valueOf(route_id));
		if(acd_asr_arr!=null){
			for(ACDASRDTO dto : acd_asr_arr){
				total_successful_calls+=dto.totalSuccessfulCalls;
				total_failed_calls+=dto.totalFailedCalls;
				total_duration+=dto.totalCallDuration;
			}
			RouteDTO route_dto = RouteRepository.getInstance().getRouteDTOByID(route_id);
			RouteLCRDTO lcr_dto = RouteLCRRepository.getInstance().getByDestinationID(route_dto.m_destinationID);
			if(lcr_dto!=null){
				if(total_successful_calls==0){
					logger.debug("No successful call for the route so returning from function. RotueID="+route_id);
					return 0;
				}
				
				long total_calls = total_successful_calls+total_failed_calls;
				acd= total_duration/total_successful_calls;
				asr = total_successful_calls*100/total_calls;		//ASR is always in percentile.
				// Falling below either cutoff alone is enough to score the route 0.
				if(acd<lcr_dto.acd || asr<lcr_dto.asr){
					logger.debug("Below cutoff for route id:"+route_id+" , calculated acd="+acd+", acd cut off="+lcr_dto.acd+", calculated asr="+asr+" , asr cutoff="+lcr_dto.asr);
					return 0;
				}
				else{
					//merge acd and asr into a single score and return.
					logger.debug("Above cutoff for route id:"+route_id+" , calculated acd="+acd+", acd cut off="+lcr_dto.acd+", calculated asr="+asr+" , asr cutoff="+lcr_dto.asr);
					return (int)((acd+asr)*100);
				}
			}
			logger.debug("Found null RouteLCRDTO for route id:"+route_id);
			return 0;
		}
		
		logger.debug("Found null quality array for route ID="+route_id);
		return 0;
	}


	
}
