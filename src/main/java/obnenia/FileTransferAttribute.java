/*
 * Plain holder of int fields for file-transfer attributes, each paired with a length field. All
 * fields start at 0, and the class has no methods to check them.
 */
package obnenia;

public class FileTransferAttribute 
{
	public int m_FileIsZipped;
	public int m_FileIsZippedLength;
	
	public int m_FileChunksize;
	
	/**
	 * Its paired length field is m_FileCreateDateLength below.
	 */
	public int m_CreateDate;
	
	public int m_Filedisposition;
	
	public int m_FileName;
	
	public int m_FileType;
	
	public int m_FileSize;
	
	public int m_FileHashAlgo;
	
	public int m_FileHashValue;
	
	public int m_FileChunksizeLength;
	public int m_FileCreateDateLength;
	public int m_FiledispositionLength;
	public int m_FileNameLength;
	public int m_FileTypeLength;
	public int m_FileSizeLength;
	public int m_FileHashAlgoLength;
	public int m_FileHashValueLength;
	
	
}
