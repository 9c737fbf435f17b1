/*
 * Caches signup settings rows from vbSignupInfo in memory and picks the settings that apply to a
 * phone number. A lazily created singleton loads the blocked country prefixes once at construction
 * and registers itself with RepositoryManager. reload updates two indexes, one by row id and one
 * by operator code then country code, and getSignUpInfoDTO reads the operator index. Both methods
 * are synchronized on the instance, so a lookup never sees the maps half updated by a reload.
 */
package signup;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import elrovex.PinGenerator;

import repository.Repository;
import repository.RepositoryManager;

public class SignupInfoRepository implements Repository {
	/**
	 * Shared singleton, created on the first getInstance call and never replaced afterwards.
	 */
	private static SignupInfoRepository instance = null;
	/**
	 * Outer key is the operator code, "-1" when the referenceCode column is null or blank; inner
	 * key is the row's country code, matched against number prefixes.
	 */
	private HashMap<String,HashMap<String,SignupInfoDTO>> signupInfoMapByOperatorCode = null;
	/**
	 * Keyed by suiId. An entry stays here even when a failed rate plan check drops it from the
	 * operator map, so later updates and deletion rows still find it.
	 */
	private HashMap<Long,SignupInfoDTO> singupInfByID = null;
	private static String tableName = "vbSignupInfo";
	/**
	 * Starts at -1, so the first incremental reload matches every row with a modification time
	 * above -1.
	 */
	public static long lastReadTime = -1L;
	/**
	 * 5 * 60 * 1000 = 300000 milliseconds, five minutes.
	 */
	public static long configReloadInterval = 5 * 60 * 1000L;

	static Logger logger = Logger
			.getLogger(SignupInfoRepository.class);
	/**
	 * Used as a set: each code maps to itself, and only the keys are read.
	 */
	HashMap<String, String> blockedCountryMap = null;
	PinGenerator pingenerator = null;

	/**
	 * Checks instance outside the lock, then createInstance checks again inside its static
	 * synchronized body, so racing threads construct at most one repository.
	 */
	public static SignupInfoRepository getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	private static synchronized void createInstance() {
		if (instance == null) {
			instance = new SignupInfoRepository();
		}
	}

	private  SignupInfoRepository() {
		this.signupInfoMapByOperatorCode = new HashMap<String,HashMap<String,SignupInfoDTO>>();
		this.singupInfByID = new HashMap<Long, SignupInfoDTO>();
		this.blockedCountryMap = new HashMap<String, String>();
		pingenerator = PinGenerator.getInstance();
		readBlockedCountryList();
		RepositoryManager.getInstance().addRepository(this);
	}

	/**
	 * Runs once, from the constructor; on an error it logs and keeps any rows read before the
	 * failure, so lookups continue with a partial or empty block list.
	 */
	private void readBlockedCountryList() {
		Connection conn = null;
		Statement stmt = null;
		ResultSet resultSet = null;

		try {
			conn = DatabaseManager.getInstance().getConnection();
			String sql = "select countryCode from vbIMBlockedCountry";
			logger.debug("sql: " + sql);
			stmt = conn.createStatement();
			resultSet = stmt.executeQuery(sql);

			while (resultSet.next()) {
				String country = resultSet.getString(1);
				blockedCountryMap.put(country, country);
			}

			resultSet.close();
			resultSet = null;

		} catch (Exception ee) {
			logger.fatal("Error while loading block country list : ", ee);

		} finally {
			// Closing the statement also closes a result set still open because an exception
			// skipped the explicit close.
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}

			try {
				if (conn != null)
					DatabaseManager.getInstance().freeConnection(conn);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public synchronized void reload(boolean reloadAll) 
	{
		// The time is taken before querying and stored only after all rows are processed, so a
		// failed reload leaves lastReadTime unchanged and the next call reads the same window
		// again.
		long currentTime = System.currentTimeMillis();
		Connection connection = null;
		Statement stmt = null;
		try 
		{

			connection = DatabaseManager.getInstance().getConnection();

			stmt = connection.createStatement();
			String sql = "select suiId,countryCode,pinBatchID,ratePlanID,balance,parentAccountID,topupRatePlanID,currencyID,languageID,packageID,enableVideo,enableRecording,moneyTransferRatePlan,enableFileTransfer,enableIM,welcomeMessage,referenceCode,callLimit"+
					" from vbSignupInfo";
			if(!reloadAll)
			{
				sql+=" where suiLastModificationTime >"+lastReadTime;
			}
			else
			{
				sql+=" where suiId>0";
			}
			
			ResultSet rs = stmt.executeQuery(sql);
			while(rs.next())
			{
				long suid = rs.getLong(1);
				
				// A negative id marks a deleted row: -7 removes the cached DTO with id 7 from both
				// indexes, and is ignored if that id was never cached.
				boolean isDeleted = (suid<0);
				SignupInfoDTO dto = null;
				
				if(isDeleted)
				{
					dto = singupInfByID.get(-suid);
					if(dto!=null)
					{
						singupInfByID.remove(-suid);
						HashMap<String,SignupInfoDTO> dtoMapByCountry = signupInfoMapByOperatorCode.get(dto.operatorcode);
						if(dtoMapByCountry!=null)
						{
							dtoMapByCountry.remove(dto.countryCode);
							// An operator with no country entries left is dropped, so a lookup for
							// that operator falls back to "-1".
							if(dtoMapByCountry.size()==0)
							{
								signupInfoMapByOperatorCode.remove(dto.operatorcode);
							}
						}
					}
					continue;
				}
				
				String countryCode = rs.getString(2);
				String operatorcode = rs.getString(17);
				// Rows without a usable referenceCode join the default operator group "-1", which
				// lookups use when the requested operator has no entries.
				if(operatorcode==null || operatorcode.trim().length()==0)
				{
					operatorcode = "-1";
				}
				
				dto = singupInfByID.get(suid);
				
				if(dto!=null)
				{
					// in case of update ,just change the info to the new one
					 HashMap<String, SignupInfoDTO> dtoMapByCountry = signupInfoMapByOperatorCode
							.get(dto.operatorcode);
					if (dtoMapByCountry != null) {
						// When the operator changed, the DTO leaves the old operator's map, and
						// the new operator's map is created if it is missing; the DTO is put into
						// the new map only by the verification step below.
						if (!dto.operatorcode.equals(operatorcode)) {
							// need to remove old info and then put in the new location
							dtoMapByCountry.remove(dto.countryCode);
							if (dtoMapByCountry.size() == 0) {
								signupInfoMapByOperatorCode
										.remove(dto.operatorcode);
							}

							dtoMapByCountry = signupInfoMapByOperatorCode
									.get(operatorcode);
							if (dtoMapByCountry == null) {
								dtoMapByCountry = new HashMap<String, SignupInfoDTO>();
								signupInfoMapByOperatorCode.put(operatorcode, dtoMapByCountry);
							}

						} else if (!dto.countryCode.equals(countryCode)) {
							dtoMapByCountry.remove(dto.countryCode);
							dtoMapByCountry.put(countryCode, dto);
						}
					}

				}
				else
				{
					// A new DTO goes into both indexes before its fields are filled, with
					// countryCode still at the default "-1" until the copy below.
					dto = new SignupInfoDTO();
					singupInfByID.put(suid, dto);
					HashMap<String, SignupInfoDTO> dtoMapByCountry = signupInfoMapByOperatorCode
							.get(operatorcode);
					if (dtoMapByCountry == null) {
						dtoMapByCountry = new HashMap<String, SignupInfoDTO>();
						signupInfoMapByOperatorCode.put(operatorcode,	dtoMapByCountry);
					}
					dtoMapByCountry.put(countryCode, dto);
				}
				
				// Columns are read by position, so this order must match the select list; column
				// 17, referenceCode, has already been normalised into operatorcode.
				dto.countryCode = rs.getString(2);
				dto.pinBatchID = rs.getLong(3);
				dto.ratePlanID = rs.getLong(4);
				dto.balance = rs.getDouble(5);
				dto.parentAccountID = rs.getLong(6);
				dto.topUpRatePlanID = rs.getLong(7);
				dto.currencyID = rs.getInt(8);
				dto.lanaguageID = rs.getInt(9);
				dto.packageID = rs.getLong(10);
				dto.enableVideo = rs.getInt(11);
				dto.enableRecording = rs.getInt(12);
				dto.moneytrasnferRatePlanID = rs.getLong(13);
				dto.enableFileTransfer = rs.getInt(14);
				dto.enableIM = rs.getInt(15);
				dto.welcomeMessage = rs.getString(16);
				dto.operatorcode = operatorcode;
				dto.callLimit = rs.getInt(18);
				
				// Only DTOs that pass the PinGenerator check remain reachable through the operator
				// map; a failing DTO stays cached by id.
				if(pingenerator.verifyRatePlanAndPinBatchID(dto)){
					logger.debug("rate plan and batch id is verified for pin batch id:"+dto.pinBatchID);
					 HashMap<String, SignupInfoDTO> dtoMapByCountry = signupInfoMapByOperatorCode.get(operatorcode);
					 dtoMapByCountry.put(countryCode, dto);
				}
				else {
					HashMap<String, SignupInfoDTO> dtoMapByCountry = signupInfoMapByOperatorCode.get(operatorcode);
					// Removes the entry only if it is this same object, so another row that has
					// the same country code under this operator is not removed.
					if (dtoMapByCountry != null && dtoMapByCountry.get(countryCode) == dto) {
						dtoMapByCountry.remove(countryCode);
					}
				}
			}
			rs.close();
			lastReadTime = currentTime;

		} 
		catch (Exception ee) 
		{
			// Rows handled before the failure stay applied, and lastReadTime is not advanced.
			logger.fatal("Exception at getting signup info  ",ee);			 
		} 
		finally 
		{
			try 
			{
				if (stmt != null)
					stmt.close();
			} 
			catch (Exception ee) 
			{
			}

			try 
			{
				if (connection != null)
					DatabaseManager.getInstance().freeConnection(connection);
			} 
			catch (Exception ee) 
			{
			}
		}
	}
	
	/**
	 * Returns null when the number starts with a blocked code or no settings exist for the
	 * operator or the default "-1"; otherwise returns the entry for the longest country-code
	 * prefix of up to four digits, else the operator's "-1" entry.
	 */
	public synchronized SignupInfoDTO getSignUpInfoDTO(String phoneNumber,String operatorCode) 
	{
		
		// skip any leading non-digit characters
		String mobileNumber = phoneNumber;
		// Cuts the number at its first digit, so "+8801711" becomes "8801711"; if there is no
		// digit at all, the whole string is used unchanged.
		for(int i=0;i<phoneNumber.length();i++){
			char ch = phoneNumber.charAt(i);
			int number = (ch-'0');
			if(number>=0 && number<=9){
				mobileNumber = phoneNumber.substring(i);
				break;
			}
		}
		
		logger.debug("getting settings for phone number:" +mobileNumber);
		
		// Any matching blocked prefix rejects the number, so the order in which the set is walked
		// does not affect the result.
		for(String code: blockedCountryMap.keySet()){
			if(mobileNumber.startsWith(code)){
				logger.debug("Signup is blocked for this number:"+mobileNumber);
				return null;
			}
		}
		
		 HashMap<String, SignupInfoDTO> dtoMapbyCountryCode = signupInfoMapByOperatorCode.get(operatorCode);
		// An operator map that is missing or empty falls back to the "-1" group, unless "-1"
		// itself was requested.
		if((dtoMapbyCountryCode == null || dtoMapbyCountryCode.size()==0) && !operatorCode.equals("-1")){
			// if no signup info is there for specific operator code then we use the default one
			dtoMapbyCountryCode = signupInfoMapByOperatorCode.get("-1");
		}
		
		if(dtoMapbyCountryCode!=null && dtoMapbyCountryCode.size()>0){
			// For "8801711" the loop tries "8801", "880", "88" and "8"; for a number shorter than
			// four digits it starts at its full length, and for an empty string it tries nothing.
			int maxLength = 4;
			if(mobileNumber.length()<4){
				maxLength = mobileNumber.length();
			}
			
			for(int i= maxLength;i>0;i--){
				String code = mobileNumber.substring(0, i);
				SignupInfoDTO dto = dtoMapbyCountryCode.get(code);
				if(dto!=null){
					return dto;
				}
			}
			
			// The "-1" country key holds the operator's catch-all settings and may itself be
			// absent, which gives null.
			return dtoMapbyCountryCode.get("-1");
		}
		else{
			return null;
		}
	}
}
