/*
 * Maps a statistics service point session to stat_service_point_sessions, with a generated id as
 * its only column.
 */
package com.raltarel.qp.jiql.core.domain.stat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * A service point session as kept for statistics; only its id is used.
 */
@Entity
@Table(name = "stat_service_point_sessions")
public class StatServicePointSessionJpa implements StatServicePointSession {

	private Integer id;

	/**
	 * The annotations on this getter give property access. Ids come from the
	 * stat_service_point_sessions row of id_gen, one per insert.
	 */
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "jiql_seq_table")
	@TableGenerator(name = "jiql_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "stat_service_point_sessions", allocationSize = 1)
	@Column(name = "id")
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
