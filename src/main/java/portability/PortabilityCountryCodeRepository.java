/*
 * Caches the country-code prefixes from vbPortabilityCountryCode and answers whether a dialed
 * number falls under one of them. The single instance registers itself with RepositoryManager on
 * construction, reload appends codes it has not seen yet, and needToCheckPortability scans the
 * cached list. Both methods are synchronized, so a check never runs during a reload.
 */
package portability;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class PortabilityCountryCodeRepository implements Repository{
    Logger logger = Logger.getLogger(PortabilityCountryCodeRepository.class);

    static PortabilityCountryCodeRepository portabilityRouteRepo = null;

    private String t_Name = "vbPortabilityCountryCode";

    /**
     * Distinct codes only; reload adds to the list but never removes from it.
     */
    ArrayList<String> countryCodeList = null;

    private PortabilityCountryCodeRepository() {

        countryCodeList = new ArrayList<String>();
        RepositoryManager.getInstance().addRepository(this);
    }

    public static PortabilityCountryCodeRepository getInstance() {
        if (portabilityRouteRepo == null)
            createPortabilityRouteRepository();
        return portabilityRouteRepo;
    }

    private static synchronized void createPortabilityRouteRepository() {
        if (portabilityRouteRepo == null) {
            portabilityRouteRepo = new PortabilityCountryCodeRepository();
        }
    }

    public String getTableName() {
        return t_Name;
    }

    /**
     * The flag is not used: every call reads the whole table and appends only new codes, so codes
     * deleted from the table stay in the list.
     */
    public synchronized void reload(boolean realoadAll) {
        String sql = " select pcCountryCode " +
                  "  from " + t_Name;
        Connection cn = null;
        Statement stmt = null;
        try {
            cn = DatabaseManager.getInstance().getConnection();
            stmt = cn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while( rs.next() ) {
                String countryCode = rs.getString(1);

                if(!countryCodeList.contains(countryCode))
                    countryCodeList.add(countryCode);
            }

            rs.close();

        }
        catch( Exception ee ) {
             logger.fatal("Exception at loading portability country code repository", ee);
        }
        finally {
             if( stmt != null ) {
                 try {
                    stmt.close();
                } catch( Exception e1){}
            }

            if( cn != null ) {
                try {
                    DatabaseManager.getInstance().freeConnection(cn);
                } catch( Exception e1){}
             }

        }
    }

     /**
      * True if any cached code is a strict prefix of the number. E.g. with ["880"], "8801711"
      * gives true but "880" gives false because it is not longer; an empty list always gives
      * false.
      */
     public synchronized boolean needToCheckPortability(String dialedNumber) {

         boolean checkPortability = false;
         
         for(int i=0; i<countryCodeList.size(); i++) {
                 if(dialedNumber.length() > countryCodeList.get(i).length() && dialedNumber.startsWith(countryCodeList.get(i))) {
                      checkPortability = true;
                 }
         }
        return checkPortability;
     }


}
