/*
 * Plain holder for one PIN batch's settings, with public fields and get/set pairs for most of
 * them; PinBatchRepository fills the ID, activation time, type and multi-call flag.
 */
package pin;

public class PinBatchDTO
{

    /**
     * These codes are only declared in this class; nothing shown here reads them or checks the
     * fields against them.
     */
    public static final int EXPIRATION_TYPE_BY_DATE = 1;
    public static final int EXPIRATION_TYPE_BY_DAYS_AFTER_FIRST_USE = 2;
    public static final String DEFAULT_GATEWAY = "0.0.0.0";
    public static final int PIN_TYPE_RECHARGEABLE = 1;
    public static final int PIN_TYPE_ONETIME = 2;

    /**
     * Set to the pbID key under which PinBatchRepository stores this object.
     */
    public long m_ID;
    public long m_activationTime;
    public long m_pinType;
    public long m_pinExpirationTime;
    public long m_pinStatus;
    public long m_parentAccountID;
    public long m_pinExpirationTypeSpecifiedBy;
    /**
     * Has no accessor; PinBatchRepository sets it to true when pbAllowMultiCall is 1.
     */
    public boolean m_multiCallAllow;
    /**
     * Not set anywhere in this class or by PinBatchRepository's reload.
     */
    public String[] gatewayIPList;

    public PinBatchDTO()
    {
    }


    public long getpinBatchID()
    {
        return this.m_ID;
    }

    public void setpinBatchID(long p_pbID)
    {
        this.m_ID = p_pbID;
    }

    public long getActivationTime()
    {
        return this.m_activationTime;
    }

    public void setActivationTime(long p_activationTime)
    {
        this.m_activationTime = p_activationTime;
    }

    public long getPinType()
    {
        return this.m_pinType;
    }

    public void setPinType(long p_pinType)
    {
        this.m_pinType = p_pinType;
    }

    public long getPinExpirationTime()
    {
        return this.m_pinExpirationTime;
    }

    public void setPinExpirationTime(long p_pinExpirationTime)
    {
        this.m_pinExpirationTime = p_pinExpirationTime;
    }

    public long getPinStatus()
    {
        return this.m_pinStatus;
    }

    public void setPinStatus(long p_pinStatus)
    {
        this.m_pinStatus = p_pinStatus;
    }


    public long getParentAccountID()
    {
        return this.m_parentAccountID;
    }

    public void setParentAccountID(long p_pinRole)
    {
        this.m_parentAccountID = p_pinRole;
    }


    public long getPinExpirationTypeSpecifiedBy()
    {
        return this.m_pinExpirationTypeSpecifiedBy;
    }

    public void setPinExpirationTypeSpecifiedBy(long p_pinExpirationTypeSpecifiedBy)
    {
        this.m_pinExpirationTypeSpecifiedBy = p_pinExpirationTypeSpecifiedBy;
    }

}
