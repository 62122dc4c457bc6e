/*
 * Keeps stat messages that could not be stored, as JSON text in the failed_messages table, and
 * lets them be read back or removed by id. Both insert overloads serialize with
 * JSONUtil.JsonPojoToString and write the same column. getFailedMessage returns null rather than
 * throwing when the id is unknown.
 */
package com.raltarel.qp.stat;

import com.raltarel.qp.stat.json.v2.StatMessageV2;
import com.raltarel.qp.stat.util.JSONUtil;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Repository;

@Repository("failedMessagesDAO")
public class FailedMessagesDAO extends JdbcDaoSupport {

	private static final Logger log = LoggerFactory.getLogger(FailedMessagesDAO.class);
	private JSONUtil JSONUtil = new JSONUtil();

	@Autowired
	public FailedMessagesDAO(DataSource dataSource) {
		this.setDataSource(dataSource);
	}

	/**
	 * Overloads are chosen by static type: a reference declared as StatMessageV2 lands here,
	 * anything else in insert(Object), and both store the same JSON.
	 */
	public void insert(StatMessageV2 message) {
		int rows = this.getJdbcTemplate().update("INSERT INTO failed_messages(message) VALUES(?)",
				new Object[] { JSONUtil.JsonPojoToString(message, false) });
		log.debug("{} failed_messages rows added.", new Object[] { rows });
	}

	public void insert(Object message) {
		int rows = this.getJdbcTemplate().update("INSERT INTO failed_messages(message) VALUES(?)",
				new Object[] { JSONUtil.JsonPojoToString(message, false) });
		log.debug("{} failed_messages rows added.", new Object[] { rows });
	}

	public void delete(Integer messageId) {
		int rows = this.getJdbcTemplate().update("DELETE FROM failed_messages WHERE id= ?",
				new Object[] { messageId });
		log.debug("{} failed_messages deleted.", new Object[] { rows });
	}

	public String getFailedMessage(Integer id) {
		String msg = null;
		String sql = "SELECT message FROM failed_messages WHERE id = ?";
		try {
			// queryForObject with String.class reads the single message column. No row raises
			// EmptyResultDataAccessException, which is logged and leaves msg null.
			Object o = this.getJdbcTemplate().queryForObject(sql, new Object[] { id }, String.class);
			msg = (String) o;
		} catch (EmptyResultDataAccessException e) {
			log.error("No failed message found with id " + id);
		}
		return msg;
	}
}
