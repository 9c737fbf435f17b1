/*
 * In-memory cache of profile pictures keyed by client account ID, filled by reload from the
 * picture table and read through getProfilePictureDTO. When a reload finds that a cached client's
 * picture appeared, disappeared or changed hash, it queues an action-type 8 update for that
 * client's customer ID to BuddyAndSubscriptionUpdater. Both methods synchronize on the instance to
 * guard the plain HashMap.
 */
package presence;

import client.ClientDTO;
import client.ClientRepository;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;

import registrar.BuddyAndSubscriptionUpdater;
import registrar.ImAndPresenceUtilDTO;

import repository.Repository;
import repository.RepositoryManager;

public class ProfilePictureRepository implements Repository
{
	Logger logger=Logger.getLogger(ProfilePictureRepository.class);
	static ProfilePictureRepository profilePictureRepository=null;
	private String t_Name="vbProfilePicture";
	/**
	 * A plain HashMap. Outside the constructor, every access goes through a synchronized method.
	 */
	HashMap<Long, ProfilePictureDTO> profilePictureByID;

	private ProfilePictureRepository()
	{
		profilePictureByID=new HashMap<Long, ProfilePictureDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}

	public static ProfilePictureRepository getInstance()
	{
		if(profilePictureRepository==null)
		{
			createProfilePictureRepository();
		}
		
		return profilePictureRepository;
	}
	
	private synchronized static void createProfilePictureRepository()
	{
		if(profilePictureRepository==null)
		{
			profilePictureRepository=new ProfilePictureRepository();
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
		String sql = " select ppAccountID,ppProfilePicture,ppHash from "+t_Name;

		if(!realoadAll)
		{
			// A partial reload reads only rows modified at or after
			// RepositoryManager.lastModifyTime, so cached entries for other accounts are left
			// untouched.
			sql += " where ppLastmodificationTime >= "+RepositoryManager.lastModifyTime;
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
				long clientAccountID=rs.getLong(1);
				ClientDTO clientDTO = ClientRepository.getInstance().getClient(clientAccountID);
				// A row for an account unknown to ClientRepository drops any cached picture
				// instead of storing one.
				if(clientDTO == null)
				{
					profilePictureByID.remove(clientAccountID);
					continue;
				}
				ProfilePictureDTO dto=profilePictureByID.get(clientAccountID);
				byte[] picture = rs.getBytes(2);
				byte[] pictureHash = rs.getBytes(3);
				
				if(dto!=null)
				{
					// An update is queued when the picture goes from null to present, from present
					// to null, or stays present with a different hash. For example, cached hash A
					// against row hash B queues one, while null to null does not.
					boolean updateBuddy = false;
					if(dto.profilePicture == null)
					{
						if(picture != null)
						{
							updateBuddy = true;
						}
					}
					else
					{
						if(picture == null)
						{
							updateBuddy = true;
						}
						else
						{
							if(Arrays.equals(dto.profilePicHash,pictureHash) == false)
							{
								updateBuddy = true;
							}
						}
					}
					if(updateBuddy)
					{
						ImAndPresenceUtilDTO presenceUtilDTO = new ImAndPresenceUtilDTO();
						presenceUtilDTO.srcUser = clientDTO.getCustomerID();
						presenceUtilDTO.actionType = 8;
						BuddyAndSubscriptionUpdater.getInstance().addToQueue(presenceUtilDTO);
					}
				}
				else
				{
					// A first-time entry is cached without queuing any update.
					dto=new ProfilePictureDTO();
					profilePictureByID.put(clientAccountID, dto);
				}
				// The cached object is changed in place, so a caller still holding it from
				// getProfilePictureDTO sees the new bytes.
				dto.profilePicture=picture;
				dto.profilePicHash = pictureHash;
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

	public synchronized ProfilePictureDTO getProfilePictureDTO(long accountID)
	{
		// Returns the cached object itself, or null when the account has no entry.
		return profilePictureByID.get(accountID);
	}
	
	

}
