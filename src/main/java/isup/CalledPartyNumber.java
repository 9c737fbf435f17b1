/*
 * Packs and unpacks a called party number: two header bytes carry the odd flag, nature of address,
 * routing flag and numbering plan, and the bytes after them hold the address digits two per byte,
 * low nibble first. parse sets every field from a received byte range and handles an optional 0xF
 * filler. encode and encodeWithFF serialise the current fields into a new array. toString and the
 * printable-array getter turn the digits into characters.
 */
package isup;

public class CalledPartyNumber {
	boolean isOdd;								// true when the number of address signals is odd
	int numberOfAddressSignal;					// how may address signal exists
    byte natureOfAddress = 0x04;				// National (significant) number	
    boolean isRoutingToINallowed = false;		// 0 : Routing to internal network number allowed
    byte numberPlanInidicator = 1;				// 000:							Unknown
    											// 001 :						ISDN (Telephony) numbering plan (Rec. E.164/E.163)
    											// 011 :						Data numbering plan (Rec. X.121)
    											// 100 :						Telex numbering plan (Rec. F.69)
    											// 101 :						Maritime mobile numbering plan (Rec. E.210/E.211)
    											// 110 :						Land mobile numbering plan (Rec. E.212)
    											// 111 :						Private numbering plan
    											// others 						spare
    
    public byte[] addressSignalList = null;

    boolean isAddressSignalListComplete = false;						// true 	: CalledPartyNumber has End(0xF) mark at the end
    																	// Otherwise : CalledPartyNumber has no End(0xF) mark at the end
    
    //-------------------------------------------------------------------------------------------- Constructor
    
    public CalledPartyNumber(byte numberPlanInidicator, boolean isRoutingToINallowed, byte p_natureOfAddress, byte[] addressSignalList){
    	this.numberPlanInidicator = numberPlanInidicator;
    	this.numberOfAddressSignal = 0;
    	this.isRoutingToINallowed = isRoutingToINallowed;
    	this.addressSignalList = addressSignalList;
    	this.natureOfAddress = p_natureOfAddress;
    	this.isOdd = false;
    }
    
    /**
     * Sets the routing flag to true and keeps the default nature of address 0x04 and numbering
     * plan 1.
     */
    public CalledPartyNumber(byte[] addressSignalList) {
    	this.numberOfAddressSignal = 0;
    	this.isRoutingToINallowed = true;
    	this.addressSignalList = addressSignalList;
    	this.isOdd = false;
    }
    
    
    /**
     * The list stays null here; both encode methods dereference it, so it must be filled by parse
     * or assigned first.
     */
    public CalledPartyNumber(){
    }
    //-------------------------------------------------------------------------------------------- Parsing
    public synchronized void parse(byte[] data, int len, int pos){
    	// Rejects null data, a negative position, fewer than two bytes, and any range that would
    	// run past the end of data.
    	if (data == null || pos < 0 || len < 2 || pos > data.length - len) {
    		throw new IllegalArgumentException("Invalid parameter length " + len + " at position " + pos);
    	}
    	// The odd flag is bit 7 of the first header byte, and the routing flag is bit 7 of the
    	// second. The nature of address takes the low seven bits of the first byte, and the
    	// numbering plan takes bits 4 to 6 of the second.
    	isOdd = ((data[pos] & 0x80) >> 7) == 1;
		numberOfAddressSignal = len-2;
		natureOfAddress = (byte) (data[pos++] & 0x7F);
		isRoutingToINallowed = ((data[pos] & 0x80) >> 7) == 1;
		numberPlanInidicator = (byte) ((data[pos++] & 0x70) >> 4);
		
    	// The filler check looks at the last digit byte. An even flag with 0xF in the high nibble
    	// leaves an odd count. An odd flag with 0xF in the low nibble drops that byte and leaves
    	// an even count. Either case sets isAddressSignalListComplete.
    	if (!isOdd) {	// address signal is even 
    		if ((data[pos+numberOfAddressSignal-1] & 0xF0) == 0xF0) {
    			isOdd = true;
    			isAddressSignalListComplete = true;
    		}
    	}
    	else {
    		if ((data[pos+numberOfAddressSignal-1] & 0x0F) == 0x0F) {
    			isOdd = false;
    			numberOfAddressSignal--;
    			isAddressSignalListComplete = true;
    		}
    	}
    	// Example: len 4 with the even flag and last byte 0xF3 gives 2 digit bytes, then isOdd is
    	// true, so 2*2-1 = 3 digits. A negative result can only come from len 2, and it throws.
    	int addressSignalCount = numberOfAddressSignal*2+(isOdd?-1:0);
    	if (addressSignalCount < 0) {
    		throw new IllegalArgumentException("Invalid parameter length " + len);
    	}
    	addressSignalList = new byte[addressSignalCount];
    	if (isOdd) {
    		int i=0;
    		// Each full byte yields its low nibble, then its high nibble; in the odd case the last
    		// byte gives only its low nibble.
    		for (;i<(numberOfAddressSignal-1);i++) {
        		addressSignalList[i*2] = (byte) (data[pos] & 0x0F);
            	addressSignalList[i*2+1] = (byte) ((data[pos++] & 0xF0) >> 4);
            }
    		addressSignalList[addressSignalList.length-1] = (byte) (data[pos] & 0x0F);
    	}
    	else {
    		for (int i=0;i<numberOfAddressSignal;i++) {
        		addressSignalList[i*2] = (byte) (data[pos] & 0x0F);
            	addressSignalList[i*2+1] = (byte) ((data[pos++] & 0xF0) >> 4);
            }
    	}
    }
    
  //-------------------------------------------------------------------------------------------- Encoding
    public byte[] encode() {
    	int pos = 0;
    	// The byte count is half the list length, plus one if the length is odd, plus two header
    	// bytes; e.g. 3 digits give 4 bytes and 2 digits give 3.
    	isOdd = (addressSignalList.length%2) == 1;
    	int length = 0;
    	if (isOdd) {
    		length = ((addressSignalList.length)/2)+1+2;
    	}
    	else {
    		length = ((addressSignalList.length)/2)+2;
    	}
    	
    	byte[] data = new byte[length];
    	
    	data[pos] = (isOdd)?(byte)0x80:(byte)0x00;
    	data[pos++] |= (natureOfAddress & 0x7F);
    	data[pos] = (isRoutingToINallowed)?(byte)0x80:(byte)0x00;
    	data[pos] |= ((numberPlanInidicator<<4) & 0x70);
    	data[pos++] |= 0x0F;
    	
    	if(isOdd) {
    		for (int i=0;i<(addressSignalList.length-1);i+=2) {
        		// A byte is taken as a digit only when it is ASCII '0'..'9'; anything else,
        		// including raw nibbles from parse, is replaced by a fixed nibble chosen per
        		// branch.
        		if ((addressSignalList[i] >= 48) && (addressSignalList[i] <= 57))
        			data[pos] = (byte) (addressSignalList[i] & 0x0F);
        		else 
        			data[pos] = (byte) 0x05;
        		
        		
        		if ((addressSignalList[i+1] >= 48) && (addressSignalList[i+1] <= 57))    
        			data[pos++] |= ( (addressSignalList[i+1] & 0x0F)<<4 );
        		else 
        			data[pos++] |= 0x90;
		        	
        	}
    		// The leftover digit takes the low nibble of the last byte: {'1','2','3'} ends with
    		// 0x21 0x03.
    		if ((addressSignalList[addressSignalList.length-1] >= 48) && (addressSignalList[addressSignalList.length-1] <= 57))	    
    			data[pos++] |= (addressSignalList[addressSignalList.length-1] & 0x0F);
    		else 
    			data[pos++] |= 0x01;
    	}
    	else {
    		for (int i=0;i<addressSignalList.length;i+=2) {
    			if ((addressSignalList[i] >= 48) && (addressSignalList[i] <= 57))
        			data[pos] = (byte) (addressSignalList[i] & 0x0F);
    			else
    				data[pos] = (byte) 0x08;
        		
    			if ((addressSignalList[i+1] >= 48) && (addressSignalList[i+1] <= 57))
        			data[pos++] |= ( (addressSignalList[i+1] & 0x0F)<<4 );
    			else
    				data[pos++] |= 0x30;
			        	
        	}
    	}
    	
    	return data;
    }
    
    /**
     * Always reserves one more byte than the digit pairs, so an odd count places the filler in the
     * high nibble and an even count gets a separate filler byte.
     */
    public byte[] encodeWithFF() {
    	int pos = 0;
    	isOdd = (addressSignalList.length%2) == 1;
    	int length = 0;
    	if (isOdd) {
    		length = ((addressSignalList.length)/2)+1+2;
    	}
    	else {
    		length = ((addressSignalList.length)/2)+1+2;
    	}
    	
    	byte[] data = new byte[length];
    	
    	// The odd flag is stored inverted (0x80 for an even count) so that, together with the
    	// trailing 0xF, parse restores the same count.
    	data[pos] = (isOdd)?(byte)0x00:(byte)0x80;
    	data[pos++] |= (natureOfAddress & 0x7F);
    	data[pos] = (isRoutingToINallowed)?(byte)0x80:(byte)0x00;
    	data[pos] |= ((numberPlanInidicator<<4) & 0x70);
    	data[pos++] |= 0x0F;
    	
    	if(isOdd) {
    		for (int i=0;i<(addressSignalList.length-1);i+=2) {
        		if ((addressSignalList[i] >= 48) && (addressSignalList[i] <= 57))
        			data[pos] = (byte) (addressSignalList[i] & 0x0F);
        		else 
        			data[pos] = (byte) 0x01;
        		
        		
        		if ((addressSignalList[i+1] >= 48) && (addressSignalList[i+1] <= 57))    
        			data[pos++] |= ( (addressSignalList[i+1] & 0x0F)<<4 );
        		else 
        			data[pos++] |= 0x10;
		        	
        	}
    		if ((addressSignalList[addressSignalList.length-1] >= 48) && (addressSignalList[addressSignalList.length-1] <= 57))	    
    			data[pos] |= (addressSignalList[addressSignalList.length-1] & 0x0F);
    		else 
    			data[pos] |= 0x01;
    		// For {'1','2','3'} the bytes after the header are 0x21 0xF3, and parse reads them as
    		// three digits.
    		data[pos++] |= 0xF0;
    	}
    	else {
    		for (int i=0;i<addressSignalList.length;i+=2) {
    			if ((addressSignalList[i] >= 48) && (addressSignalList[i] <= 57))
        			data[pos] = (byte) (addressSignalList[i] & 0x0F);
    			else
    				data[pos] = (byte) 0x01;
        		
    			if ((addressSignalList[i+1] >= 48) && (addressSignalList[i+1] <= 57))
        			data[pos++] |= ( (addressSignalList[i+1] & 0x0F)<<4 );
    			else
    				data[pos++] |= 0x10;
			        	
        	}
    		// For {'1','2'} the bytes after the header are 0x21 0x0F; parse drops the 0x0F byte
    		// because the flag is set.
    		data[pos++] |= 0x0F;
    	}
    	return data;
    }
    
    @Override
	public String toString() {
    	// Returns null when there is no list; values below 48 are shifted by 48 so that nibbles
    	// 0..9 become '0'..'9'.
    	if (addressSignalList == null) return null;
    	StringBuffer sbf = new StringBuffer();
    	for (int i=0;i<addressSignalList.length;i++)
    	{
    		if (addressSignalList[i]<48) sbf.append((char)(addressSignalList[i]+48));
    		else sbf.append((char)(addressSignalList[i]));
    	}
    	return sbf.toString();
    }
    
    public byte[] getAddressSignalListAsPrintableByteArray() {
    	// Returns a one-byte array holding a space when the list is null.
    	byte[] addressSignalListAsPrintableByteArray = {0x20};
    	
    	if (this.addressSignalList != null) {
    		addressSignalListAsPrintableByteArray = new byte[this.addressSignalList.length];
    		for (int i=0;i<this.addressSignalList.length;i++)
        	{
        		if (this.addressSignalList[i]<48) addressSignalListAsPrintableByteArray[i] = (byte) (this.addressSignalList[i]+48);
        			else addressSignalListAsPrintableByteArray[i] = this.addressSignalList[i];
        	}
    		return addressSignalListAsPrintableByteArray;
    	}
    	else {
    		return addressSignalListAsPrintableByteArray;
    	}
    }
}
