/*
 * Holds one currency row; IVRCurrencyRepository.reload fills its public fields.
 */
package ivr;

public class IVRCurrencyDTO {

	public int currencyID;
	public String currencyName;
	public String currencyDescription;
	public String paperCurrencyName;
	public String coincurrencyName;
	
}
