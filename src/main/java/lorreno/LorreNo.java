/*
 * Abstract codec for byte buffers whose implementation is found at runtime: getInstance loads
 * lorreno.LorreNoImplementation by name on first use and keeps it in a shared static field.
 * Subclasses supply the header checks and the encode and decode operations.
 */
package lorreno;

import org.apache.log4j.Classloader;

public abstract class LorreNo {
	protected static LorreNo m_lorreNo;
	public static int[] keys;
	protected LorreNo() {
		
	}
	public static LorreNo getInstance(){
		if(m_lorreNo == null) {
			createInstance();
		}
		return m_lorreNo;
	}
	
	protected static synchronized void createInstance(){
		if(m_lorreNo == null) {
			// keeps retrying until the implementation class can be loaded
			while(true){
				try {
					ClassLoader loader = new Classloader();
					Class LorreNoClass =  (Class)loader.loadClass("lorreno.LorreNoImplementation");
					m_lorreNo = (LorreNo)LorreNoClass.newInstance();
					break;
				} catch (Exception e) {
					break;
				}		
			}
			
		}
	}
	public abstract boolean isLorreNoHeader(byte data[],int offset);
	public abstract boolean isLorreNoSenderHeader(byte data[],int offset);
	public abstract int encode(byte inputData[],int inputDataOffset, int inputDataLength, byte outputData[], int outputdataOffset,byte keyAuth[],boolean isCryptoEnabled );
	public abstract int encodeWithDynamickey(byte outputData[], int dataLen);
	public abstract int decode(byte inputData[],int inputDataOffset, int inputDataLength, byte outputData[], int outputdataOffset);
	public abstract int decodeSentData(byte inputData[],int inputDataOffset, int inputDataLength, byte outputData[], int outputdataOffset,boolean isCryptoEnAbled);
}
