package com.raltarel.qp.jiql.core.domain.cmd;

/**
 * A type of handler
 */
public enum HandlerType {
	/**
	 * Used only in log output; CompiledScriptCache keys scripts by id, not by this type.
	 */
	EVENT, COMMAND
}
