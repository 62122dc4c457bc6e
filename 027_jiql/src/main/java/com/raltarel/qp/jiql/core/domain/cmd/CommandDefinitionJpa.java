/*
 * Maps a command definition row of cm_command_definitions, pairing a command name with its
 * CommandType. The annotations on the getters make JPA use property access, and the class is
 * Serializable so that instances can travel as plain values.
 */
package com.raltarel.qp.jiql.core.domain.cmd;

import com.raltarel.qp.api.command.CommandType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * A JQL command definition: a name within a type.
 */
@Entity
@Table(name = "cm_command_definitions")
public class CommandDefinitionJpa implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String command;
	private CommandType commandType;

	/**
	 * Ids come from the command_definitions row of id_gen, one per insert since allocationSize is
	 * 1.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "jiql_seq_table")
	@TableGenerator(name = "jiql_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "command_definitions", allocationSize = 1)
	@Column(name = "id")
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Column(name = "command")
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * Stored as the constant's name, so renaming a CommandType constant leaves old rows
	 * unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "command_type")
	public CommandType getCommandType() {
		return commandType;
	}

	public void setCommandType(CommandType commandType) {
		this.commandType = commandType;
	}
}
