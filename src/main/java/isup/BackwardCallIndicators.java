package isup;

public class BackwardCallIndicators {
	private byte BackwardCallIndicatorsValueAHbyte = 0;
	private byte BackwardCallIndicatorsValueIPbyte = 0;
	
	/**
	 * Replaces both octets at once; the field setters below then change these values in place.
	 */
	public void setBackwardCallIndicators(byte AHbyte, byte IPbyte) {
		this.BackwardCallIndicatorsValueAHbyte = AHbyte;
		this.BackwardCallIndicatorsValueIPbyte = IPbyte;
	}
	
	/**
	 * The argument is ORed in without masking, so it must fit the field width. That is 0..3 here
	 * and in the other two-bit setters, and 0 or 1 in the one-bit ones; a larger value overwrites
	 * the neighbouring fields.
	 */
	public void setBA(byte ChargeIndicator) {
		BackwardCallIndicatorsValueAHbyte &= 0xFC;
		BackwardCallIndicatorsValueAHbyte |= ChargeIndicator;
	}
	
	public void setDC(byte CalledPartyStatusIndiacator) {
		BackwardCallIndicatorsValueAHbyte &= 0xF3;
		// Example: with the octet at 0xFF, setDC(2) masks it to 0xF3 and ORs in 0x08, giving 0xFB,
		// from which getDC returns 2.
		BackwardCallIndicatorsValueAHbyte |= (CalledPartyStatusIndiacator << 2);
	}
	
	public void setFE(byte CalledPartyCategoryIndicator) {
		BackwardCallIndicatorsValueAHbyte &= 0xCF;
		BackwardCallIndicatorsValueAHbyte |= (CalledPartyCategoryIndicator << 4);
	}
	
	public void setHG(byte EndToEndMethodIndicator) {
		BackwardCallIndicatorsValueAHbyte &= 0x3F;
		BackwardCallIndicatorsValueAHbyte |= (EndToEndMethodIndicator << 6);
	}
	//I
	public void setI(byte InterworkingIndicator) {
		this.BackwardCallIndicatorsValueIPbyte &= 0xFE;
		this.BackwardCallIndicatorsValueIPbyte |= InterworkingIndicator;
	}
	//J
	public void setJ(byte EndtoEndInformationIndicator) {
		this.BackwardCallIndicatorsValueIPbyte &= 0xFD;
		this.BackwardCallIndicatorsValueIPbyte |= (EndtoEndInformationIndicator << 1);
	}
	//K
	public void setK(byte ISDNUserPartIndicator) {
		this.BackwardCallIndicatorsValueIPbyte &= 0xFB;
		this.BackwardCallIndicatorsValueIPbyte |= (ISDNUserPartIndicator << 2);
	}
	//L
	public void setL(byte HoldingIndicator) {
		this.BackwardCallIndicatorsValueIPbyte &= 0xF7;
		this.BackwardCallIndicatorsValueIPbyte |= (HoldingIndicator << 3);
	}
	//M
	public void setM(byte ISDNAccessIndicator) {
		this.BackwardCallIndicatorsValueIPbyte &= 0xEF;
		this.BackwardCallIndicatorsValueIPbyte |= (ISDNAccessIndicator << 4);
	}
	//N
	public void setN(byte EchoControlDeviceIndicator) {
		this.BackwardCallIndicatorsValueIPbyte &= 0xDF;
		this.BackwardCallIndicatorsValueIPbyte |= (EchoControlDeviceIndicator << 5);
	}
	//PO
	public void setPO(byte SCCPMethodIndicator) {
		this.BackwardCallIndicatorsValueIPbyte &= 0x3F;
		this.BackwardCallIndicatorsValueIPbyte |= (SCCPMethodIndicator << 6);
	}
	
	public byte getBA(){
		return (byte) (BackwardCallIndicatorsValueAHbyte & 0x03);
	}
	
	public byte getDC(){
		return (byte) ((BackwardCallIndicatorsValueAHbyte >> 2)&0x03);
	}
	
	public byte getFE(){
		return (byte) ((BackwardCallIndicatorsValueAHbyte >> 4)&0x03);
	}
	
	public byte getHG(){
		// Shifting a negative byte sign-extends, and the mask drops those bits: 0xC0 is -64,
		// shifts to -1, and masks to 3.
		return (byte) ((BackwardCallIndicatorsValueAHbyte >> 6)&0x03);
	}
	
	public byte getI(){
		return (byte)(BackwardCallIndicatorsValueIPbyte &0x01);
	}
	//J
	public byte getJ() {
		return (byte)((BackwardCallIndicatorsValueIPbyte >> 1)&0x01);
	}
	//K
	public byte getK() {
		return (byte)((BackwardCallIndicatorsValueIPbyte >> 2)&0x01);
	}
	//L
	public byte getL() {
		return (byte)((BackwardCallIndicatorsValueIPbyte >> 3)&0x01);
	}
	//M
	public byte getM() {
		return (byte)((BackwardCallIndicatorsValueIPbyte >> 4)&0x01);
	}
	//N
	public byte getN() {
		return (byte)((BackwardCallIndicatorsValueIPbyte >> 5)&0x01);
	}
	//PO
	public byte getPO() {
		return (byte)((BackwardCallIndicatorsValueIPbyte >> 6)&0x03);
	}
	
	public byte getAHbyte() {
		return this.BackwardCallIndicatorsValueAHbyte;
	}
	
	public byte getIPbyte() {
		return this.BackwardCallIndicatorsValueIPbyte;
	}
}
