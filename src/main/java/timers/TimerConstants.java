package timers;

public class TimerConstants {
	// delay of the INVITE of a call-back call, ms (DB key 63, seconds)
	public static int CALL_BACK_CALL_DELAYED_INVITE = 5000;
	// time to wait for a DTMF digit, ms (DB key 62, seconds)
	public static int DTMF_TIME_OUT = 5000;
}
