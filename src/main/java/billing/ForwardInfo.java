/*
 * Plain holder of a forwarding record: source user, forwarding client account ID and forwarded
 * number.
 */
package billing;

public class ForwardInfo 
{
	public String srcUser;
	public long forwardClientAccountID;
	public String forwardedNumber;
}
