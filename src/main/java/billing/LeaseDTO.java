/*
 * Mutable lease total for one account, as stored in AuthorizationProcessor.leaseAmountByAccountID.
 */
package billing;

public class LeaseDTO 
{
	/**
	 * Volatile so reads outside the lock see the latest total; the updates below are synchronized
	 * so concurrent += and -= are not lost.
	 */
	public volatile double leaseAmount;
	
	
	public synchronized void increaseLeaseAmount(double increaseAmount)
	{
		leaseAmount+=increaseAmount;
	}
	public synchronized void decreaseLeaseAmount(double decreaseAmount)
	{
		leaseAmount-=decreaseAmount;
	}

}
