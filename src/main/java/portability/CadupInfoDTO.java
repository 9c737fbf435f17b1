/*
 * Holds one inclusive range of last four digits and its destination code.
 */
package portability;

public class CadupInfoDTO {
    public int last4digitRangeFrom;
    public int last4digitRangeUpto;
    public String destCode;
}
