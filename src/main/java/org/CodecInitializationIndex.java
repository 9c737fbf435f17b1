/*
 * Hands out rolling index numbers per audio format from one shared instance reached through
 * getInstance. Each format code has its own counter, and getIndex advances it under the instance
 * lock and returns the new value modulo SIZE. DataConverterEngine takes one index each for G729,
 * AMR and GSM per file it parses and passes it to those decoders.
 */
package org;

import java.util.HashMap;

public class CodecInitializationIndex {

	public static  final int SIZE=500;
	public HashMap<Integer,Integer> indexMap = new HashMap<Integer,Integer>();
	public static CodecInitializationIndex codecInitializationIndex = null;
	/**
	 * Seeds a zero counter for seven formats; DTMF (101) gets none.
	 */
	protected CodecInitializationIndex(){
		indexMap.put(new Integer(GlobalConstant.AUDIO_FORMAT_PCM),new Integer(0)); 
		indexMap.put(new Integer(GlobalConstant.AUDIO_FORMAT_ULAW),new Integer(0));
		indexMap.put(new Integer(GlobalConstant.AUDIO_FORMAT_ALAW),new Integer(0));
		indexMap.put(new Integer(GlobalConstant.AUDIO_FORMAT_GSM),new Integer(0));
		indexMap.put(new Integer(GlobalConstant.AUDIO_FORMAT_AMR),new Integer(0));
		indexMap.put(new Integer(GlobalConstant.AUDIO_FORMAT_G723_1),new Integer(0));
		indexMap.put(new Integer(GlobalConstant.AUDIO_FORMAT_G729),new Integer(0));
	}
	/**
	 * Creation goes through the synchronized method, whose null recheck keeps a second caller that
	 * also saw null from building another instance.
	 */
	public static CodecInitializationIndex getInstance(){
		if(codecInitializationIndex==null){
			makeCodecInitializationIndex();
		}
		return codecInitializationIndex;
	}

	private static synchronized void makeCodecInitializationIndex(){
		if(codecInitializationIndex==null){
			codecInitializationIndex= new CodecInitializationIndex();
		}
	}

	/**
	 * The codec must be a seeded format, else get returns null and intValue throws. Starting from
	 * 0 the first call returns 1, and after 499 comes (499+1)%500 = 0.
	 */
	public synchronized int getIndex(int codec){
		Integer index = (Integer)indexMap.get(new Integer(codec));
		index = new Integer((index.intValue()+1)%SIZE);
		indexMap.put(new Integer(codec), index);
		return index.intValue();
	}
	
	
	/**
	 * 600 rounds exceed SIZE, so each counter prints 0 on round 500 and then 1 to 100.
	 */
	public static void main(String args[]){
		int i=0;
		while(i<600){
			System.err.println();
			System.err.println("PCM Index    : "+CodecInitializationIndex.getInstance().getIndex(GlobalConstant.AUDIO_FORMAT_PCM));
			System.err.println("ULAW Index   : "+CodecInitializationIndex.getInstance().getIndex(GlobalConstant.AUDIO_FORMAT_ULAW));
			System.err.println("ALAW Index   : "+CodecInitializationIndex.getInstance().getIndex(GlobalConstant.AUDIO_FORMAT_ALAW));
			System.err.println("GSM Index    : "+CodecInitializationIndex.getInstance().getIndex(GlobalConstant.AUDIO_FORMAT_GSM));
			System.err.println("AMR Index    : "+CodecInitializationIndex.getInstance().getIndex(GlobalConstant.AUDIO_FORMAT_AMR));
			System.err.println("G723_1 Index : "+CodecInitializationIndex.getInstance().getIndex(GlobalConstant.AUDIO_FORMAT_G723_1));
			System.err.println("G729A Index  : "+CodecInitializationIndex.getInstance().getIndex(GlobalConstant.AUDIO_FORMAT_G729));
			i++;
		}
	}
	
}
