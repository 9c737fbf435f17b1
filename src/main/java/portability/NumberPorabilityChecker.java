/*
 * Builds the routed form of a dialed number. It first normalizes the number to begin with "88",
 * then reads the most recent recipient routing code from a routing table chosen by the number's
 * last digit. If no code is found, it falls back to a fixed code picked by operator prefix. The
 * result is the routing code followed by the normalized number without its first three characters,
 * or null when no code applies.
 */
package portability;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class NumberPorabilityChecker
{
    static Logger logger = Logger.getLogger(NumberPorabilityChecker.class);

    /**
     * Looks up the routing code of the dialed number and returns the number prefixed with it.
     * If no routing code is found, a default routing code is chosen by the operator prefix.
     * @param dialedNumber
     * @return the number with routing code, or null if none could be determined
     */
    public static String getPortedNumber( String dialedNumber )
    {
        String portedNumber = null;
        Connection cn = null;
        PreparedStatement stmt = null;

        // After this step the number always starts with "88"; e.g. "01712345678" becomes
        // "8801712345678".
        String numberTOCheckInDb = dialedNumber;
        boolean startWith880 = true;
        if( !dialedNumber.startsWith("88") )
        {
            numberTOCheckInDb = "88"+dialedNumber;
            startWith880 = false;
         }

        // the routing table is chosen by the last digit of the number, e.g. vbMNPRoutingCode_8
        int length = dialedNumber.length();
        // Numbers shorter than two characters return null before any database work.
        if(length < 2 ) 
            return portedNumber;
        // The raw last character goes straight into the table name.
        String lastDigit = "_"+dialedNumber.charAt(length-1);

        String routingCode = null;
        try
        {
            // Ordering by portedDate descending with limit 1 picks the latest porting record for
            // the number.
            String sql = "select recipientRC from vbMNPRoutingCode"+lastDigit+" where mobileNumber = ? order by portedDate desc limit 1";
            logger.debug(sql);
            cn = DatabaseManager.getInstance().getConnection();
            stmt = cn.prepareStatement(sql);
            stmt.setString(1, numberTOCheckInDb);
            ResultSet rs = stmt.executeQuery();
            if( rs.next() )
            {
                routingCode = rs.getString(1);

                if( routingCode != null && routingCode.trim().length() > 0 )
                {
                    // substring(3) drops the leading "880"; e.g. "8801712345678" with code "15"
                    // gives "15" + "1712345678" = "151712345678".
                    portedNumber = routingCode+numberTOCheckInDb.substring(3);
                    logger.debug("ported number is:" + portedNumber);
                }
            }

        }catch( Exception ee )
        {
            logger.fatal("Exception at getting ported number:", ee);


        }
        finally
        {
            if( stmt != null )
            {
                try
                {
                    stmt.close();
                }catch(Exception e1)
                {}
            }

            if( cn != null )
            {
                try
                {
                    DatabaseManager.getInstance().freeConnection(cn);
                }catch(Exception e1)
                {}
            }
        }

        // Reached when no row was found or the query failed. E.g. "8801712345678" takes "71" and
        // becomes "711712345678"; prefixes not listed leave routingCode null.
        if( routingCode == null )
        {
            
            if( numberTOCheckInDb.startsWith("88017") )
                routingCode = "71";
            else
            if( numberTOCheckInDb.startsWith("88018") || numberTOCheckInDb.startsWith("88016") )
                routingCode = "81";
            else
                if( numberTOCheckInDb.startsWith("88019") )
                    routingCode = "91";
                else
                    if( numberTOCheckInDb.startsWith("88015") )
                        routingCode = "51";
            
        }

        // A code found in the database produces the same value again here; with no code at all the
        // method returns null.
        if( routingCode != null )
        {
            portedNumber = routingCode+numberTOCheckInDb.substring(3);
            logger.debug("number is not ported...number with routing code:" + portedNumber);
        }

        return portedNumber;
    }

}
