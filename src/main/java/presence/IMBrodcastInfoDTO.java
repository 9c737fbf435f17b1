/*
 * Public-field data holder with no logic; every field starts at Java defaults.
 */
package presence;

public class IMBrodcastInfoDTO 
{
	 public int ID;
	 public String messageContent;
	 public byte userStatusType;
	 public int countryID;
	 public int targetUser;
	 public int totalSentUser;
	 public String srcCallerID;
}
