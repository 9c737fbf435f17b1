/*
 * Collects the attributes of one SDP media entry. Rtpmap, fmtp, annexb and image values go into
 * vectors of int arrays, with a flag and a counter for each. Single-valued attributes such as
 * ptime, setup or lang are int and Length pairs. Direction is held as three booleans.
 */
package obnenia;

import java.util.Vector;

public class SdpMediaAttribute {

	public boolean m_RtpMap ;
	public boolean m_Fmtp ;
	public boolean m_Annexb ;
	public boolean m_Image;
	public Vector<int[]> m_headerSdpMediaAttributeRtpmap = new Vector<int[]>();
	public Vector<int[]> m_headerSdpMediaAttributeFmtp = new Vector<int[]>();
	public Vector<int[]> m_headerSdpMediaAttributeAnnexb = new Vector<int[]>();
	public Vector<int[]> m_headerSdpMediaAttributeImage = new Vector<int[]>();
	/**
	 * These counters are kept apart from the vectors above. Nothing in this class keeps them equal
	 * to the vectors' sizes, so code that adds to a vector has to update its counter too.
	 */
	public int noOfRtpMap = 0;
	public int noOFmtp = 0;
	/**
	 * Has no initializer, but Java still starts it at 0 like the other counters.
	 */
	public int noOFImage;
	public int noOfAnnexb = 0;
	public int m_headerSdpMediaAttributePtime;
	public int m_headerSdpMediaAttributePtimeLength;
	public int m_headerSdpMediaAttributeMaxPtime;
	public int m_headerSdpMediaAttributeMaxPtimeLength;
	/**
	 * Three independent flags; nothing here stops more than one of them from being true at once.
	 */
	public boolean m_headerSdpMediaAttributeSendRecv;
	public boolean m_headerSdpMediaAttributeRecvOnly;
	public boolean m_headerSdpMediaAttributeSendOnly;
	public int m_headerSdpMediaAttributeSilenceSupp;
	public int m_headerSdpMediaAttributeSilenceSuppLength;
	public int m_headerSdpMediaAttributeSetup;
	public int m_headerSdpMediaAttributeSetupLength;
	public int m_headerSdpMediaAttributeQuality;
	public int m_headerSdpMediaAttributeQualityLength;
	public int m_headerSdpMediaAttributeFrameRate;
	public int m_headerSdpMediaAttributeFrameRateLength;
	public int m_headerSdpMediaAttributeCharSet;
	public int m_headerSdpMediaAttributeCharSetLength;
	public int m_headerSdpMediaAttributeType;
	public int m_headerSdpMediaAttributeTypeLength;
	public int m_headerSdpMediaAttributeKeyWords;
	public int m_headerSdpMediaAttributeKeyWordsLength;
	public int m_headerSdpMediaAttributeCategory;
	public int m_headerSdpMediaAttributeCategoryLength;
	public int m_headerSdpMediaAttributeTool;
	public int m_headerSdpMediaAttributeToolLength;
	public int m_headerSdpMediaAttributeLang;
	public int m_headerSdpMediaAttributeLangLength;
	public int m_headerSdpMediaAttributeSdpLang;
	public int m_headerSdpMediaAttributeSdpLangLength;
	
	
	/**
	 * Stays null until assigned; unlike the vectors, it is not created here.
	 */
	public FileTransferAttribute fileAtrribute;

}
