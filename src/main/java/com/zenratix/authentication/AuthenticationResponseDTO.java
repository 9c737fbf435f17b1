/*
 * Holds the fields of an authentication reply: header code, identifier, length, a 16-byte response
 * authenticator and attribute bytes, plus H.323 strings that default to empty.
 */
package com.zenratix.authentication;

public class AuthenticationResponseDTO
{
	/*Header Attributes*/
   public byte code; 
   public byte identifier; 
   public short length; 
   public byte responseAuthenticator[]; /*--- 16 bytes ---*/
   public byte responseAttributes[];
   public String h323_return_code = "";
   public String h323_preffered_lang = "";
   public String h323_credit_amount ="";
   public String h323_billing_model = "";
   public String h323_currency = "";
   public String h323_prompt_id ="";
      
   public static void main(String[] p_arg)
   {
      
   }
 }
