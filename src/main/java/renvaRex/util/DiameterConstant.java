package renvaRex.util;

import java.util.Random;

/**
 * Sizes and values of the Diameter credit-control messages (RFC 6733, RFC 4006, 3GPP TS 32.299).
 */
public class DiameterConstant {
	public static int AVPLengthSize = 3;
	public static int Unsigned32 = 4;
	public static int Unsigned64 = 8;
	public static int headerApplicationId = 4;
	public static int Subscription_Id_Type_END_USER_E164 = 0;
	public static int Multiple_Services_Indicator_Value = 1;
	public static int Reporting_Reason_Final = 2;
	public static int Reporting_Reason_Quota_Exhausted = 3;
	public static int Service_Parameter_Type_Value = 0;
	private static int hopByHopIdentifier = new Random().nextInt();
	private static Random random = new Random();

	public static synchronized int getHopByHopIndentifier() {
		return ++hopByHopIdentifier;
	}

	// high 12 bits: low 12 bits of the time in seconds; low 20 bits: random (RFC 6733 section 3)
	public static synchronized int getEndToEndIdentifier() {
		return (int) ((System.currentTimeMillis() / 1000) & 0xfff) << 20 | random.nextInt(1 << 20);
	}

	public static int getServiceIdentifier() {
		return DiameterPacketUtil.diameterServiceIdentifier;
	}
}
