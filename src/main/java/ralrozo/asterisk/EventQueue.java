/*
 * Fixed-size ring buffer of message strings: push() waits while full and pop() waits while empty,
 * and each notifies a waiting thread on the other side when it changes that state.
 */
package ralrozo.asterisk;

public class EventQueue {

	
	String events[];
	int h,t;
	int initialSize=5000;
	public EventQueue()
	{
		events = new String[initialSize];
		t=0;
		h=0;
	}
	
	public int countItems(){
		if(t>=h)
			return (t-h);
		else
			return (t+initialSize-h-1);
	}
	
	public synchronized void push(String p_events)
	{
        while (isFull()){
			try{
				wait();
			}
			catch(InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}
		if(isEmpty()){
    		notify();
		}		
		events[t] = p_events ;
		t=(t+1)%events.length;
	}
	
	public boolean isEmpty(){
		if(h == t )
            return true;
		else
            return false;
	}
	
	/**
	 * One slot always stays empty to tell full from empty, so the 5000-slot array holds at most
	 * 4999 items.
	 */
	public boolean isFull(){
		if(((t+1)%events.length) == h )
            return true;
		else 
            return false;
	}
	
	public synchronized String pop(){
		while(isEmpty()){
			try{
				wait();
			}
			catch(InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}
		if(isFull()){
			notify();
		}			
		String managerEvent = events[h];
		events[h]=null;
		h=(h+1)%events.length;
		return managerEvent;
	}	
}
