/*
 * Holds shared constant byte sequences for SIP and SDP text: request method names, header names,
 * header and digest parameter names, SDP line prefixes and attribute names, and some fixed values.
 * The class has no methods, so its only work is static initialization, which builds every array
 * when the class is first used. Other code reads these public static fields directly by class
 * name. Some arrays are written as hex byte tables and others are built from string literals with
 * getBytes(). Those built with getBytes() are encoded with the platform default charset at class
 * load time.
 */
package obnenia;

/**
 * Every field is static, so no instance is needed to reach the data. Reading any one field
 * initializes the class and builds all arrays at once. Each array is a single object shared by all
 * readers, so writing into its elements changes it for every caller.
 */
public class DeclareHeaderValue 
{
	/**
	 * Each hex literal in these tables lies within the signed byte range, so none needs a cast.
	 * The lone (byte) cast in the next array leaves its value unchanged.
	 */
	public static byte m_methodRegister[]={0x52,0x45,0x47,0x49,0x53,0x54,0x45,0x52};
	public static byte m_methodInvite[]={0x49,0x4E,(byte) 0x56,0x49,0x54,0x45};
	public static byte m_methodBye[]={0x42,0x59,0x45};
	public static byte m_methodAck[]={0x41,0x43,0x4B};
	public static byte m_methodInfo[]={0x49,0x4E,0x46,0x4F};
	public static byte m_methodOption[]={0x4F,0x50,0x54,0x49,0x4F,0x4E,0x53};
	public static byte m_methodNotify[]={0x4E,0x4F,0x54,0x49,0x46,0x59};
	public static byte m_methodUpdate[]={0x55,0x50,0x44,0x41,0x54,0x45};
	public static byte m_methodCancel[]={0x43,0x41,0x4E,0x43,0x45,0x4C};
	public static byte m_methodRefer[]={0x52,0x45,0x46,0x45,0x52};
	/**
	 * From here on, method names are built with getBytes(), which depends on the default charset,
	 * unlike the fixed hex tables above. For these ASCII literals it still gives one byte per
	 * character on any ASCII-compatible default.
	 */
	public static byte m_methodPublish[]="PUBLISH".getBytes();
	public static byte m_methodSubscribe[]="SUBSCRIBE".getBytes();
	public static byte m_methodMessage[]="MESSAGE".getBytes();
	public static byte m_methodMerge[]="MERGE".getBytes();
	
	
	
	public static byte m_headerAccept[]={0x41,0x63,0x63,0x65,0x70,0x74,0x3A};
	public static byte m_headerAcceptEncoding[]={0x41,0x63,0x63,0x65,0x70,0x74,0x2D,0x45,0x6E,0x63,0x6F,0x64,0x69,0x6E,0x67,0x3A};
	public static byte m_headerAlertInfo[]={0x41,0x6C,0x65,0x72,0x74,0x2D,0x49,0x6E,0x66,0x6F,0x3A};
	public static byte m_headerProxyRequire[]={0x50,0x72,0x6F,0x78,0x79,0x2D,0x52,0x65,0x71,0x75,0x69,0x72,0x65,0x3A};
	/**
	 * This array holds exactly the same bytes as m_headerMaxForwards below, but it is a separate
	 * array, so writing into one does not affect the other.
	 */
	public static byte m_headerMaxForward[]={0x4D,0x61,0x78,0x2D,0x46,0x6F,0x72,0x77,0x61,0x72,0x64,0x73,0x3A};
	/**
	 * This array holds exactly the same bytes as m_headerExpires below; keep both in step if
	 * either is edited.
	 */
	public static byte m_Expires[]={0x45,0x78,0x70,0x69,0x72,0x65,0x73,0x3A};
	public static byte m_RecordRoute[]={0x52,0x65,0x63,0x6F,0x72,0x64,0x2D,0x52,0x6F,0x75,0x74,0x65,0x3A};
	public static byte m_Route[]="Route:".getBytes();
	public static byte m_headerEvent[]={0x45,0x76,0x65,0x6E,0x74,0x3A};
	/**
	 * Byte comparison is exact, so each casing needs its own array. This one differs from
	 * m_headerEvent only in its first byte.
	 */
	public static byte m_headerEventLower[]={0x65,0x76,0x65,0x6E,0x74,0x3A};
	

	public static byte m_contactParamPriority[]={0x71};
	public static byte m_contactParamUser[]={0x75,0x73,0x65,0x72};
	public static byte m_contactParamTransport[]={0x74,0x72,0x61,0x6E,0x73,0x70,0x6F,0x72,0x74};
	/**
	 * This array holds the same bytes as m_expires further down.
	 */
	public static byte m_contactParamExpires[]={0x65,0x78,0x70,0x69,0x72,0x65,0x73};
	public static byte m_contactParamRinstance[]={0x72,0x69,0x6E,0x73,0x74,0x61,0x6E,0x63,0x65};
	
	/**
	 * This array differs from m_headerViaLower only in its first byte. A header spelled either way
	 * is found only if both arrays are tried.
	 */
	public static byte m_headerVia[]={0x56,0x69,0x61,0x3A};
	public static byte m_headerViaLower[]={0x76,0x69,0x61,0x3A};
	public static byte m_ViaParamRport[]={0x72,0x70,0x6F,0x72,0x74};
	public static byte m_ViaParamBranch[]={0x62,0x72,0x61,0x6E,0x63,0x68};
	public static byte m_ViaParamReceived[]={0x72,0x65,0x63,0x65,0x69,0x76,0x65,0x64};

	public static byte m_headerFrom[]={0x46,0x72,0x6F,0x6D,0x3A};
	public static byte m_headerTo[]={0x54,0x6F,0x3A};
	/**
	 * These four arrays are eight bytes each and differ only at indexes 0, 5 and 6. m_headerCallId
	 * and m_headerCallIdLowerAndUpper differ only at index 5. A lookup accepts exactly the
	 * spellings it tries.
	 */
	public static byte m_headerCallID[]={0x43,0x61,0x6C,0x6C,0x2D,0x49,0x44,0x3A};
	public static byte m_headerCallId[]={0x43,0x61,0x6C,0x6C,0x2D,0x49,0x64,0x3A};
	public static byte m_headerCallIdLower[]={0x63,0x61,0x6C,0x6C,0x2D,0x69,0x64,0x3A};
	public static byte m_headerCallIdLowerAndUpper[]={0x43,0x61,0x6C,0x6C,0x2D,0x69,0x64,0x3A};
	/**
	 * This array differs from m_headerCseqLower only at index 1.
	 */
	public static byte m_headerCseq[]={0x43,0x53,0x65,0x71,0x3A};
	public static byte m_headerCseqLower[]={0x43,0x73,0x65,0x71,0x3A};
	



	public static byte m_headerWwwAuthenticate[]={0x57,0x57,0x57,0x2D,0x41,0x75,0x74,0x68,0x65,0x6E,0x74,0x69,0x63,0x61,0x74,0x65,0x3A};
	public static byte m_headerServer[]={0x53,0x65,0x72,0x76,0x65,0x72,0x3A};
	public static byte m_headerUserAgent[]={0x55,0x73,0x65,0x72,0x2D,0x41,0x67,0x65,0x6E,0x74,0x3A};
	public static byte m_headerUserAgentLower[]={0x75,0x73,0x65,0x72,0x2D,0x61,0x67,0x65,0x6E,0x74,0x3A};
	public static byte m_headerAllow[]={0x41,0x6C,0x6C,0x6F,0x77,0x3A};
	public static byte m_headerSupported[]={0x53,0x75,0x70,0x70,0x6F,0x72,0x74,0x65,0x64,0x3A};
	public static byte m_headerContact[]={0x43,0x6F,0x6E,0x74,0x61,0x63,0x74,0x3A};
	public static byte m_headerContactLower[]={0x63,0x6F,0x6E,0x74,0x61,0x63,0x74,0x3A};
	public static byte m_headerAuthorization[]={0x41,0x75,0x74,0x68,0x6F,0x72,0x69,0x7A,0x61,0x74,0x69,0x6F,0x6E,0x3A};



	public static byte m_headerAuthenticationInfo[]={0x41,0x75,0x74,0x68,0x65,0x6E,0x74,0x69,0x63,0x61,0x74,0x69,0x6F,0x6E,0x2D,0x49,0x6E,0x66,0x6F,0x3A};
	public static byte m_headerDate[]={0x44,0x61,0x74,0x65,0x3A};
	/**
	 * These three arrays differ only at indexes 0 and 4. m_headerMaxForward above holds the same
	 * bytes as m_headerMaxForwards.
	 */
	public static byte m_headerMaxForwards[]={0x4D,0x61,0x78,0x2D,0x46,0x6F,0x72,0x77,0x61,0x72,0x64,0x73,0x3A};
	public static byte m_headerMaxforwardsLower[]={0x6D,0x61,0x78,0x2D,0x66,0x6F,0x72,0x77,0x61,0x72,0x64,0x73,0x3A};
	public static byte m_headerMaxforwards[]={0x4D,0x61,0x78,0x2D,0x66,0x6F,0x72,0x77,0x61,0x72,0x64,0x73,0x3A};
	public static byte m_headerExpires[]={0x45,0x78,0x70,0x69,0x72,0x65,0x73,0x3A};
	/**
	 * This array is m_expires with one more byte appended, so the parameter name also matches as a
	 * prefix of this header name.
	 */
	public static byte m_headerExpiresLower[]={0x65,0x78,0x70,0x69,0x72,0x65,0x73,0x3A};
	// Body Headers
	public static byte m_headerContentType[]={0x43,0x6F,0x6E,0x74,0x65,0x6E,0x74,0x2D,0x54,0x79,0x70,0x65,0x3A};
	/**
	 * The two content types differ only in their last three bytes. Java hex digits are
	 * case-insensitive, so 0x6f and 0x6F are the same value.
	 */
	public static byte m_contentTypeSDP[]={0x61,0x70,0x70,0x6C,0x69,0x63,0x61,0x74,0x69,0x6f,0x6E,0x2F,0x73,0x64,0x70};
	public static byte m_contentTypeSDPUpper[]={0x61,0x70,0x70,0x6C,0x69,0x63,0x61,0x74,0x69,0x6F,0x6E,0x2F,0x53,0x44,0x50};
	 
	
	
	
	
	public static byte m_headerSubject[]={0x53,0x75,0x62,0x6A,0x65,0x63,0x74,0x3A};
	public static byte m_headerProxyAuthenticate[]={0x50,0x72,0x6F,0x78,0x79,0x2D,0x41,0x75,0x74,0x68,0x65,0x6E,0x74,0x69,0x63,0x61,0x74,0x65,0x3A};
	public static byte m_headerProxyAuthorization[]={0x50,0x72,0x6F,0x78,0x79,0x2D,0x41,0x75,0x74,0x68,0x6F,0x72,0x69,0x7A,0x61,0x74,0x69,0x6F,0x6E,0x3A};
	public static byte m_headerContentLength[]={0x43,0x6F,0x6E,0x74,0x65,0x6E,0x74,0x2D,0x4C,0x65,0x6E,0x67,0x74,0x68,0x3A};
	/**
	 * This array differs from m_headerContentLength only at index 8.
	 */
	public static byte m_headerContentlength[]={0x43,0x6F,0x6E,0x74,0x65,0x6E,0x74,0x2D,0x6C,0x65,0x6E,0x67,0x74,0x68,0x3A};
	/**
	 * Unlike the hex tables above, this header name is built from a literal with getBytes().
	 */
	public static byte m_headerDiversion[]="Diversion:".getBytes();
	
	public static byte m_headerTimestamp[]="Timestamp:".getBytes();
	
	
	
	
	/**
	 * These are digest authentication parameter names. m_paramNc and m_paramNC hold identical
	 * bytes in separate arrays.
	 */
	public static byte m_paramRealm[]={0x72,0x65,0x61,0x6C,0x6D};
	public static byte m_paramDomain[]={0x64,0x6F,0x6D,0x61,0x69,0x6E};
	public static byte m_paramNonce[]={0x6E,0x6F,0x6E,0x63,0x65};
	public static byte m_paramUserName[]={0x75,0x73,0x65,0x72,0x6E,0x61,0x6D,0x65};
	public static byte m_paramUri[]={0x75,0x72,0x69};
	public static byte m_paramAlgorithm[]={0x61,0x6C,0x67,0x6F,0x72,0x69,0x74,0x68,0x6D};
	public static byte m_paramResponse[]={0x72,0x65,0x73,0x70,0x6F,0x6E,0x73,0x65};
	public static byte m_paramQop[]={0x71,0x6F,0x70};
	public static byte m_paramOpaque[]={0x6F,0x70,0x61,0x71,0x75,0x65};
	public static byte m_paramNc[]={0x6E,0x63};
	public static byte m_paramCnonce[]={0x63,0x6E,0x6F,0x6E,0x63,0x65};
	public static byte m_paramStale[]={0x73,0x74,0x61,0x6C,0x65};
	public static byte m_paramNextNonce[]={0x6E,0x65,0x78,0x74,0x6E,0x6F,0x6E,0x63,0x65}; 
	public static byte m_paramRsPauth[]={0x72,0x73,0x70,0x61,0x75,0x74,0x68};
	public static byte m_paramNC[]={0x6E,0x63};
	
	
	/**
	 * Each SDP prefix is two bytes, and all share the same second byte. The mixed spellings 0x3d
	 * and 0x3D denote one value.
	 */
	public static byte m_sdpHeaderV[]={0x76,0x3d};
	public static byte m_sdpHeaderO[]={0x6F,0x3d};
	public static byte m_sdpHeaderS[]={0x73,0x3d};
	public static byte m_sdpHeaderC[]={0x63,0x3d};
	public static byte m_sdpHeaderT[]={0x74,0x3d};
	public static byte m_sdpHeaderM[]={0x6D,0x3D};
	public static byte m_sdpHeaderA[]={0x61,0x3D};
	public static byte m_sdpHeaderI[]={0x69,0x3D};
	
	
	
	//SDP Media Format
	public static byte m_sdpMediaAudio[]={0x61,0x75,0x64,0x69,0x6F};
	public static byte m_sdpMediaVideo[]={0x76,0x69,0x64,0x65,0x6F};
	public static byte m_sdpMediaImage[]={0x69,0x6D,0x61,0x67,0x65};
	public static byte m_sdpMediaMessage[]="message".getBytes();
	public static byte m_sdpMediaTransport[]={0x52,0x54,0x50,0x2F,0x41,0x56,0x50};
	
		
	
	/**
	 * Attribute names in this group carry a trailing byte that is shared by most entries. The
	 * flag-style entries sendrecv, recvonly and sendonly do not have it.
	 */
	public static byte m_sdpAttributeRtpMap[]={0x72,0x74,0x70,0x6D,0x61,0x70,0x3A};
	public static byte m_sdpAttributePtime[]={0x70,0x74,0x69,0x6D,0x65,0x3A};
	public static byte m_sdpAttributeMaxPtime[]={0x6D,0x61,0x78,0x70,0x74,0x69,0x6D,0x65,0x3A};
	public static byte m_sdpAttributeAnnexB[]={0x61,0x6E,0x6E,0x65,0x78,0x62,0x3A};
	public static byte m_sdpAttributeFmtp[]={0x66,0x6D,0x74,0x70,0x3A};
	public static byte m_sdpAttributeImage[]="imageattr:".getBytes();
	public static byte m_sdpAttributeSendRecv[]={0x73,0x65,0x6E,0x64,0x72,0x65,0x63,0x76};
	/**
	 * These (byte) casts do not change any value, since every element already fits in a byte.
	 */
	public static byte m_sdpAttributeRecvOnly[]={0x72,(byte)0x65,(byte)0x63,(byte)0x76,(byte)0x6F,(byte)0x6E,(byte)0x6C,(byte)0x79};
	public static byte m_sdpAttributeSendOnly[]={(byte)0x73,(byte)0x65,(byte)0x6E,(byte)0x64,(byte)0x6F,(byte)0x6E,(byte)0x6C,(byte)0x79};
	public static byte m_headerCallInfo[]={0x43,0x61,0x6c,0x6c,0x2d,0x49,0x6e,0x66,0x6f,0x3a}; //Call-Info:
	
	
	/**
	 * Parameter names for the Call-Info header. m_CallInfoParamEvent matches the first five bytes
	 * of m_headerEvent.
	 */
	public static byte m_CallInfoParamMethod[]={0x6D,0x65,0x74,0x68,0x6F,0x64};
	public static byte m_CallInfoParamEvent[]={0x45,0x76,0x65,0x6E,0x74};
	public static byte m_CallInfoParamDuration[]={0x44,0x75,0x72,0x61,0x74,0x69,0x6F,0x6E};

	
	/**
	 * This group adds more SDP attribute names, each of whose last byte is the same as the last
	 * byte of the attribute names above.
	 */
	public static byte m_sdpAttributeSilenceSupp[]={(byte)0x73,(byte)0x69,(byte)0x6c,(byte)0x65,(byte)0x6e,(byte)0x63,(byte)0x65,(byte)0x53,(byte)0x75,(byte)0x70,(byte)0x70,(byte)0x3a};
	public static byte m_sdpAttributeSetup[]={(byte)0x73,(byte)0x65,(byte)0x74,(byte)0x75,(byte)0x70,(byte)0x3a};
	public static byte m_sdpAttributeFrameRate[]={(byte)0x66,(byte)0x72,(byte)0x61,(byte)0x6d,(byte)0x65,(byte)0x72,(byte)0x61,(byte)0x74,(byte)0x65,(byte)0x3a};
	public static byte m_sdpAttributeQuality[]={(byte)0x71,(byte)0x75,(byte)0x61,(byte)0x6c,(byte)0x69,(byte)0x74,(byte)0x79,(byte)0x3a};
	
	
	
	public static byte m_sdpAttributeCharSet[]={(byte)0x63,(byte)0x68,(byte)0x61,(byte)0x72,(byte)0x73,(byte)0x65,(byte)0x74,(byte)0x3a};
	public static byte m_sdpAttributeLang[]={(byte)0x6c,(byte)0x61,(byte)0x6e,(byte)0x67,(byte)0x3a};
	public static byte m_sdpAttributeType[]={(byte)0x74,(byte)0x79,(byte)0x70,(byte)0x65,(byte)0x3a};
	public static byte m_sdpAttributeKeyWords[]={(byte)0x6b,(byte)0x65,(byte)0x79,(byte)0x77,(byte)0x64,(byte)0x73,(byte)0x3a};
	public static byte m_sdpAttributeCategory[]={(byte)0x63,(byte)0x61,(byte)0x74,(byte)0x3a};
	public static byte m_sdpAttributeTool[]={(byte)0x74,(byte)0x6f,(byte)0x6f,(byte)0x6c,(byte)0x3a};
	public static byte m_sdpAttributeSdpLang[]={(byte)0x73,(byte)0x64,(byte)0x70,(byte)0x6C,(byte)0x61,(byte)0x6E,(byte)0x67,(byte)0x3A};
	
	public static byte m_Sip[]={(byte)0x73,(byte)0x69,(byte)0x70,(byte)0x3a};
	
	/**
	 * m_SipVersion equals the first seven bytes of m_SipVersionwithUDP. A prefix test against the
	 * shorter array also succeeds on text that begins with the longer one, so test the longer
	 * array first where the two must be told apart.
	 */
	public static byte m_SipVersion[]={(byte)0x53,(byte)0x49,(byte)0x50,(byte)0x2F,(byte)0x32,(byte)0x2E,(byte)0x30};
	public static byte m_SipVersionwithUDP[]={(byte)0x53,(byte)0x49,(byte)0x50,(byte)0x2F,(byte)0x32,(byte)0x2E,(byte)0x30,(byte)0x2F,(byte)0x55,(byte)0x44,(byte)0x50};
	
	public static byte m_Tag[]={(byte)0x74,(byte)0x61,(byte)0x67};
	
	public static byte m_expires[]={(byte)0x65,(byte)0x78,(byte)0x70,(byte)0x69,(byte)0x72,(byte)0x65,(byte)0x73};
	
	/**
	 * These are the digest scheme and qop token values, with no trailing separator.
	 */
	public static byte m_digest[]={0x44, 0x69, 0x67, 0x65, 0x73, 0x74};
	public static byte m_auth[]={0x61,0x75,0x74,0x68};
	public static byte m_auth_int[]={0x61,0x75,0x74,0x68,0x2d,0x69,0x6e,0x74};
	public static byte m_IMEI[]={0x49, 0x4d, 0x45, 0x49, 0x3D};
	
	/**
	 * m_RTPPrototcol and m_RTPProt share their first eight bytes. All four RTP arrays share their
	 * first four bytes.
	 */
	public static byte m_RTPPrototcol[]={ 0x52,0x54,0x50, 0x5F, 0x50, 0x72, 0x6F, 0x74, 0x6F, 0x63, 0x6F, 0x6C, 0x3A};
	public static byte m_RTPProt[]={ 0x52,0x54,0x50, 0x5F, 0x50, 0x72, 0x6F, 0x74, 0x3A};
	public static byte m_RTP_Rand[]={ 0x52,0x54,0x50, 0x5F, 0x52, 0x61, 0x6E, 0x64,0x3A};
	public static byte m_RTP_Dup[]={ 0x52,0x54,0x50, 0x5F, 0x44, 0x75, 0x70, 0x3A};
	
	/**
	 * The literal spells Referred-By: even though the field name reads differently. Matching uses
	 * the bytes, not the field name.
	 */
	public static byte m_HeaderReferedBy[]="Referred-By:".getBytes();
	public static byte m_HeaderReferedTo[]="Refer-To:".getBytes();
	public static byte m_ReferToReplaces[]="Replaces".getBytes();
	public static byte m_ReferToFromTag[]="from-tag".getBytes();
	public static byte m_ReferToTag[]="to-tag".getBytes();
	
	public static byte m_contentTypemessage_sipfrag[]="message/sipfrag".getBytes();
	public static byte m_subscriptionState[]="Subscription-State:".getBytes();
	
	/**
	 * This is a complete header value with a parameter included, unlike the bare status words in
	 * m_subscriptionStatus.
	 */
	public static byte m_SubscripStateDesc[]="terminated;reason=noresource".getBytes();
	
	public static byte m_EventHeaderRefer[]="refer".getBytes();
	
	public static byte m_ContentTypePidfXML[]="application/pidf+xml".getBytes();
	public static byte m_ContentTypeTextPlain[]="text/plain".getBytes();
	
	
	public static byte m_HeaderSipIfMatch[]="SIP-If-Match:".getBytes();
	
	/**
	 * This is the first field marked final. The final modifier fixes only the reference; the array
	 * elements can still be written.
	 */
	public static final byte m_EventValuePresence[]="presence".getBytes();
	
	/**
	 * The value contains a space, so it must be copied or matched as one token including that
	 * space.
	 */
	public static byte m_EventValueGroupChat[]="Group Chat".getBytes();
	
	public static byte m_headerSipEtag[]="SIP-ETag:".getBytes();
	
	
	public static final byte m_pidfNote[]="note".getBytes();
	public static final byte m_pidfBasic[]="basic".getBytes();
	public static final byte m_statusOpen[]="open".getBytes();
	public static final byte m_IMIM[]="im:im".getBytes();
	public static final byte m_location[]="myex:location".getBytes();
	public static final byte m_profilePicture[]="icon".getBytes();
	public static final byte m_statusClosed[]="closed".getBytes();
	
	/**
	 * These are the two-byte compact header forms. They are searched for separately from the long
	 * names above.
	 */
	public static byte m_headerFromCompact[]="f:".getBytes();
	public static byte m_headerToCompact[]="t:".getBytes();
	public static byte m_headerViaCompact[]="v:".getBytes();
	public static byte m_headerCallIDCompact[]="i:".getBytes();
	public static byte m_headerContactCompact[]="m:".getBytes();
	public static byte m_headerContentLengthCompact[]="l:".getBytes();
	public static byte m_headerContentTypeCompact[]="c:".getBytes();
	public static byte m_headerContentEncodingCompact[]="e:".getBytes();
	
	
	public static byte m_PAssertedIdentityHeader[]="P-Asserted-Identity:".getBytes();
	/**
	 * The indexes are 0 = "active", 1 = "Pending", 2 = "terminated". Matching is exact, so
	 * "pending" in lower case does not equal index 1.
	 */
	public static byte m_subscriptionStatus[][]={"active".getBytes(),"Pending".getBytes(),"terminated".getBytes()};
	/**
	 * This is a full parameter with its value, as opposed to a bare name.
	 */
	public static byte m_SubscriptionStatusReasonTimeOut[]="reason=timeout".getBytes();
	
	public static byte m_RemotePartyID[]="Remote-Party-ID:".getBytes();
	
	public static byte m_HeaderX_AMR[]="X-AMR:".getBytes();
	public static byte m_HeaderX_iTelForwarded[]="X-iTelForwarded:".getBytes();
	
	public static byte m_HeaderMergedBy[]="Merged-By:".getBytes();
	public static byte m_HeaderMergedTo[]="Merge-To:".getBytes();
	
	public static byte m_HeaderX_PushNotification[]="X-iTelPushNotification:".getBytes();
	public static byte m_HeaderX_iTelSwitchPlusAddionalToList[]="X-iTelSwitchPlusAdditionalToList:".getBytes();
	/**
	 * This field has no m_ prefix and no trailing colon. It is a value token, not a header name.
	 */
	public static byte additionalToList[]="LISTED_IN_iTelSwitchPlusAdditionalToList".getBytes();
	public static byte m_HeaderXiTelMultiPartIM[]="X-iTelMultiPartIM:".getBytes();
	
	public static byte m_HeaderXiTelCallRecord[]="X-iTelCallRecord:".getBytes();
	public static byte m_HeaderXiTelSwitchPlusProfilePicture[]="X-iTelSwitchPlusProfilePicture:".getBytes();
	
	/**
	 * These are file-transfer SDP attribute names, each ending in a colon. m_sdpAttributeFileName
	 * and m_sdpAttributeFileType are distinct arrays from the earlier SDP attribute tables.
	 */
	public static byte m_sdpAttributeFileIsZipped[]="zipped:".getBytes();
	public static byte m_sdpAttributeFileChunkSize[]="chunk-size:".getBytes();
	public static byte m_sdpAttributeFileDate[]="file-date:".getBytes();
	public static byte m_sdpAttributeFileCreation[]="creation:".getBytes();
	public static byte m_sdpAttributeFileModified[]="modified:".getBytes();
	public static byte m_sdpAttributeFileDisposition[]="file-disposition:".getBytes();
	public static byte m_sdpAttributeFileSelector[]="file-selector:".getBytes();
	public static byte m_sdpAttributeFileName[]="name:".getBytes();
	public static byte m_sdpAttributeFileType[]="type:".getBytes();
	public static byte m_sdpAttributeFileSize[]="size:".getBytes();
	public static byte m_AttributeFileHash[]="hash:".getBytes();
	
	public static byte m_headerMembers[]="X-Members:".getBytes();
	public static byte m_headerGroupId[]="X-GroupID:".getBytes();
	public static byte m_headerGroupCreator[]="X-GroupCreator:".getBytes();
	public static byte m_headerMember_Status[]="X-Member-Status:".getBytes();
	
	/**
	 * The value contains a space and is matched or written as a whole.
	 */
	public static byte m_paidCall[]="paid call".getBytes();
	public static byte m_headerReason[]="Reason:".getBytes();
	public static byte m_cause[]="cause".getBytes();
	
	public static byte m_text[]="text".getBytes();
	public static byte m_SIP[]="SIP".getBytes();
	
	/**
	 * Multipart body constants: the boundary parameter name, content types, the MIME and part
	 * headers, and the disposition and handling values used inside parts.
	 */
	public static final byte m_boundaryTag[]="boundary".getBytes();
	public static byte m_contentTypeMultiPartMixed[]="multipart/mixed".getBytes();
	public static byte m_HeaderMimeVersion[]="MIME-Version:".getBytes();
	public static byte m_contentTypeISUP[]="application/ISUP".getBytes();
	/**
	 * This single value carries two parameters separated by a semicolon.
	 */
	public static byte m_isupBase[]="base=itu-t92+;version=itu-t92+".getBytes();
	public static byte m_HeaderContentDesposition[]="Content-Disposition:".getBytes();
	public static final byte m_HeaderContentTransferEncoding[]="Content-Transfer-Encoding:".getBytes();
	public static final byte m_ContentEncodingBinary[]="binary".getBytes();
	public static byte m_contentDispositionSignal[]="signal".getBytes();
	public static byte m_contentDispositionSession[]="session".getBytes();
	public static byte m_handlingTag[]="handling".getBytes();
	public static byte m_optional[]="optional".getBytes();
	public static byte m_required[]="required".getBytes();
	
	public static final byte m_EventValueUninstalled[]="uninstalled".getBytes();
	/**
	 * This event value is the two-letter literal "IM". It is distinct from m_EventIMHistory, which
	 * contains a space.
	 */
	public static byte m_EventValueMessage[]="IM".getBytes();
	public static byte m_headerStatus[]="X-Status:".getBytes();
	public static byte m_IMStatusValueRead[]="read".getBytes();
	public static byte m_IMStatusValueTyping[]="typing".getBytes();
	public static byte m_headerEditCount[]="X-iTelEditCount:".getBytes();
	public static byte m_HeaderFromTime[]="X-iTelFromtime:".getBytes();
	public static byte m_HeaderToTime[]="X-iTelTotime:".getBytes();
	
	public static byte m_EventIMHistory[]="IM History".getBytes();
	public static byte m_HeaderLocation[]="X-iTelLocation:".getBytes();
	
	public static byte m_headerMessageReceiver[]="X-Receiver:".getBytes();
	public static byte m_headerServerTimeStamp[]="X-ServerTimestamp:".getBytes();
	
	public static byte m_headerGroupType[]="X-iTelGroupType:".getBytes();
	
	public static byte m_headerSendTimeStamp[]="X-iTelSendTimestamp:".getBytes();
	public static byte m_headerOldTimeStamp[]="X-iTelOldTimestamp:".getBytes();
	public static byte m_headerBurnAfter[]="X-iTelBurnAfter:".getBytes();
	
	/**
	 * The header name is also kept as a String so it can be used without converting bytes.
	 */
	public static String orgSrcIpAndPortStr="X-iTelSrcIPAndPort:";
	/**
	 * This array is built once from the String at class initialization. It must stay below that
	 * declaration, because a forward reference here will not compile. Reassigning the String later
	 * does not update this array.
	 */
	public static byte m_headerOrgSrcIpAdnPort[]=orgSrcIpAndPortStr.getBytes();
	
	public static byte m_headerLastSeen[]="X-iTelLastSeen:".getBytes();
	
	/**
	 * These are event values for the Event header. They are plain tokens with no colon.
	 */
	public static byte m_EventValueWakeUp[]="WakeUp".getBytes();
	
	public static byte m_HeaderXiTelBroadCastID[]="X-iTelBroadCastID:".getBytes();
	public static byte m_HeaderXiTelInfo[]="X-iTelInfo:".getBytes();
	public static byte m_EventValuep2p[]="p2p".getBytes();
	public static byte m_EventValueSwitching[]="Switching".getBytes();
	public static byte m_HeaderXiTelOrgIM[]="X-iTelOrgIM:".getBytes();
	
	public static byte m_HeaderXiTelIMEI[]="X-iTelIMEI:".getBytes();
	
	/**
	 * This is final like a few other fields, but its elements remain writable.
	 */
	public final static byte p_stationName[]="P-Station-Name:".getBytes();
}
