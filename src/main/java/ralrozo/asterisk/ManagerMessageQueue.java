/*
 * Collects raw manager bytes in a 100 KB circular array and splits them into messages that end in
 * a blank line. read() appends whatever bytes are available without blocking, and getNextMessage()
 * cuts the next complete message, even when the message or its terminator wraps past the array's
 * end.
 */
package ralrozo.asterisk;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

class ManagerMessageQueue {
	
	static Logger logger = Logger.getLogger(ManagerMessageQueue.class.getName());
	
    byte data[]=new byte[100*1024];
	/**
	 * h indexes the last consumed byte and t the last stored one; unread bytes run from h+1 to t.
	 */
	int t,h;

	ManagerMessageQueue(){
		h=0;
		t=0;
	}

	int read(InputStream inputStream) throws IOException{		
		int available=inputStream.available();
		if(available<=0)
			return 0;
		int next=(t+1)%data.length;
		// Fills only one contiguous run, up to the array's end or up to h once wrapped, so
		// unconsumed bytes are never overwritten.
		int room=next<=h ? h-next : data.length-next;
		if(room<=0)
			return 0;
		int n=inputStream.read(data, next, available>room ? room : available);
		t=next+n-1;
		logger.debug("Read data:"+n);
		return n;
	}

	// Extracts the next message terminated by \r\n\r\n from the ring buffer, or null if none is complete.
	String getNextMessage(){
		if(h == t)
			return null;
		String OneEvent=null;
		int endOfpacket=0;		
		int hplus1=(h+1)%data.length;
		if(t>h){
			endOfpacket=containsTwoSlashRslashN(data,hplus1,t-h);			
			if(endOfpacket>0){
				// Length endOfpacket-h+3 spans h+1 through the final \n: with h=0 and the
				// terminator at 3, bytes 1 to 6 are returned and h becomes 6.
				OneEvent = new String(data,hplus1,endOfpacket-h+3);
				h=endOfpacket+3;
			}
		}else {
			endOfpacket=containsTwoSlashRslashN(data,hplus1,data.length-h-1);
			if(endOfpacket>0){
				OneEvent = new String(data, hplus1, endOfpacket - h + 3);
				h = endOfpacket + 3;
			}else {
				int OverlappingType=containsOverlappingSlashRslashN(data);
				switch (OverlappingType) {
				// The whole terminator lies in the wrapped part, so the tail after h is joined to
				// the head up to the terminator.
				case 0:	endOfpacket=containsTwoSlashRslashN(data,0,t+1);
						if(endOfpacket>=0){
							String firstHalf=new String(data, hplus1, data.length - h-1);
							String secondHalf=new String(data , 0,endOfpacket+1+3);
							OneEvent=firstHalf+secondHalf;
							h= endOfpacket + 3;
						}					
					break;
				// The split terminator's bytes at the array start are appended as text, and h
				// moves to the last of them.
				case 1 : OneEvent= new String(data, hplus1, data.length - h-1)+"\n";
						h=0;
						break;
				case 2 : OneEvent= new String(data, hplus1, data.length - h-1)+"\r\n";
						h=1;
						break;
				case 3 : OneEvent= new String(data, hplus1, data.length - h-1)+"\n\r\n";
						h=2;
						break;				
				}				
				
			}
		}
		
		return OneEvent;		
	}	
	
	int containsTwoSlashRslashN(byte[] data,int offset,int length){
	    int lastIndex=offset+length-3;
	    for(int i=offset;i<lastIndex;i++){
	       if(data[i]==13 && data[i+1] == 10 && data[i+2]==13 && data[i+3]==10) 
	        return i;
	    }
	    return -1;
	}
	
	// Detects a \r\n\r\n terminator that wraps around the end of the buffer; returns how many bytes of it lie at the start.
	int containsOverlappingSlashRslashN(byte[] p_data){
		if(p_data[p_data.length-3]==13 && p_data[p_data.length-2]==10 && p_data[p_data.length-1]==13 && p_data[0]==10 )   			
	    	 return 1;
		else if(p_data[p_data.length-2]==13 && p_data[p_data.length-1]==10 && p_data[0]==13 && p_data[1]==10)   			
	    	 return 2;
		else if(p_data[p_data.length-1]==13 && p_data[0]==10 && p_data[1]==13 && p_data[2]==10)   			
	    	 return 3;
	     return 0;
	}

}
