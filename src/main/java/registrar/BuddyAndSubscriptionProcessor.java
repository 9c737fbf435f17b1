/*
 * Runs a worker thread that takes buddy and subscription actions off the shared queue in
 * BuddyAndSubscriptionUpdater and applies each one through BuddyUtil, the pin repository and the
 * registrar. Before dispatching on the action code, each item has both of its numbers resolved to
 * pin records. Some actions only update stored buddy data. Others also queue presence notifies to
 * NotifyMessageSender, push messages to PushNotificationSenderThread, or group updates to
 * GroupChatUpdater. After every item the pending subscriber map in BuddyUtil is cleared, whether
 * or not the item succeeded.
 */
package registrar;

import core.ConfigurationConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import presence.BuddyInfoDTO;
import presence.BuddyListRepository;
import presence.IMUtil;
import presence.MessageInfoDTO;
import presence.PublishInfoDTO;
import presence.PushNotificationRepository;
import presence.PushNotificationSenderThread;

import obnenia.DeclareHeaderValue;

import util.BuddyUtil;
import util.ByteArray;
import util.MessageUtil;
import util.PendingNotificationDTO;
import util.PendingSubscriptionInfoDTO;

public class BuddyAndSubscriptionProcessor extends Thread
{

	boolean running = false;
	static Logger logger=Logger.getLogger(BuddyAndSubscriptionProcessor.class);
	/**
	 * The constructor marks the thread as a daemon and starts it, so creating a processor is
	 * enough to begin consuming; the number only labels the thread name, for example
	 * "BuddyAndSubscriptionProcessor[2]".
	 */
	public BuddyAndSubscriptionProcessor(int number)
	{
		super("BuddyAndSubscriptionProcessor["+number+"]");
		setDaemon(true);
		start();
	}
	/**
	 * Written only by the pending notification action and passed on as the sender name of the
	 * group update message.
	 */
	ByteArray subscriberUserName=null;
	@Override
	public void run()
	{
		running=true;
	
		Registrar registrar=Registrar.getInstance();
		logger.debug("Buddy and Subscription processor started");
		BuddyUtil buddyUtil=BuddyUtil.getInstance();
		// Each pass handles exactly one queued item; a cleared running flag is only seen after the
		// current take returns, so a stopped worker still processes one more item.
		while (running) 
		{
			try 
			{		
				logger.debug("buddyAndSubscription Queue size:"+BuddyAndSubscriptionUpdater.m_BuddyAndSubscriptionUpdaterQueue.size());
				// Blocks until an item is available.
				ImAndPresenceUtilDTO dto=BuddyAndSubscriptionUpdater.m_BuddyAndSubscriptionUpdaterQueue.take();
				


				// Both lookups happen for every action, even those that use only one side; a
				// number with no pin gives null here.
				PinDTO srcPinDTO=PinRepository.getInstance().getPinByPinNO(dto.srcUser);
				PinDTO terPinDTO=PinRepository.getInstance().getPinByPinNO(dto.terUser);

				logger.debug("Action type:"+dto.actionType);
				switch(dto.actionType)
				{
					case ImAndPresenceUtilDTO.ACTION_ADD_BUDDY:
					{
						logger.debug("adding buddy :"+dto.srcUser+" and :"+dto.terUser);
						// Unknown terminal numbers are skipped silently instead of creating a
						// buddy entry.
						if(terPinDTO==null)
							break;
						
						buddyUtil.addBuddy(srcPinDTO.pinAccountID,terPinDTO.pinAccountID,dto.urlOrName);
						
						break;
					}
					
					case ImAndPresenceUtilDTO.ACTION_REMOVE_BUDDY:
					{
						logger.debug("removing buddy :"+dto.srcUser+" and :"+dto.terUser);
						
						buddyUtil.removeBuddy(srcPinDTO.pinAccountID, terPinDTO.pinAccountID);
						
						break;
					}
					
					case ImAndPresenceUtilDTO.ACTION_UPDATE_PUSH_URL:
					{
						logger.debug("updating push url with url:"+dto.urlOrName+" for user:"+dto.srcUser);
						
						IMUtil imutil=new IMUtil();
						imutil.storeNotificationURLtoDB(dto.srcUser, dto.urlOrName);
					
						break;
					}
					
					case ImAndPresenceUtilDTO.ACTION_ADD_TO_PENDING_SUBSCRIBER:
					{
						logger.debug("add to pending subscriber for number:"+dto.srcUser+" and subscriber:"+dto.terUser);
						
						// The pending subscription is keyed by the terminal number, with the
						// source account recorded as the subscriber waiting on it.
						long subscriberID=srcPinDTO.pinAccountID;
						buddyUtil.addToPendingSubscription(dto.terUser, subscriberID, dto.urlOrName);
						break;
					}
					
					case ImAndPresenceUtilDTO.ACTION_REMOVE_PENDING_SUBSCRIBER:
					{
						logger.debug("removing buddy for :"+dto.srcUser+" and :"+dto.terUser);
						buddyUtil.removePendingSubscription(dto.srcUser, PinRepository.getInstance().getPinByPinNO(dto.terUser).pinAccountID);
						break;
					}

					case ImAndPresenceUtilDTO.ACTION_UPDATE_BUDDY_STATUS:
					{
						logger.debug("updating buddy status");
						buddyUtil.updateBuddyStatus(srcPinDTO.pinAccountID, PinRepository.getInstance().getPinByPinNO(dto.terUser).pinAccountID, dto.status);
						break;
					}

					case ImAndPresenceUtilDTO.ACTION_UPDATE_BUDDY_PROFILE_PICUTRE_CHANGE:
					{
						logger.debug("found profile picture change notification for user:"+dto.srcUser);
					
						HashMap<Long,BuddyInfoDTO> buddyMap=BuddyListRepository.getInstance().getBuddyListBySubscriberID(srcPinDTO.pinAccountID);
						if(buddyMap!=null)
						{
							logger.debug("Found buddy list at profile picture update");
							ByteArray srcUser=new ByteArray(dto.srcUser.getBytes());
							// Default status sent when the source has no publish entry; otherwise
							// the basic status of its first entry is used.
							byte publishStatus=2;
							ArrayList<PublishInfoDTO> srcPublishDTOList=registrar.getPublishInfoList(srcUser);
							if(srcPublishDTOList!=null && srcPublishDTOList.size()>0)
							{
								publishStatus=srcPublishDTOList.get(0).m_BasicStatus;
							}

							// Only buddies with a pin record and at least one publish entry get a
							// notify, each with a fresh call ID and from and to tags.
							Iterator<Long> iter=buddyMap.keySet().iterator();
							while(iter.hasNext())
							{
								long buddyID=iter.next();
								
								logger.debug("sending profile picture change notification to buddy:"+buddyID);
								PinDTO buddyPinDTO=PinRepository.getInstance().getPinByAccountID(buddyID);
								if(buddyPinDTO==null)
									continue;
								ByteArray buddyUsername=new ByteArray(buddyPinDTO.pinNO.getBytes());
								
								logger.debug("buddy PIN is:"+buddyUsername);
								
								ArrayList<PublishInfoDTO> buddyPublishDTOList=registrar.getPublishInfoList(buddyUsername);
								
								try
								{
									if(buddyPublishDTOList!=null && buddyPublishDTOList.size()>0)
									{
											NotifySendingDTO notifyDTO=new NotifySendingDTO();
											notifyDTO.subscriberUserName=buddyUsername;
											notifyDTO.toUserName=srcUser;
											notifyDTO.notificationStatus=publishStatus;
		
											notifyDTO.notifySendingDirection=3;
											notifyDTO.notifyCallID=MessageUtil.pickCallID();
											notifyDTO.m_fromTag=MessageUtil.pickTag();
											notifyDTO.m_toTag=MessageUtil.pickTag();
											
											NotifyMessageSender.getInstance().addToQueue(notifyDTO);
									}
								}
								catch (Exception e) {}
							}

					
						}

						break;
					}
					
					case ImAndPresenceUtilDTO.ACTION_UPDATE_PENDING_SUBSCRIBER:
					{
						String pinNO=dto.srcUser;
						
						logger.debug("Updating pending subscriber for number:"+dto.srcUser);
						
						String message= ConfigurationConstants.imAppInstallNotificationMessage;
						
						
						ArrayList<PendingSubscriptionInfoDTO> oldSubscribertList=buddyUtil.getSubscriberListByUsername(pinNO);
						
						// With no one waiting on this number, the user is added as their own buddy
						// and nothing is sent.
						if(oldSubscribertList==null || oldSubscribertList.size()<=0) 
						{
							logger.debug("buddy list is empty adding own number as buddy");
							buddyUtil.addBuddy(srcPinDTO.pinAccountID, srcPinDTO.pinAccountID,"");
							break;
						}
						
						logger.debug("Found old Subscriber List for pinNo:"+pinNO);
						
						buddyUtil.addBuddyList(oldSubscribertList,srcPinDTO.pinAccountID);
						
						//Notify subscribers for pending subscription
						
						ByteArray srcPinArray=new ByteArray(pinNO.getBytes());
						// One call ID is shared as the table key by every push message produced
						// for this signup.
						ByteArray terTableKey=new ByteArray(MessageUtil.pickCallID());
						
						boolean sendPushMessage=false;
						if(message!=null && message.trim().length()>0)
						{
							// The message is a template: PHONE_NUMBER becomes the new user's
							// number and, when a push URL is stored, OS becomes a platform name.
							message=message.replace("PHONE_NUMBER", pinNO);
							
							String pushURL=PushNotificationRepository.getInstance().getPushNotificationURLByUser(pinNO);
							
							if(pushURL!=null)
							{
								// The stored push URL is split on semicolons and its second field
								// holds the platform code; for example "abc;ANDRD" gives
								// "Android", and an unmatched code gives an empty string.
								String typesAndURL[]=pushURL.split(";");
								String osName="";
								if(typesAndURL[1].equals("WP"))
									osName="Windows";
								else if(typesAndURL[1].equals("IOS"))
									osName="IOS";
								else if(typesAndURL[1].equals("ANDRD"))
									osName="Android";
								else if(typesAndURL[1].equals("BB"))
									osName="Black Berry";
								
								message=message.replace("OS", osName);
							}
							
							// Push messages are sent only when the configured message is
							// non-blank.
							sendPushMessage=true;
						}
						logger.debug("Adding to notify Queue for updating pending subscriber of new buddy signup");
						for(int i=0;i<oldSubscribertList.size();i++)
						{
							PendingSubscriptionInfoDTO subscriptionDTO=oldSubscribertList.get(i);
							
							if(subscriptionDTO!=null)
							{
								ByteArray srcUserByteArray=new ByteArray(dto.srcUser.getBytes());
								
								// The source's first publish entry is looked up again for each
								// subscriber; a notify goes to a subscriber only when such an
								// entry exists.
								ArrayList<PublishInfoDTO> srcPublishDTOList=registrar.getPublishInfoList(srcUserByteArray);
								PublishInfoDTO publishDTO=null;
								
								if(srcPublishDTOList!=null && srcPublishDTOList.size()>0)
								{
									 publishDTO=srcPublishDTOList.get(0);
								}
							
								if(publishDTO!=null)
								{
								
									registrar.sendNotificationToOnlineBuddy(srcUserByteArray, publishDTO.m_BasicStatus, srcPinDTO,subscriptionDTO.subscriberID,2);
								}
								
								
								// The new user is never pushed their own signup message, even when
								// listed among their own subscribers.
								if(subscriptionDTO.subscriberID!=srcPinDTO.pinAccountID && sendPushMessage)
								{
									//Push notification to subscribers for pending subscription
									
									MessageInfoDTO messageDTO=new MessageInfoDTO();
									messageDTO.srcUser=srcPinArray;
									
										PinDTO buddyPinDTO=PinRepository.getInstance().getPinByAccountID(subscriptionDTO.subscriberID);
										messageDTO.terUser=new ByteArray(buddyPinDTO.pinNO.getBytes());
									
									messageDTO.tertableKey=terTableKey;
									messageDTO.type=3;
									messageDTO.message=message.getBytes();
				
									logger.debug("pushing to queue for push notification with message:"+message);
									PushNotificationSenderThread.pushNotificationQueue.offer(messageDTO);
									
								}
							}
						}
						
						break;
					}
					case ImAndPresenceUtilDTO.ACTION_SEND_PENDING_NOTIFICATION:
					{
						logger.debug("sending pending notification");
						ArrayList<PendingNotificationDTO> list=buddyUtil.getPendingNotificationList(srcPinDTO.pinAccountID);

						// Only entries with event type 2 produce output: a group update whose
						// timestamp is the event time as decimal text, so an eventTime of 42 gives
						// the bytes of "42".
						if(list.size()>0)
						{
							for(int i=0;i<list.size();i++)
							{
								PendingNotificationDTO notificationDTO=list.get(i);
								
								PinDTO fromDTO=PinRepository.getInstance().getPinByAccountID(notificationDTO.fromClientID);
								
								if(fromDTO==null)
									continue;
								
								if(notificationDTO.eventType==2)
								{
									byte[] timeStamp=(notificationDTO.eventTime+"").getBytes();
									
									logger.debug("sending unsubcribe message");
									subscriberUserName=new ByteArray(fromDTO.pinNO.getBytes());
									GroupChatUpdater.getInstance().createGroupUpdateMessage(DeclareHeaderValue.m_methodSubscribe, subscriberUserName,srcPinDTO.pinNO, null, 0,timeStamp);
								}
							}
						}
						
						break;
					}
					case ImAndPresenceUtilDTO.ACTION_HANDLE_UNINSTALLED_RESPONSE:
					{
						logger.debug("handling uninstall response message");
						buddyUtil.updatePendingEventStatus(srcPinDTO.pinAccountID, terPinDTO.pinAccountID, 2);
						logger.debug("response updated in db for pending event status");
						break;
					}
					case ImAndPresenceUtilDTO.ACTION_UPDATE_BUDDY_NAME:
					{
						logger.debug("handling buddy name update");
						buddyUtil.updateBuddyName(srcPinDTO.pinAccountID, terPinDTO.pinAccountID, dto.urlOrName);
						logger.debug("response updated in db for pending event status");
						break;
					}
					// Codes with no case here, including ACTION_HANDLE_UNINSTALL_DIALER, are
					// logged and dropped.
					default:
						logger.debug("found event type does not match with any event:"+dto.actionType);
					
				}
		
				
				
			}
			catch(Exception ee) 
			{
				logger.fatal("Exception at procssing buddy and pending subsciption  update",ee);
			}
			finally 
			{
				try 
				{
					// Runs after every item, successful or not.
					buddyUtil.clearPendingSubscriberMap();
				} catch (Exception e) {}
				
			}
		}
	}

	
	/**
	 * Only clears the flag; the thread stops after its next item is taken and handled.
	 */
	public void shutdown()
	{
		running=false;
	}
}
