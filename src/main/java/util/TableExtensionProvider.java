/*
 * Finds which time-partitioned copies of a base table exist, and creates a missing copy from the
 * base table's structure. Each finder turns a start and end time in milliseconds into a run of
 * table-name suffixes: 30-day block numbers, or calendar year and month, week, day or hour in the
 * JVM's default time zone. It probes each name with select count(*) on the caller's Statement.
 * Names whose probe succeeds are collected in order, and a probe that throws, as for a missing
 * table, is skipped, so the result can have gaps. The caller owns the Statement; every probe
 * reuses it and no method here closes it.
 */
package util;

import java.sql.Statement;
import java.util.Calendar;
import java.util.Vector;

import org.apache.log4j.Logger;

public class TableExtensionProvider {
	static Logger logger = Logger.getLogger(TableExtensionProvider.class
			.getName());

	/**
	 * Partition span used only by getTableNames. It is a flat 30 days rather than a calendar
	 * month, so block boundaries drift against month starts.
	 */
	public static final long MILLIS_IN_MONTH = 2592000000L; // 30 * 24 * 60 *
															// 60 * 1000 =
															// 2592000000L

	public Vector<String> getTableNames(String p_baseTableName, Statement stmt,
			long p_startTime, long p_endTime) {
		// Integer division counts whole 30-day blocks since the epoch. For example,
		// 1,555,200,000,000 / 2,592,000,000 = 600, so the first name probed is base_600.
		long startExtenstion = p_startTime / MILLIS_IN_MONTH;

		long endExtension = p_endTime / MILLIS_IN_MONTH;
		logger.debug("start extension:" + startExtenstion);
		logger.debug("End extension:" + endExtension);

		String sql = null;
		String tablename = null;

		Vector tableNameList = new Vector();
		try {
			// Both block numbers are inclusive. If the start block is after the end block the loop
			// never runs and an empty list is returned.
			while (startExtenstion <= endExtension) {
				// Only the first pass can reach this, because the counter only grows. A start time
				// less than 30 days past the epoch, or any time at or beyond -30 days, gives block
				// 0 or less and an empty list, even when later blocks exist.
				if (startExtenstion <= 0) {
					logger.debug("Start extension is less than zero for start time:"
							+ p_startTime + " and endTime:" + p_endTime);
					return tableNameList;
				}
				logger.debug("start extension at loop:" + startExtenstion);
				tablename = p_baseTableName + "_" + startExtenstion;
				// p_baseTableName is spliced into the SQL unquoted, so it must be a plain table
				// identifier.
				sql = "select count(*) from " + tablename;
				try {
					// execute returns true when the statement yields a result set, as a successful
					// count query does. A missing table makes it throw, and the catch below logs
					// that and moves on to the next block.
					if (stmt.execute(sql)) {
						tableNameList.add(tablename);
					}

				}
				catch (Exception countEx) {
					logger.fatal("Exception at counting data:", countEx);
				}
				startExtenstion++;
			}
			return tableNameList;

		}
		catch (Exception outerEx) {
			// Only failures outside the per-table probe reach here; the names gathered so far are
			// still returned.
			logger.debug("Got Exception at :", outerEx);
		}

		return tableNameList;
	}

	/**
	 * Monthly names use a 1-based month padded to two digits. A range from month 11 of year Y to
	 * month 2 of Y+1 probes base_Y_11, base_Y_12, base_(Y+1)_01 and base_(Y+1)_02.
	 */
	public Vector<String> getYearMonthTableNames(String p_baseTableName,
			Statement stmt, long p_startTime, long p_endTime) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(p_startTime);

		int startYear = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, hence the + 1 to match the table suffixes.
		int startMonth = calendar.get(Calendar.MONTH) + 1;

		calendar.setTimeInMillis(p_endTime);

		int endYear = calendar.get(Calendar.YEAR);
		int endtMonth = calendar.get(Calendar.MONTH) + 1;

		int monthTo;
		int monthFrom;

		String sql = null;
		String cdrTableName = null;

		Vector<String> tableNameList = new Vector<String>();
		// Identical times skip probing and return the one name without checking that the table
		// exists. calendar still holds the end time, which here equals the start.
		if (p_startTime == p_endTime) {
			String tablename = p_baseTableName + "_" + calendar.get(Calendar.YEAR);
			// Months 0 to 8 become 1 to 9 once incremented, so they get a leading zero, matching
			// the padding in the loop below.
			if (calendar.get(Calendar.MONTH) < 9) {
				tablename = tablename + "_0" + (calendar.get(Calendar.MONTH) + 1);
			}
			else {
				tablename = tablename + "_" + (calendar.get(Calendar.MONTH) + 1);
			}
			tableNameList.add(tablename);
			return tableNameList;
		}

		try {
			// Interior years cover months 1 to 12. Only the first and last years are clamped to
			// the start and end months, and a single-year range is clamped at both ends.
			for (int year = startYear; year <= endYear; year++) {
				monthTo = 12;
				monthFrom = 1;
				if (year == startYear) {
					monthFrom = startMonth;
				}
				if (year == endYear) {
					monthTo = endtMonth;
				}
				for (int month = monthFrom; month <= monthTo; month++) {
					String monthSTR = "";
					if (month < 10) {
						monthSTR = "0" + month;
					}
					else {
						monthSTR = month + "";
					}
					cdrTableName = p_baseTableName + "_" + year + "_"
							+ monthSTR;
					sql = "select count(*) from " + cdrTableName;
					// Failed probes are dropped here without logging, unlike in getTableNames.
					try {
						if (stmt.execute(sql)) {
							tableNameList.add(cdrTableName);
						}

					}
					catch (Exception e) {}

				}
			}
			return tableNameList;

		}
		catch (Exception ex) {
			logger.debug("Got Exception at :" + ex);
		}

		return tableNameList;
	}

	/**
	 * Weekly names keep the 0-based month internally and add 1 only when building the name, with
	 * no zero padding. Names therefore look like base_Y_3_2, not the base_Y_03 form of
	 * getYearMonthTableNames.
	 */
	public Vector<String> getWeeklyTableNames(String p_baseTableName,
			Statement stmt, long p_startTime, long p_endTime) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(p_startTime);

		int startYear = calendar.get(Calendar.YEAR);
		int startMonth = calendar.get(Calendar.MONTH);
		// WEEK_OF_MONTH depends on the default locale's week settings and can be 0 for days before
		// the first counted week; probing then starts at week 0.
		int startWeek = calendar.get(Calendar.WEEK_OF_MONTH);

		calendar.setTimeInMillis(p_endTime);

		int endYear = calendar.get(Calendar.YEAR);
		int endtMonth = calendar.get(Calendar.MONTH);
		int endWeek = calendar.get(Calendar.WEEK_OF_MONTH);

		int monthTo;
		int monthFrom;

		int weekTo;
		int weekFrom;

		String sql = null;
		String cdrTableName = null;

		Vector<String> tableNameList = new Vector<String>();
		try {
			for (int year = startYear; year <= endYear; year++) {
				monthTo = 11;
				monthFrom = 0;
				if (year == startYear) {
					monthFrom = startMonth;
				}
				if (year == endYear) {
					monthTo = endtMonth;
				}
				for (int month = monthFrom; month <= monthTo; month++) {
					// Full months probe weeks 1 through 6, the most a month can span. Weeks a
					// month lacks fail their probe and are skipped.
					weekTo = 6;
					weekFrom = 1;
					// When start and end fall in the same month, both clamps apply, for example
					// weeks 2 to 4 only.
					if (year == endYear && month == endtMonth) {
						weekTo = endWeek;
					}
					if (year == startYear && month == startMonth) {
						weekFrom = startWeek;
					}
					for (int week = weekFrom; week <= weekTo; week++) {
						cdrTableName = p_baseTableName + "_" + year + "_"
								+ (month + 1) + "_" + week;

						logger.debug("checking for table:" + cdrTableName);
						sql = "select count(*) from " + cdrTableName;
						try {
							if (stmt.execute(sql)) {
								tableNameList.add(cdrTableName);
							}

						}
						catch (Exception e) {}
					}
				}
			}
			return tableNameList;

		}
		catch (Exception ex) {
			logger.debug("Got Exception at :" + ex);
		}

		return tableNameList;
	}

	/**
	 * Daily names put the day of month last, for example base_Y_3_15, with no zero padding on
	 * month or day.
	 */
	public Vector<String> getDailyTableNames(String p_baseTableName,
			Statement stmt, long p_startTime, long p_endTime) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(p_startTime);

		int startYear = calendar.get(Calendar.YEAR);
		int startMonth = calendar.get(Calendar.MONTH);
		int startDay = calendar.get(Calendar.DATE);

		calendar.setTimeInMillis(p_endTime);

		int endYear = calendar.get(Calendar.YEAR);
		int endtMonth = calendar.get(Calendar.MONTH);
		int endDay = calendar.get(Calendar.DATE);

		int monthTo;
		int monthFrom;

		int dayTo;
		int dayFrom;

		String sql = null;
		String cdrTableName = null;

		Vector<String> tableNameList = new Vector<String>();
		try {
			for (int year = startYear; year <= endYear; year++) {
				monthTo = 11;
				monthFrom = 0;
				if (year == startYear) {
					monthFrom = startMonth;
				}
				if (year == endYear) {
					monthTo = endtMonth;
				}
				for (int month = monthFrom; month <= monthTo; month++) {
					// Every month is probed for days 1 to 31 whatever its length, so a day such as
					// 30 in month 2 is queried and fails its probe.
					dayTo = 31;
					dayFrom = 1;
					if (year == endYear && month == endtMonth) {
						dayTo = endDay;
					}
					if (year == startYear && month == startMonth) {
						dayFrom = startDay;
					}
					for (int day = dayFrom; day <= dayTo; day++) {
						cdrTableName = p_baseTableName + "_" + year + "_"
								+ (month + 1) + "_" + day;

						logger.debug("checking for table:" + cdrTableName);
						sql = "select count(*) from " + cdrTableName;
						try {
							if (stmt.execute(sql)) {
								tableNameList.add(cdrTableName);
							}

						}
						catch (Exception e) {}
					}
				}
			}
			return tableNameList;

		}
		catch (Exception ex) {
			logger.debug("Got Exception at :" + ex);
		}

		return tableNameList;
	}

	/**
	 * Hourly names add HOUR_OF_DAY (0 to 23) as a fifth part, for example base_Y_3_15_9. Each full
	 * day in range costs 24 probes, so a 31-day range issues up to 744 queries.
	 */
	public Vector<String> getHourlyTableNames(String p_baseTableName,
			Statement stmt, long p_startTimeInMillis, long p_endTimeInMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(p_startTimeInMillis);

		int startYear = calendar.get(Calendar.YEAR);
		int startMonth = calendar.get(Calendar.MONTH);
		int startDay = calendar.get(Calendar.DATE);
		int startHour = calendar.get(Calendar.HOUR_OF_DAY);

		calendar.setTimeInMillis(p_endTimeInMillis);

		int endYear = calendar.get(Calendar.YEAR);
		int endtMonth = calendar.get(Calendar.MONTH);
		int endDay = calendar.get(Calendar.DATE);
		int endHour = calendar.get(Calendar.HOUR_OF_DAY);

		int monthTo;
		int monthFrom;

		int dayTo;
		int dayFrom;

		int hourTo;
		int hourFrom;

		String sql = null;
		String cdrTableName = null;

		Vector<String> tableNameList = new Vector<String>();
		try {
			for (int year = startYear; year <= endYear; year++) {
				monthTo = 11;
				monthFrom = 0;
				if (year == startYear) {
					monthFrom = startMonth;
				}
				if (year == endYear) {
					monthTo = endtMonth;
				}
				for (int month = monthFrom; month <= monthTo; month++) {
					dayTo = 31;
					dayFrom = 1;
					if (year == endYear && month == endtMonth) {
						dayTo = endDay;
					}
					if (year == startYear && month == startMonth) {
						dayFrom = startDay;
					}
					for (int day = dayFrom; day <= dayTo; day++) {
						hourTo = 23;
						hourFrom = 0;
						// Hours are clamped only on the exact start and end days; every day in
						// between covers hours 0 through 23.
						if (year == endYear && month == endtMonth
								&& day == endDay) {
							hourTo = endHour;
						}
						if (year == startYear && month == startMonth
								&& day == startDay) {
							hourFrom = startHour;
						}
						for (int hour = hourFrom; hour <= hourTo; hour++) {
							cdrTableName = p_baseTableName + "_" + year + "_"
									+ (month + 1) + "_" + day + "_" + hour;

							logger.debug("checking for table:" + cdrTableName);
							sql = "select count(*) from " + cdrTableName;
							try {
								if (stmt.execute(sql)) {
									tableNameList.add(cdrTableName);
								}

							}
							catch (Exception e) {}
						}
					}
				}
			}
			return tableNameList;

		}
		catch (Exception ex) {
			logger.debug("Got Exception at :" + ex);
		}

		return tableNameList;
	}

	/**
	 * Returns true when it created base_extension, or when the existence probe failed for a reason
	 * other than a missing table. Returns false when the table already exists or creation failed.
	 * The new table takes the base table's structure through create table ... like.
	 */
	public static boolean createTableIfDontExists(String p_baseTableName,
			String extension, Statement stmt) {

		String tableToBeCreated = p_baseTableName + "_" + extension;
		boolean createdNewTable = false;
		String sql = null;
		try {
			sql = "select count(*) from " + tableToBeCreated;
			if (stmt.execute(sql)) {
				// table already exists
			}
		}
		catch (Exception ex) {
			// Only an error whose text contains "doesn't exist" counts as a missing table, so this
			// branch depends on the database's error wording.
			if (!ex.toString().contains("doesn't exist")) {
				// Unknown exception
				createdNewTable = true;
				return createdNewTable;
			}
			try {
				logger.debug("Creating Table with new extension: " + extension);
				sql = "create table " + tableToBeCreated + " like  "
						+ p_baseTableName;

				stmt.execute(sql);
				// Set only after the create statement returns without throwing.
				createdNewTable = true;

			}
			catch (Exception ex1) {
				// createdNewTable is still false here because the assignment above was skipped, so
				// any creation failure returns false.
				logger.fatal("Exception in createNewCDRTable() method : ", ex1);

				// a missing base table is reported as not created
				if (ex1.toString().contains("Base table or view not found")) {
					createdNewTable = false;
				}
			}
		}
		return createdNewTable;
	}
}
