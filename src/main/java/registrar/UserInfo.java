package registrar;

public class UserInfo {

    public String m_UserPassword;  /* user password */
    public double m_CreditLimit;   /* customer credit limit*/
    public double m_Balance;       /* customer balance     */
    public String m_currency;
    public boolean m_multipleRegitration = false;
    /**
     * Stays -1 when no account was resolved; otherwise holds the pin's account ID.
     */
    public long m_accountID = -1;
}
