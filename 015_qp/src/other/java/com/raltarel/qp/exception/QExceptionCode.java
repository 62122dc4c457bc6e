package com.raltarel.qp.exception;

/**
 * Error codes for QExceptions. Each constant holds a numeric error code and a message pattern where {0}, {1}, ...
 * are replaced by the exception arguments.
 * <p>
 * Error code grouping:
 * <ul>
 * <li>1000-1999 - General error codes</li>
 * <li>2000-2999 - Data layer / Persistence error codes</li>
 * <li>3000-3999 - Communication, REST, JMS and LDAP error codes</li>
 * <li>5000-5999 - Validation, XML, unit template, device controller and publishing error codes</li>
 * </ul>
 * <p>
 * Note! The leading error code E1000 is reserved for undefined errors.
 */
public enum QExceptionCode {
    /**
     * Leading error code: Undefined QException
     */
    E1000(1000, "Undefined error"),

    /**
     * Export failure
     */
    E1001(1001, "Export failure - An error occurred during export operation"),

    /**
     * Import failure
     */
    E1002(1002, "Import failure - An error occurred during import operation: {0}"),
    /**
     * Not implemented
     */
    E1010(1010, "Not implemented"),

    /**
     * Not found
     */
    E1020(1020, "Object {0} not found"),

    /**
     * Device not found
     */
    E1021(1021, "Device [{0}] not found"),

    /**
     * Could not find requested Unit
     */
    E1022(1022, "Unit not found"),

    /**
     * Could not find requested DeviceType
     */
    E1023(1023, "DeviceType {0} not found."),

    /**
     * Could not find requested Object of specified type
     */
    E1024(1024, "{0} of type {1} not found"),

    /**
     * Logic ID is not a number
     */
    E1025(1025, "Logic ID {0} is not a number"),

    /**
     * Unit not found for a given composite ID
     */
    E1030(1030, "Unit not found for composite id [{0}]"),

    /**
     * Unit id format error. Required format is <branchPrefix>:<unitId>:<deviceType>
     * [:<deviceLogicId>]. Found: {0}
     */
    E1031(1031,
            "Unit id format error. Required format is <branchPrefix>:<unitId>:<deviceType>[:<deviceLogicId>]. Found: {0}"),

    /**
     * Unit of name [{0}] already exists
     */
    E1032(1032, "Unit of name [{0}] already exists"),

    /**
     * Unit Type of name [{0}] already exists
     */
    E1033(1033, "Unit Type of name [{0}] already exists"),

    /**
     * Cannot remove Unit from Equipment Profile, the Unit is referenced by parameter [{0}] of another Unit.
     */
    E1034(1034, "Cannot remove Unit from Equipment Profile, the Unit is referenced by parameter [{0}] of another Unit."),

    /**
     * Unit id {0} without [:<sequential_id>] returned more than one Unit. When more than one Unit matches
     * <branch_prefix>:<device_name>, then the [:<sequential_id>] suffix must be used
     */
    E1035(
            1035,
            "Unit id {0} without [:<sequential_id>] returned more than one Unit. When more than one Unit matches <branch_prefix>:<device_name>, the [:<sequential_id>] suffix must be used"),
    /**
     * Invalid version for unit type template
     */
    E1036(1036, "Invalid version for unit type template."),

    /**
     * Test Exception : [{0}]
     */
    E1040(1040, "Test Exception : [{0}]"),

    /**
     * Required parameter missing : [{0}]
     */
    E1050(1050, "Required parameter missing: [{0}]"),

    /**
     * File not found : [{0}]
     */
    E1060(1060, "File not found: [{0}]"),

    /**
     * File could not be read : [{0}], cause {1}
     */
    E1061(1061, "File could not be read: [{0}] Cause: {1}"),

    /**
     * File could not be written : [{0}], cause {1}
     */
    E1062(1062, "File could not be written: [{0}] Cause: {1}"),

    /**
     * File could not be deleted : [{0}], cause {1}
     */
    E1063(1063, "File could not be deleted: [{0}] Cause: {1}"),

    /**
     * File could not be accessed : [{0}], cause {1}
     */
    E1064(1064, "File could not be accessed: [{0}] Cause: {1}"),

    /**
     * A zip entry could not be added to zip file, cause {0}
     */
    E1065(1065, "Zip entry could not be added to zip file. Cause: {0}"),

    /**
     * Directory {0} could not be deleted since it is not a directory
     */
    E1066(1066, "Directory could not be deleted since it is not a directory: [{0}]"),

    /**
     * ResourceBundle not found. Name {0}, Locale {1}
     */
    E1070(1070, "ResourceBundle {0}, for locale {1} not found"),

    /**
     * Could not initialize script engine for {0}. Verify that required script engine libraries are on classpath
     */
    E1080(1080, "Could not initialize script engine for [{0}]. Verify that required script engine libraries are on classpath"),

    /**
     * User name not set on calling subject [{0}]
     */
    E1090(1090, "User name not set on calling subject [{0}] "),

    /**
     * User id not set on calling subject [{0}]
     */
    E1091(1091, "User id not set on calling subject [{0}] "),

    /**
     * Device id not set on calling subject [{0}]
     */
    E1092(1092, "Device id not set on calling subject [{0}] "),

    /**
     * User [{0}] is not permitted on branch {1}
     */
    E1093(1093, "User {0} is not permitted on branch {1} "),

    /**
     * User [{0}] is not permitted to use module {1} on branch {2}
     */
    E1094(1094, "User {0} is not permitted to use module {1} on branch {2} "),

    /**
     * User [{0}] is not permitted on any branch.
     */
    E1095(1095, "User {0} is not permitted on any branch."),

    /**
     * Role has Assigned Users
     */
    E1098(1098, "Role has assigned users"),

    /**
     * Role has no permissions
     */
    E1099(1099, "Role has no permissions"),

    /**
     * User authentication exception : [{0}]
     */
    E1100(1100, "User authentication exception [{0}]"),

    /**
     * Authentication/Authorization service exception : [{0}]
     */
    E1101(1101, "Authentication/Authorization service exception [{0}]"),

    /**
     * User cannot delete one self
     */
    E1110(1110, "User cannot delete one self."),

    /**
     * User has assigned branches that prevent deletion
     */
    E1111(1111, "User has assigned branches that prevents delete."),

    /**
     * User has no assigned branches
     */
    E1112(1112, "User has no assigned branches."),

    /**
     * Request does not originate from registered Surface Application IP, actual : [{0}]
     */
    E1150(1150, "Request does not originate from registered surface application IP-address, actual: [{0}]"),

    /**
     * Leading error code: Undefined COMMAND/EVENT
     */
    E1200(1200, "Undefined Command/Event error"),

    /**
     * Command/Event Handler execution error <br>
     * {0} - error message from contained throwable
     */
    E1201(1201, "Command/Event Handler execution error : {0}"),

    /**
     * Command/Event Handler execution return type error <br>
     * {0} - expected type <br>
     * {1} - actual type <br>
     * {2} - handler
     */
    E1202(1202, "Command/Event Handler execution type error : Expected type [{0}], but got [{1}] for {2}"),

    /**
     * This CommandHandler {0} may not handle the given Event {1}
     */
    E1205(1205, "This CommandHandler {0} may not handle Event {1}"),

    /**
     * This CommandHandler {0} may not handle the given Command {1} : Wrong payload type {2}
     */
    E1206(1206, "This CommandHandler {0} may not handle Command {1} of type {2}"),

    /**
     * This EventHandler {0} may not handle the given Command {1}
     */
    E1207(1207, "This EventHandler {0} may not handle Command {1}"),

    /**
     * This EventHandler {0} may not handle the given Event {1} : Wrong payload type {2}
     */
    E1208(1208, "This EventHandler {0} may not handle Event {1} of type {2}"),

    /**
     * Command/Event {0} not implemented.
     */
    E1210(1210, "Command/Event {0} not implemented"),

    /**
     * Unknown command/event handler type. Handler must be of either jvm-class or script
     */
    E1211(1211, "Unknown command/event handler type. Handler must be of either jvm-class or script"),

    /**
     * Command/Event handler script not supported. Script : {0}
     */
    E1212(1212, "Command/Event handler script not supported : {0}"),

    /**
     * Command/Event handler type {0} not supported. This handler only supports jvm-classes on classpath
     */
    E1213(1213, "Command/Event handler type {0} not supported. This handler only supports jvm-classes on classpath"),

    /**
     * Command/Event handler jvm-class {0} could not be loaded
     */
    E1214(1214, "Command/Event handler jvm-class {0} could not be loaded."),

    /**
     * Command/Event handler jvm-class {0} could not be created : {1}
     */
    E1215(1215, "Command/Event handler jvm-class {0} could not be created : {1}"),

    /**
     * Command/Event handler jvm-class {0} could not be accessed : {1}
     */
    E1216(1216, "Command/Event handler jvm-class {0} could not be accessed : {1}"),

    /**
     * Could not create CommandHandler/EventListener from JNDI: {0}
     */
    E1217(1217, "Could not create CommandHandler/EventListener from JNDI: {0}"),

    /**
     * Could not execute Command: {0}
     */
    E1218(1218, "Could not execute command: {0}"),

    /**
     * Could not handle Event: {0}
     */
    E1219(1219, "Could not handle event: {0}"),

    /**
     * Event/Command handler script failed : {0}
     */
    E1220(1220, "Event/Command handler script failed : {0}"),

    /**
     * EventHandler error for unit: {0}, while executing Event: {1}, on Branch: {2}. Error: {3}
     */
    E1221(1221, "EventHandler error for unit/deviceId : {0} for event {1} on branch {2} : Error: {3}"),

    /**
     * CommandHandler error for unit: {0}, while executing Command: {1}, on Branch: {2}. Error: {3}
     */
    E1222(1222, "CommandHandler error for unit/deviceId : {0} for command {1} on branch {2} : Error: {3}"),

    /**
     * Erroneous Command/Event Handler script failed to return required <result> variable
     */
    E1225(1225, "Erroneous Command/Event Handler script failed to return required <result> variable"),

    /**
     * Command/Event Handler script failed because caller, e.g. unit, device was not set
     */
    E1226(1226, "Command/Event Handler script failed because caller, e.g. unit, device was not set"),

    /**
     * Could not load {0}. Class not found on classpath
     */
    E1230(1230, "Could not load DeviceControllerServer {0}. Class not found on classpath"),

    /**
     * Could not create instance of DeviceControllerServer {0} : {1}
     */
    E1231(1231, "Could not create instance of DeviceControllerServer {0} : {1}"),

    /**
     * Not allowed to create instance of DeviceControllerServer {0}
     */
    E1232(1232, "Not allowed to create instance of DeviceControllerServer {0}"),

    /**
     * Unit {0} does not have device of appropriate type: {1}
     */
    E1240(1240, "Unit {0} does not have device of appropriate type: {1}"),

    /**
     * Invalid CommandHandler [{0}] for Command: [{1}]
     */
    E1300(1300, "Invalid CommandHandler ([{0}]) for Command: [{1}]"),

    /**
     * Unparsable JSON content: [{0}]
     */
    E1320(1320, "Unparsable JSON content: [{0}]"),

    /**
     * Client error: [{0}]
     */
    E1330(1330, "Client error: [{0}]"),

    /**
     * Connection initialization failed for {0}, expected a nice and clean [Init] command message but got : Message : {1}
     */
    E1340(1340, "Connection initialization failed for {0}. Expected a nice and clean [Init] command message but got Message: {1}"),

    /**
     * Connection initialization failed for {0}, expected an [Init] command but got : Command : {1}
     */
    E1341(1341, "Connection initialization failed for {0}. Expected an [Init] command but got Command: {1}"),

    /**
     * Connection initialization failed for {0}, device type is not allowed to connect. It requires
     */
    E1342(1342, "Connection initialization failed for {0}. Device type is not allowed to connect. It requires "),

    /**
     * Could not handle command : [{0}]. Error was: [{1}]
     */
    E1343(1343, "Could not handle command [{0}]. Error was [{1}]"),

    /**
     * Could not handle response from command : [{0}]. Error was: [{1}]
     */
    E1344(1344, "Could not handle response for command [{0}]. Error was [{1}]"),

    /**
     * Could not convert Object to byte array. Class or member of Class is not Serializable, class [{0}]
     */
    E1350(1350, "Could not write object of class [{0}] to binary format, class or member of class is not Serializable"),

    /**
     * Could not convert Object of class {0} to byte array. Unexpected exception {1}, message {2}
     */
    E1351(1351, "Could not write object of class [{0}] to binary format, unexpected exception: [{1}], message: [{2}]"),

    /**
     * Could not convert byte array to Object. Class not found on classpath, message [{0}]
     */
    E1352(1352, "Could not read object of class from byte array, class not found on classpath, message: [{0}]"),

    /**
     * Could not convert byte array to Object. Unexpected exception of class {0}, message {1}
     */
    E1353(1353, "Could not read object of class from byte array, unexpected exception: [{0}], message: [{1}]"),

    /**
     * Configuration Error. Required configuration parameter [{0}] not set
     */
    E1360(1360, "Configuration error. Required configuration parameter [{0}] not set."),

    /**
     * Configuration Error. Required configuration parameter [{0}] not set in {1}
     */
    E1361(1361, "Configuration error. Required configuration parameter [{0}] not set in {1}"),

    /**
     * Configuration Error. Required configuration parameter [{0}] not set in configuration file {1}
     */
    E1362(1362, "Configuration error. Required configuration parameter [{0}] not set in configuration file {1}"),

    /**
     * Configuration Error. Configuration parameter [{0}] has an invalid value [{1}]
     */
    E1363(1363, "Configuration error. Configuration parameter [{0}] has an invalid value [{1}]"),

    /**
     * Could not create initial data : [{0}]
     */
    E1400(1400, "Could not create initial data : [{0}]"),

    /**
     * Could not create initial data for system module [{0}]
     */
    E1401(1401, "Could not create initial data for system module [{0}]"),

    /**
     * Could not upgrade : [{0}]
     */
    E1410(1410, "Could not upgrade : [{0}]"),

    /**
     * Could not locate upgrade : [{0}]
     */
    E1411(1411, "Could not locate upgrade : [{0}]"),

    /**
     * Could not perform upgrade : [{0}]
     */
    E1412(1412, "Could not perform upgrade : [{0}]"),

    /**
     * The installed system module [{0}] is of a newer version, {1}, than the software. Cannot down-grade to earlier
     * version {2}
     */
    E1413(1413, "The installed system module [{0}] is of a newer version, {1} than the software. Cannot down-grade to earlier version {2}"),

    /**
     * Could not update GeneralParameter : [{0}]
     */
    E1414(1414, "Could not update GeneralParameter : [{0}]"),

    /**
     * Could not update Application Parameter : [{0}]
     */
    E1415(1415, "Could not update Application parameter : [{0}]"),

    /**
     * Security Exception : {0}
     */
    E1440(1440, "Security exception : {0}"),

    /**
     * Could not encrypt data
     */
    E1441(1441, "Could not encrypt input string: {0}"),

    /**
     * Could not decrypt data
     */
    E1442(1442, "Could not decrypt string : {0}"),

    /**
     * Unknown database error occurred : {0}
     */
    E2000(2000, "Unknown database error occurred : {0}"),

    /**
     * NoResultException - if there is no result
     */
    E2001(2001, "NoResultException - if there is no result"),

    /**
     * NonUniqueResultException - if more than one result
     */
    E2002(2002, "NonUniqueResultException - if more than one result"),

    /**
     * IllegalStateException - if called for a Java Persistence query language UPDATE or DELETE statement
     */
    E2003(2003, "IllegalStateException - if called for a Java Persistence query language UPDATE or DELETE statement"),

    /**
     * QueryTimeoutException - if the query execution exceeds the query timeout value set and only the statement is
     * rolled back
     */
    E2004(2004,
            "QueryTimeoutException - if the query execution exceeds the query timeout value set and only the statement is rolled back"),

    /**
     * TransactionRequiredException - if a lock mode has been set and there is no transaction
     */
    E2005(2005, "TransactionRequiredException - if a lock mode has been set and there is no transaction"),

    /**
     * PessimisticLockException - if pessimistic locking fails and the transaction is rolled back
     */
    E2006(2006, "PessimisticLockException - if pessimistic locking fails and the transaction is rolled back"),

    /**
     * LockTimeoutException - if pessimistic locking fails and only the statement is rolled back
     */
    E2007(2007, "LockTimeoutException - if pessimistic locking fails and only the statement is rolled back"),

    /**
     * PersistenceException - if the query execution exceeds the query timeout value set and the transaction is rolled
     * back
     */
    E2008(2008,
            "PersistenceException - if the query execution exceeds the query timeout value set and the transaction is rolled back"),

    /**
     * ConstraintViolationException - if the object being deleted is referenced by another entity
     */
    E2009(2009, "ConstraintViolationException - if the object being deleted is referenced by another entity"),

    /**
     * CannotCreateTransactionException - Cannot connect to the database.
     */
    E2010(2010, "CannotCreateTransactionException - Cannot connect to the database"),

    /**
     * NoResultException - if there is no result for requested id : [{0}]
     */
    E2011(2011, "NoResultException - if there is no result for requested id [{0}]"),

    /**
     * ConstraintViolationException - if there is a unique constraint violation
     */
    E2012(2012, "ConstraintViolationException - if there is a unique constraint violation"),

    /**
     * Could not load object of type {0} with id {1} from persistence layer
     */
    E2050(2050, "Could not load object of type {0} with id {1} from persistence layer"),

    /**
     * Object of type {0} with id {1} already exists
     */
    E2051(2051, "Object of type {0} with id {1} already exists"),

    /**
     * Could not create init data : {0}
     */
    E2100(2100, "Could not create init data : {0}"),

    /**
     * Could not establish connection to database
     */
    E2200(2200, "Could not establish connection to database"),

    /**
     * Could not establish connection to database. No data sources available.
     */
    E2201(2201, "Could not establish connection to database. No data sources available."),

    /**
     * Could not open connection for configured data source {@code dataSource}
     */
    E2202(2202, "Could not open connection for configured data source [{0}]"),

    /**
     * Could not create query [{@code query}] on data source [{@code dataSource}]
     */
    E2203(2203, "Could not create query [{0}] on data source [{1}]"),

    /**
     * Could not run query [{@code query}] on data source [{@code dataSource}]
     */
    E2204(2204, "Could not run query [{0}] on data source [{1}]"),

    /**
     * Unknown communication error: {0}
     */
    E3000(3000, "Unknown communication error: {0}"),

    /**
     * Could not connect to path : {0}
     */
    E3010(3010, "Could not connect to: {0}"),

    /**
     * Could not disconnect from path : {0}
     */
    E3020(3020, "Could not disconnect to: {0}"),

    /**
     * Could not disconnect from path : {0}. Connection not initialized.
     */
    E3021(3021, "Could not disconnect to: {0}. Connection not initialized"),

    /**
     * Could not send message to : {0}. No connection.
     */
    E3030(3030, "Could not send message to: {0}. No connection"),

    /**
     * Could not send users to QAgent : {0}. Too many users [{1}] for one message.
     */
    E3035(3035, "Could not send users to QAgent: {0}. To many users [{1}] for one message. Divide and conquer"),

    /**
     * Remote error: [{0}]
     */
    E3050(3050, "Remote error: [{0}]"),

    /**
     * Communication request failed: {0}
     */
    E3100(3100, "Communication request failed: {0}"),

    /**
     * Communication request timeout: {0}
     */
    E3101(3101, "Communication request timeout: {0}"),

    /**
     * Communication response timeout: {0}
     */
    E3102(3102, "Communication response timeout: {0}"),

    /**
     * Application protocol error: {0}
     */
    E3103(3103, "Application protocol error: {0}"),

    /**
     * Encoding error : Cannot encode message {0}
     */
    E3104(3104, "Encoding error: Cannot encode message: {0}"),

    /**
     * Decoding error : Cannot decode message {0}
     */
    E3105(3105, "Decoding error: Cannot decode message: {0}"),

    /**
     * Parse error : Cannot parse event {0}
     */
    E3112(3112, "Parse error: Cannot parse event: {0}"),

    /**
     * Parse error : Cannot parse command {0}
     */
    E3113(3113, "Parse error: Cannot parse command: {0}"),

    /**
     * Parse error : Cannot parse exception/error {0}
     */
    E3114(3114, "Parse error: Cannot parse exception/error: {0}"),

    /**
     * Parse error : Cannot parse message {0}
     */
    E3115(3115, "Parse error: Cannot parse message: {0}"),

    /**
     * Parse error : Cannot parse result {0}
     */
    E3116(3116, "Parse error: Cannot parse result: {0}"),

    /**
     * No CommandHandlers are registered for command [{0}]
     */
    E3120(3120, "No CommandHandlers are registered for command [{0}]"),

    /**
     * No EventHandlers are registered for event [{0}]
     */
    E3121(3121, "No EventHandlers are registered for event [{0}]"),

    /**
     * There is no connection for requested name [{0}]
     */
    E3122(3122, "There is no connection for requested name [{0}]"),

    /**
     * There is no web socket connection for requested name [{0}]
     */
    E3123(3123, "There is no web socket connection for requested name [{0}]"),

    /**
     * No connection to device [{0} {1}]
     */
    E3125(3125, "No connection to device [{0} {1}]"),

    /**
     * Unexpected return type from java.util.concurrent.Future {0}
     */
    E3210(3210, "Unexpected return type from java.util.concurrent.Future {0}"),

    /**
     * Could not encode filename [{0}] into a {1} encoded URL
     */
    E3310(3310, "Could not encode filename [{0}] into a {1} encoded URL"),

    /**
     * Could not decode filename [{0}] from a {1} encoded URL
     */
    E3311(3311, "Could not decode filename [{0}] from a {1} encoded URL"),

    /**
     * Could not send message, unsupported payload: {0}
     */
    E3320(3320, "Could not send message, unsupported payload: {0}"),

    /**
     * {0} is the URL text that could not be parsed.
     */
    E3400(3400, "Malformed URL [{0}]"),

    E3401(3401, "IO error: [{0}]"),

    /**
     * E1320 is the separate code for unparsable JSON content in general.
     */
    E3402(3402, "Unparsable REST response body: [{0}]"),

    /**
     * Error creating MD5 checksum for file read from URL: [{0}], message: [{1}]
     */
    E3403(3403, "Error creating MD5 checksum for file read from URL: [{0}], message: [{1}]"),

    /**
     * Error saving checksummed content resource entry for file: [{0}], message: [{1}]
     */
    E3404(3404, "Error saving checksummed content resource entry for file: [{0}], message: [{1}]"),

    /**
     * Thread Interrupted while reading file over HTTP and writing to disk. File: [{0}], message: [{1}]
     */
    E3405(3405, "Thread Interrupted while reading file over HTTP and writing to disk. File: [{0}], message: [{1}]"),

    /**
     * Error creating MD5 checksum for file read from path: [{0}], message: [{1}]
     */
    E3406(3406, "Error creating MD5 checksum for file read from path: [{0}], message: [{1}]"),

    /**
     * Unknown HTTP method: [{0}]
     */
    E3420(3420, "Unknown HTTP method: [{0}]"),

    /**
     * Error executing internal REST call: [{0}]
     */
    E3430(3430, "Error executing internal REST call: [{0}]"),

    /**
     * Error executing internal REST call, HTTP response code: [{0}]
     */
    E3431(3431, "Error executing internal REST call, HTTP response code: [{0}]"),

    /**
     * Error executing proxy REST call: No branch for id [{0}]
     */
    E3439(3439, "Error executing proxy REST call, no Branch specified for id [{0}]"),

    /**
     * Error executing proxy REST call: No queue-engine id specified for branch [{0}]
     */
    E3440(3440, "Error executing proxy REST call, no QueueEngineId specified for branch [{0}]"),

    /**
     * Error executing proxy REST call: No web socket registered for queue-engine id [{0}]
     */
    E3441(3441, "Error executing proxy REST call, no Web Socket registered for QueueEngineId [{0}]"),

    /**
     * Has no placeholder, so no argument text is substituted. E3443 covers a principal that is
     * present but badly formed.
     */
    E3442(3442, "Error executing proxy REST call, no security principal in proxy request"),

    /**
     * {0} is the principal as received. The expected form is a user name and an id joined by a
     * comma, e.g. "operator,17". The backslash-escaped quotes show as plain double quotes in the
     * text.
     */
    E3443(3443, "Error executing proxy REST call, security principal has invalid format: [{0}], expected \"[username],[id]\""),

    /**
     * The requested REST call is not applicable in the central context: [{0}]
     */
    E3450(3450, "The requested REST call is not applicable in the central context: [{0}]"),

    /**
     * Catch-all for the JMS codes E3500 to E3506.
     */
    E3500(3500, "Undefined JMS error [{0}]"),

    E3501(3501, "Could not create JMS connection [{0}]"),

    E3502(3502, "Message destination is not configured [{0}]"),

    E3503(3503, "Could not set JMS message property [{0}]"),

    /**
     * {0} is what was being sent, whose message type has no JMS handling.
     */
    E3504(3504, "JMS Message type not implemented. Trying to send [{0}]"),

    E3505(3505, "Could not create JMS text message [{0}]"),

    E3506(3506, "Could not create JMS object message [{0}]"),

    /**
     * LDAP error [{0}]
     */
    E3601(3601, "LDAP error [{0}]"),

    /**
     * LDAP configuration error [{0}] {1}
     */
    E3602(3602, "LDAP configuration error [{0}] {1}"),
    /**
     * LDAP could not find group: [{0}]
     */
    E3605(3605, "LDAP could not find group [{0}]"),

    /**
     * Unlike the LDAP codes around it, this one reports a server that is down or busy and tells
     * the client to reconnect. {0} is substituted into the text.
     */
    E3666(3666, "Connection error. Server down/busy [{0}]. Reconnect."),

    /**
     * Could not create the REST body needed for this method call: Message [{0}]
     */
    E4000(4000, "Could not create the REST body needed for this method call: Message [{0}]"),

    /**
     * Validation failed
     */
    E5000(5000, "Validation failed"),

    /**
     * Validation of {0} failed for object of type {1}
     */
    E5001(5001, "Validation of {0} failed for object of type {1}"),

    /**
     * the name is already in use
     */
    E5002(5002, "Name already in use"),

    /**
     * other entities depend on this entity, can not delete
     */
    E5003(5003, "Can not delete. Other entities depend on this entity"),

    /**
     * Validation of parameter [{0}] failed, required regexp [{1}] does not match [{2}]
     */
    E5010(5010, "Validation of parameter [{0}] failed. Required regexp [{1}] does not match [{2}]"),

    /**
     * Validation of [{0}] failed, required value [{1}] does not match [{2}]
     */
    E5011(5011, "Validation of [{0}] failed. Required value [{1}] does not match [{2}]"),

    /**
     * Unknown XML format error : [{0}]
     */
    E5050(5050, "Unknown XML format error [{0}]"),

    /**
     * No placeholder, so the unsupported encoding is not named in the text.
     */
    E5051(5051, "Unsupported encoding exception"),

    /**
     * Could not unmarshal XML into Java : {0}
     */
    E5052(5052, "Could not unmarshal XML into Java : {0}"),

    /**
     * Error parsing XML document <br>
     * {0} - parser message <br>
     * {1} - line number
     */
    E5053(5053, "Error parsing XML document at line [{1}]: [{0}]"),

    /**
     * XML format error when parsing {0}
     */
    E5060(5060, "XML format error when parsing {0}"),
    /**
     * E5061 to E5068 have no placeholders, so the message text never names the device, unit or
     * template concerned.
     */
    E5061(5061, "Validation of Devices failed"),
    E5062(5062, "Validation of Id Codes failed"),
    E5063(5063, "XML format error when parsing a Profile Unit"),
    E5064(5064, "XML format error when parsing a Branch Unit"),
    E5065(5065, "XML format error when parsing a Unit"),
    E5066(5066, "XML format error when parsing a Unit Template"),
    E5067(5067, "XML format error when parsing a Device Controller"),
    /**
     * No placeholder, so the duplicated parameter is not named in the message text.
     */
    E5068(5068, "XML format error when parsing a Unit Template, contains duplicate parameter entries"),
    /**
     * {0} names the parameter and {1} is the regular expression that could not be parsed.
     */
    E5069(5069, "XML format error when parsing a Unit Template, parameter [{0}] contains unparsable regular expression: [{1}]"),
    /**
     * {0} names the parameter and {1} is the read level token found. Only global, profile and
     * branch are accepted.
     */
    E5070(5070,
            "XML format error when parsing a Unit Template, parameter [{0}] contains invalid read level token. Allowed values are 'global', 'profile' and 'branch': Actual: [{1}]"),
    /**
     * The write-level counterpart of E5070. {0} names the parameter and {1} is the token found;
     * only one of global, profile or branch is accepted.
     */
    E5071(
            5071,
            "XML format error when parsing a Unit Template, parameter [{0}] contains invalid write level token. Allowed values are one of 'global', 'profile' or 'branch': Actual: [{1}]"),
    /**
     * For a write level holding more than one token. E5071 covers a single token outside the
     * allowed set.
     */
    E5072(5072,
            "XML format error when parsing a Unit Template, parameter [{0}] contains invalid write level token. Must only contain one token. Actual: [{1}]"),
    /**
     * {0} is the template name already held by another unit template.
     */
    E5073(5073, "XML format error when parsing a Unit Template, the name [{0}] is already used by an existing unit template"),

    /**
     * {0} is the unit parameter. The text asks the user to save the Branch Profile first, since
     * there is no stored value to read yet.
     */
    E5074(5074, "The unit parameter {0} does not have a saved value. Save Branch Profile and try again"),

    E5075(5075, "The unit parameter {0} has an unknown type"),

    /**
     * For a unitId that is present but rejected. E5077 covers one that is absent.
     */
    E5076(5076, "Invalid unitId parameter"),

    E5077(5077, "Missing unitId parameter"),

    /**
     * The text is a bare label rather than an error description and has no placeholder. E5084 is
     * of the same kind.
     */
    E5078(5078, "Touchscreen application"),

    /**
     * The unit parameter with id {0} does not have a label.
     */
    E5079(5079, "The unit parameter with id {0} does not have a label."),

    /**
     * Unit parameter number {0} does not have an id attribute.
     */
    E5080(5080, "Unit parameter number {0} does not have an id attribute."),

    /**
     * Unspecified error processing Unit Template file: {0}
     */
    E5081(5081, "Unspecified error processing Unit Template file: {0}"),

    /**
     * Unit Template version [{0}] has invalid format. Must not start or end with (.) or contain adjacent dots (..)
     */
    E5082(5082, "Unit Template version [{0}] has invalid format. Must not start or end with (.) or contain adjacent dots (..)"),

    /**
     * Unit Template version [{0}] is not higher than existing unit template [{1}]
     */
    E5083(5083, "Unit Template version [{0}] is not higher than existing unit template [{1}]"),

    /**
     * Graphical displays application
     */
    E5084(5084, "Graphical display application"),

    /**
     * Unit template frameworkVersion attribute [{0}] has invalid format. It should be a plain integer number
     */
    E5085(5085, "Unit template frameworkVersion attribute [{0}] has invalid format. It should be a plain integer number"),

    /**
     * The Unit Template is of framework version [{0}] which does not match this system [{1}]. The unit may not function
     * properly
     */
    E5086(5086,
            "Unit Template framework version [{0}] does not match the template framework of this system [{1}]. The Unit is not guaranteed to function properly."),
    /**
     * {0} is the schedule string that could not be parsed.
     */
    E5090(5090, "Error: Could not parse media download schedule string: {0}"),

    /**
     * The two literals are joined at compile time into one pattern. The text asks for two HH:mm
     * times separated by '-', e.g. 08:00-17:00; {0} is the string that failed to parse.
     */
    E5091(5091, "Error: Could not parse media download time string: {0}. " + "Time format is HH:mm and a '-' must separate the two time values"),

    /**
     * Error: Could not start media download, a download of [{0}] is already in progress.
     */
    E5092(5092, "Error: Could not start media download, a download of [{0}] is already in progress."),
    /**
     * Error: Could not mark media download as complete, no download of [{0}] registered in registry.
     */
    E5093(5093, "Error: Could not mark media download as complete, no download of [{0}] registered in registry."),
    /**
     * Error: Could not schedule media download, there is already a schedule download for URL: [{0}]
     */
    E5094(5094, "Error: Could not schedule media download, there is already a schedule download for URL: [{0}]"),

    /**
     * DeviceController not available at this DeviceManager
     */
    E5110(5110, "DeviceController not configured to run on this DeviceManager"),
    /**
     * DeviceController not available at this Branch
     */
    E5120(5120, "DeviceController not configured to run on this Branch"),
    /**
     * Covers two causes in one code: no branch configured on the QAgent, or no DeviceControllers
     * connected. E5122 covers only the latter.
     */
    E5121(5121, "Cannot get log file, no branch is configured on the QAgent or no DeviceControllers connected"),
    E5122(5122, "Could not fetch log file. QAgent has no connected Device Controllers"),
    /**
     * Device {0} has no configured DeviceController
     */
    E5130(5130, "Device {0} has no configured DeviceController"),

    /**
     * Device {0} acting as its own DeviceController requires parameter {1}
     */
    E5131(5131, "Device {0} acting as its own DeviceController requires parameter {1}"),

    /**
     * The parameter named {0} of type {1} with value {2} cannot be cast into the correct type
     */
    E5132(5132, "The parameter named {0} of type {1} with value {2} cannot be cased into the correct type"),

    /**
     * Queue is full. Max number of elements in this Queue is {0}
     */
    E5210(5210, "Queue is full. Max number of elements in this Queue is {0}"),

    /**
     * There is no work profile defined for the branch profile: {0}.
     */
    E5300(5300, "There is no work profile defined for the branch profile: {0}."),

    /**
     * There is no calling rule defined for the work profile: {0}, connected to branch profile: {1}.
     */
    E5301(5301, "There is no calling rule defined for the work profile: {0}, connected to branch profile: {1}."),

    /**
     * The equipment profile has been modified.
     */
    E5302(5302, "The equipment profile has been modified."),

    /**
     * The configured queuing profile is only compatible with QAgents running version 5.3.1 and above. The selected QAgent
     * is running version {0}.
     */
    E5303(5303,
            "The configured queuing profile is only compatible with QAgents running version 5.3.1 and above. The selected QAgent is running version {0}."),

    /**
     * Undefined publishing error : {0}
     */
    E5305(5305, "Undefined publishing error : {0}"),
    /**
     * Could not get branch configuration with version id: {0}
     */
    E5310(5310, "Could not get branch configuration with version id: {0}"),
    /**
     * Could not get ticket templates from central for branch with id: {0}
     */
    E5320(5320, "Could not get ticket templates from central for branch with id: {0}"),
    /**
     * Could not get surface applications from central for queue agent with id: {0}*/
    E5321(5321, "Could not get surface applications from central for queue agent with id: {0}"),
    /**
     * Could not get ticket layouts from central for queue agent with id: {0}
     */
    E5322(5322, "Could not get ticket layouts from central for queue agent with id: {0}"),
    /**
     * Unlike its neighbours it has no placeholder, since the id it would show is null.
     */
    E5323(5323, "Could not find ticket layout, supplied serviceId is null"),
    /**
     * {0} is the queue agent id, as in E5321 and E5322.
     */
    E5324(5324, "Could not get fonts from central for queue agent with id: {0}"),

    /**
     * Tried to read last configuration for branch of id {0} without any published configurations
     */
    E5330(5330, "Tried to read last configuration for branch of id {0} without any published configurations"),

    /**
     * Published Branch Configuration contains no units.
     */
    E5430(5430, "Published branch configuration contains no units"),

    /**
     * E6000 License error
     */
    E6000(6000, "License error [error={0}]"),

    /**
     * E6001 Could not publish license
     */
    E6001(6001, "Could not publish license: {0}"),

    /**
     * E6002 Could not synchronize license
     */
    E6002(6002, "Could not synchronize license: {0}"),

    /**
     * E6003 Not active
     */
    E6003(6003, "License not active"),

    /**
     * E6004 No valid license
     */
    E6004(6004, "License not valid [error={0}]"),

    /**
     * E6005 Bad product version value in license
     */
    E6005(6005, "Bad value for product version in license [value={0}]"),

    /**
     * E6006 Failed to parse product version
     */
    E6006(6006, "Failed to parse product version [value={0}]"),

    /**
     * E6007 Version not licensed
     */
    E6007(6007, "Product version is not licensed [product version={0}, licensed version={1}]"),

    /**
     * E6008 No license
     */
    E6008(6008, "No license exists"),

    /**
     * Unit Device is not configured to use ServiceResource <br>
     * {0} - name of Unit: device <br>
     * {1} - ServiceResource
     */
    E6050(6050, "Unit device {0} is not configured to use ServiceResource {1}"),

    /**
     * Unit Device is not allowed to use ServiceResource <br>
     * {0} - name of Unit: device <br>
     * {1} - ServiceResource
     */
    E6051(6051, "Unit device {0} is not allowed to use ServiceResource {1}"),

    /**
     * No api key has been issued
     */
    E7000(7000, "No API key has been issued"),

    /**
     * Error communicating with the Widget back-end. Does the server support UTF-8?
     */
    E7001(7001, "Error communicating with the Widget backend, does your server support UTF-8?"),

    /**
     * Error communicating with the Widget back-end. Could not parse the returned XML: {0}
     */
    E7002(7002, "Error communicating with the Widget backend, could not parse the returned XML. Msg: {0}"),

    /**
     * Error communicating with the Widget back-end. The service URL was malformed.
     */
    E7003(7003, "Error communicating with the Widget backend, the service URL was malformed."),

    /**
     * Error communicating with the Widget back-end. The service could not be reached.
     */
    E7004(7004, "Error communicating with the Widget backend, the service could not be reached"),

    /**
     * Error while communication with the Widget back-end : [{0}]
     */
    E7005(7005, "Error communication with the Widget backend: [{0}]"),

    /**
     * Widget identified by [{0}] does not exist on the Widget server
     */
    E7006(7006, "Widget identified by [{0}] does not exist on the Widget server"),

    /**
     * Error searching for widget using image: [{0}]
     */
    E7007(7007, "Error searching for widget referencing image: [{0}]"),

    /**
     * Widget cannot be deleted, it is used in surface application(s): [{0}]
     */
    E7008(7008, "Could not delete Widget. In use by Surface Application(s): [{0}]"),
    /**
     * Cannot generate Api key, UTF-8 encoding is not supported
     */
    E7009(7009, "Error generating API key, UTF-8 not supported: [{0}]"),
    /**
     * Cannot generate Api key, encoding scheme not supported
     */
    E7010(7010, "Error generating API key, encoding scheme not supported: [{0}]"),
    /**
     * Unparsable download URL: [{0}]
     */
    E7011(7011, "Error fetching widget from central server, unparsable download URL: [{0}]"),
    /**
     * Could not access or save the downloaded widget: [{0}]
     */
    E7012(7012, "Error fetching widget from central server, IO exception: [{0}]"),

    /**
     * Wrong file extension
     */
    E7020(7020, "Error uploading widget file. File suffix must be .wgt"),

    /**
     * Contains none or more than one widget element
     */
    E7021(7021, "Error when validating widget config.xml: config.xml must contain exactly one <widget> element"),
    /**
     * File name {0} does not match value in config.xml: {1}
     */
    E7022(7022,
            "Error when validating widget config.xml: The widget file name ({0}) must match the <widget id=\"..\"> attribute which is: {1} "),
    /**
     * Problem while parsing widget config.xml. Error [{0}]
     */
    E7023(7023, "Error when parsing widget config.xml: {0}"),
    /**
     * Missing id attribute on widget element
     */
    E7024(7024, "Error when parsing widget config.xml: <widget> 'id' attribute is missing"),
    /**
     * Empty id attribute on widget element
     */
    E7025(7025, "Error when parsing widget config.xml: <widget> 'id' attribute is empty"),

    /**
     * Service Point with logic number {0} for Branch with id {1} does not exist
     */
    E8000(8000, "Service Point with logic number {0} for Branch with id {1} does not exist"),
    /**
     * Branch with id {0} does not exist
     */
    E8001(8001, "Branch with id {0} does not exist"),
    /**
     * Global variable with name {0} does not exist
     */
    E8002(8002, "Global variable with name {0} does not exist"),
    /**
     * Service with name {0} for Branch with id {1} does not exist
     */
    E8003(8003, "Service with name {0} for Branch with id {1} does not exist"),
    /**
     * No service defined
     */
    E8004(8004, "There is no service defined in the create visit request"),

    /**
     * {0} is the queue named in the work profile and {1} the branch where it was not found.
     */
    E8005(8005, "The queue: {0}, defined in the work profile does not exist for this branch: {1}"),

    /**
     * {0} is the user name from the request and {1} the logged-in user. E8055 covers the opposite
     * case, where the two are equal.
     */
    E8006(8006, "The user name: {0}, supplied in the request is not the same as the logged in user: {1}"),

    E8007(8007, "There is no work profile with id: {0}"),

    E8008(8008, "Usersession is not started on service point: {0}"),

    /**
     * {0} is the service point the session runs on and {1} the one asked for. E8008 covers the
     * case where no session is started at all.
     */
    E8009(8009, "Usersession is started on servicepoint {0} and not on {1}"),

    E8010(8010, "Workprofile is not set for user"),
    /**
     * There is no visit with id {0}
     */
    E8011(8011, "There is no visit with id {0}"),

    /**
     * The visit with id {0} does not belong to the branch with id {1}
     */
    E8012(8012, "The visit with id {0} does not belong to the branch with id {1}"),
    /**
     * Service with orig id {0} for Branch with id {1} does not exist
     */
    E8013(8013, "Service with orig id {0} for Branch with id {1} does not exist"),
    /**
     * There is no user service point session started for user with user name {0}
     */
    E8014(8014, "There is no user service point session started for user with user name {0}"),

    E8016(8016, "It is not allowed to remove the first event for a visit"),
    /**
     * Outcome with id {0} for Branch with id {1} and service with id {2} does not exist
     */
    E8017(8017, "Outcome with id {0} for Branch with id {1} and service with id {2} does not exist"),
    /**
     * Outcome with id {0} for Branch with id {1} and delivered service with id {2} does not exist
     */
    E8018(8018, "Outcome with id {0} for Branch with id {1} and delivered service with id {2} does not exist"),
    /**
     * Visit delivered service with id {0} does not exist
     */
    E8019(8019, "Visit delivered service with id {0} does not exist"),
    /**
     * Visit service with id {0} does not exist
     */
    E8020(8020, "Visit service with id {0} does not exist"),
    /**
     * The user has not called any visit
     */
    E8021(8021, "The user has not called any visit."),
    /**
     * Delivered Service with id {0} for Branch with id {1} does not exist
     */
    E8022(8022, "Delivered Service with id {0} for Branch with id {1} does not exist"),
    /**
     * No Customer
     */
    E8023(8023, "No customer found with id {0}."),

    /**
     * Not allowed to change to branch, when the user still has an ongoing visit on the current branch.
     */
    E8024(8024, "Not allowed to change to branch {0}, when the user still has an ongoing visit on the current branch {1}."),

    /**
     * Entry Point with logic number {0} for Branch with id {1} does not exist
     */
    E8025(8025, "Entry Point with logic number {0} for Branch with id {1} does not exist"),

    /**
     * Visit not created
     */
    E8026(8026, "Visit not created: {0}."),

    E8027(8027, "Only allowed to transfer within the same branch for now"),

    /**
     * Looks in the service point pool: {0} is the visit id and {1} the service point id. E8029 is
     * the user-pool counterpart.
     */
    E8028(8028, "The visit with id {0} does not exist in service point pool for service point with id {1}"),

    /**
     * Looks in the user pool: {0} is the visit id and {1} the user id.
     */
    E8029(8029, "The visit with id {0} does not exist in user pool for user with id {1}"),

    /**
     * A transfer is accepted only for a visit that is in a queue or a pool.
     */
    E8030(8030, "Not allowed to transfer the visit since it is not in queue or pool"),

    /**
     * Same wording as E8013, with "original" in place of "orig". The two remain distinct codes, so
     * choose by code, not by text.
     */
    E8031(8031, "Service with original id {0} for Branch with id {1} does not exist"),

    /**
     * Without a user id in the visit parameters the user queue cannot be looked up, so this is
     * reported instead.
     */
    E8032(8032, "The visit parameters does not contain a user id. It is not possible to find the user queue"),

    E8033(8033, "The visit with ticket id {0} does not belong to any queue"),

    /**
     * Reports a missing work profile by id, as E8007 does, under a separate code.
     */
    E8034(8034, "Work Profile with id {0} does not exist"),

    E8035(8035, "The visit needs a delivered service to be set"),

    E8036(8036, "The visit needs an outcome to be set"),

    /**
     * Carries the same text as E8036, so a caller or user can tell the two apart only by the
     * numeric code.
     */
    E8037(8037, "The visit needs an outcome to be set"),

    /**
     * {0} is the class name of the calling rule that could not be instantiated.
     */
    E8038(8038, "Cannot instanciate the calling rule with class name {0}"),

    E8039(8039, "The visit needs an outcome or a delivered service to be set"),

    E8040(8040, "The visit has not been called yet. Please wait."),

    E8041(8041, "Minimum time between calls has not elapsed."),

    /**
     * For a queue that has run out of unique numbers. E5210 separately reports a queue at its
     * maximum number of elements.
     */
    E8042(8042, "The queue is full. There are no more unique numbers available in this queue."),

    E8043(8043, "Not allowed to remove the current service"),

    E8044(8044, "Not allowed to recycle the current visit."),

    E8045(8045, "Not allowed to recall the current visit."),

    E8046(8046, "Not allowed to noshow the current visit."),

    /**
     * The two literals form one pattern. {0} is the other user who still has an ongoing visit
     * while single session is on.
     */
    E8047(8047,
            "Not allowed to login on a service point when single session is true and another user, {0}, has an ongoing visit."),

    /**
     * {0} is the branch and {1} the work profile's orig id.
     */
    E8048(8048, "Work Profile for branch {0} with orig id {1} does not exist"),

    E8049(8049, "The visit needs to be confirmed before any other methods can be executed"),

    E8050(8050, "The queue with orig id {0} does not exist"),

    /**
     * Field {0} not present in Customer.
     */
    E8051(8051, "Field {0} not present in customer database."),

    /**
     * {0} is the last visit event found. The text allows a no show only when the last event is
     * VISIT_CALL.
     */
    E8052(8052, "Not allowed to set visit as no show. Last visit event is not VISIT_CALL. It is {0}"),

    E8053(8053, "Service {0} point does not exist"),

    E8054(8054, "The visit with id {0} does not belong to the user {1}"),

    /**
     * Counterpart of E8006, for when the requested user name equals the logged-in user. {0} is the
     * requested name and {1} the logged-in user.
     */
    E8055(8055, "The user name: {0}, supplied in the request is the same as the logged in user: {1}"),

    E8056(8056, "The user name: {0}, is not active on a Service Point. Cannot set Work Profile."),

    /**
     * Scoped to the qagent. E8069 reports a missing appointment without that scope.
     */
    E8057(8057, "The appointment with id {0} does not exist on the qagent"),

    E8058(8058, "The appointment with id {0} has already been used to create a visit"),

    E8059(8059, "There are no services connected to appointment with id {0}"),

    /**
     * {0} is the appointment status that may not be set by hand.
     */
    E8060(8060, "Appointment status {0} cannot be manually set!"),

    E8061(8061, "It is not allowed to insert a visit without an appointment id into an appointment queue"),

    /**
     * The count is written into the text as 0 rather than taken from an argument, so this pattern
     * fits only the empty case. E8063 covers a nonzero mismatch.
     */
    E8062(8062, "Expected at least one field, got 0."),

    /**
     * {0} is the number of fields and {1} the number of values. For example, 3 fields against 2
     * values gives "Number of fields 3 does not match number of values 2."
     */
    E8063(8063, "Number of fields {0} does not match number of values {1}."),

    E8064(8064, "At least one parameter is required."),

    E8065(8065, "There is no visit with appointment id {0} in any queue or pool"),

    /**
     * {0} is the queue or pool id, {1} the appointment id and {2} the branch.
     */
    E8066(8066, "The queue or pool with id {0} which contains appointment with id {1} does not belong to branch {2}"),

    /**
     * {0} is the destination queue and {1} the visit that has no appointment link.
     */
    E8067(8067, "The destination queue {0} is an appointment queue and the visit {1} is not linked to an appointment"),

    E8068(8068, "The user with id {0} has logged out from the counter"),

    E8069(8069, "The appointment with id {0} does not exist."),

    /**
     * For lists that differ in length. Lists of equal length whose ids differ fall under E8071.
     */
    E8070(8070, "The existing list of unserved service ids for the visit is of a different size then the new one."),

    /**
     * Applies to lists of the same length whose ids do not match; a length difference is E8070.
     */
    E8071(8071, "The new list of unserved service ids does not contain the same ids as in the old list."),

    /**
     * {0} is the rejected timestamp. The expected pattern has a literal T between the date and the
     * time parts.
     */
    E8072(8072, "The timestamp {0} is not of the correct format (yyyy-MM-dd'T'HH:mm:ss)."),

    E8073(8073, "Service with id {0} is not bookable"),

    /**
     * {0} is the end time and {1} the start time, in that order.
     */
    E8074(8074, "End time {0} is before start time {1}"),

    /**
     * {0} is the start time and {1} the current time.
     */
    E8075(8075, "Start time {0} is before now {1}"),

    /**
     * Requires maxNrOfBranches in addition to the two coordinates that E8077 asks for.
     */
    E8076(8076, "longitude, latitude, and maxNrOfBranches must be specified"),

    E8077(8077, "longitude and latitude must be specified"),

    E8078(8078, "visitId must be set"),

    E8079(8079, "Error removing Visit"),

    E8080(8080, "Error while getting current time for branch"),

    E8081(8081, "Error handling message {0}"),

    /**
     * Like the 6000, 7000 and 8000 groups above, codes from here on fall outside the ranges the
     * class comment lists, which stop at 5999.
     */
    E9000(9000, "Time remaining before a ticket-number can be shown on main-displayed not found."),

    /**
     * {0} is the image; E10004 is the same search for a font.
     */
    E10000(10000, "Couldn't complete search for surface applications referencing image {0}"),

    E10001(10001, "Failed to save surface application."),

    E10002(10002, "Failed to create font, unknown font file {0}"),

    E10003(10003, "Failed to save font"),

    E10004(10004, "Couldn't complete search for surface applications referencing font {0}"),

    E11000(11000, "No Entry Point of type {0} on branch, cannot create or delete visit"),

    /**
     * The 12000 group covers container, profile and database operations, numbered in its own
     * sequence.
     */
    E12000(12000, "Error {0} while stopping container"),

    E12001(12001, "Container is not running and cannot be stopped"),

    /**
     * E12001 refuses to stop a stopped container; this one refuses to start a running one.
     */
    E12002(12002, "Container is running and cannot be started"),

    E12003(12003, "Error {0} while starting container"),

    /**
     * {0} is the operation the daemon is busy with.
     */
    E12004(12004, "Daemon is busy performing the operation {0}"),

    E12005(12005, "Media is not synchronized"),

    E12006(12006, "Failed to apply new profile. Error: {0}"),

    E12007(12007, "Failed to delete current profile. Error: {0}"),

    E12008(12008, "Missing mandatory database configuration property/properties"),

    E12009(12009, "Database infix {0} not set of incorrect"),

    E12010(12010, "Failed to create rollback file. Error: {0}"),

    /**
     * A database reset is refused while the container runs. {0} is the error text.
     */
    E12011(12011, "Can't reset database while container is running. Error: {0}"),

    /**
     * Names the application in {0} and the error in {1}. E12013 carries only the error.
     */
    E12012(12012, "Failed to undeploy application {0}. Error: {1}"),

    E12013(12013, "Failed to undeploy applications. Error: {0}"),

    E12014(12014, "Failed to ping container. Error: {1}"),

    /**
     * {0} is the application name and {1} the error.
     */
    E12015(12015, "Failed to deploy application {0}. Error: {1}"),

    /**
     * {0} lists the mandatory files missing from the profile.
     */
    E12016(12016, "Mandatory file(s) {0} missing in profile"),

    E12017(12017, "Failed to run post deploy database script. Error: {0}");

    /**
     * Package-private and not final, so any class in com.raltarel.qp.exception can reassign it. Each
     * constant is a single shared instance, so such a change would be seen by every user of that
     * constant. Until then it holds the code given in the constant's declaration.
     */
    int code;
    /**
     * Holds the pattern with its {0}, {1}, ... placeholders still in place. Filling them in with
     * the exception arguments is left to whoever formats the message.
     */
    String message;

    /**
     * Nothing here checks that a code is unique or that it equals the number in the constant's
     * name. Every constant above keeps the two equal (E5070 carries 5070), but that is kept in
     * step by hand. The pattern is stored as given, with no check of its placeholders.
     */
    QExceptionCode(int code, String errorMessage) {
        this.code = code;
        this.message = errorMessage;
    }

    /**
     * Returns the numeric code fixed at declaration, e.g. 1020 for E1020. The enum's ordinal is
     * separate and is not derived from it.
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the raw pattern with placeholders unfilled: E1020 gives "Object {0} not found", not
     * a text naming the object.
     */
    public String getMessage() {
        return message;
    }
}
