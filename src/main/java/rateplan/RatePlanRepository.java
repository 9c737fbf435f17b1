/*
 * Caches the tax percentage of each rate plan from vbRatePlan, loading a plan lazily the first
 * time its tax is asked for. getTaxPercengate looks in the cache and, on a miss, calls
 * loadSingleRatePlan, which stores either the plan's tax or the shared dummy_tax marker when no
 * live row exists; the marker reads back as 0. reload, driven by RepositoryManager, refreshes only
 * plans already cached and, for a deleted plan, drops it here and in
 * DestinationRatePlanRepository. getRateID just forwards to DestinationRatePlanRepository.
 */
package rateplan;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class RatePlanRepository implements Repository {

    static Logger logger = Logger.getLogger(RatePlanRepository.class);

	/**
	 * Rate plan ID to tax percentage, or to dummy_tax for a plan with no live row; entries are
	 * added only by loadSingleRatePlan and then refreshed or removed by reload.
	 */
	HashMap<Long, Double> taxMapByID;
	private static RatePlanRepository ratePlanRepository = null;
	String tableName = "vbRatePlan";

    /**
     * Marker value -1 cached for plans not found; getTaxPercengate compares against it with equals
     * and reports 0.
     */
    Double dummy_tax;

    private RatePlanRepository() {
		taxMapByID = new HashMap<Long, Double>();
		dummy_tax = new Double(-1);
        // Registers with RepositoryManager so it can call reload.
        RepositoryManager.getInstance().addRepository(this, false);
    }

    public static RatePlanRepository getInstance() {
        if (ratePlanRepository == null) {
            createRatePlanRepository();
        }
        return ratePlanRepository;
    }

    private static synchronized void createRatePlanRepository() {
        if (ratePlanRepository == null) {
            ratePlanRepository = new RatePlanRepository();
        }
    }

    @Override
    public synchronized void reload(boolean reloadAll) {
        Connection connection = null;
        Statement stmt = null;
        try {

            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();

            // Reads every plan changed since RepositoryManager.lastModifyTime, deleted ones
            // included, so deletions reach the cache.
            String sql = "select rpTaxPercentage, rpID, rpIsDeleted from vbRatePlan where rpLastModificationTime >= " + RepositoryManager.lastModifyTime;

            ResultSet resultSet = stmt.executeQuery(sql);

            while (resultSet.next()) {
				double tax = resultSet.getDouble(1);
                Long ratePlanID = resultSet.getLong(2);
				// only rate plans already loaded are refreshed
				if( taxMapByID.containsKey(ratePlanID) == false ) continue;

                boolean rpIsDeleted = resultSet.getBoolean(3);
				// A deleted plan is removed from both caches; a later getTaxPercengate for it
				// reloads it and caches dummy_tax, because the single-plan query excludes deleted
				// rows.
				if( rpIsDeleted == true ) {
					//remove the rate plan
					taxMapByID.remove(ratePlanID);
					DestinationRatePlanRepository.getInstance().removeRatePlan(ratePlanID.longValue());

					continue;
				}

                taxMapByID.put(new Long(ratePlanID), new Double(tax));
            } //done while
            resultSet.close();
        } catch (Exception ex) {
            logger.fatal("Error while getting all destination", ex);
        } finally {
            try { if (stmt != null) stmt.close();stmt = null;} catch(Exception e) {}
            try { if (connection != null) DatabaseManager.getInstance().freeConnection(connection); connection = null;} catch(Exception e) {}
        }
    }

    public synchronized void loadSingleRatePlan(long rate_plan_id) {
        Connection connection = null;
        Statement stmt = null;
        try {

            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();

            // Only a live row matches, so a missing or deleted plan falls to the else branch.
            String sql = "select rpTaxPercentage, rpID, rpIsDeleted from vbRatePlan where rpID="+rate_plan_id+" and rpIsDeleted=0 ";

            ResultSet resultSet = stmt.executeQuery(sql);

            if( resultSet.next() ) {
                double tax = resultSet.getDouble(1);
                long ratePlanID = resultSet.getLong(2);
                taxMapByID.put(new Long(ratePlanID), new Double(tax));
            } else { //for invalid rate plan create a dummy tax percentage
                // Caching the marker for an unknown plan stops later tax lookups for it from
                // querying the database again.
                taxMapByID.put(rate_plan_id, dummy_tax);
            }
            resultSet.close();
        } catch (Exception ex) {
            logger.fatal("Error while getting all destination", ex);
        } finally {
            try { if (stmt != null)stmt.close(); stmt = null;} catch(Exception e) {}
            try {if (connection != null)DatabaseManager.getInstance().freeConnection(connection); connection = null;} catch(Exception e) {}
        }
    }

	public synchronized long getRateID(long ratePlanID, String dialedNumber, HashMap param) {
		return DestinationRatePlanRepository.getInstance().getRateID(ratePlanID, dialedNumber, param);
	}

	public synchronized double getTaxPercengate(long ratePlanID) {

		Long ratePlanIDObj = new Long(ratePlanID);
		Double tax = taxMapByID.get(ratePlanIDObj);
		if( tax != null ) {
            if( tax.equals( dummy_tax ) ) return 0.0d;
            else return tax.doubleValue();
        }

        // On a miss the plan is loaded, which puts either its tax or dummy_tax under its ID before
        // the second lookup.
        loadSingleRatePlan(ratePlanID);

        tax = (Double) taxMapByID.get(ratePlanIDObj);

        if( tax.equals( dummy_tax ) ) return 0.0d;
        else return tax.doubleValue();
	}

	@Override
	public String getTableName() {
		return tableName;
	}

}
