package com.raltarel.qp.stat.monitoring.unitevent.dao;

import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDevice;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

/**
 * Data access object for device miners. This class is used to set, get and update devices.
 * 
 */
@Repository
public class DimDeviceDAO extends EventBaseDAO<DimDevice> {

    private static final Logger log = LoggerFactory.getLogger(DimDeviceDAO.class);

    /** Used for keeping the reused query */
    private static String UPDATE_DEVICE_JDBC;

    /**
     * A null end_date marks a device row as not retired. Both list queries and update act only on
     * such rows.
     */
    public static final String TABLE_NAME = "dim_device";

    public static final String ORIGIN_ID = "origin_id";

    public static final String LOGIC_ID = "logic_id";

    public static final String NAME = "name";

    public static final String DEVICE_TYPE_KEY = "device_type_key";

    public static final String IP = "ip";

    public static final String UNIT_KEY = "unit_key";

    public static final String FIRMWARE_VERSION = "firmware_version";

    public static final String START_DATE = "start_date";

    /**
     * Constructs a DAO using a spring configuration
     * @param dataSource to the database
     */
    @Autowired
    public DimDeviceDAO(DataSource dataSource) {
        super(dataSource, DimDevice.class);
        // Installs the column-by-column mapper from createRowMapper. That mapper also reads the
        // generated id column, which is never inserted.
        super.setCustomRowMapper(createRowMapper());
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /** What columns should be inserted in the table, other than the automatic ID */
    @Override
    protected String[] getColumns() {
        // Each name here has a matching key in setParametersForInsert, so a column added here
        // needs its parameter there too.
        return new String[] { ORIGIN_ID, LOGIC_ID, NAME, IP, DEVICE_TYPE_KEY, UNIT_KEY, FIRMWARE_VERSION, START_DATE, "end_date" };
    }

    /** What should be in the select to enable duplicate filtering */
    @Override
    protected String[] getSelectColumns() {
        return new String[] { ORIGIN_ID, "end_date" };
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, DimDevice dimDevice) {
        parameters.put(ORIGIN_ID, dimDevice.getOriginId());
        parameters.put(LOGIC_ID, dimDevice.getLogicId());
        parameters.put(NAME, dimDevice.getName());
        parameters.put(IP, dimDevice.getIp());
        parameters.put(DEVICE_TYPE_KEY, dimDevice.getDeviceTypeKey());
        parameters.put(UNIT_KEY, dimDevice.getUnitKey());
        parameters.put(FIRMWARE_VERSION, dimDevice.getFirmwareVersion());
        parameters.put(START_DATE, dimDevice.getStartDate());
        parameters.put("end_date", dimDevice.getEndDate());
    }

    /**
     * Creates a specific DimDevice row maper
     * @return a row mapper
     */
    private RowMapper<DimDevice> createRowMapper() {

        return new RowMapper<DimDevice>() {

            @Override
            public DimDevice mapRow(ResultSet rs, int row) throws SQLException {
                DimDevice device = new DimDevice();
                // getLong and getInt return 0 for SQL NULL, so a missing device_type_key, unit_key
                // or logic_id reads back as 0. A null end_date stays null.
                device.setId(rs.getLong(getIdColumnName()));
                device.setOriginId(rs.getLong(ORIGIN_ID));
                device.setLogicId(rs.getInt(LOGIC_ID));
                device.setName(rs.getString(NAME));
                device.setIp(rs.getString(IP));
                device.setDeviceTypeKey(rs.getLong(DEVICE_TYPE_KEY));
                device.setUnitKey(rs.getLong(UNIT_KEY));
                device.setFirmwareVersion(rs.getString(FIRMWARE_VERSION));
                device.setStartDate(rs.getTimestamp(START_DATE));
                device.setEndDate(rs.getTimestamp("end_date"));
                return device;
            }
        };
    }

    /**
     * Get device by origin id.
     * @param originId
     * @return dimDevice
     */
    public DimDevice getByOriginId(Long originId) {
        // The origin id is the only element of the key array.
        return loadById(new Object[] { originId });
    }

    /**
     * Get not retired devices
     * @return all non retired devices
     */
    public List<DimDevice> getAllNonRetiredDevices() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ").append(getTableName()).append(" WHERE ");
        sb.append("end_date").append(" IS NULL");
        // The query has no placeholders, so the argument array is empty. With no open rows the
        // result is an empty list.
        return getJdbcTemplate().query(sb.toString(), new Object[] {}, getRowMapper());
    }

    /**
     * Get devices that belongs to specific unit key
     * @param unitKey
     * @return list of devices
     */
    public List<DimDevice> getDevicesOnUnit(Long unitKey) {
        StringBuilder sb = new StringBuilder();
        // Builds "SELECT * FROM dim_device WHERE unit_key = ? AND end_date IS NULL". A null
        // unitKey matches no row and gives an empty list.
        sb.append("SELECT * FROM ").append(getTableName()).append(" WHERE ");
        sb.append(UNIT_KEY).append(" = ? AND ");
        sb.append("end_date").append(" IS NULL");
        return getJdbcTemplate().query(sb.toString(), new Object[] { unitKey }, getRowMapper());
    }

    /**
     * Build the update statement for the non-retired device with a given origin id
     * @return the jdbc update
     */
    protected String getUpdateDeviceStatusJdbc() {

        // The statement is built on first use and kept in a static field shared by all instances.
        // All its parts are constants, so every build yields the same text: "UPDATE dim_device SET
        // logic_id=:logicId, name=:name, device_type_key=:deviceTypeKey, unit_key=:unitKey,
        // ip=:ip, firmware_version=:firmwareVersion WHERE origin_id=:originId AND end_date IS
        // NULL".
        if (UPDATE_DEVICE_JDBC == null) {
            // Build the SQL
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE ").append(TABLE_NAME).append(" SET ");

            sb.append(LOGIC_ID).append("=:logicId, ");
            sb.append(NAME).append("=:name, ");
            sb.append(DEVICE_TYPE_KEY).append("=:deviceTypeKey, ");
            sb.append(UNIT_KEY).append("=:unitKey, ");
            sb.append(IP).append("=:ip, ");
            // There is no comma after the last assignment because WHERE follows. This statement
            // never changes start_date or end_date.
            sb.append(FIRMWARE_VERSION).append("=:firmwareVersion ");

            sb.append("WHERE ");
            sb.append(ORIGIN_ID).append("=:originId ");
            // Only the open row for the origin id is changed. Retired rows with the same origin_id
            // keep their values. If there is no open row, nothing changes and the ignored row
            // count is 0.
            sb.append("AND end_date IS NULL");

            UPDATE_DEVICE_JDBC = sb.toString();
        }

        return UPDATE_DEVICE_JDBC;
    }

    /**
     * Update the device object
     * @param device that will be a updeted
     */
    public void update(DimDevice device) {

        @SuppressWarnings("deprecation")
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());

        // Every :name placeholder in getUpdateDeviceStatusJdbc needs a value here under exactly
        // the same key. A placeholder with no value makes the update fail.
        SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("originId", device.getOriginId())
                .addValue("logicId", device.getLogicId()).addValue("name", device.getName()).addValue("ip", device.getIp())
                .addValue("deviceTypeKey", device.getDeviceTypeKey()).addValue("unitKey", device.getUnitKey())
                .addValue("firmwareVersion", device.getFirmwareVersion());

        namedParameterJdbcTemplate.update(getUpdateDeviceStatusJdbc(), namedParameters);
    }
}
