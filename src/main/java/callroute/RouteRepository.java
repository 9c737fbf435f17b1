/*
 * Keeps a singleton, in-memory cache of routing rows read from the vbRoute table, indexed three
 * ways: a priority-sorted list per "account;switch;destination" key, a route count per originating
 * account, and each route by its ID. reload either loads every non-deleted row or applies the rows
 * changed since RepositoryManager.lastModifyTime. It drops routes whose terminating gateway or
 * client cannot be resolved or whose client has status 2. getLowCostRouteByClientSwitchID walks
 * one cached list, filters routes, prices each one against the terminating client's rate plan, and
 * builds a result ordered by priority and then by that rate. reload and the lookups are
 * synchronized on the instance, so a lookup never sees a half-applied reload.
 */
package callroute;

import billing.BillGenerator;

import client.ClientDTO;
import client.ClientMultiRatePlanRepository;
import client.ClientRepository;

import com.zenratix.SharedSecret;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;

import databasemanager.DatabaseManager;

import gateway.GatewayDTO;
import gateway.GatewayRepository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import rate.RateDTO;
import rate.RateRepository;
import rate.SlotDTO;
import rate.SlottedRateRepository;

import rateplan.RatePlanRepository;

import repository.Repository;
import repository.RepositoryManager;

public class RouteRepository implements Repository{
	/**
	 * Elapsed milliseconds since first_invocation_time after which the lookup switches
	 * checkQuality on and starts quality-based ordering for routing types 2 and 3.
	 */
	private static final int ROUND_ROBIN_TIME=300000; //5 mins
	static Logger logger = Logger.getLogger(RouteRepository.class);
	/**
	 * Key is accountID;switchID;destinationID, for example "101;3;55". Each list is kept in
	 * ascending priority, and the update paths remove a list once it becomes empty.
	 */
	HashMap<String, ArrayList<RouteDTO >> routeByClientSwitchDest;
	/**
	 * Number of cached routes per originating account. An entry is removed when its count falls to
	 * zero, so isClientHaveRoute can test for presence.
	 */
	HashMap<Long , Integer> routePresenceByClient;
	/**
	 * Holds the same RouteDTO instances that sit in the lists of routeByClientSwitchDest, so a
	 * field set through one map is seen through the other.
	 */
	HashMap<Long, RouteDTO> routeByRouteID;
	static RouteRepository routeRepository = null;
	private long loadingTime;
	String tableName = "vbRoute";
	/**
	 * Static timing state shared by every lookup call; it is read and reset only in the routing
	 * type 2/3 branch.
	 */
	public static long first_invocation_time = System.currentTimeMillis();
	public static boolean isFirstTime = true;
	/**
	 * Scratch map handed to RatePlanRepository.getRateID and read back for "DESTINATION_CODE". It
	 * is a single shared field, so it depends on the lookup being synchronized.
	 */
	HashMap<String, String> param = new HashMap<String, String>();
	
	/**
	 * Nothing in this class sets this back to false once the lookup has turned it on.
	 */
	public static boolean checkQuality = false;
	
	/**
	 * Registers the new instance with RepositoryManager. The maps stay empty until reload runs.
	 */
	private RouteRepository(){
		this.routeByClientSwitchDest = new HashMap<String, ArrayList<RouteDTO >>(512);
		routePresenceByClient = new HashMap<Long , Integer>(1024);
		routeByRouteID = new HashMap<Long, RouteDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}
	
	/**
	 * The first check runs without a lock; creation itself goes through the synchronized
	 * createRouteRepository.
	 */
	public static RouteRepository getInstance(){
		if (routeRepository == null){
			createRouteRepository();
	      }
	     return routeRepository;
	}
	
	// creating routeRepository class Object Mark as Synchronized
	private synchronized static void createRouteRepository(){
		// Rechecks inside the lock so that two threads which both saw null create only one
		// instance. The two dependent singletons are created together with it.
		if (routeRepository == null)
		{
			routeRepository = new RouteRepository();
			RandomCallerIDRepository.getInstance();
			PortabilityRouteRepository.getInstance();
		}
	}
	/**
	 * When reloadAll is true, rows come ordered by account, switch, destination and priority, so
	 * new routes can be appended. When it is false, deleted rows are included so deletions reach
	 * the cache. The maps are not cleared first, so existing IDs take the update branch.
	 */
	public synchronized  void reload(boolean reloadAll){

		String query = "select rtID, rtclAccountID, rtSwitchID, rtDestID, rtRoutingPriority, rtRouteCapacity, " +
				"rtTerminatingGWID,rtRouteProtocol, rtRoutePrefix, rtStripDigits,rtStatus,rtIsDeleted,rtIsTimeBased," +
				"rtStopRetry,rtRandomCallerID,rtGatewayType,lcrEnabled,llrEnabled,rtRouteType,rtIsProxyEnabled  from vbRoute ";
		// Incremental mode selects rows whose modification time is at or after the manager's last
		// recorded time.
		if (!reloadAll)
			query += " where  rtLastModificationTime >=" + RepositoryManager.lastModifyTime;
		else
			query += " where  rtIsDeleted= 0 order by rtclAccountID, rtSwitchID, rtDestID, rtRoutingPriority";

		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		
		try{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(query);
			while(resultSet.next()){
				// Column indexes follow the order of the select list above.
				long routeID = resultSet.getLong(1);
				long accountID = resultSet.getLong(2);
				int switchIPId = resultSet.getInt(3);
				long destID = resultSet.getLong(4);
				boolean isDeleted = resultSet.getBoolean(12);
				int routeStatus = resultSet.getInt(11);
				long terminatingGwID = resultSet.getLong(7);
				int priority = resultSet.getInt(5);
				int routeGatewayType = resultSet.getInt(16);
				//check if Route exists ...
				RouteDTO dto = routeByRouteID.get(routeID);
				if (dto == null){
					// A deleted row for a route that was never cached needs no action.
					if (isDeleted)
						continue;
					long terminatingClient = -1;
					// Routing gateway type 1 means the terminating ID is a gateway, whose owning
					// account is looked up. For any other type the ID is used directly as the
					// client account.
					if(routeGatewayType==1){
						GatewayDTO gatewayDTO = GatewayRepository.getInstance().getGateway(terminatingGwID);
						if(gatewayDTO==null){
							logger.debug("GatewayDTO not found for ID:"+terminatingGwID);
							continue;
						}
						terminatingClient = gatewayDTO.getAccountID();
						if(terminatingClient ==-1){
							logger.debug("Terminating Client not found for ID:"+terminatingGwID);
							continue;
						}
					}
					else
						terminatingClient = terminatingGwID;
					
					ClientDTO terClientDTO = ClientRepository.getInstance().getClient(terminatingClient);
					if(terClientDTO==null){
						logger.debug("Client DTO not found for terminating client ID:"+terminatingClient);
						continue;
					}
					// Status ID 2 is what the log message calls blocked; such routes are never
					// cached.
					if(terClientDTO.getStatusID() == 2){
						logger.debug("Found routing entry for blocked terminating client. ID:"+terminatingClient);
						continue;
					}
					dto = new RouteDTO();
					dto.m_accountID = accountID;
					dto.m_switchIPID = switchIPId;
					dto.m_destinationID = destID;
					dto.priority = priority;
					dto.m_routeID = routeID;
					// Counts this route for its account; for example, a second route for account
					// 101 stores 2.
					Integer countObj = routePresenceByClient.get(accountID);
					int routeCount = 1;
					if (countObj != null )
						routeCount = countObj.intValue() + 1;
					routePresenceByClient.put(accountID, routeCount);
					routeByRouteID.put(dto.m_routeID, dto);
					String key = Long.toString(dto.m_accountID) + ';' + dto.m_switchIPID + ';' + dto.m_destinationID;
					ArrayList<RouteDTO> list =  routeByClientSwitchDest.get(key);
					if (list == null){
						list = new ArrayList<RouteDTO>();
						routeByClientSwitchDest.put(key, list);
					}
					// Incremental rows arrive unordered, so they are inserted by priority. A full
					// reload relies on the ORDER BY clause instead.
					if (! reloadAll)
						addSorted(list, dto);
					else
						list.add( dto);
				}else{
					// An existing route whose row is now deleted is dropped from all three maps.
					if (isDeleted){
						removeRoute(dto);
						continue;
					}
					// Revalidates the terminating side on every change. A route that no longer
					// resolves is removed, not left with stale data.
					long terminatingClient = -1;
					if(routeGatewayType==1){
						GatewayDTO gatewayDTO = GatewayRepository.getInstance().getGateway(terminatingGwID);
						if(gatewayDTO==null){
							logger.debug("GatewayDTO not found for ID:"+terminatingGwID);
							removeRoute(dto);
							continue;
						}
						terminatingClient = gatewayDTO.getAccountID();
						if(terminatingClient ==-1){
							logger.debug("Terminating Client not found for ID:"+terminatingGwID);
							removeRoute(dto);
							continue;
						}
					}
					else
						terminatingClient = terminatingGwID;
					
					ClientDTO terClientDTO = ClientRepository.getInstance().getClient(terminatingClient);
					if(terClientDTO==null){
						logger.debug("Client DTO not found for terminating client ID:"+terminatingClient);
						removeRoute(dto);
						continue;
					}
					if(terClientDTO.getStatusID() == 2){
						logger.debug("Found routing entry for blocked terminating client. ID:"+terminatingClient);
						removeRoute(dto);
						continue;
					}
					
					
					
					// Same key: only a priority change needs the route repositioned, by removing
					// it and reinserting it in sorted order.
					if (dto.m_accountID == accountID && dto.m_switchIPID == switchIPId && dto.m_destinationID == destID){
						if (dto.priority != priority){
							String key = Long.toString(dto.m_accountID) + ';' + dto.m_switchIPID + ';' + dto.m_destinationID;
							ArrayList<RouteDTO> list =  routeByClientSwitchDest.get(key);
							if (list != null){
								list.remove(dto);
								dto.priority = priority;
								addSorted(list, dto);
							}
						}
					}else{
						// Moves one count from the old account to the new one; for example, old
						// 101 goes from 2 to 1 and new 202 goes from absent to 1.
						if (dto.m_accountID != accountID){
							Integer countObj = routePresenceByClient.get(dto.getAccountID());
							int routeCount = 0 ;
							if (countObj != null )
								routeCount = countObj.intValue() - 1;
							if (routeCount <= 0)
								routePresenceByClient.remove(dto.getAccountID());
							else
								routePresenceByClient.put(dto.getAccountID(), routeCount);

							countObj = routePresenceByClient.get(accountID);
							routeCount = 1;
							if (countObj != null )
								routeCount = countObj.intValue() + 1;
							routePresenceByClient.put(accountID, routeCount);
						}
						// The dto still holds its old account, switch and destination here, so
						// this builds the old key. This must happen before the setters below
						// overwrite those fields.
						String key = Long.toString(dto.m_accountID) + ';' + dto.m_switchIPID + ';' + dto.m_destinationID;
						ArrayList<RouteDTO> list =  routeByClientSwitchDest.get(key);
						if (list != null){
							list.remove(dto);
							if (list.size() == 0)
								routeByClientSwitchDest.remove(key);
						}
						key = Long.toString(accountID) + ';' + switchIPId + ';' + destID;
						list =  routeByClientSwitchDest.get(key);
						if (list == null){
							list = new ArrayList<RouteDTO>();
							routeByClientSwitchDest.put(key, list);
						}
						dto.priority = priority;
						addSorted(list, dto);
					}
				}
				// Copies the row onto the dto for both new and updated routes. The identity fields
				// are rewritten with the values already used for the key.
				dto.setRouteID(resultSet.getLong(1));
				dto.setAccountID(resultSet.getLong(2));
				dto.setSwitchIPID(resultSet.getInt(3));
				dto.setDestinationID(resultSet.getLong(4));
				dto.priority = resultSet.getInt(5);

				dto.setCapacity(resultSet.getInt(6));
				dto.setTerminatingGWID(resultSet.getLong(7));
				dto.setRoutingProtocolID(resultSet.getInt(8));
				dto.setPrefix(resultSet.getString(9));
				dto.m_stripDigits = resultSet.getInt(10);		
				dto.setRouteStatus(routeStatus);
				dto.isTimeBased=resultSet.getInt(13);
				dto.stopRetry=resultSet.getInt(14);
				dto.setRandomCallerID=resultSet.getBoolean(15);
				dto.routeGatewayType = resultSet.getInt(16);
				dto.lcrEnabled=resultSet.getBoolean(17);
				dto.llrEnabled=resultSet.getBoolean(18);
				dto.routingType=resultSet.getShort(19);
				dto.rtpProxyEnabled=resultSet.getInt(20);				
				// Only gateway-type routes take a terminating port, copied from their gateway
				// entry.
				if (dto.routeGatewayType == RouteDTO.ROUTE_GATEWAY_TYPE_GATEWAY)
					dto.setTerminatingPort(GatewayRepository.getInstance().getGateway(dto.m_terminatingGWID).m_gatewayPort);
			}    
			resultSet.close();
		}catch(Exception ex){
			logger.fatal("Error while getting route ", ex);
		}finally{
			// Catching Throwable also absorbs the NullPointerException when no statement was
			// created.
			try{stmt.close();}catch (Throwable e) {}
			try{
				DatabaseManager.getInstance().freeConnection(connection);
			}catch (Throwable e) {}		
		}
	}
	/**
	 * Works from the cached object's stored fields and does nothing if the ID is not cached. The
	 * account count is removed at zero, and an emptied key list is deleted.
	 */
	private void removeRoute(RouteDTO dto){
		RouteDTO oldDTO = routeByRouteID.remove(dto.m_routeID);
		if (oldDTO != null){
			Integer countObj = routePresenceByClient.get(oldDTO.getAccountID());
			int routeCount = 0 ;
			if (countObj != null )
				routeCount = countObj.intValue() - 1;
			if (routeCount <= 0)
				routePresenceByClient.remove(oldDTO.getAccountID());
			else
				routePresenceByClient.put(oldDTO.getAccountID(), routeCount);
			String key = Long.toString(oldDTO.m_accountID) + ';' + oldDTO.m_switchIPID + ';' + oldDTO.m_destinationID;
			ArrayList<RouteDTO> list =  routeByClientSwitchDest.get(key);
			if (list != null){
				list.remove(oldDTO);
				if (list.size() == 0)
					routeByClientSwitchDest.remove(key);
			}
		}
	}
	/**
	 * Swaps whenever a later entry has a lower priority. For example, [3,1,2] becomes [1,3,2] and
	 * then [1,2,3].
	 */
	private void sortList( ArrayList<RouteDTO> list){
		if (list.size() <= 1)
			return;
		for (int i = 0; i < list.size(); i++){
			for (int j = i + 1; j < list.size(); j++) {
				if (list.get(j).priority < list.get(i).priority) {
					RouteDTO dto = list.get(i);
					list.set(i, list.get(j));
					list.set(j, dto);
				}
			}
		}
	}	
	
	
	
	/**
	 * Returns null when the key is absent, or when every route was skipped and at least one skip
	 * was for portability, time slot or missing rate. Routes skipped only by the loss-less check
	 * leave an empty list. The returned DTOs are the cached objects, and their terRate, terRateID
	 * and terDestCodeByRate are overwritten on each call.
	 */
	public synchronized  ArrayList<RouteDTO> getLowCostRouteByClientSwitchID(RouteRequestDTO requestDTO,HashMap<String, Double> rateByDialedNoAndRatePlan,HashMap<String, String> terDestCodeDialedNoAndRatePlan){
		String key = Long.toString(requestDTO.orgAccountID) + ';' + requestDTO.switchID + ';' + requestDTO.destinationID;
		logger.debug("checking with key:"+key);
		ArrayList<RouteDTO> routeDTOList =  routeByClientSwitchDest.get(key);
		if (routeDTOList == null)
			return null;
		//check if rate has to be used to rate routes
		int useMultiRate = 0 ;
		try {
			// A missing or non-numeric configuration value leaves 0, which disables the
			// multi-rate-plan override.
			useMultiRate = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(27L));
			
		} catch (Exception e) {
		}
		String switchIP=SharedSecret.getInstance().getSharedSecretIP(requestDTO.switchID);
		ArrayList<RouteDTO> routeList = new ArrayList<RouteDTO>();
		boolean returnNullForRetry = false;
		logger.debug("found route list size :"+routeDTOList.size());
		for (int i = 0; i < routeDTOList.size(); i++){
			RouteDTO dto = routeDTOList.get(i);
			// These per-request fields live on shared cached objects, so they are reset before
			// each route is evaluated.
			dto.terRateID=-1;//set rateID for first retry..default
			dto.terDestCodeByRate = null;
			dto.terRate = 0;
			//check if the call is portable and the route does not support portability
			if(requestDTO.isPortableNumber && dto.enabledPortability!=1){
				//set return Null for Retry Flag as true
				returnNullForRetry= true;
				logger.debug("portable number but route is not portable .... " + " routeID:" + dto.m_routeID);
				continue;
			}
			//check if route is time based and see if the time slot matches and if not continue to next route
			if(dto.isTimeBased==1){
				logger.debug("Time Based Route. Checking the time slots");
				boolean timematched=isTimeMatched(dto.m_routeID);
				if(!timematched){
					//set return Null for Retry Flag as true
					returnNullForRetry= true;
					logger.debug("Time does not match");
					continue;
				}
			}
			
			// Cleared so that a DESTINATION_CODE from an earlier route cannot be read for this
			// one.
			param.clear();
			long terClientID = -1;
			if(dto.routeGatewayType==1){
				terClientID = GatewayRepository.getInstance().getGateway(dto.m_terminatingGWID).m_accountID;
			}else{
				terClientID=dto.getTerminatingGWID();
			}
			ClientDTO terClientDTO = ClientRepository.getInstance().getClient(terClientID);
			//call dialed number after strip 
			String dialedNumberAfterStrip=requestDTO.dialedNumber;
			if(dto.m_stripDigits>0){
				// Strips leading digits; for example, stripping 2 from "0044123" gives "44123".
				dialedNumberAfterStrip=requestDTO.dialedNumber.substring(dto.m_stripDigits);
			}
			dto.terDestCodeByRate=dialedNumberAfterStrip;
			long terRatePlanID = -1;
			if (terClientDTO != null)
				terRatePlanID = terClientDTO.getTerRatePlanID();
			else{
				logger.debug("Ter client null for id:" + terClientID);
			}
			double callRate = 0;
			// A prefix- or switch-IP-based plan replaces the client's default terminating plan
			// when one is found.
			if (useMultiRate == 1 ){
				long prefixBasedRatePlanID = ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(terClientID, dto.m_prefix, switchIP);
				if (prefixBasedRatePlanID != -1)
					terRatePlanID = prefixBasedRatePlanID;
			}
			if (terRatePlanID != -1){
				logger.debug("ter Rate plan ID:"+terRatePlanID);
				// Memo key in the caller's maps, for example "44123;7". Routes sharing a plan
				// reuse the first pricing.
				String keyValue = dialedNumberAfterStrip + ";" + terRatePlanID;
				Double callRateValue = rateByDialedNoAndRatePlan.get(keyValue);
				if (callRateValue == null){
					long callRateID = RatePlanRepository.getInstance().getRateID(terRatePlanID, dialedNumberAfterStrip, this.param); 			
					dto.terRateID=callRateID;
					if (callRateID != -1){
						dto.terDestCodeByRate=param.get("DESTINATION_CODE");
						//find rate by dialed number
						RateDTO callRateDTO = RateRepository.getInstance().getRate(callRateID);
						// isSlotted 2 uses the flat rate. Otherwise the first slot covering the
						// current time supplies the rate, and the rate stays 0 if no slot matches.
						if (callRateDTO.getIsSlotted() == 2)
							callRate = callRateDTO.m_flatRate;
						else {
							ArrayList <SlotDTO> slotList = SlottedRateRepository.getInstance().getSlottedDTOListByRateID(callRateID);
							if (slotList != null){
								BillGenerator billgenerator = new BillGenerator();
								long currentTime  = System.currentTimeMillis();
								for (int ii = 0; ii < slotList.size() ; ii++){
									SlotDTO slotDTO = slotList.get(ii);
									if (billgenerator.checkForMatchingInterval(slotDTO.m_slotDay,slotDTO.m_slotStartHour, slotDTO.m_slotStartMin,slotDTO.m_slotEndHour,slotDTO.m_slotEndMin,currentTime,currentTime)){
										callRate = slotDTO.m_slotRate;
										break;
									}
								}
							}
						}
						if (callRateDTO.taxPercentage > 0)
							callRate = callRate * (1 + callRateDTO.taxPercentage  / 100);
						// Stores the rate, and the "destinationCode;rateID" pair, under the same
						// key for later cache hits.
						rateByDialedNoAndRatePlan.put(keyValue, callRate);
						//put terminating destination code with rateID in hashmap 
						String terDestCodeWithRateID=dto.terDestCodeByRate+";"+callRateID;
						terDestCodeDialedNoAndRatePlan.put(keyValue, terDestCodeWithRateID);
					}
				}else{
					//get rate from hash map
					callRate = callRateValue.doubleValue();
					// Splits the cached "destinationCode;rateID" pair. Without a semicolon past
					// index 0, terRateID stays -1, so the check below may skip the route.
					String terDestCodeWithRateID=terDestCodeDialedNoAndRatePlan.get(keyValue);
					int indexOfSemicolon=terDestCodeWithRateID.indexOf(";");
					if(indexOfSemicolon>0){
						dto.terDestCodeByRate=terDestCodeWithRateID.substring(0, indexOfSemicolon);
						dto.terRateID=Long.parseLong(terDestCodeWithRateID.substring(indexOfSemicolon+1));
					}else
						dto.terDestCodeByRate = terDestCodeWithRateID;
				}
			}else if(RadiusConfigurationConstants.considerTerRatePlanForRouting==1){
				//Condition If the Ter Rate plan is -1 for this route and the config is set then we will skip this route
				logger.debug("Skipping this Route as there is not Rate for dialed number"+dialedNumberAfterStrip+" in this route:"+dto.m_routeID);
				returnNullForRetry= true;
				continue;
			}
			//skip the route when no rate was found for the dialed number
			if(dto.terRateID==-1 && RadiusConfigurationConstants.considerTerRatePlanForRouting==1){
				logger.debug("Skipping this Route as there is no Rate for the destination in this route:"+dto.m_routeID);
				returnNullForRetry= true;
				continue;
			}
			logger.debug("found ter rate :" + callRate + " for dialed number:" + dialedNumberAfterStrip);
			// routing type 1 for percentage based routing
			if(dto.routingType==1){
				 RouteDTO oldDTO=dto;
				 int end_index=getLastIndexOfCurrentPriority(dto.priority,i,routeDTOList);
				 dto=getPotentialPercentageRoute(i,end_index,routeDTOList,requestDTO.probability);	
				 i=end_index;
				 // If the chosen member is the first route itself, the rate computed above stands;
				 // otherwise it is recomputed for the chosen route.
				 if(dto!=null && dto != oldDTO){
					 terClientID = -1;
					 if(dto.routeGatewayType==1)
						 terClientID = GatewayRepository.getInstance().getGateway(dto.m_terminatingGWID).m_accountID;
					 else
						 terClientID=dto.getTerminatingGWID();
						
					 long getRateID=getRateIDforDialedNumber(dto,dialedNumberAfterStrip,useMultiRate,terClientID,switchIP,rateByDialedNoAndRatePlan,terDestCodeDialedNoAndRatePlan);
					 callRate = dto.terRate;
					 if (getRateID==-1 && RadiusConfigurationConstants.considerTerRatePlanForRouting==1){
							logger.debug("Skipping this Route as there is not Rate for the destination in this route:"+dto.m_routeID);
							returnNullForRetry= true;
							continue;
						}
				 }
			}else{
				//comparing call rates,skip route if org rate is low	if enableLossLessRouting enabled
				if(requestDTO.enableLossLessRouting && dto.llrEnabled && callRate>0 && requestDTO.orgCallRate<callRate){
					logger.debug("org Call rate is lower than ter Call Rate...Skiping the route:"+dto.m_routeID);
					continue;
				}
				// Without LCR, the rate is zeroed so that addSortedRouteToList keeps table order
				// within the priority. Routing type 3 keeps its rate.
				if(! dto.lcrEnabled && dto.routingType!=3){
					callRate = 0;
					logger.debug("After loss less check changed rate");
				}
			}
				
			// Until ROUND_ROBIN_TIME has passed, type 2 routes get rate 0 and keep table order.
			// The switch is checked only when a type 2 or type 3 route is evaluated.
			if(dto.routingType==2 || dto.routingType==3){
				if(isFirstTime && (System.currentTimeMillis()-first_invocation_time) > ROUND_ROBIN_TIME){
					isFirstTime=false;
					checkQuality=true;
					first_invocation_time = System.currentTimeMillis();
					logger.debug("Activating quality based routing after 30 mins");
				}
				else if(!checkQuality){
					if(dto.routingType==2)
						callRate=0;
					logger.debug("returning round robin route as 30 min is not up yet");
				}
				if (checkQuality){
					if(dto.routingType==2){
						double quality=ACDASRUtil.getInstanceOf().getQualityIndex(dto.m_routeID,dto.m_destinationID);
						
						// Turns quality into a sort key where higher quality sorts first; for
						// example, quality 4 gives 25 and quality 0.5 gives 200. Non-positive
						// quality gives 0, which sorts after rated routes.
						if(quality>0)
							callRate=(int)((1/quality)*100);
						else
							callRate=0;
						logger.debug("at quality based after change:"+callRate);
						logger.debug("found quality index:"+quality+" for route ID:"+dto.m_routeID);	
					}else if(dto.routingType==3){
						double quality=ACDASRUtil.getInstanceOf().getQualityBasedLCR(dto.m_routeID);
						// Type 3 routes keep their price unless the quality-based LCR value is 0,
						// in which case they fall behind rated routes.
						if(quality == 0){
							callRate=0;
						}
					}
				}
			}
							
			// The value stored here is the key addSortedRouteToList orders by.
			dto.terRate = callRate;
			addSortedRouteToList(routeList, dto);
			// A stop-retry route ends the scan and leaves a "STOP_RETRY" marker in the caller's
			// rate map.
			if(dto.stopRetry==1){
				rateByDialedNoAndRatePlan.put("STOP_RETRY", 1.0);
				break;
			}
		}
		
		
		if (returnNullForRetry && routeList.isEmpty())
			return null;
		return routeList;
	}

	/**
	 * True as soon as any slot covers the current time. A route with no slot list never matches,
	 * so a time-based route without slots is always skipped.
	 */
	private boolean isTimeMatched(long mRouteID) {
		ArrayList<RouteSlotDTO> list = TimeBasedRouteRepository.getInstance().getTimeSlotDTOListByRouteID(mRouteID);
		if(list!=null){
			long currentTime = System.currentTimeMillis();
			BillGenerator billgenerator = new BillGenerator();
	    	for (int i = 0; i < list.size(); i++) {
	    		RouteSlotDTO dto = list.get(i);
	    		// a route slot of day -1 never matches
	    		if(dto.m_slotDay != -1 && billgenerator.checkForMatchingInterval(dto.m_slotDay, dto.m_slotStartHour, dto.m_slotStartMin, dto.m_slotEndHour, dto.m_slotEndMin, currentTime, currentTime)){
	    			logger.debug("Time Matched");
	    			return true;
	    		}
			}
	    	return false;
		}
		return false;
	}

	/**
	 * Returns the live cached list itself, so any change a caller makes to it changes the cache.
	 */
	public synchronized ArrayList<RouteDTO>  getRouteByClientSwitchID(long orgClientAccountID, long switchID, long destinationID){
		String key = Long.toString(orgClientAccountID) + ';' + switchID + ';' + destinationID;
		return routeByClientSwitchDest.get(key);
	}
	
	/**
	 * True only for a positive count; accounts whose count reached zero have no entry at all.
	 */
	public synchronized boolean isClientHaveRoute(long orgAccountID){
		Integer countobj = routePresenceByClient.get(orgAccountID);
		if (countobj != null && countobj.intValue() > 0) {
			logger.debug("total route for account id:"+orgAccountID+" is:"+countobj.intValue());
			return true;
		}
		return false;
	}
	
	public synchronized RouteDTO getRouteDTOByID(long routeID){
		return routeByRouteID.get(routeID);
	}
	
	public String getTableName(){
		return tableName;
	}
	
	/**
	 * Walks back from the end past strictly higher priorities, so equal priorities keep arrival
	 * order. For example, inserting 2 into [1,2,2,5] lands at index 3.
	 */
	public void addSorted(ArrayList<RouteDTO> list, RouteDTO dto){
		int i = list.size();
		while (i > 0 && list.get(i -1).priority > dto.priority)
			i--;
		list.add(i, dto);
	}
	
	/**
	 * Moves left only past entries of the same priority, when the new rate is non-zero and the
	 * earlier rate is zero or higher. For example, inserting 0.03 into priority-1 rates [0.05, 0]
	 * lands at index 0. Zero-rate routes stay appended, and incoming routes must already arrive in
	 * ascending priority.
	 */
	public void addSortedRouteToList(ArrayList<RouteDTO> list, RouteDTO dto){
		int i = list.size();
		while (i > 0 && 
				(list.get(i -1).priority == dto.priority && 
						(dto.terRate != 0  &&  (list.get(i -1).terRate == 0  || list.get(i -1).terRate > dto.terRate))))
			i--;
		list.add(i, dto);
	}
	/**
	 * Also moves past higher priorities and breaks equal rates by placing the higher
	 * m_quality_index first. A zero-rate route moves only past other zero-rate routes of its
	 * priority.
	 */
	public void OldaddSortedRouteToList(ArrayList<RouteDTO> list, RouteDTO dto){
		int i = list.size();
		while (i > 0)
		{
			if (list.get(i -1).priority > dto.priority)
				i--;
			else if (list.get(i -1).priority == dto.priority){
				if (dto.terRate == 0){
					if (list.get(i -1).terRate == 0)
						i--;
					else 
						break;
				}else{
					if (list.get(i -1).terRate == 0  || list.get(i -1).terRate > dto.terRate)
						i--;
					else if (list.get(i -1).terRate == dto.terRate && dto.m_quality_index > list.get(i -1).m_quality_index)
						i--;
					else
						break;
				}
			}else
				break;
		}
		list.add(i, dto);
	}
	
	/**
	 * This function returns the last index of the given priority in the list of routes
	 * @param current_priority
	 * @param start_index
	 * @param list
	 * @return : last index of the given priority 
	 */
	private int getLastIndexOfCurrentPriority(long current_priority,int start_index,ArrayList<RouteDTO> list){
		// While scanning, each later group member also has terRateID and terDestCodeByRate reset,
		// because it may be priced again after selection.
		int end_index=start_index;
		RouteDTO dto=null;
		int size = list.size();
		
		logger.debug("[getLastIndexOfCurrentPriority] list size="+size);
		
		for(int i=start_index+1; i<size; i++){
			dto=list.get(i);
			dto.terRateID = -1;//reset before retry
			dto.terDestCodeByRate = null;
			
			if(dto.priority==current_priority){
				end_index=i;
			}else{
				break;
			}
		}
		return end_index;
	}
	
	/**
	 * This function find the next potential route by calculating route percentage
	 * @param start_index
	 * @param end_index
	 * @param list
	 * @param probability
	 * @return: Potential route 
	 */
	private RouteDTO getPotentialPercentageRoute(int start_index , int end_index, ArrayList<RouteDTO> list,int probability){
		// Picks by cumulative percentage; for example, with 30, 50 and 20 and probability 60, 30
		// stays below and 80 reaches it, so the second route wins. The last member is returned
		// regardless. A lookup failure leaves that route's previous m_quality_index in the total.
		RouteDTO dto=null;
		Integer routePercentage=0;
		int totalPercentage=0;
		logger.debug("Value of rand:"+probability);
		for (int i = start_index; i <= end_index; i++){
			dto=list.get(i);
			try{
				routePercentage =RoutePercentageRepository.getInstance().getPercentageByRouteID(dto.m_routeID);
				dto.m_quality_index=routePercentage;
			}catch(Exception ex){
				logger.debug("PotentialPercentageRoute ",ex);
			}
			
			logger.debug("Route Id:"+dto.m_routeID+" percentage:"+dto.m_quality_index+"  priority:"+dto.priority+" ,route status:"+dto.m_routeStatus);
			totalPercentage += dto.m_quality_index;
			if(probability<=totalPercentage || i==end_index ){
				return  dto;
			}
		}
		logger.debug("returning null");
		return null;
	}
	
	/**
	 * Same pricing as the inline block in the lookup, for a route chosen by percentage selection.
	 * It returns the rate ID or -1, including a rate ID parsed on a cache hit, and always sets
	 * dto.terRate, which is 0 when no plan or rate was found.
	 */
	private long getRateIDforDialedNumber(RouteDTO dto ,String dialedNumberAfterStrip,int useMultiRate,long terClientID,String switchIP,HashMap<String, Double> rateByDialedNoAndRatePlan,HashMap<String, String> terDestCodeDialedNoAndRatePlan){
		
		long callRateID=-1;
		long terRatePlanID = -1;
		ClientDTO terClientDTO = ClientRepository.getInstance().getClient(terClientID);
		
		if (terClientDTO != null)
			terRatePlanID = terClientDTO.getTerRatePlanID();
		else
		{
			logger.debug("Ter client null for id:" + terClientID);
		}
		if (useMultiRate == 1 ){
			long prefixBasedRatePlanID = ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(terClientID, dto.m_prefix, switchIP);
			if (prefixBasedRatePlanID != -1)
				terRatePlanID = prefixBasedRatePlanID;
		}
		double callRate = 0;
		if (terRatePlanID != -1){
			logger.debug("ter Rate plan ID:"+terRatePlanID);
			//put and get rate from Hash Map
			String keyValue = dialedNumberAfterStrip + ";" + terRatePlanID;
			Double callRateValue = rateByDialedNoAndRatePlan.get(keyValue);
			if (callRateValue == null){
				callRateID = RatePlanRepository.getInstance().getRateID(terRatePlanID, dialedNumberAfterStrip, this.param); 			
				dto.terRateID=callRateID;
				if (callRateID != -1){	
					dto.terDestCodeByRate=param.get("DESTINATION_CODE");	
					
					//find rate by dialed number
					RateDTO callRateDTO = RateRepository.getInstance().getRate(callRateID);
					
					if (callRateDTO.getIsSlotted() == 2)
						callRate = callRateDTO.m_flatRate;
					else {
						ArrayList <SlotDTO> slotList = SlottedRateRepository.getInstance().getSlottedDTOListByRateID(callRateID);
						if (slotList != null){
							BillGenerator billgenerator = new BillGenerator();
							long currentTime  = System.currentTimeMillis();
							for (int ii = 0; ii < slotList.size() ; ii++){
								SlotDTO slotDTO = slotList.get(ii);
								if (billgenerator.checkForMatchingInterval(slotDTO.m_slotDay,slotDTO.m_slotStartHour, slotDTO.m_slotStartMin,slotDTO.m_slotEndHour,slotDTO.m_slotEndMin,currentTime,currentTime)){
									callRate = slotDTO.m_slotRate;
									break;
								}
							}
						}
					}
					
					if (callRateDTO.taxPercentage > 0)
						callRate = callRate * (1 + callRateDTO.taxPercentage  / 100);
					rateByDialedNoAndRatePlan.put(keyValue, callRate);
					
					//put terminating destination code with rateID in hashmap 
					String terDestCodeWithRateID=dto.terDestCodeByRate+";"+callRateID;
					terDestCodeDialedNoAndRatePlan.put(keyValue, terDestCodeWithRateID);
				}
			}else{
				//get rate from hash map
				callRate = callRateValue.doubleValue();
				String terDestCodeWithRateID=terDestCodeDialedNoAndRatePlan.get(keyValue);
				int indexOfSemicolon=terDestCodeWithRateID.indexOf(";");
				if(indexOfSemicolon>0){
					dto.terDestCodeByRate=terDestCodeWithRateID.substring(0, indexOfSemicolon);
					dto.terRateID=Long.parseLong(terDestCodeWithRateID.substring(indexOfSemicolon+1));
					callRateID=dto.terRateID;
				}else
					dto.terDestCodeByRate = terDestCodeWithRateID;
			}	
		}
		
		dto.terRate = callRate;
		return callRateID;
	}
}
