/*
 * Turns recorded call audio into WAV files. ProcessFile parses a three-byte version header
 * followed by length-prefixed chunks, decodes each chunk by its codec byte into 16-bit PCM and
 * concatenates the result. Convert runs that on the _org and _ter leg files, MergeVoice averages
 * the two streams, and SaveFile writes them after a 44-byte RIFF/WAVE header for 8000 Hz mono
 * 16-bit PCM. The instance is a shared singleton whose chunkSize and subChunk2Size fields each
 * SaveFile call overwrites, and each parsed file overwrites the static version.
 */
package org;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.log4j.Logger;
import org.codec.AMR;
import org.codec.G711;
import org.codec.G723;
import org.codec.G729;
import org.codec.GSM;

public class DataConverterEngine {

	static String version = new String();
	static Logger logger = Logger.getLogger("DataConverterEngine");

	//wav file format header
	public byte[] chunkID = "RIFF".getBytes();
	/**
	 * Set by SaveFile to data length + 36, the bytes after this field: 4 for WAVE, 24 for the fmt
	 * subchunk and 8 for the data subchunk header.
	 */
	public int chunkSize;
	public byte[] format = "WAVE".getBytes();
	public byte[] subChunk1ID = "fmt ".getBytes();
	public int subChunk1Size = 16;
	public short audioFormat = (short)1;
	public short channels = (short)1;
	public int sampleRate = 8000;
	/**
	 * Derived: 8000 samples/s × 1 channel × 2 bytes = 16000; blockAlign is 1 channel × 2 bytes.
	 */
	public int byteRate = 16000;
	public short blockAlign = (short)2;
	public short bitsPerSample = (short)16;
	public byte[] subChunk2ID="data".getBytes();
	public int subChunk2Size;

	public static DataConverterEngine dataConverterEngine=null;

	public static DataConverterEngine getInstance(){

		if(dataConverterEngine==null){
			makeDataConverterEngine();
		}
		return dataConverterEngine;
	}

	//Use synchronized for thread safe
	private static synchronized void makeDataConverterEngine(){
		if(dataConverterEngine==null){
			dataConverterEngine= new DataConverterEngine();
		}
	}

	/**
	 * Packs the first 240 shorts of input into 480 bytes, low byte first, so input needs at least
	 * 240 elements and any beyond are dropped.
	 */
	private byte[] ShortToByte_ByteBuffer_Method(short[] input)
	{
		int index;

		byte[] buffer = new byte[480];

		for(index=0;index<240;index++){
			buffer[(2*index)] = (byte)(input[index] & 0xff);
			buffer[(2*index)+1] = (byte)(input[index] >> 8);
		}

		return buffer;
	}


	//Decode the recorded audio chunks of a file to PCM data
	private byte[] ProcessFile(String FileName)
	{
		// Returns the decoded PCM bytes. A file that cannot be read gives a one-byte array, which
		// MergeVoice and ConvertOrgLeg treat as no data. A file under 8 bytes, or one that yields
		// no audio, gives null.
		logger.debug("FileName : "+FileName);

		int seqno,processedPos,codec,size,majorVersion,minorVersion,buildVersion;
		seqno=codec=size=majorVersion=minorVersion=buildVersion=0;
		byte[] soundData = null;
		short[] input = null;
		ByteArrayOutputStream audioStream = new ByteArrayOutputStream();
		byte[] data;
		int remainingData;
		try {

			audioStream = new ByteArrayOutputStream();
			FileInputStream fileIn = new FileInputStream(FileName);

			remainingData=fileIn.available();
			data = new byte[remainingData];

			fileIn.read(data);
			fileIn.close();

			logger.debug("File Size : "+remainingData);

		} catch (Exception e) {
			e.printStackTrace();
			logger.fatal(e + e.toString()); 
			return new byte[1];
		}

		if(remainingData < 8){
			logger.fatal("malformed file");
			return null;
		}

		// Bytes 0-2 hold major, minor and build numbers, masked to 0..255.
		majorVersion = ((int)data[0]) & (0xff);
		minorVersion = ((int)data[1]) & (0xff);
		buildVersion = ((int)data[2]) & (0xff);
		version = (majorVersion)+"."+(minorVersion)+"."+(buildVersion);

		logger.debug("MediaProxy version in file : "+version);

		// Each call takes the next rolling index for these codecs; the same index goes to
		// InitializeDecoder below and to every Decode call for this file.
		int G729INDEX		=	CodecInitializationIndex.getInstance().getIndex(GlobalConstant.AUDIO_FORMAT_G729);
		int AMRINDEX		=	CodecInitializationIndex.getInstance().getIndex(GlobalConstant.AUDIO_FORMAT_AMR);
		int GSMINDEX 		= 	CodecInitializationIndex.getInstance().getIndex(GlobalConstant.AUDIO_FORMAT_GSM);

		// audio chunks start after the three version bytes
		processedPos = 3;
		byte[] pcmdata=null;
		byte[] bytes=null;

		G729.getInstance().InitializeDecoder(G729INDEX);
		AMR.getInstance().InitializeDecoder(AMRINDEX);
		GSM.getInstance().InitializeDecoder(GSMINDEX);

		boolean isG723CodecUsed =	false;		
		boolean isG729CodecUsed =	false;		
		boolean isUlawCodecUsed =	false;		
		boolean isAlawCodecUsed =	false;		
		boolean isGSMCodecUsed =	false;		
		boolean isAMRCodecUsed =	false;		

		do{				

			try {

				// chunk: 2 byte size, 1 byte codec, 2 byte sequence number, payload
				if(processedPos + 5 > remainingData){
					logger.fatal("malformed file: incomplete audio chunk header");
					break;
				}
				// Size is big-endian and counts the codec byte, the two sequence bytes and the
				// payload, but not itself. For example, header 00 0A 12 00 01 gives size 10, codec
				// 18, seqno 1 and a 7-byte payload, and the next chunk starts 12 bytes later.
				size = ((data[processedPos] & 0xff) << 8) | (data[processedPos+1] & 0xff);
				codec = data[processedPos+2] & 0xff;
				seqno = ((data[processedPos+3] & 0xff) << 8) | (data[processedPos+4] & 0xff);

				// A size of 3 or less leaves no payload and ends the parse, so a zero size field
				// stops decoding.
				if(size<=3){
					logger.debug("no more audio chunk available");
					break;
				}

				// The chunk occupies 2 + size bytes from processedPos; one running past the data
				// ends the parse rather than reading out of bounds.
				if(processedPos + 2 + size > remainingData){
					logger.fatal("malformed file: audio chunk exceeds file size");
					break;
				}

				bytes = new byte[size-3];
				System.arraycopy(data, processedPos+5, bytes, 0, size-3);

				// Advanced before decoding, so a decoder exception handled by the continue below
				// skips only this chunk.
				processedPos += size + 2;
				int outSize = 0;
				switch (codec)
				{

				case 96:
					isAMRCodecUsed = true;
					// AMR and G729 write only the byte count their Decode returns out of the fixed
					// 2400-byte buffer.
					pcmdata = new byte[2400];
					outSize = AMR.getInstance().Decode(AMRINDEX,bytes,0,pcmdata,0);
					audioStream.write( pcmdata, 0, outSize);
					break;

				case 0:
					isUlawCodecUsed = true;
					// Each G.711 byte expands to one 16-bit sample, so output is twice the payload
					// length; A-law below works the same way.
					pcmdata = new byte[bytes.length*2];
					G711.ulaw2linear(bytes,0, bytes.length, pcmdata,0);
					audioStream.write( pcmdata, 0, pcmdata.length);

					break;

				case 1:
					audioStream.write( bytes, 0, bytes.length);
					break;

				case 8:
					isAlawCodecUsed = true;
					pcmdata = new byte[bytes.length*2];
					G711.alaw2linear(bytes,0, bytes.length, pcmdata, 0);
					audioStream.write( pcmdata, 0, pcmdata.length);
					break;

				case 4:
					isG723CodecUsed = true;
					// Only the first 240 decoded samples are kept as 480 bytes. A payload under 24
					// bytes gives fewer than 240 shorts, so the conversion throws and the chunk is
					// skipped.
					outSize = bytes.length*10;
					input = new short[outSize];
					pcmdata = new byte[input.length*2]; 
					G723.getInstance().Decode(0, bytes, bytes.length, input, 0);
					pcmdata = ShortToByte_ByteBuffer_Method(input);
					audioStream.write(pcmdata,0,pcmdata.length);
					break;

				case 18:
					isG729CodecUsed = true;
					pcmdata = new byte[2400];
					outSize = G729.getInstance().Decode(G729INDEX,bytes, size-3, pcmdata, 0);
					audioStream.write( pcmdata, 0, outSize);
					break;

				case 3:
					isGSMCodecUsed = true;
					// GSM payload counts in whole 33-byte frames of 320 output bytes each: 66
					// bytes make 2 frames and 640 bytes, and a partial trailing frame adds
					// nothing.
					pcmdata = new byte[(bytes.length/33)*320];
					GSM.getInstance().Decode(GSMINDEX, bytes,0, pcmdata, pcmdata.length);
					audioStream.write( pcmdata, 0, pcmdata.length);
					break;

				case 101:
					// Code 101 (DTMF) carries no audio.
					break;

				default:
					logger.debug("Unable to Decode this audio chunk.");
					logger.debug("seqno: " + seqno);
					logger.debug("codec: " + codec);
					logger.debug("size : " + size);
					break;
				}

			} catch(Exception e) {
				logger.fatal("Exception: ",e);
				e.printStackTrace();
				// In a do-while, continue jumps to the loop test, so parsing resumes at the
				// already advanced processedPos.
				continue;
			}
		} while(processedPos < remainingData);

		if(isG723CodecUsed) logger.debug("Used codec: G723.1");
		if(isG729CodecUsed) logger.debug("Used codec: G729");
		if(isUlawCodecUsed) logger.debug("Used codec: ULAW");
		if(isAMRCodecUsed)  logger.debug("Used codec: AMR");
		if(isGSMCodecUsed)  logger.debug("Used codec: GSM");

		if(audioStream.size() > 0){
			soundData = new byte[audioStream.size()];
			soundData = audioStream.toByteArray();
		}
		else{
			logger.debug("No voice in file");
			return null;
		}

		return soundData;
	}

	/**
	 * The longer array sets bigLen and the shorter sets smallLen. When one leg is the one-byte
	 * read-failure marker, the other leg is used alone with smallLen 0. If both are markers,
	 * bigLen stays 0 and SaveFile gets an empty array. A null leg throws inside the try, leaving
	 * mergedData null, so no file is written.
	 */
	protected void MergeVoice(byte[] orgData, byte[] terData, String fileName){

		byte[] mergedData = null;
		int bigLen=0;
		int smallLen=0;

		try{
			if(orgData.length >= terData.length & orgData.length > 1 & terData.length > 1)
			{
				bigLen = (int)(orgData.length);
				smallLen = (int)(terData.length);
			}
			else if(terData.length > orgData.length & orgData.length > 1 & terData.length > 1)
			{
				bigLen = (int)(terData.length);
				smallLen = (int)(orgData.length);
			}
			if(orgData.length == 1 & terData.length > 1)
			{
				bigLen = (int)(terData.length);
				smallLen=0;
			}
			else if(orgData.length > 1 & terData.length==1)
			{
				bigLen = (int)(orgData.length);
				smallLen = 0;
			}

			mergedData = new byte[bigLen];
			short sampleX,sampleY;
			short sample;

			for(int i=0; i< bigLen; i+=2){

				if(i < smallLen){
					sampleX = (short)((orgData[i+1]<<8)&0xff00);
					sampleX |= (short)(orgData[i]&0xff);	

					sampleY = (short)((terData[i+1]<<8)&0xff00);
					sampleY |= (short)(terData[i]&0xff);

					// The sum is done in int, so it cannot overflow before halving: 30000 and
					// 20000 give 25000, and -32768 twice gives -32768.
					sample = (short)((sampleX + sampleY)/2);

					mergedData[i+1]= (byte)((sample>>8)&0xff);
					mergedData[i] = (byte)(sample&0xff);
				}
				else if(i > orgData.length){
					mergedData[i] = terData[i];
					mergedData[i+1] = terData[i+1];			
				}
				else if(i > terData.length){
					mergedData[i] = orgData[i];
					mergedData[i+1] = orgData[i+1];
				}

			}

		}
		catch(Exception e){
			e.printStackTrace();
			logger.fatal(e);
		}

		if(mergedData != null)
			SaveFile(mergedData,fileName);

	}

	protected void SaveFile(byte[] merged, String fileName){
		logger.debug("Saving file: " + fileName + ". Data length: " + merged.length);

		this.chunkSize 		= 	merged.length + 36;
		this.subChunk2Size 	= 	merged.length;

		try{
			FileOutputStream fileOutStream = new FileOutputStream(fileName);
			DataOutputStream dataOut = new DataOutputStream(fileOutStream);

			dataOut.write(this.chunkID);
			// DataOutputStream writes big-endian, so BigToLittle swaps each numeric field first to
			// land little-endian on disk; for example, sampleRate 8000 (0x00001F40) is written as
			// 40 1F 00 00.
			dataOut.writeInt(BigToLittle(this.chunkSize));
			dataOut.write(this.format);
			dataOut.write(this.subChunk1ID);
			dataOut.writeInt(BigToLittle(this.subChunk1Size));
			dataOut.writeShort(BigToLittle(this.audioFormat));
			dataOut.writeShort(BigToLittle(this.channels));
			dataOut.writeInt(BigToLittle(this.sampleRate));
			dataOut.writeInt(BigToLittle(this.byteRate));
			dataOut.writeShort(BigToLittle(this.blockAlign));
			dataOut.writeShort(BigToLittle(this.bitsPerSample));
			dataOut.write(this.subChunk2ID);
			// With no data, a 160-byte silent payload is written instead: 80 samples, or 10 ms at
			// 8000 Hz.
			if(this.subChunk2Size > 0){
				dataOut.writeInt(BigToLittle(this.subChunk2Size));
				dataOut.write(merged);
			}
			else{
				dataOut.writeInt(BigToLittle(160));
				dataOut.write(new byte[160]);
			}

			dataOut.flush();
			dataOut.close();

		}catch(Exception e){
			logger.debug("File saving error: " + e);
		}
	}

	/**
	 * Writes only the 4-byte little-endian subChunk2Size left on this shared instance by the
	 * latest SaveFile call.
	 */
	protected void SaveAsRawFile(byte[] data, String fileName)
	{
		try{

			FileOutputStream fileOutStream = new FileOutputStream(fileName);
			DataOutputStream dataOut = new DataOutputStream(fileOutStream);

			dataOut.writeInt(BigToLittle(this.subChunk2Size));
			dataOut.flush();
			dataOut.close();
		}
		catch(Exception e){
			logger.fatal(e);
		}

	}

	/**
	 * Decodes a single leg without mixing. Returns the .wav path written, or null when decoding
	 * gave nothing or only the one-byte read-failure marker.
	 */
	public String ConvertOrgLeg(String p_fileName, String dstFilePathName){

		String newFileName = dstFilePathName+".wav";

		//convert org leg
		byte[] orgData = ProcessFile(p_fileName);				
		if(orgData == null){
			return null;
		}
		logger.debug("Converted data length: " + orgData.length);
		logger.debug("Destination file: " + newFileName);

		if(orgData.length>1){
			//Save Merge Voice to file
			SaveFile(orgData, newFileName);	
		}
		else{
			newFileName=null;
		}

		return newFileName;

	}

	/**
	 * The leg names cut p_fileName at the first match of the regular expression ".wav", whose dot
	 * matches any character, so call1.wav gives call1_org. With no download directory, the mix is
	 * saved relative to the working directory. p_fileName is returned whatever the outcome.
	 */
	public String Convert(String p_fileName){

		String downloadDir = null;
		downloadDir = ConfigurationRepository.getInstance().getDownloadDirectory();
		if(downloadDir == null)
			downloadDir = new String();	

		String orgFileName = p_fileName.split(".wav")[0] + "_org";
		String terFileName = p_fileName.split(".wav")[0] + "_ter";
		

		//convert org leg
		byte[] orgData = ProcessFile(ConfigurationRepository.getInstance().mediaPath+orgFileName);
		//convert ter leg
		byte[] terData = ProcessFile(ConfigurationRepository.getInstance().mediaPath+terFileName);

		//Merge convert
		MergeVoice(orgData,terData,downloadDir + p_fileName);			

		return p_fileName;

	}

	/**
	 * Reverses the four bytes: 0x11223344 becomes 0x44332211.
	 */
	public int BigToLittle(int number){

		int newValue=0;
		newValue |= ((number>>24) & 0xff);
		newValue |= (((number>>16) & 0xff) << 8 & 0xff00);
		newValue |= (((number>>8) & 0xff) << 16 & 0xff0000);
		newValue |= ((number & 0xff)<<24 & 0xff000000);

		return newValue;
	}

	/**
	 * Swaps the two bytes, 0x0102 becoming 0x0201; the masks keep sign extension of negative
	 * values out of the result.
	 */
	public short BigToLittle(short number){

		short newValue=0;

		newValue |= ((number>>8) & 0xff);
		newValue |= ((number & 0xff)<< 8 & 0xff00);

		return newValue;
	}

	public void BigToLittle(byte[] data){

		byte[] newValue=new byte[data.length];

		for(int i=0; i<data.length/2; i+=2){
			newValue[i]=data[i+1];
			newValue[i+1]=data[i];
		}
	}

	/**
	 * With isBigEndian true the low byte is stored first, otherwise the high byte is; 0x1234 gives
	 * 34 12 or 12 34.
	 */
	public byte[] ShortArrayToByteArray(short[] input, boolean isBigEndian){

		byte[] byteArray = null;
		if(byteArray == null)
			byteArray = new byte[(input.length)*2];
		short shortValue;
		int i,j=0; 
		for(i=0; i<input.length;i++){
			shortValue = input[i];
			if(isBigEndian){
				byteArray[j+1] = (byte)(shortValue >> 8);
				byteArray[j] = (byte)(shortValue &  0xff);
			}
			else{
				byteArray[j] = (byte)(shortValue >> 8);
				byteArray[j+1] = (byte)(shortValue &  0xff);
			}
			j+=2;
		}

		return byteArray;
	}

	public void ByteArrayToShortArray(byte[] input, short[] data, boolean isBigEndian){

		data = new short[input.length/2];

		byte lBuff=0,hBuff=0;
		int  i,j=0;

		for(i=0;i<input.length;i+=2){
			lBuff = input[i];
			hBuff = input[i+1];

			if(isBigEndian){
				data[j] = (short)((lBuff<<8)&0xff00);
				data[j] |= (short)(hBuff&0xff);
			}
			else{
				data[j] = (short)((hBuff<<8)&0xff00);
				data[j] |= (short)(lBuff&0xff);			
			}

			j++;
		}
	}

	/**
	 * Same flow as Convert, but the leg files are read from and the mix written to a fixed local
	 * directory.
	 */
	public void Test(String p_fileName){

		String downloadDir = "E:\\Data\\audio\\";
		String orgFileName = p_fileName.split(".wav")[0] + "_org";
		String terFileName = p_fileName.split(".wav")[0] + "_ter";

		logger.debug("OrgFileName : "+orgFileName);
		logger.debug("TerFileName : "+terFileName);

		//convert org leg
		byte[] orgData = ProcessFile(downloadDir+orgFileName);
		//convert ter leg
		byte[] terData = ProcessFile(downloadDir+terFileName);

		//Merge convert
		MergeVoice(orgData,terData,downloadDir + p_fileName);

	}

	public static void main(String[] args) {		
		
		String p_fileName = "1376_203.0.113.21_1055_2015_Aug_08_13_40_51.wav";
		getInstance().Test(p_fileName);
		
	}

}
