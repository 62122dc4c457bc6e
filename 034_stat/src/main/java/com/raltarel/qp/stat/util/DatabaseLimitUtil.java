/*
 * Builds SQL fragments that cap row counts for each supported database, keyed by vendor name plus
 * "_limit". The vendor is found once from the injected DataSource's metadata and cached.
 * getLimitStatements starts from the no-limit defaults and replaces only the detected vendor's
 * entry with a real limit, so a query template can take its own fragment through
 * getVendorSpecificLimit. Public methods that read or fill the cached fields are synchronized on
 * the instance.
 */
package com.raltarel.qp.stat.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DatabaseLimitUtil {

	private Logger log = LoggerFactory.getLogger(DatabaseLimitUtil.class);

	public static final String ORACLE = "oracle";
	public static final String MSSQL = "mssql";
	public static final String POSTGRES = "postgres";
	public static final String H2 = "h2";
	public static final String VENDOR_LIMIT_SUFFIX = "_limit";
	public static final String ORACLE_KEY = ORACLE + VENDOR_LIMIT_SUFFIX;
	public static final String MSSQL_KEY = MSSQL + VENDOR_LIMIT_SUFFIX;
	public static final String POSTGRES_KEY = POSTGRES + VENDOR_LIMIT_SUFFIX;
	public static final String H2_KEY = H2 + VENDOR_LIMIT_SUFFIX;
	/**
	 * Oracle fragments are predicates: the no-limit form is the always-true condition and the
	 * limited form compares ROWNUM. For the other vendors the no-limit form is an empty string.
	 */
	public static final String ORACLE_EMPTY_LIMIT_QUERY = "1 = 1";
	public static final String MSSQL_EMPTY_LIMIT_QUERY = "";
	public static final String POSTGRES_EMPTY_LIMIT_QUERY = "";
	public static final String H2_EMPTY_LIMIT_QUERY = "";
	/**
	 * Each base string ends in a space or an operator, so the number can be appended directly: 50
	 * gives "ROWNUM <= 50", "TOP 50" or "LIMIT 50".
	 */
	public static final String ORACLE_BASE_LIMIT_QUERY = "ROWNUM <= ";
	public static final String MSSQL_BASE_LIMIT_QUERY = "TOP ";
    private static final String POSTGRES_BASE_LIMIT_QUERY = "LIMIT ";
    private static final String H2_BASE_LIMIT_QUERY = "LIMIT ";
	public static final String OUTER_TABLE_ALIAS = "dummy";

	private String dbVendor;

	@Autowired
	private DataSource dataSource;
	private Map<String, String> defaultLimitMap;

	/**
	 * Method that will get a map containing all limiting statements for the
	 * possible limits.
	 * 
	 * The key in the map will follow the pattern dbVendorName +
	 * VENDOR_LIMIT_SUFFIX
	 * 
	 * @param limit
	 *            The limit to use in the query.
	 * @return Map with string keys containing the sql limit statement for a
	 *         potential database.
	 */
	public synchronized Map<String, String> getLimitStatements(int limit) {
		// Example: with PostgreSQL detected and limit 100, the result has "LIMIT 100" under
		// postgres_limit and the defaults elsewhere, such as "1 = 1" under oracle_limit. A new map
		// is built on each call, so the cached defaults stay unchanged.
		String vendor = getStatDatabaseVendor();
		Map<String, String> limitMap = new HashMap<String, String>();
		// Put default values in limit map first
		limitMap.putAll(getDefaultLimitMap());
		// Overwrite default value (empty string) with specific limit (if found
		// for database vendor)
		addVendorSpecificLimitToMap(limitMap, vendor, limit);
		return limitMap;
	}

	public Map<String, String> getNoLimitStatements() {
		Map<String, String> noLimitMap = new HashMap<String, String>();
		noLimitMap.put(ORACLE_KEY, ORACLE_EMPTY_LIMIT_QUERY);
		noLimitMap.put(MSSQL_KEY, MSSQL_EMPTY_LIMIT_QUERY);
		noLimitMap.put(POSTGRES_KEY, POSTGRES_EMPTY_LIMIT_QUERY);
		noLimitMap.put(H2_KEY, H2_EMPTY_LIMIT_QUERY);
		return noLimitMap;
	}

	private void addVendorSpecificLimitToMap(Map<String, String> limitMap,
			String vendor, int limit) {
		// An unknown or null vendor matches no branch, and the map keeps only its defaults.
		if (ORACLE.equals(vendor)) {
			limitMap.put(ORACLE_KEY, compileVendorSpecificLimit(vendor, limit));
		} else if (MSSQL.equals(vendor)) {
			limitMap.put(MSSQL_KEY, compileVendorSpecificLimit(vendor, limit));
		} else if (POSTGRES.equals(vendor)) {
			limitMap.put(POSTGRES_KEY,
					compileVendorSpecificLimit(vendor, limit));
        } else if (H2.equals(vendor)) {
            limitMap.put(H2_KEY, compileVendorSpecificLimit(vendor, limit));
        }
	}

	public String compileVendorSpecificLimit(String vendor, int limit) {
		if (ORACLE.equals(vendor)) {
			return ORACLE_BASE_LIMIT_QUERY + limit;
		} else if (MSSQL.equals(vendor)) {
			return MSSQL_BASE_LIMIT_QUERY + limit;
		} else if (POSTGRES.equals(vendor)) {
			return POSTGRES_BASE_LIMIT_QUERY + limit;
		} else if (H2.equals(vendor)) {
            return H2_BASE_LIMIT_QUERY + limit;
        }
		return "";
	}

	public synchronized String getStatDatabaseVendor() {
		// Detection runs only while dbVendor is null. If the product name is not recognised or the
		// metadata call throws, it stays null, and the next call opens a connection and tries
		// again.
		if (dbVendor == null) {
			// try-with-resources closes the borrowed connection whether or not the metadata read
			// succeeds.
			try (Connection connection = dataSource.getConnection()) {
				DatabaseMetaData metaData = connection.getMetaData();
				String productName = metaData.getDatabaseProductName()
						.toLowerCase();
				// Matching is by substring of the lower-cased product name, checked in this order;
				// the first match wins.
				if (productName.toLowerCase().contains("oracle")) {
					dbVendor = ORACLE;
				} else if (productName.toLowerCase().contains("microsoft")) {
					dbVendor = MSSQL;
				} else if (productName.toLowerCase().contains("postgres")) {
					dbVendor = POSTGRES;
                } else if (productName.toLowerCase().contains(H2)) {
                    dbVendor = H2;
				} else {
					log.error(
							"Unable to locate database vendor properly for stat server. Database property unknown {}",
							productName);
				}
				if (dbVendor != null) {
					log.debug("Located stat database vendor as {}", dbVendor);
				}
			} catch (Exception e) {
				// The full stack trace is logged only when debug is on; otherwise only the message
				// is logged as a warning.
				if (log.isDebugEnabled()) {
					log.debug(
							"Unable to get database metadata to figure out database vendor.",
							e);
				} else {
					log.warn(
							"Unable to get database metadata to figure out database vendor. Exception: {}",
							e.getMessage());
				}
			}
		}
		return dbVendor;
	}

	public synchronized Map<String, String> getDefaultLimitMap() {
		if (defaultLimitMap == null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(ORACLE_KEY, ORACLE_EMPTY_LIMIT_QUERY);
			map.put(MSSQL_KEY, MSSQL_EMPTY_LIMIT_QUERY);
			map.put(POSTGRES_KEY, POSTGRES_EMPTY_LIMIT_QUERY);
            map.put(H2, H2_EMPTY_LIMIT_QUERY);
			defaultLimitMap = map;
		}
		return defaultLimitMap;
	}

	/**
	 * Looks up the fragment stored under the vendor plus "_limit", so "oracle" reads the
	 * oracle_limit entry; a key not in the map gives null.
	 */
	public synchronized String getVendorSpecificLimit(String vendor,
			Map<String, String> limitStatementMap) {
		return limitStatementMap.get(vendor + VENDOR_LIMIT_SUFFIX);
	}

	public boolean isOracle() {
		return ORACLE.equals(getStatDatabaseVendor());
	}
}
