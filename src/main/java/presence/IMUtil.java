/*
 * Stores, reads and updates instant-message and broadcast records in SQL tables through JDBC
 * connections that each method takes from DatabaseManager and hands back with freeConnection in
 * its finally block. Direct messages live as rows of vbIMMessageHistory and are rebuilt as
 * MessageInfoDTO objects for conversation history, pending delivery, scheduled sending and
 * single-message lookups. Broadcasts keep one vbIMBroadCastInfo row plus one vbIMBroadCastHistory
 * row per recipient; readers fetch the recipient rows first, then join the info rows in memory
 * through a comma-separated id list. Account IDs become user identifiers through PinRepository, or
 * ClientRepository in getMessageInfoByTerCallID. Every method catches Exception and only logs it,
 * so a failure reaches the caller as no write, an empty list or null.
 */
package presence;

import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.utils.IPConvert;

import core.ConfigurationConstants;

import databasemanager.DatabaseManager;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import util.ByteArray;
import util.MessageUtil;

public class IMUtil {
	/**
	 * Static, so all instances share it; each catch block reports through it at fatal level and
	 * does not rethrow.
	 */
	static Logger logger = Logger.getLogger(IMUtil.class);
	String sqlList[] = new String[2];
	/**
	 * Writes one message as a new history row whose id comes from the vbIMMessageHistory sequence
	 * and whose received time is the server clock at insert. message, tertableKey and srcAddress
	 * must be non-null; a null throws, the exception is logged and no row is written. Columns not
	 * listed, such as the edit count and the delivery and read times, get the table's defaults.
	 */
	public void storeMessageOndb(MessageInfoDTO info) {

		Connection cn = null;
		PreparedStatement ps = null;
		try {

			String sql = "insert into vbIMMessageHistory(imhID,imhServerIpAddress,imhSessionID," + "imhOrgClientID,imhTerClientID,imhReceivedTime,imhMessage," + "imhTerCallID,imMultiPart,imhGroupID,"
					+ "imhSrcTimeStamp,imhFutureTimeStamp,imhSrcIP,imhSrcPort,imhBurnAfter,imhDeliveryStatus,imAdditionalInfo,imhMessageOwn,imhSrcIMEI) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement(sql);
			long id = DatabaseManager.getInstance().getNextSequenceId("vbIMMessageHistory");
			ps.setLong(1, id);
			// Tags the row with this server's configured bind address as a number;
			// getFutureMessageList selects on this same value, so a scheduled message is sent only
			// by the server that stored it.
			ps.setLong(2, IPConvert.stringToLong(ConfigurationConstants.orgBindIPStr));
			ps.setString(3, info.sessionID);
			ps.setLong(4, info.orgClientID);
			ps.setLong(5, info.terClientID);
			ps.setLong(6, System.currentTimeMillis());
			// The byte arrays are decoded with the platform default charset, and readers call
			// getBytes with the same default, so text survives the round trip as long as both ends
			// run with the same default.
			ps.setString(7, new String(info.message));
			ps.setString(8, info.tertableKey.toString());
			String multipart = null;
			if (info.multipart != null) {
				multipart = new String(info.multipart);
			}
			ps.setString(9, multipart);
			// -1 marks a message that belongs to no group; every reader in this class checks for
			// -1 and then leaves groupID null.
			long grpID = -1;
			if (info.groupID != null) {
				grpID = MessageUtil.byteToLong(info.groupID);
			}
			ps.setLong(10, grpID);
			// With no source timestamp, 0 is stored, which also leaves such a row unmatched by any
			// lookup that selects on a real imhSrcTimeStamp.
			long srcTimeStamp = 0l;
			if (info.timeStamp != null) {
				srcTimeStamp = MessageUtil.byteToLong(info.timeStamp);
			}
			ps.setLong(11, srcTimeStamp);
    	    ps.setLong(12, info.messagefutureTimeStamp);
			String srcIp = info.srcAddress.getHostAddress();
			long srcIpLong = IPConvert.stringToLong(srcIp);
			ps.setLong(13, srcIpLong);
			ps.setInt(14, info.srcPort);
			ps.setInt(15, info.burnAfterReadInSec);
			ps.setInt(16, info.deliveryStatus);
			ps.setString(17, info.itelInfo);
			if (info.messageOwn != null) {
				ps.setString(18, new String(info.messageOwn));
			} else {
				ps.setString(18, null);
			}
			ps.setString(19, info.srcIMEI);
			ps.executeUpdate();
			ps.close();

		} catch (Exception ee) {
			// The caller gets no signal that the insert failed.
			logger.fatal("Exception at inserting message History:", ee);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ee) {

				}
			}

		}

	}


	/**
	 * Returns at most SEND_MESSAGE_AT_A_TIME rows. In the lastMessageOnly mode it returns every
	 * row the requester sent or received; otherwise it returns only the rows exchanged between the
	 * requester and messageHistoryOfClientID, in either direction. Client IDs are appended into
	 * the SQL text as numbers, not bound as parameters.
	 */
	public ArrayList<MessageInfoDTO> getMessageHistory(MessageHistoryParamDTO paramDTO) {
		Connection cn = null;
		Statement stmt = null;
		ArrayList<MessageInfoDTO> list = new ArrayList<MessageInfoDTO>();
		String sql = null;

		// The filter picks the rows; whether they are grouped per conversation depends only on
		// messageHistoryOfClientID being -1 below, not on this flag.
		if (paramDTO.lastMessageOnly) {
			sql = new StringBuilder("select imhID,imhServerIpAddress,imhSessionID,imhOrgClientID,imhTerClientID," + "imhMessage,imhTerCallID,imhDeliveryStatus, imMultiPart,imhGroupID,imhEditCount,imhSrcTimeStamp,imhSrcIP,imhSrcPort," +

			"imhBurnAfter,imAdditionalInfo,imhDeliveryTime,imhReadTime,imhMessageOwn,imhSrcIMEI from  vbIMMessageHistory where (imhOrgClientID=").append(paramDTO.requestByClientID).append(" or imhTerClientID=").append(paramDTO.requestByClientID).append(")").toString();
		} else {
			sql = new StringBuilder("select imhID,imhServerIpAddress,imhSessionID,imhOrgClientID,imhTerClientID,imhMessage," +

			"imhTerCallID,imhDeliveryStatus, imMultiPart,imhGroupID,imhEditCount,imhSrcTimeStamp,imhSrcIP,imhSrcPort ,imhBurnAfter," +

			"imAdditionalInfo,imhDeliveryTime,imhReadTime,imhMessageOwn,imhSrcIMEI from  vbIMMessageHistory where ((imhOrgClientID=").append(paramDTO.requestByClientID).append(" and imhTerClientID=").append(paramDTO.messageHistoryOfClientID).append(" ) or ( imhOrgClientID=").append(paramDTO.messageHistoryOfClientID).append(" and imhTerClientID=").append(paramDTO.requestByClientID).append("))").toString();
		}
		
		// A toTime of 0 or below means no upper bound; otherwise rows with a source timestamp at
		// or before toTime are kept, so a client can page back through history.
		if (paramDTO.toTime > 0) {
			sql += (" and imhSrcTimeStamp <=" + paramDTO.toTime);
		}
		// Only this mode adds an ORDER BY, newest received first. In the pair mode no order is
		// requested, so which ten rows arrive first is left to the database.
		if (paramDTO.messageHistoryOfClientID == -1) {
			sql += " group by imhOrgClientID,imhTerClientID  order by imhReceivedTime desc";
		}

		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			ResultSet rs = null;
			logger.debug(sql);
			rs = stmt.executeQuery(sql);
			int count = 0;
			HashMap<String, MessageInfoDTO> msgDTOBySenderAndReceiver = new HashMap<String, MessageInfoDTO>();
			while (rs.next()) {
				MessageInfoDTO dto = new MessageInfoDTO();
				long id = rs.getLong(1);
				dto.messageHistoryId = id;
				dto.sessionID = rs.getString(3);
				long terClientID = rs.getLong(5);
				// Rows with no real receiver, stored as -1, are skipped before they count toward
				// the limit.
				if (terClientID == -1) {
					continue;
				}
				// The session ID is read as semicolon-separated parts; with "a;b;c" the third part
				// "c" becomes srcFromTag, and with fewer than three parts srcFromTag stays unset.
				// A null session column would throw and end the whole read.
				String sessionID[] = dto.sessionID.split(";");
				if (sessionID != null && sessionID.length > 2) {
					dto.srcFromTag = sessionID[2].getBytes();
				}

				long orgClientID = rs.getLong(4);
				// The PIN lookup can miss; srcUser and terUser then stay null rather than failing
				// the row.
				PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(orgClientID);
				if (pinDTO != null) {
					dto.srcUser = new ByteArray(pinDTO.pinNO.getBytes());
				}
				pinDTO = PinRepository.getInstance().getPinByAccountID(terClientID);
				if (pinDTO != null) {
					dto.terUser = new ByteArray(pinDTO.pinNO.getBytes());
				}
				dto.message = rs.getBytes(6);

				dto.tertableKey = new ByteArray(rs.getBytes(7));

				dto.deliveryStatus = rs.getShort(8);
				if (rs.getString(9) != null) {
					dto.multipart = rs.getBytes(9);
				}
				long groupID = rs.getLong(10);
				if (groupID != -1) {
					dto.groupID = new StringBuilder().append(groupID).toString().getBytes();
				}
				dto.messageEditCount = rs.getInt(11);
				// Column 12 is read twice, as text bytes for timeStamp and as a number for
				// srcTimeStamp; the number is what the per-conversation comparison below uses.
				dto.timeStamp = rs.getString(12).getBytes();
				dto.srcTimeStamp = rs.getLong(12);
				// A new tag and branch are picked for every row, so these values differ each time
				// the same stored message is read.
				dto.terFromTag = MessageUtil.pickTag();
				dto.terBranch = MessageUtil.pickBranch();
				// An address that fails to parse leaves srcAddress null and the row is still
				// returned.
				try {
					dto.srcAddress = InetAddress.getByName(IPConvert.longToString(rs.getLong(13)));
				} catch (Exception e) {
				}
				dto.srcPort = rs.getInt(14);
				dto.burnAfterReadInSec = rs.getInt(15);
				dto.itelInfo = rs.getString(16);
				dto.messageDeliveryTime = rs.getLong(17);
				dto.messageSeenTime = rs.getLong(18);
				dto.messageOwn = rs.getBytes(19);
				dto.srcIMEI = rs.getString(20);
				if (paramDTO.messageHistoryOfClientID == -1) {
					// Listing all chats: key each message by its group or by the pair of clients
					String key = "";
					// With groupID 30 the key is "30"; with no group, requester 7 and a row from 7
					// to 12 gives "7;12", and a row from 12 to 7 also gives "7;12", so both
					// directions of one chat share a key.
					if (groupID > 0) {
						key = new StringBuilder().append(groupID).toString();
					}
					else {
						key += paramDTO.requestByClientID;
						if (orgClientID == paramDTO.requestByClientID) {
							if (groupID > 0) {
								key += (";" + groupID);
							}
							else {
								key += (";" + terClientID);
							}
						}
						else {
							if (groupID > 0) {
								key += (";" + groupID);
							}
							else {
								key += (";" + orgClientID);
							}

						}
					}

					// The first row for a key is stored; a later row is dropped only when the
					// stored one has a larger source timestamp. A row with an equal or larger
					// timestamp replaces the map entry and is still added to the list, so the list
					// can hold several rows for one key.
					MessageInfoDTO oldDTO = msgDTOBySenderAndReceiver.get(key);
					if (oldDTO == null) {
						msgDTOBySenderAndReceiver.put(key, dto);
					}
					else {
						if (oldDTO.srcTimeStamp > dto.srcTimeStamp) {
							continue;
						}
						msgDTOBySenderAndReceiver.put(key, dto);
					}

				}
				// The limit counts rows actually added, so rows skipped above do not use up the
				// quota of ten.
				list.add(dto);
				count++;
				if (count == SEND_MESSAGE_AT_A_TIME) {
					break;
				}

			}

			rs.close();

			// The map serves only the filtering inside this call and is emptied before the list is
			// returned.
			msgDTOBySenderAndReceiver.clear();

		} catch (Exception ee) {

			logger.fatal("Exception at inserting message History:", ee);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ee) {
				}
			}

			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);

				} catch (Exception ee) {

				}
			}

		}

		return list;
	}

	
	/**
	 * Gathers what a client still has to handle, in this order: messages it sent with status 1 or
	 * 4, messages sent to it with status 0 or with edit count -1 and status below 6, and finally
	 * broadcasts addressed to it that are not yet at status 1. Only history rows with a future
	 * timestamp strictly between -1 and the current time qualify.
	 */
	public ArrayList<MessageInfoDTO> getNotDelieveredMessageDTO(long clientAccountID) {
		Connection cn = null;
		Statement stmt = null;
		boolean addComa = false;
		ArrayList<MessageInfoDTO> list = new ArrayList<MessageInfoDTO>();
		HashMap<Long, MessageInfoDTO> map = new HashMap<>();
		String sql = null;
		String condition;
		String sentMessageStatus;
		String receiveMessageStatus;

		// This local array shadows the instance field of the same name; the loop below walks it to
		// run the two history queries with one Statement.
		String sqlList[] = new String[2];
		long currentTime = System.currentTimeMillis();
		// Shared by both queries and computed once, so both use the same cut-off time.
		condition = new StringBuilder(" and imhFutureTimeStamp>-1 and imhFutureTimeStamp<").append(currentTime).toString();

		// Rows this client sent whose status is 1 or 4.
		sentMessageStatus = new StringBuilder("select imhID,imhServerIpAddress,imhSessionID,imhOrgClientID,imhTerClientID" + ",imhMessage,imhTerCallID,imhDeliveryStatus, imMultiPart,imhGroupID,imhEditCount,imhSrcTimeStamp,imhSrcIP" + ",imhSrcPort,imhBurnAfter,imAdditionalInfo,imhDeliveryTime,imhReadTime,imhMessageOwn,imhSrcIMEI,imhFutureTimeStamp,imhReceivedTime from  vbIMMessageHistory"

		+ " where   imhOrgClientID=").append(clientAccountID).append(" and (imhDeliveryStatus=").append(1)

		.append(" or  imhDeliveryStatus=").append(4).append(") ").toString();
		if (clientAccountID == -1) {
			// skip messages whose status is 2
			sentMessageStatus += " and  imhDeliveryStatus!=2";
		}

		sentMessageStatus += condition;
		sqlList[0] = sentMessageStatus;
		logger.debug(sentMessageStatus);

		// Rows sent to this client; the edit-count branch also returns edited messages whose
		// status is still below 6.
		receiveMessageStatus = new StringBuilder("select imhID,imhServerIpAddress,imhSessionID,imhOrgClientID,imhTerClientID" + ",imhMessage,imhTerCallID,imhDeliveryStatus, imMultiPart," + "imhGroupID,imhEditCount,imhSrcTimeStamp,imhSrcIP,imhSrcPort,imhBurnAfter" + ",imAdditionalInfo,imhDeliveryTime,imhReadTime,imhMessageOwn,imhSrcIMEI,imhFutureTimeStamp,imhReceivedTime"

		+ " from  vbIMMessageHistory where  imhTerClientID=").append(clientAccountID).append(" and (imhDeliveryStatus  = ").append(0)

		.append(" or ( imhEditCount =-1 and imhDeliveryStatus  <").append(6).append("))").toString();

		receiveMessageStatus += condition;
		sqlList[1] = receiveMessageStatus;

		logger.debug(receiveMessageStatus);
		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			ResultSet rs = null;
			int i = 0;
			// Each pass runs sqlList[i] and adds its rows; once i passes the last index, the
			// broadcast branch runs once and break ends the loop, so the broadcast results always
			// come last.
			while (true) {
				if (i >= sqlList.length) {

					boolean addcomma = false;
					// The IS NOT NULL filter on imbchTerCallID is what keeps the trim on column 3
					// below from meeting a null.
					sql = " select imbchIMBroadCastInfoID,imbchTerClientID,imbchTerCallID,imbchDeliveryStatus from vbIMBroadCastHistory where  imbchTerCallID is not NULL and   imbchDeliveryStatus!=1";

					String infoIDs = "";
					sql += " and imbchTerClientID=" + clientAccountID;

					PreparedStatement ps = cn.prepareStatement(sql);
					rs = ps.executeQuery();
					while (rs.next()) {
						// addcomma puts a separator before every id except the first, so ids 5 and
						// 9 yield "5,9".
						if (addcomma)
							infoIDs += ",";
						addcomma = true;
						MessageInfoDTO messageInfoDTO = new MessageInfoDTO();
						long broadcastInfoID = rs.getLong(1);
						infoIDs += broadcastInfoID;
						messageInfoDTO.imbroadcastInfoID = broadcastInfoID;
						int terClientID = rs.getInt(2);
						PinDTO terPin = PinRepository.getInstance().getPinByAccountID(terClientID);
						if (terPin != null) {
							messageInfoDTO.terUser = new ByteArray(terPin.pinNO.getBytes());
						}
						// Unlike the history rows, broadcast DTOs take their call key from the
						// recipient row and their sender straight from imbciFromCallerID, without
						// a PIN lookup.
						messageInfoDTO.tertableKey = new ByteArray(rs.getString(3).trim().getBytes());
						messageInfoDTO.deliveryStatus = rs.getShort(4);
						map.put(broadcastInfoID, messageInfoDTO);
					}
					rs.close();
					ps.close();
					// With no recipient rows the id list is empty and the info query is skipped,
					// since "in ( )" would not be valid SQL.
					if (infoIDs.trim().length() > 0) {
						sql = new StringBuilder(" select imbciID,imbciFromCallerID,imbciMessageContent,imbciSendingTime,imbciExpireTime from ")
								.append("vbIMBroadCastInfo").append("  where imbciIsDeleted=0 and imbciExpireTime>").append(currentTime).append(" and imbciSendingTime< ").append(currentTime).append(" and imbciID in (").append(infoIDs).append(" )").toString();
						rs = stmt.executeQuery(sql);
						while (rs.next()) {
							long broadcastInfoId = rs.getLong(1);

							// Only broadcasts that are not deleted and whose send/expire window
							// contains the current time come back, so recipient rows for expired
							// broadcasts are left out of the result.
							if (map.containsKey(broadcastInfoId)) {
								MessageInfoDTO messageInfoDTO = map.get(broadcastInfoId);
								String fromCallerID = rs.getString(2).trim();
								String messageContent = rs.getString(3).trim();
								messageInfoDTO.message = messageContent.trim().getBytes();
								messageInfoDTO.srcUser = new ByteArray(fromCallerID.trim().getBytes());
								messageInfoDTO.terFromTag = MessageUtil.pickTag();
								messageInfoDTO.terBranch = MessageUtil.pickBranch();
								list.add(messageInfoDTO);

							}

						}

					}
					// The map is used only inside this branch; it is cleared and dropped before
					// leaving the loop.
					map.clear();
					map = null;
					break;
				}

				// The same Statement is reused for each query, and each ResultSet is closed before
				// the next query runs.
				rs = stmt.executeQuery(sqlList[i]);
				while (rs.next()) {
					MessageInfoDTO dto = new MessageInfoDTO();
					long id = rs.getLong(1);
					addComa = true;
					dto.messageHistoryId = id;
					dto.sessionID = rs.getString(3);
					long orgClientID = rs.getLong(4);
					dto.orgClientID = orgClientID;
					PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(orgClientID);
					if (pinDTO != null) {
						dto.srcUser = new ByteArray(pinDTO.pinNO.getBytes());
					}
					dto.terClientID = rs.getLong(5);
					pinDTO = PinRepository.getInstance().getPinByAccountID(rs.getLong(5));
					if (pinDTO != null) {
						dto.terUser = new ByteArray(pinDTO.pinNO.getBytes());
					}
					dto.message = rs.getBytes(6);

					dto.tertableKey = new ByteArray(rs.getBytes(7));

					dto.deliveryStatus = rs.getShort(8);
					if (rs.getString(9) != null) {
						dto.multipart = rs.getBytes(9);
					}
					long groupID = rs.getLong(10);
					if (groupID != -1) {
						dto.groupID = new StringBuilder().append(groupID).toString().getBytes();
					}
					dto.messageEditCount = rs.getInt(11);
					dto.timeStamp = rs.getString(12).getBytes();
					// The stored source timestamp is kept as messageOldTimestamp, which
					// updateMessages uses to find this row again in its group and client-pair
					// branches.
					dto.messageOldTimestamp = rs.getLong(12);
					try {
						dto.srcAddress = InetAddress.getByName(IPConvert.longToString(rs.getLong(13)));
					} catch (Exception e) {
					}
					dto.srcPort = rs.getInt(14);
					dto.burnAfterReadInSec = rs.getInt(15);
					dto.itelInfo = rs.getString(16);

					dto.messageDeliveryTime = rs.getLong(17);
					dto.messageSeenTime = rs.getLong(18);
					dto.messageOwn = rs.getBytes(19);
					dto.srcIMEI = rs.getString(20);
					dto.messagefutureTimeStamp = rs.getLong(21);
					dto.messageReceivedTime = rs.getLong(22);

					// Here the first session part also becomes srcCallID; with "a;b;c", srcCallID
					// is "a" and srcFromTag is "c".
					String sessionID[] = dto.sessionID.split(";");
					if (sessionID != null && sessionID.length > 2) {
						dto.srcFromTag = sessionID[2].getBytes();
						dto.srcCallID = new ByteArray(sessionID[0].getBytes());
					}
					dto.terFromTag = MessageUtil.pickTag();
					dto.terBranch = MessageUtil.pickBranch();
					list.add(dto);
				}
				rs.close();
				i++;

			}

		} catch (Exception ee) {
			logger.fatal("Exception at inserting message History:", ee);

		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ee) {
				}
			}

			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);

				} catch (Exception ee) {

				}
			}
		}

		return list;
	}

	/**
	 * Rewrites the editable fields of one history row and, for a known row that has been edited,
	 * archives the previous text. message must be non-null; messageOwn and multipart may be null
	 * and are then written as SQL null.
	 */
	public void updateMessages(MessageInfoDTO infoDTO) {

		Connection cn = null;
		PreparedStatement ps = null;

		try {

			// These seven columns are always set, in this order, and the binding code below must
			// follow the same order.
			String sql = new StringBuilder("update  vbIMMessageHistory set imhFutureTimeStamp=?, imhMessage=?," + "imhSrcTimeStamp=?,imhEditCount=?,imAdditionalInfo=?, imhMessageOwn=?,imMultiPart=? ")
					.toString();
			// The delivery status is rewritten only for edits, so a plain reschedule with edit
			// count 0 keeps the stored status.
			if (infoDTO.messageEditCount > 0) {
				sql = new StringBuilder(sql).append(",imhDeliveryStatus =?").toString();
			}
			sql = new StringBuilder(sql).append(" where ").toString();
			long groupID = -1;
			if (infoDTO.groupID != null) {
				groupID = MessageUtil.byteToLong(infoDTO.groupID);
			}
			// The row is found by the first key that applies: group, source timestamp and sender
			// when there is a group; otherwise imhID; otherwise sender, receiver and source
			// timestamp. Both timestamp branches match on messageOldTimestamp, so the row can be
			// found while srcTimeStamp is being changed.
			if (groupID > 0) {
				sql = new StringBuilder(sql).append(" imhGroupID=? and imhSrcTimeStamp=? and imhOrgClientID=?").toString();
			}
			else if (infoDTO.messageHistoryId > 0) {
				sql = new StringBuilder(sql).append(" imhID=?").toString();
			}
			else {

				sql = new StringBuilder(sql).append(" imhOrgClientID=? and imhTerClientID=? and imhSrcTimeStamp=?").toString();
			}

			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement(sql);
			// i follows the placeholder order; with edit count 2, history id 55 and no group, the
			// seven fields take slots 1 to 7, the status takes 8 and imhID takes 9.
			int i = 1;
			ps.setLong(i++, infoDTO.messagefutureTimeStamp);
			ps.setString(i++, new String(infoDTO.message));
			ps.setLong(i++, infoDTO.srcTimeStamp);
			ps.setInt(i++, infoDTO.messageEditCount);
			ps.setString(i++, infoDTO.itelInfo);
			String msgOwn = null;
			if (infoDTO.messageOwn != null) {
				msgOwn = new String(infoDTO.messageOwn);
			}
			ps.setString(i++, msgOwn);
			String multiPart = null;
			if (infoDTO.multipart != null) {
				multiPart = new String(infoDTO.multipart);
			}
			ps.setString(i++, multiPart);
			// This guard must mirror the one that added imhDeliveryStatus to the SQL, or every
			// later placeholder shifts by one slot.
			if (infoDTO.messageEditCount > 0) {
				ps.setInt(i++, infoDTO.deliveryStatus);
			}
			// These branches must test the same conditions in the same order as the WHERE clause
			// built above.
			if (groupID > 0) {
				ps.setLong(i++, groupID);
				ps.setLong(i++, infoDTO.messageOldTimestamp);
				ps.setLong(i++, infoDTO.orgClientID);
			}
			else if (infoDTO.messageHistoryId > 0) {
				ps.setLong(i++, infoDTO.messageHistoryId);
			}
			else {
				ps.setLong(i++, infoDTO.orgClientID);
				ps.setLong(i++, infoDTO.terClientID);
				ps.setLong(i++, infoDTO.messageOldTimestamp);
			}
			logger.debug(new StringBuilder("message old time stamp is:").append(infoDTO.messageOldTimestamp).toString());
			logger.debug(ps.toString());
			ps.executeUpdate();
			ps.close();

			// The archive row is written whenever a history id is present, even if the group
			// branch chose the row for the update.
			if (infoDTO.messageHistoryId > 0 && infoDTO.messageEditCount > 0) {
				// keep the previous text in vbIMEditedMessage
				sql = "insert into vbIMEditedMessage(imemID,imemHistoryID,imemTime,imemMessage) values(?,?,?,?)";
				ps = cn.prepareStatement(sql);
				ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbIMEditedMessage"));
				ps.setLong(2, infoDTO.messageHistoryId);
				ps.setLong(3, System.currentTimeMillis());
				ps.setString(4, infoDTO.oldmessage);
				ps.executeUpdate();
				ps.close();
			}

		} catch (Exception ee) {
			logger.fatal("Exception at updating messages:", ee);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);

				} catch (Exception ee) {

				}
			}

		}

	}
	/**
	 * Changes the text, edit count, additional info and own text of the row with the given imhID,
	 * then always archives oldmessage with the current time. message and messageOwn must both be
	 * non-null; a null throws before any write, and the exception is only logged.
	 */
	public void updateEditedMessage(MessageInfoDTO infoDTO) {

		Connection cn = null;
		PreparedStatement ps = null;

		try {

			String sql = new StringBuilder("update  vbIMMessageHistory set imhMessage=?, imhEditCount=?,imAdditionalInfo=?,imhMessageOwn=? where imhID=?").toString();

			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement(sql);
			
			ps.setString(1, new String(infoDTO.message));
			ps.setInt(2, infoDTO.messageEditCount);
			ps.setString(3, infoDTO.itelInfo);
			ps.setString(4, new String (infoDTO.messageOwn));
			ps.setLong(5, infoDTO.messageHistoryId);
			
			ps.executeUpdate();
			ps.close();

			// insert into new edited table 
				sql = "insert into vbIMEditedMessage(imemID,imemHistoryID,imemTime,imemMessage) values(?,?,?,?)";
				// The archive id comes from its own sequence, and imemHistoryID links the entry
				// back to the edited history row.
				ps = cn.prepareStatement(sql);
				ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbIMEditedMessage"));
				ps.setLong(2, infoDTO.messageHistoryId);
				ps.setLong(3, System.currentTimeMillis());
				ps.setString(4, infoDTO.oldmessage);
				ps.executeUpdate();
				ps.close();
			

		} catch (Exception ee) {
			logger.fatal("Exception at updating status:", ee);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);

				} catch (Exception ee) {

				}
			}

		}

	}


	

	/**
	 * Sets the delivery status of the row whose terminating call ID matches callID. A positive
	 * broadCastID sends the update to the broadcast recipient table and also records messageTime
	 * as the delivery time; messageHistoryID is not used in the lookup.
	 */
	public void updateStatus(String callID, int status, long broadCastID, long messageHistoryID, long messageTime) {
		Connection cn = null;
		PreparedStatement ps = null;

		try {
			String sql = "";

			if (broadCastID > 0) {
				sql = "update vbIMBroadCastHistory set imbchDeliveryStatus=?,imbchDeliveryTime=? where imbchTerCallID=?";
			}
			else {
				// For history rows, status 1 also stores messageTime as the delivery time and
				// status 4 stores it as the read time; any other status changes only the status
				// column.
				if (status == 1) {
					sql = "update  vbIMMessageHistory set imhDeliveryStatus=?, imhDeliveryTime=? where imhTerCallID=?";
				}

				else if (status == 4) {
					sql = "update  vbIMMessageHistory set imhDeliveryStatus=?, imhReadTime=? where imhTerCallID=?";
				}

				else {
					sql = "update  vbIMMessageHistory set imhDeliveryStatus=? where imhTerCallID=?";

				}

			}

			int i = 1;
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement(sql);
			ps.setInt(i++, status);
			// The time is bound only where the chosen SQL has a slot for it, so callID lands in
			// slot 3 for status 4 and in slot 2 for status 2.
			if (broadCastID > 0 || status == 1 || status == 4) {
				ps.setLong(i++, messageTime);
			}

			ps.setString(i++, callID);

			ps.executeUpdate();
			ps.close();

		} catch (Exception ee) {
			logger.fatal("Exception at updating status:", ee);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);

				} catch (Exception ee) {

				}
			}

		}

	}


	/**
	 * Saves a user's push-notification URL, updating the row when the repository already holds a
	 * URL for the user and inserting a new row otherwise, then records the change time in
	 * vbSequencer and refreshes the in-memory repository.
	 */
	public void storeNotificationURLtoDB(String userName, String pushNotificationURL) {

		Connection cn = null;
		PreparedStatement ps = null;
		try {

			// Whether to update or insert is decided from the repository's in-memory copy, not
			// from a query on the table.
			String oldURL = PushNotificationRepository.getInstance().getPushNotificationURLByUser(userName);

			cn = DatabaseManager.getInstance().getConnection();
			long currentTime = System.currentTimeMillis();
			if (oldURL != null) {
				logger.debug("updating existing URL");
				String sql = "update vbPushNotificationURL set " + " pnURL =?, pnLastModificationTime =? " + "  where pnUserName=?";

				ps = cn.prepareStatement(sql);
				ps.setString(1, pushNotificationURL);
				ps.setLong(2, currentTime);
				ps.setString(3, userName);

				ps.executeUpdate();
				ps.close();

				// Both branches stamp the vbPushNotificationURL entry of vbSequencer with the same
				// time written on the URL row.
				sql = "update vbSequencer set table_LastModificationTime = ? where table_name ='vbPushNotificationURL'";
				ps = cn.prepareStatement(sql);

				ps.setLong(1, currentTime);
				ps.executeUpdate();
				ps.close();

			}
			else {
				logger.debug("inserting as new URL ");
				String sql = "insert into  vbPushNotificationURL(pnID,pnUserName,pnURL,pnLastModificationTime) values(?,?,?,?)";
				ps = cn.prepareStatement(sql);
				ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbPushNotificationURL"));
				ps.setString(2, userName);
				ps.setString(3, pushNotificationURL);
				ps.setLong(4, currentTime);
				ps.executeUpdate();
				ps.close();
				sql = "update vbSequencer set table_LastModificationTime = ? where table_name ='vbPushNotificationURL'";
				ps = cn.prepareStatement(sql);

				ps.setLong(1, currentTime);
				ps.executeUpdate();
				ps.close();
			}
			// Reached only when every database write succeeded, so the in-memory copy does not
			// change after a failed write.
			PushNotificationRepository.getInstance().updatePushNotificationURL(userName, pushNotificationURL);

		} catch (Exception ee) {
			logger.fatal("Exception at updating status:", ee);
		} finally {
			// Closing a statement that is already closed has no effect under JDBC, so this is
			// harmless after the normal path.
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
				}
			}
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);

				} catch (Exception ee) {

				}
			}

		}
	}

	// Broadcast section

	public ArrayList<IMBrodcastInfoDTO> getPendingBroadcastMessageInfoDTO() {
		// Returns broadcasts in state 0 whose sending time has passed and whose expiry has not;
		// updateBroadCastInfoStateOnDB is the method that moves a broadcast to another state.
		long currentTime = System.currentTimeMillis();
		ArrayList<IMBrodcastInfoDTO> broadCastList = new ArrayList<>();
		Connection cn = null;
		PreparedStatement ps = null;
		try {
			logger.debug("inside getPendingBroadcastMessageInfoDTO.");
			cn = DatabaseManager.getInstance().getConnection();
			// The time is read again once the connection is held, so the window reflects the
			// moment the query is built.
			currentTime = System.currentTimeMillis();

			// The sending time is selected but not copied into the DTO.
			String sql = new StringBuilder(" select imbciID,imbciFromCallerID,imbciMessageContent,imbciCountryID," + "imbciUserStatusType,imbciSendingTime" + " from vbIMBroadCastInfo" + "  where " + " imbciBroadcastState = 0 and imbciSendingTime < ").append(currentTime).append(" and imbciExpireTime > ").append(currentTime).toString();
			logger.debug(new StringBuilder("inside getPendingBroadcastMessageInfoDTO. sql: ").append(sql).toString());
			ps = cn.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				IMBrodcastInfoDTO broadcastInfoDTO = new IMBrodcastInfoDTO();
				broadcastInfoDTO.ID = rs.getInt(1);
				broadcastInfoDTO.srcCallerID = rs.getString(2);
				broadcastInfoDTO.messageContent = rs.getString(3);
				broadcastInfoDTO.countryID = rs.getInt(4);
				broadcastInfoDTO.userStatusType = rs.getByte(5);
				broadCastList.add(broadcastInfoDTO);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			logger.fatal("Exception at reading pending Broadcast message from db!", e);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);

				} catch (Exception e) {

				}
			}

		}
		return broadCastList;
	}


	/**
	 * Returns every recipient recorded for the broadcast, whatever its delivery status, or an
	 * empty list on failure.
	 */
	public ArrayList<Integer> getRecipientsList(IMBrodcastInfoDTO imbroadcastInfoDTO) {
		ArrayList<Integer> receipentsList = new ArrayList<>();
		Connection cn = null;
		PreparedStatement ps = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			String sql = "select imbchTerClientID from vbIMBroadCastHistory where imbchIMBroadCastInfoID=?";
			ps = cn.prepareStatement(sql);
			ps.setInt(1, imbroadcastInfoDTO.ID);

			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				receipentsList.add(rs.getInt(1));
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			logger.fatal("Exception at reading receipent list for Broadcast message from db!", e);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);

				} catch (Exception e) {

				}
			}

		}
		return receipentsList;
	}


	/**
	 * Stores the terminating call ID on the single recipient row identified by broadcast and
	 * client; updateStatus and the broadcast readers later look rows up by this column.
	 */
	public void updateBroadcastHistoryTerCallID(ByteArray terCallID, long broadcastID, long terClientID) {
		logger.debug(new StringBuilder("updateBroadcastHistoryTerCallID: imbroadcastInfoID: ").append(broadcastID).append("\t ").append(terClientID).toString());
		Connection cn = null;
		PreparedStatement ps = null;

		try {

			String sql = " update  vbIMBroadCastHistory set imbchTerCallID=? where imbchIMBroadCastInfoID=? and imbchTerClientID=?";

			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement(sql);

			// The key is written in the text form that ByteArray.toString produces.
			ps.setString(1, terCallID.toString());
			ps.setLong(2, broadcastID);
			ps.setLong(3, terClientID);

			ps.executeUpdate();
			ps.close();


		} catch (Exception ee) {
			logger.fatal("Exception at storeBroadcastHistoryOndb:", ee);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);

				} catch (Exception ee) {
					logger.fatal("Exception at storeBroadcastHistoryOndb: freeConnection", ee);
				}
			}
		}
	}


	/**
	 * Sets the broadcast state and adds totalSendCount to the running sent total in SQL, so
	 * repeated calls add up: a total of 40 updated with 10 becomes 50.
	 */
	public void updateBroadCastInfoStateOnDB(long broadCastID, int state, int totalSendCount) {
		Connection cn = null;
		PreparedStatement ps = null;
		try {

			String sql = "update  vbIMBroadCastInfo set imbciBroadcastState=?," + " imbciTotalSentUser=imbciTotalSentUser+? where imbciID=?";

			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement(sql);
			ps.setInt(1, state);
			ps.setInt(2, totalSendCount);
			ps.setLong(3, broadCastID);

			ps.executeUpdate();
			ps.close();

		} catch (Exception ee) {
			logger.fatal("updateBroadCastInfoStateOnDB: Exception at updating status:", ee);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);

				} catch (Exception ee) {

				}
			}
		}
	}


	/**
	 * Joins undelivered recipient rows with their live broadcast info, as the last step of
	 * getNotDelieveredMessageDTO does, but a clientAccountID of 0 or below reads recipients of all
	 * clients and rows may have no call ID. No tag or branch is picked for these DTOs.
	 */
	public ArrayList<MessageInfoDTO> getNonDeliveredBroadcastMessages(long clientAccountID) {
		Connection cn = null;
		PreparedStatement ps = null;
		ArrayList<MessageInfoDTO> list = new ArrayList<MessageInfoDTO>();
		HashMap<Integer, MessageInfoDTO> map = new HashMap<>();
		boolean addcomma = false;
		try {
			String sql = " select imbchIMBroadCastInfoID,imbchTerClientID,imbchTerCallID,imbchDeliveryStatus from "

			+ "vbIMBroadCastHistory"

			+ " where   imbchDeliveryStatus!=1";
			String infoIDs = "";
			// Only a positive ID narrows the query to one client.
			if (clientAccountID > 0) {
				sql += " and imbchTerClientID=" + clientAccountID;
			}

			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			// The map is keyed by broadcast id, so when several recipient rows share one
			// broadcast, which can happen when all clients are read, the last row read is the one
			// returned; the repeated ids in the IN list do no harm.
			while (rs.next()) {
				if (addcomma)
					infoIDs += ",";
				addcomma = true;
				MessageInfoDTO messageInfoDTO = new MessageInfoDTO();
				int broadcastInfoID = rs.getInt(1);
				infoIDs += broadcastInfoID;
				messageInfoDTO.imbroadcastInfoID = broadcastInfoID;
				int terClientID = rs.getInt(2);
				PinDTO terPin = PinRepository.getInstance().getPinByAccountID(terClientID);
				if (terPin != null) {
					messageInfoDTO.terUser = new ByteArray(terPin.pinNO.getBytes());
				}
				String terCallID = rs.getString(3);
				// Rows without a call ID are kept, with tertableKey left null.
				if (terCallID != null) {
					messageInfoDTO.tertableKey = new ByteArray(terCallID.trim().getBytes());
				}
				messageInfoDTO.deliveryStatus = rs.getShort(4);
				map.put(broadcastInfoID, messageInfoDTO);
			}
			rs.close();
			ps.close();
			// The map is empty exactly when no recipient rows came back; the info query is then
			// skipped, so it never runs with an empty IN list.
			if (map != null && map.size() > 0) {
				long currentTime = System.currentTimeMillis();
				// The window test uses the time at this point, so a broadcast that expired after
				// the recipient read is dropped.
				sql = new StringBuilder(" select imbciID,imbciFromCallerID,imbciMessageContent,imbciSendingTime," + "imbciExpireTime from ").append("vbIMBroadCastInfo").append("  where " + "imbciIsDeleted=0 and imbciExpireTime>").append(currentTime).append(" and imbciSendingTime< ").append(currentTime).append(" and imbciID in (").append(infoIDs).append(" )").toString();
				Statement stmt = cn.createStatement();
				rs = stmt.executeQuery(sql);
				while (rs.next()) {
					int broadcastInfoId = rs.getInt(1);

					if (map.containsKey(broadcastInfoId)) {
						MessageInfoDTO messageInfoDTO = map.get(broadcastInfoId);
						String fromCallerID = rs.getString(2).trim();
						String messageContent = rs.getString(3).trim();
						rs.getLong(5);
						messageInfoDTO.message = messageContent.trim().getBytes();
						messageInfoDTO.srcUser = new ByteArray(fromCallerID.trim().getBytes());
						list.add(messageInfoDTO);

					}

				}
				stmt.close();

			}

		} catch (Exception ee) {
			logger.fatal("Exception at getNonDeliveredBroadcastMessages:", ee);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);

				} catch (Exception ee) {

				}
			}
		}

		return list;
	}

	/**
	 * Returns the scheduled messages this server stored, status -1, whose future timestamp is
	 * positive and already past, so they are ready to send. The column order here differs from the
	 * other readers: received time is 15, future time 16, additional info 17, burn-after 18, own
	 * text 19 and IMEI 20.
	 */
	public ArrayList<MessageInfoDTO> getFutureMessageList() {
		Connection cn = null;
		Statement stmt = null;
		boolean addComa = false;
		ArrayList<MessageInfoDTO> list = new ArrayList<MessageInfoDTO>();
		String sql = null;
		try {
			// Matches the value storeMessageOndb writes to imhServerIpAddress, so each server
			// picks up only its own scheduled messages.
			long serverIpAddress = IPConvert.stringToLong(ConfigurationConstants.orgBindIPStr);

			// The current time is read when the SQL is built, so messages that come due after this
			// call wait for the next call.
			sql = new StringBuilder("select imhID,imhServerIpAddress,imhSessionID,imhOrgClientID,imhTerClientID" + ",imhMessage,imhTerCallID,imhDeliveryStatus, imMultiPart,imhGroupID,imhEditCount" + ",imhSrcTimeStamp,imhSrcIP,imhSrcPort,imhReceivedTime,imhFutureTimeStamp,imAdditionalInfo" + ",imhBurnAfter,imhMessageOwn,imhSrcIMEI from  vbIMMessageHistory where imhServerIpAddress=")
					.append(serverIpAddress).append(" and   imhDeliveryStatus=-1" +
					" and imhFutureTimeStamp >0 and imhFutureTimeStamp<")
					.append(System.currentTimeMillis()).toString();


			logger.debug(sql);
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			ResultSet rs = null;
			rs = stmt.executeQuery(sql);
			logger.debug(new StringBuilder("sql for getting future message Message:").append(sql).toString());

			while (rs.next()) {
				MessageInfoDTO dto = new MessageInfoDTO();
				long id = rs.getLong(1);
				dto.messageHistoryId = id;
				dto.sessionID = rs.getString(3);
				long orgClientID = rs.getLong(4);
				PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(orgClientID);
				if (pinDTO != null) {
					dto.srcUser = new ByteArray(pinDTO.pinNO.getBytes());
				}
				dto.orgClientID = orgClientID;
				pinDTO = PinRepository.getInstance().getPinByAccountID(rs.getLong(5));
				if (pinDTO != null) {
					dto.terUser = new ByteArray(pinDTO.pinNO.getBytes());
				}
				dto.terClientID = rs.getLong(5);
				dto.message = rs.getBytes(6);
				dto.tertableKey = new ByteArray(rs.getBytes(7));
				dto.deliveryStatus = rs.getShort(8);
				if (rs.getString(9) != null) {
					dto.multipart = rs.getBytes(9);
				}
				long groupID = rs.getLong(10);
				if (groupID != -1) {
					dto.groupID = new StringBuilder().append(groupID).toString().getBytes();
				}
				dto.messageEditCount = rs.getInt(11);
				dto.timeStamp = rs.getString(12).getBytes();
				try {
					dto.srcAddress = InetAddress.getByName(IPConvert.longToString(rs.getLong(13)));
				} catch (Exception e) {

				}
				dto.srcPort = rs.getInt(14);
				// Unlike the other readers, this one sets neither srcTimeStamp nor
				// messageOldTimestamp; only the text form timeStamp is filled.
				dto.messageReceivedTime = rs.getLong(15);
				dto.messagefutureTimeStamp = rs.getLong(16);
				dto.itelInfo = rs.getString(17);
				String sessionID[] = dto.sessionID.split(";");
				if (sessionID != null && sessionID.length > 2) {
					dto.srcFromTag = sessionID[2].getBytes();
				}
				dto.terFromTag = MessageUtil.pickTag();
				dto.terBranch = MessageUtil.pickBranch();
				dto.burnAfterReadInSec = rs.getInt(18);
				dto.messageOwn = rs.getBytes(19);
				dto.srcIMEI = rs.getString(20);
				list.add(dto);
			}
			rs.close();
		} catch (Exception ee) {
			logger.fatal("Exception at inserting message History:", ee);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ee) {
				}
			}

			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);

				} catch (Exception ee) {

				}
			}

		}

		return list;
	}

	/**
	 * Looks up one message by its terminating call ID and returns only the first matching row, or
	 * null when no row matches, when either client is unknown, or when the read fails before a row
	 * is found.
	 */
	public MessageInfoDTO getMessageInfoByTerCallID(ByteArray terCallID) {
		Connection cn = null;
		PreparedStatement ps = null;
		MessageInfoDTO info = null;

		try {
			String sql = new StringBuilder("select  imhID,imhSessionID,imhOrgClientID,imhTerClientID,imhMessage,"

			+ "imhTerCallID,imMultiPart,imhGroupID,imhSrcTimeStamp," + "imhFutureTimeStamp,imhSrcIP,imhSrcPort,imhDeliveryStatus"

			+ ",imAdditionalInfo,imhDeliveryTime,imhReadTime,imhBurnAfter,imhMessageOwn," + "imhEditCount,imhSrcIMEI,imhReceivedTime from vbIMMessageHistory "

			+ "where imhTerCallID=?").toString();

			logger.debug(sql);
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement(sql);
			ps.setString(1, terCallID.toString());

			ResultSet rs = ps.executeQuery();
			// When more than one row has the same call ID, only the first one read is used.
			if (rs.next()) {
				info = new MessageInfoDTO();
				info.messageHistoryId = rs.getLong(1);
				info.sessionID = rs.getString(2);

				info.orgClientID = rs.getLong(3);
				info.terClientID = rs.getLong(4);
				// User identifiers here come from the client's customer ID in ClientRepository
				// rather than from a PIN; an unknown sender or receiver makes the whole lookup
				// return null.
				ClientDTO clientDTO = ClientRepository.getInstance().getClient(info.orgClientID);
				if (clientDTO == null)
					return null;
				info.srcUser = new ByteArray(clientDTO.getCustomerID().getBytes());
				clientDTO = ClientRepository.getInstance().getClient(info.terClientID);
				if (clientDTO == null)
					return null;
				info.terUser = new ByteArray(clientDTO.getCustomerID().getBytes());
				info.message = rs.getBytes(5);

				byte[] tertableKey = rs.getBytes(6);

				if (tertableKey != null) {
					info.tertableKey = new ByteArray(tertableKey);
				}
				info.multipart = rs.getBytes(7);
				// The group column is read as a number to test for -1 and as text otherwise, so
				// group 30 becomes the bytes of "30".
				info.groupID = (rs.getLong(8) == -1) ? null : rs.getString(8).getBytes();
				info.timeStamp = rs.getString(9).getBytes();
				info.messagefutureTimeStamp = rs.getLong(10);
				info.srcAddress = InetAddress.getByName(IPConvert.longToString(rs.getLong(11)));
				info.srcPort = rs.getInt(12);
				info.deliveryStatus = rs.getShort(13);
				info.itelInfo = rs.getString(14);
				info.messageDeliveryTime = rs.getLong(15);
				info.messageSeenTime = rs.getLong(16);
				String sessionID[] = info.sessionID.split(";");
				if (sessionID != null && sessionID.length > 2) {
					info.srcFromTag = sessionID[2].getBytes();
					info.srcCallID = new ByteArray(sessionID[0].getBytes());
				}
				info.terFromTag = MessageUtil.pickTag();
				info.terBranch = MessageUtil.pickBranch();
				info.burnAfterReadInSec = rs.getInt(17);
				info.messageOwn = rs.getBytes(18);
				info.messageEditCount = rs.getInt(19);
				info.srcIMEI = rs.getString(20);
				info.messageReceivedTime = rs.getLong(21);
			}
			rs.close();
			ps.close();

		} catch (Exception ee) {
			logger.fatal("Exception at getting message History:", ee);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);

				} catch (Exception ee) {

				}
			}
		}
		return info;
	}

	/**
	 * Finds a message by source timestamp and sender, narrowed by group and receiver only when
	 * those are positive and by a session-ID prefix when one is given. All matching rows are read,
	 * but only the last one is returned, or null when none matches.
	 */
	public MessageInfoDTO getMessageFromDB(long timeStamp, long orgClientID, long terClientID, long groupID, String sessionIDPrefix) {
		Connection cn = null;
		PreparedStatement ps = null;
		MessageInfoDTO info = null;
		try {

			String sql = new StringBuilder("select  imhID,imhSessionID,imhOrgClientID,imhTerClientID,imhMessage,"

			+ "imhTerCallID,imMultiPart,imhGroupID,imhSrcTimeStamp,imhFutureTimeStamp,imhSrcIP,imhSrcPort,"

			+ "imhDeliveryStatus,imhReceivedTime,imhBurnAfter,imAdditionalInfo,imhDeliveryTime,imhReadTime,imhMessageOwn,imhSrcIMEI,imhEditCount from vbIMMessageHistory where imhSrcTimeStamp=").append(timeStamp).append(" and imhOrgClientID=").append(orgClientID).toString();

			// Group and receiver are appended as numbers; 0 or below means the field is not used
			// to filter.
			if (groupID > 0) {

				sql += " and imhGroupID =" + groupID;
			}

			if (terClientID > 0) {

				sql += " and imhTerClientID=" + terClientID;
			}
			// The prefix is the only bound parameter, so it always takes slot 1 when present.
			if (sessionIDPrefix != null) {
				sql += " and imhSessionID like ?";
			}

			logger.debug(sql);

			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement(sql);
			// With prefix "abc" the pattern is "abc%"; any % or _ inside the prefix also acts as a
			// LIKE wildcard.
			if (sessionIDPrefix != null) {
				ps.setString(1, sessionIDPrefix + "%");
			}
			ResultSet rs = ps.executeQuery();
			// Each pass overwrites info, so with several matches the caller sees only the last row
			// read.
			while (rs.next()) {

				info = new MessageInfoDTO();
				info.messageHistoryId = rs.getLong(1);
				info.sessionID = rs.getString(2);
				info.orgClientID = rs.getLong(3);
				info.terClientID = rs.getLong(4);
				info.message = rs.getBytes(5);

				byte[] tertableKey = rs.getBytes(6);

				if (tertableKey != null) {
					info.tertableKey = new ByteArray(tertableKey);

					// Side effect: every matching row that has a terminating call ID is registered
					// in IMProcessor's terMessageMap under that key, including rows that are not
					// the one returned.
					IMProcessor.getInstance().terMessageMap.put(info.tertableKey, info);
				}

				info.multipart = rs.getBytes(7);
				info.groupID = (rs.getLong(8) == -1) ? null : rs.getString(8).getBytes();
				info.timeStamp = rs.getString(9).getBytes();
				// srcTimeStamp and messageOldTimestamp both start from the stored source
				// timestamp, so the result can be edited and passed to updateMessages, which finds
				// the row again by the old value.
				info.srcTimeStamp = rs.getLong(9);
				info.messageOldTimestamp = rs.getLong(9);
				info.messagefutureTimeStamp = rs.getLong(10);
				info.srcAddress = InetAddress.getByName(IPConvert.longToString(rs.getLong(11)));
				info.srcPort = rs.getInt(12);
				info.deliveryStatus = rs.getShort(13);

				info.messageReceivedTime = rs.getLong(14);
				info.burnAfterReadInSec = rs.getInt(15);
				info.itelInfo = rs.getString(16);
				info.messageDeliveryTime = rs.getLong(17);
				info.messageSeenTime = rs.getLong(18);
				info.messageOwn = rs.getBytes(19);
				info.srcIMEI = rs.getString(20);
				info.messageEditCount = rs.getInt(21);
				String sessionID[] = info.sessionID.split(";");
				if (sessionID != null && sessionID.length > 2) {
					info.srcFromTag = sessionID[2].getBytes();
					info.srcCallID = new ByteArray(sessionID[0].getBytes());
				}
				info.terFromTag = MessageUtil.pickTag();
				info.terBranch = MessageUtil.pickBranch();
				PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(info.orgClientID);
				if (pinDTO != null) {
					info.srcUser = new ByteArray(pinDTO.pinNO.getBytes());
				}
				pinDTO = PinRepository.getInstance().getPinByAccountID(info.terClientID);
				if (pinDTO != null) {
					info.terUser = new ByteArray(pinDTO.pinNO.getBytes());
				}

			}

			rs.close();
			ps.close();

			rs.close();
			ps.close();

		} catch (Exception ee) {

			logger.fatal("Exception at inserting message History:", ee);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);

				} catch (Exception ee) {

				}
			}

		}

		return info;
	}

	/**
	 * The most rows getMessageHistory adds to one result before it stops reading.
	 */
	public static final int SEND_MESSAGE_AT_A_TIME = 10;
}
