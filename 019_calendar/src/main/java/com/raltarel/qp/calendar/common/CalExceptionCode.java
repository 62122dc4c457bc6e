/*
 * Enumerates error kinds, each pairing a numeric code and a message text with an HTTP status.
 * CalException stores one of these constants, can take its message text as the exception message,
 * and exposes its numeric code.
 */
package com.raltarel.qp.calendar.common;

public enum CalExceptionCode
{
		E100(100, "CREATE_ERROR"),

		E110(110, "UPDATE_ERROR"),

		/**
		 * Unlike most entries, this message is a readable sentence, which CalException's
		 * single-argument constructor uses verbatim as the exception message.
		 */
		E120(120, "Could not delete entity, it is referenced by other entities.", 500),

		E130(130, "READ_ERROR", 404),

		E140(140, "NOT_FOUND", 404),

		E141(141, "NOT_FOUND_QP_ID", 404),

		E142(142, "NOT_FOUND_PUBLIC_ID", 404),

		E150(150, "NO_SUCH_FIELD", 500),

		E160(160, "INVALID_SEARCH_ARGUMENT", 400),

		E161(161, "INVALID_ARGUMENT", 400),

		E162(162, "NO_MATCHING_APPOINTMENT_PROFILE"),

		E170(170, "SERIALIZATION_ERROR", 500),

		E171(171, "DESERIALIZATION_ERROR", 500),

		E410(410, "BRANCH_NOT_FOUND", 400),

		E420(420, "SERVICE_NOT_FOUND", 400),

		E430(430, "INVALID_DATE_SELECTION", 400),

		E440(440, "INVALID_TIME_SELECTION", 400),

		E450(450, "COULD_NOT_IDENTIFY_CUSTOMER", 404),

		E451(451, "MULTIPLE_CUSTOMERS_FOUND"),

		E452(452, "CUSTOMER_DUPLICATE_FOUND", 400),

		E460(460, "INVALID_APPOINTMENT_STATUS"),

		E470(470, "ACCESS_NOT_ALLOWED_ON_BRANCH"),

		E510(510, "INVALID_TIME_FORMAT"),

		E520(520, "SYNC_ERROR"),

		E530(530, "MISSING_FIELD", 400),

		E532(532, "CUSTOMER_MAPPING_CONFIGURATION_ERROR"),

		E540(540, "REQUIRED_OBJECT_NOT_FOUND"),

		E541(541, "MULTIPLE_OBJECTS_FOUND"),

		E600(600, "REST_CALL_FAILED"),

		E610(610, "ORCHESTRA_UNAVAILABLE"),

		E710(701, "DELETE_FAILED_APPOINTMENT_STATE_ARRIVED", 400),

		E702(702, "DELETE_FAILED_APPOINTMENT_STATE_CALLED", 400),

		E703(703, "DELETE_FAILED_APPOINTMENT_STATE_UNKNOWN", 400);

	int code;

	String message;

	/**
	 * Field initializers run before the constructor body, so constants built with the two-argument
	 * constructor keep 500 and the three-argument constructor overwrites it; for example E100
	 * reports 500 while E130 reports 404.
	 */
	int httpStatusCode = 500; // by default we have internal server error

	CalExceptionCode(int code, String msg)
	{
		this.code = code;
		this.message = msg;
	}

	/**
	 * The third argument is the HTTP status stored for the constant, such as 400 for bad input or
	 * 404 for lookups that found nothing.
	 */
	CalExceptionCode(int code, String msg, int httpCode)
	{
		this.code = code;
		this.message = msg;
		this.httpStatusCode = httpCode;
	}

	public int getCode()
	{
		return this.code;
	}

	public String getMessage()
	{
		return this.message;
	}

	public int getHttpStatusCode()
	{
		return httpStatusCode;
	}


}
