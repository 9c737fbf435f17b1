/*
 * Cache of push-notification URLs keyed by user name. reload loads it from the push URL table and
 * keeps only names that PinRepository recognises. Lookups fall back through the user's pin and
 * caller IDs, and updatePushNotificationURL writes a single entry directly.
 */
package presence;

import client.CallerIDRepository;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import repository.Repository;
import repository.RepositoryManager;

public class PushNotificationRepository implements Repository
{
	Logger logger=Logger.getLogger(PushNotificationRepository.class);
	
	static PushNotificationRepository pushNotificationURLRepository=null;
	private String t_Name="vbPushNotificationURL";
	
	/**
	 * A ConcurrentHashMap, so neither keys nor values may be null.
	 */
	ConcurrentHashMap<String,String> pushURLByUser;

	private PushNotificationRepository()
	{
		pushURLByUser=new ConcurrentHashMap<String,String>();
		RepositoryManager.getInstance().addRepository(this);
	}

	public static PushNotificationRepository getInstance()
	{
		if(pushNotificationURLRepository==null)
		{
			createPushURLRepository();
		}
		
		return pushNotificationURLRepository;
	}
	
	private synchronized static void createPushURLRepository()
	{
		if(pushNotificationURLRepository==null)
		{
			pushNotificationURLRepository=new PushNotificationRepository();
		}
	}
	
	@Override
	public String getTableName()
	{
		return t_Name;
	}

	@Override
	public synchronized void reload(boolean realoadAll)
	{
		String sql = "select pnUserName,pnURL from   "+t_Name;
		
		if(!realoadAll)
		{
			// An incremental reload reads only rows changed at or after
			// RepositoryManager.lastModifyTime.
			sql += " where pnLastModificationTime >= "+RepositoryManager.lastModifyTime;
		}
		
		Connection cn=null;
		Statement stmt=null;
		
		try 
		{
			cn=DatabaseManager.getInstance().getConnection();
			stmt=cn.createStatement();
			
			ResultSet rs=stmt.executeQuery(sql);
			
			while(rs.next())
			{
				String pinNo=rs.getString(1);
				PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(pinNo);
				// A row whose user name no longer resolves to a pin removes any cached URL instead
				// of storing it.
				if(pinDTO == null)
				{					
					pushURLByUser.remove(pinNo);				
				}
				else
					pushURLByUser.put(pinNo, rs.getString(2));
			}
			
			rs.close();
		} 
		catch (Exception e) 
		{
			logger.fatal("Exception at loading Profile Picture Repository",e);
		}
		finally
		{
			if(stmt!=null)
			{
				try 
				{
					stmt.close();
				} catch (Exception e) {}
			}
			
			if(cn!=null)
			{
				try 
				{
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception e) {}
			}
		}
	}

	
	public synchronized String getPushNotificationURLByUser(String username)
	{
		// Lookup order: the name itself, then the pin's own number when it differs beyond letter
		// case, then each caller ID of the pin's account other than the name. The first non-empty
		// URL found is returned.
		String url=pushURLByUser.get(username);
		if(url==null || url.length()==0)
		{
			PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(username);
			if(pinDTO == null)
			{
				// For an unknown name this returns the direct lookup result, which here is null or
				// empty.
				return url;
			}
			if(!pinDTO.pinNO.equalsIgnoreCase(username))
			{
				url = pushURLByUser.get(pinDTO.pinNO);
				if(url !=null && url.length()>0)
				{
					return url;
				}
			}
			ArrayList<String> callerIDList = CallerIDRepository.getInstance().getCallerIDList(pinDTO.pinAccountID);
			if(callerIDList != null && callerIDList.size()>0)
			{
				for(int i=0;i<callerIDList.size();i++)
				{
					String callerID= callerIDList.get(i);
					if(!callerID.equals(username))
					{
						url = pushURLByUser.get(callerID);
						if(url !=null && url.length()>0)
						{
							return url;
						}
					}
				}
			}
		}
		// When no fallback matches, this returns whatever the last lookup gave, which may be null
		// or empty, so callers must check for both.
		return url;
	}
	public void updatePushNotificationURL(String userName, String pushNotificationURL)
	{
		// Not synchronized; it relies on the concurrent map. The value stays until a later reload
		// row for the same name replaces or removes it.
		pushURLByUser.put(userName, pushNotificationURL);
	}

}
