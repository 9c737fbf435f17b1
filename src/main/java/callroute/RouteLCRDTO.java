/*
 * Per-destination ACD and ASR thresholds plus an action code, filled from vbRouteLCR by
 * RouteLCRRepository.
 */
package callroute;

public class RouteLCRDTO 
{
	public short acd;
	public short asr;
	public short actionType;
}
