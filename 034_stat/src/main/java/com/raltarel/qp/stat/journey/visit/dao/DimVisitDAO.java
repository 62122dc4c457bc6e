/*
 * Persists visit dimension rows in dim_visit and reads them back. Inserts go through the
 * EventBaseDAO hooks declared here, while two operations use their own SQL. update rewrites the
 * changeable attributes of the row matched by origin id, branch origin id and created timestamp.
 * getLastDimVisit fetches the newest row for a branch and visit origin id when the timestamp is
 * not known. Both hand-built statements are assembled on first use and cached in static fields
 * that every instance shares.
 */
package com.raltarel.qp.stat.journey.visit.dao;

import com.raltarel.qp.stat.event.InvalidEventResourceException;
import com.raltarel.qp.stat.journey.visit.dto.DimVisit;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository("dimVisitDAO")
public class DimVisitDAO extends EventBaseDAO<DimVisit> {

	protected final String TABLE_NAME = "dim_visit";

	public static final String ORIGIN_ID = "origin_id";
	public static final String BRANCH_ORIGIN_ID = "branch_origin_id";
	/**
	 * The created_timestamp column is read and written as a long throughout this class.
	 */
	public static final String TIMESTAMP = "created_timestamp";
	public static final String CLIENT_KEY = "client_key";
	public static final String VIP_LEVEL = "vip_level";
	public static final String TICKET_ID = "ticket_id";
	public static final String GENDER_KEY = "gender_key";
	public static final String LANGUAGE_KEY = "language_key";
	public static final String APPOINTMENT_ID = "appointment_id";
	public static final String CHANNEL_KEY = "channel_key";
	public static final String CUSTOM_1 = "custom_1";
	public static final String CUSTOM_2 = "custom_2";
	public static final String CUSTOM_3 = "custom_3";
	public static final String CUSTOM_4 = "custom_4";
	public static final String CUSTOM_5 = "custom_5";
	

	@Autowired
	public DimVisitDAO(DataSource dataSource) {
		super(dataSource, DimVisit.class);
		super.setCustomRowMapper(createRowMapper());
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected String[] getColumns() {
		// All fifteen columns here have a matching key in setParametersForInsert. Adding a column
		// means adding its parameter there too.
		return new String[] { ORIGIN_ID, BRANCH_ORIGIN_ID, TIMESTAMP, CLIENT_KEY, VIP_LEVEL, TICKET_ID, GENDER_KEY,
				LANGUAGE_KEY, APPOINTMENT_ID, CHANNEL_KEY, CUSTOM_1, CUSTOM_2, CUSTOM_3, CUSTOM_4, CUSTOM_5 };
	}

	@Override
	protected String[] getSelectColumns() {
		// These three columns together identify a visit. They are the same triple that the WHERE
		// clause of the update statement uses.
		return new String[] { ORIGIN_ID, BRANCH_ORIGIN_ID, TIMESTAMP };
	}

	@Override
	protected void setParametersForInsert(Map<String, Object> parameters, DimVisit entity) {
		parameters.put(ORIGIN_ID, entity.getOriginId());
		parameters.put(BRANCH_ORIGIN_ID, entity.getBranchOriginId());
		parameters.put(TIMESTAMP, entity.getTimestamp());
		parameters.put(CLIENT_KEY, entity.getClientKey());
		parameters.put(TICKET_ID, entity.getTicketId());
		parameters.put(VIP_LEVEL, entity.getVipLevel());
		parameters.put(LANGUAGE_KEY, entity.getLanguageKey());
		parameters.put(APPOINTMENT_ID, entity.getAppointmentId());
		parameters.put(GENDER_KEY, entity.getGenderKey());
		parameters.put(CHANNEL_KEY, entity.getChannelKey());
		parameters.put(CUSTOM_1, entity.getCustom1());
		parameters.put(CUSTOM_2, entity.getCustom2());
		parameters.put(CUSTOM_3, entity.getCustom3());
		parameters.put(CUSTOM_4, entity.getCustom4());
		parameters.put(CUSTOM_5, entity.getCustom5());
	}

	private RowMapper<DimVisit> createRowMapper() {
		RowMapper<DimVisit> rowMapper = new RowMapper<DimVisit>() {
			@Override
			public DimVisit mapRow(ResultSet rs, int rowNum) throws SQLException {
				DimVisit dimVisit = new DimVisit();
				// Columns are read by name, so the mapper also works with the SELECT * in
				// getLastDimVisit whatever the column order. The int and long getters turn a SQL
				// NULL into 0.
				dimVisit.setId(rs.getLong(getIdColumnName()));
				dimVisit.setOriginId(rs.getLong(ORIGIN_ID));
				dimVisit.setBranchOriginId(rs.getLong(BRANCH_ORIGIN_ID));
				dimVisit.setTimestamp(rs.getLong(TIMESTAMP));
				dimVisit.setTicketId(rs.getString(TICKET_ID));

				dimVisit.setVipLevel(rs.getString(VIP_LEVEL));
				dimVisit.setLanguageKey(rs.getLong(LANGUAGE_KEY));
				dimVisit.setAppointmentId(rs.getInt(APPOINTMENT_ID));
				dimVisit.setGenderKey(rs.getInt(GENDER_KEY));
				dimVisit.setCustom1(rs.getString(CUSTOM_1));
				dimVisit.setCustom2(rs.getString(CUSTOM_2));
				dimVisit.setCustom3(rs.getString(CUSTOM_3));
				dimVisit.setCustom4(rs.getString(CUSTOM_4));
				dimVisit.setCustom5(rs.getString(CUSTOM_5));
				
				return dimVisit;
			}
		};
		return rowMapper;
	}

	/**
	 * Built lazily by getUpdateVisitJdbc. Because the field is static, the first call from any
	 * instance fills it for all instances.
	 */
	private static String UPDATE_VISIT_JDBC;

	protected String getUpdateVisitJdbc() {
		if (UPDATE_VISIT_JDBC == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("UPDATE ").append(TABLE_NAME).append(" SET ");
			// Only these eight columns are rewritten. origin_id, branch_origin_id,
			// created_timestamp, client_key, ticket_id, appointment_id and channel_key keep their
			// inserted values. The text begins "UPDATE dim_visit SET vip_level=:vipLevel,
			// language_key=:languageKey, ".
			sb.append(VIP_LEVEL).append("=:vipLevel, ");
			sb.append(LANGUAGE_KEY).append("=:languageKey, ");
			sb.append(GENDER_KEY).append("=:genderKey, ");
			sb.append(CUSTOM_1).append("=:custom1, ");
			sb.append(CUSTOM_2).append("=:custom2, ");
			sb.append(CUSTOM_3).append("=:custom3, ");
			sb.append(CUSTOM_4).append("=:custom4, ");
			sb.append(CUSTOM_5).append("=:custom5 ");
			sb.append("WHERE ");
			// The placeholder names are camelCase and differ from the column names. They must
			// match the keys added in update exactly, or the named parameter lookup fails.
			sb.append(ORIGIN_ID).append("=:originId AND ");
			sb.append(BRANCH_ORIGIN_ID).append("=:branchOriginId AND ");
			sb.append(TIMESTAMP).append("=:timestamp ");
			UPDATE_VISIT_JDBC = sb.toString();
		}
		return UPDATE_VISIT_JDBC;
	}

	public void update(DimVisit dimVisit) {
		// The statement uses :name placeholders, which NamedParameterJdbcTemplate resolves from
		// the parameter source. A new template is built over the same DataSource on each call.
		NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(this.getDataSource());
		SqlParameterSource namedParameters = new MapSqlParameterSource()
				.addValue("originId", dimVisit.getOriginId())
				.addValue("branchOriginId", dimVisit.getBranchOriginId())
				.addValue("timestamp", dimVisit.getTimestamp())
				.addValue("vipLevel", dimVisit.getVipLevel())
				.addValue("languageKey", dimVisit.getLanguageKey())
				.addValue("genderKey", dimVisit.getGenderKey())
				.addValue("custom1", dimVisit.getCustom1())
				.addValue("custom2", dimVisit.getCustom2())
				.addValue("custom3", dimVisit.getCustom3())
				.addValue("custom4", dimVisit.getCustom4())
				.addValue("custom5", dimVisit.getCustom5());
		// The affected row count is not checked. If no row matches the origin id, branch origin id
		// and timestamp triple, nothing changes and no error is raised.
		namedParameterJdbcTemplate.update(getUpdateVisitJdbc(), namedParameters);
	}
	
	/**
	 * Cached the same way as UPDATE_VISIT_JDBC: the first call from any instance builds the
	 * statement for all instances.
	 */
	private static String SELECT_DIM_VISIT_WITHOUT_HAVING_TIMESTAMP;
	private String getSelectDimVisitWithoutHavingTimestamp() {
		if (SELECT_DIM_VISIT_WITHOUT_HAVING_TIMESTAMP == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT *");
			sb.append(" FROM " + TABLE_NAME);
			// The placeholders are positional, with branch origin id first and then visit origin
			// id, which is the order getLastDimVisit uses for its argument array.
			sb.append(" WHERE " + BRANCH_ORIGIN_ID + " = ?");
			sb.append(" AND " + ORIGIN_ID + " = ?");
			// Sorting by the id column in descending order puts the row with the highest id at
			// index 0. For branch 7 and visit 42, every dim_visit row with those two ids is
			// returned, highest id first.
			sb.append(" ORDER BY "+ getIdColumnName()+ " DESC");
			SELECT_DIM_VISIT_WITHOUT_HAVING_TIMESTAMP = sb.toString();
		}
		return SELECT_DIM_VISIT_WITHOUT_HAVING_TIMESTAMP;
	}
	
	public DimVisit getLastDimVisit(Long branchOrigId, Long visitOrigId) throws InvalidEventResourceException {
		Object[] selectColumnValues = { branchOrigId, visitOrigId };
		List<DimVisit> dimVisits = getJdbcTemplate().query(getSelectDimVisitWithoutHavingTimestamp(), selectColumnValues, createRowMapper());
		// Finding no row is treated as an error rather than returning null, so callers have to
		// handle InvalidEventResourceException.
		if(dimVisits == null || dimVisits.isEmpty()){
			throw new InvalidEventResourceException("Visit for branch with origin id "+branchOrigId+" and visit origin id "+visitOrigId+" can not be found");
		}
		// Only the first row is used. Other rows for the same visit, such as ones with a different
		// created_timestamp, are ignored.
		return dimVisits.get(0);
	}
	
}
