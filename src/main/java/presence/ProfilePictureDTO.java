/*
 * Holds a client's profile picture bytes and their change-detection hash.
 */
package presence;

public class ProfilePictureDTO
{
	public byte[] profilePicture;
	public byte[] profilePicHash;

}
