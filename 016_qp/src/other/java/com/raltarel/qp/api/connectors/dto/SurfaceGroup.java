package com.raltarel.qp.api.connectors.dto;

/**
 * Kinds of surface application, one value per group.
 */
public enum SurfaceGroup {
	/** A touch surface application. */
	TOUCH,
	/** A media surface application. */
	MEDIA,
	/** A positional surface application. */
	POSITIONAL,
	/** A ticket surface application. */
	TICKET
}
