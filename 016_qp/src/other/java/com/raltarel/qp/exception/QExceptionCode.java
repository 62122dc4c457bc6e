/*
 * Defines a fixed catalogue of error identifiers, each pairing a numeric code with an English
 * message template. The constants are grouped into numbered ranges by their block comments, for
 * example 1200s for command and event handling, 3000s for communication, 5000s for validation and
 * XML handling, and 8000s for queue agent errors. Templates mark substitution points with
 * zero-based indexed placeholders such as {0} and {1}, which this enum never fills in itself. The
 * only state is the code and template stored on each constant by the constructor and read back
 * unchanged through the two getters.
 */
package com.raltarel.qp.exception;

/**
 * Each constant is a singleton created once when the enum class initializes, so a code and its
 * template can be compared by identity and shared freely. The numeric codes are not contiguous:
 * the 1000s block jumps from 1001 to 1002 to 1010 to 1020, and the 8000s run densely from 8000 to
 * 8069. So a code cannot be derived from the declaration position. For example E1000 sits at
 * ordinal 0 with code 1000, and E1001 at ordinal 1 with code 1001, but E1010 follows at ordinal 3.
 * Looking up a constant from a numeric code therefore means scanning values() and comparing
 * getCode(), since no lookup helper exists here.
 */
public enum QExceptionCode {
    /* 1000 - Generic Exceptions */E1000(1000, "Undefined error"), E1001(1001, "Export failure - An error occurred during export operation"), E1002(1002, "Import failure - An error occurred during import operation: {0}"), E1010(
            1010, "Not implemented"), E1020(1020, "Object {0} not found"), E1021(1021, "Device [{0}] not found"), E1022(
                    1022, "Unit not found"), E1023(1023, "DeviceType {0} not found."), E1024(1024, "{0} of type {1} not found"), E1030(
                            1030, "Unit not found for composite id [{0}]"), E1031(1031,
                                    "Unit id format error. Required format is <branch_prefix>:<device_name>[:<sequential_id>]. Found: {0}"), E1032(
                                            1032, "Unit of name [{0}] already exists"), E1033(1033, "Unit Type of name [{0}] already exists"), E1034(
                                                    1034,
                                                    "Cannot remove Unit from Equipment Profile, the Unit is referenced by parameter [{0}] of another Unit."), E1035(
                                                            1035,
                                                            "Unit id {0} without [:<sequential_id>] returned more than one Unit. When more than one Unit matches <branch_prefix>:<device_name>, the [:<sequential_id>] suffix must be used"), E1040(
                                                                    1040,
                                                                    "Test Exception : [{0}]"), E1050(1050, "Required parameter missing: [{0}]"), E1060(
                                                                            1060, "File not found: [{0}]"), E1061(
                                                                                    1061,
                                                                                    "File could not be read: [{0}] Cause: {1}"), E1062(
                                                                                            1062,
                                                                                            "File could not be written: [{0}] Cause: {1}"), E1063(
                                                                                                    1063,
                                                                                                    "File could not be deleted: [{0}] Cause: {1}"), E1064(
                                                                                                            1064,
                                                                                                            "File could not be accessed: [{0}] Cause: {1}"), E1065(
                                                                                                                    1065,
                                                                                                                    "Zip entry could not be added to zip file. Cause: {0}"), E1066(
                                                                                                                            1066,
                                                                                                                            "Directory could not be deleted since it is not a directory: [{0}]"), E1070(
                                                                                                                                    1070,
                                                                                                                                    "ResourceBundle {0}, for locale {1} not found"), E1080(
                                                                                                                                            1080,
                                                                                                                                            "Could not initialize script engine for [{0}]. Verify that required script engine libraries are on classpath"), E1090(
                                                                                                                                                    1090,
                                                                                                                                                    "User name not set on calling subject [{0}] "), E1091(
                                                                                                                                                            1091,
                                                                                                                                                            "User id not set on calling subject [{0}] "), E1092(
                                                                                                                                                                    1092,
                                                                                                                                                                    "Device id not set on calling subject [{0}] "), E1093(
                                                                                                                                                                            1093,
                                                                                                                                                                            "User {0} is not permitted on branch {1} "), E1094(
                                                                                                                                                                                    1094,
                                                                                                                                                                                    "User {0} is not permitted to use module {1} on branch {2} "), E1095(
                                                                                                                                                                                            1095,
                                                                                                                                                                                            "User {0} is not permitted on any branch."), E1098(
                                                                                                                                                                                                    1098,
                                                                                                                                                                                                    "Role has assigned users"), E1099(
                                                                                                                                                                                                            1099,
                                                                                                                                                                                                            "Role has no permissions"), E1100(
                                                                                                                                                                                                                    1100,
                                                                                                                                                                                                                    "User authentication exception [{0}]"), E1101(
                                                                                                                                                                                                                            1101,
                                                                                                                                                                                                                            "Authentication/Authorization service exception [{0}]"), E1110(
                                                                                                                                                                                                                                    1110,
                                                                                                                                                                                                                                    "User cannot delete one self."), E1111(
                                                                                                                                                                                                                                            1111,
                                                                                                                                                                                                                                            "User has assigned branches that prevents delete."), E1112(
                                                                                                                                                                                                                                                    1112,
                                                                                                                                                                                                                                                    "User has no assigned branches."), E1150(
                                                                                                                                                                                                                                                            1150,
                                                                                                                                                                                                                                                            "Request does not originate from registered surface application IP-address, actual: [{0}]"),

    /* 1200 - Command/Event Handling Exceptions */E1200(1200, "Undefined Command/Event error"), E1201(1201,
            "Command/Event Handler execution error : {0}"), E1202(1202,
                    "Command/Event Handler execution type error : Expected type [{0}], but got [{1}] for {2}"), E1205(
                            1205, "This CommandHandler {0} may not handle Event {1}"), E1206(1206,
                                    "This CommandHandler {0} may not handle Command {1} of type {2}"), E1207(1207,
                                            "This EventHandler {0} may not handle Command {1}"), E1208(1208,
                                                    "This EventHandler {0} may not handle Event {1} of type {2}"), E1210(
                                                            1210,
                                                            "Command/Event {0} not implemented"), E1211(1211,
                                                                    "Unknown command/event handler type. Handler must be of either jvm-class or script"), E1212(
                                                                            1212,
                                                                            "Command/Event handler script not supported : {0}"), E1213(
                                                                                    1213,
                                                                                    "Command/Event handler type {0} not supported. This handler only supports jvm-classes on classpath"), E1214(
                                                                                            1214,
                                                                                            "Command/Event handler jvm-class {0} could not be loaded."), E1215(
                                                                                                    1215,
                                                                                                    "Command/Event handler jvm-class {0} could not be created : {1}"), E1216(
                                                                                                            1216,
                                                                                                            "Command/Event handler jvm-class {0} could not be accessed : {1}"), E1217(
                                                                                                                    1217,
                                                                                                                    "Could not create CommandHandler/EventListener from JNDI: {0}"),
    /**
     * From here the templates describe failures while running a command or handling an event.
     * E1221 and E1222 take four arguments in a fixed order: the unit or device id as {0}, the
     * event or command as {1}, the branch as {2} and the error text as {3}. A caller must supply
     * all four in that order, or the message will pair values with the wrong labels. E1225 and
     * E1226 take no arguments, so any values passed with them have nowhere to appear. The 1230
     * block that follows concerns loading and instantiating DeviceControllerServer classes, with
     * the class name as {0} and, for E1231, the cause as {1}.
     */
    E1218(1218, "Could not execute command: {0}"), E1219(1219, "Could not handle event: {0}"), E1220(1220,
            "Event/Command handler script failed : {0}"), E1221(1221,
                    "EventHandler error for unit/deviceId : {0} for event {1} on branch {2} : Error: {3}"), E1222(
                            1222,
                            "CommandHandler error for unit/deviceId : {0} for command {1} on branch {2} : Error: {3}"), E1225(
                                    1225,
                                    "Erroneous Command/Event Handler script failed to return required <result> variable"), E1226(
                                            1226,
                                            "Command/Event Handler script failed because caller, e.g. unit, device was not set"),
    /* 1230 - DeviceController QAgent Exceptions */E1230(1230,
            "Could not load DeviceControllerServer {0}. Class not found on classpath"), E1231(1231,
                    "Could not create instance of DeviceControllerServer {0} : {1}"), E1232(1232,
                            "Not allowed to create instance of DeviceControllerServer {0}"), E1240(1240,
                                    "Unit {0} does not have device of appropriate type: {1}"),

    /* 1300 - Command/Event Handler Error Responses When Creating Command Responses Etc */E1300(1300,
            "Invalid CommandHandler ([{0}]) for Command: [{1}]"),
    /* 1320 - JSON Conversion Exceptions */E1320(1320, "Unparsable JSON content: [{0}]"),
    /* 1330 - Client side exceptions */E1330(1330, "Client error: [{0}]"),
    /* 1340 - Device Connection Exceptions */E1340(1340,
            "Connection initialization failed for {0}. Expected a nice and clean [Init] command message but got Message: {1}"), E1341(
                    1341,
                    "Connection initialization failed for {0}. Expected an [Init] command but got Command: {1}"), E1342(
                            1342,
                            "Connection initialization failed for {0}. Device type is not allowed to connect. It requires "), E1343(
                                    1343,
                                    "Could not handle command [{0}]. Error was [{1}]"), E1344(1344,
                                            "Could not handle response for command [{0}]. Error was [{1}]"),

    /* 1350 - Java Serialization Exceptions */E1350(1350,
            "Could not write object of class [{0}] to binary format, class or member of class is not Serializable"), E1351(
                    1351,
                    "Could not write object of class [{0}] to binary format, unexpected exception: [{1}], message: [{2}]"), E1352(
                            1352,
                            "Could not read object of class from byte array, class not found on classpath, message: [{0}]"), E1353(
                                    1353,
                                    "Could not read object of class from byte array, unexpected exception: [{0}], message: [{1}]"),

    /* 1400 - SystemModule Exceptions */E1400(1400, "Could not create initial data : [{0}]"), E1401(1401,
            "Could not create initial data for system module [{0}]"),
    /* 1410 - SystemUpgrade Exceptions */E1410(1410, "Could not upgrade : [{0}]"), E1411(1411,
            "Could not locate upgrade : [{0}]"), E1412(1412, "Could not perform upgrade : [{0}]"), E1413(1413,
                    "The installed system module [{0}] is of a newer version, {1} than the software. Cannot down-grade to earlier version {2}"),
    /* 1414 - Update general parameter Exception */
    E1414(1414, "Could not update GeneralParameter : [{0}]"), E1415(1415, "Could not update Application parameter : [{0}]"),

    /*
     * 2000 - Database Related Exceptions when fetching Units and Unit definitions
     */E2000(2000, "Unknown database error occurred : {0}"), E2001(2001, "NoResultException - if there is no result"), E2002(
            2002, "NonUniqueResultException - if more than one result"), E2003(2003,
                    "IllegalStateException - if called for a Java Persistence query language UPDATE or DELETE statement"), E2004(
                            2004,
                            "QueryTimeoutException - if the query execution exceeds the query timeout value set and only the statement is rolled back"), E2005(
                                    2005,
                                    "TransactionRequiredException - if a lock mode has been set and there is no transaction"), E2006(
                                            2006,
                                            "PessimisticLockException - if pessimistic locking fails and the transaction is rolled back"), E2007(
                                                    2007,
                                                    "LockTimeoutException - if pessimistic locking fails and only the statement is rolled back"), E2008(
                                                            2008,
                                                            "PersistenceException - if the query execution exceeds the query timeout value set and the transaction is rolled back"), E2009(
                                                                    2009,
                                                                    "ConstraintViolationException - if the object being deleted is referenced by another entity"), E2010(
                                                                            2010,
                                                                            "CannotCreateTransactionException - Cannot connect to the database"), E2011(
                                                                                    2011,
                                                                                    "NoResultException - if there is no result for requested id [{0}]"),
    /* 2050 - DAO Related Exceptions For Getting/Saving/Deleting Object from Persistence Storage */E2050(2050,
            "Could not load object of type {0} with id {1} from persistence layer"), E2051(2051,
                    "Object of type {0} with id {1} already exists"),
    /*
     * 2100 - DataSource Related Exceptions When Initiating Data Sources and Connected Devices
     */E2100(2100, "Could not create init data : {0}"),
    /*
     * 2200 - Database Related Exceptions
     */E2200(2200, "Could not establish connection to database"), E2201(2201,
            "Could not establish connection to database. No data sources available."), E2202(2202,
                    "Could not open connection for configured data source [{0}]"), E2203(2203,
                            "Could not create query [{0}] on data source [{1}]"), E2204(2204,
                                    "Could not run query [{0}] on data source [{1}]"),

    /*
     * 3000 - Communication errors
     */E3000(3000, "Unknown communication error: {0}"), E3010(3010, "Could not connect to: {0}"), E3020(3020,
            "Could not disconnect to: {0}"), E3021(3021, "Could not disconnect to: {0}. Connection not initialized"), E3030(
                    3030,
                    "Could not send message to: {0}. No connection"), E3035(3035,
                            "Could not send users to QAgent: {0}. To many users [{1}] for one message. Divide and conquer"), E3050(
                                    3050, "Remote error: [{0}]"),
    /*
     * 3100 - Network errors
     */E3100(3100, "Communication request failed: {0}"), E3101(3101, "Communication request timeout: {0}"), E3102(
            3102,
            "Communication response timeout: {0}"), E3103(3103, "Application protocol error: {0}"), E3104(3104,
                    "Encoding error: Cannot encode message: {0}"), E3105(3105,
                            "Decoding error: Cannot decode message: {0}"),
    /*
     * 3112 - Parsing errors
     */E3112(3112, "Parse error: Cannot parse event: {0}"), E3113(3113, "Parse error: Cannot parse command: {0}"), E3114(
            3114, "Parse error: Cannot parse exception/error: {0}"), E3115(3115,
                    "Parse error: Cannot parse message: {0}"), E3116(3116, "Parse error: Cannot parse result: {0}"),
    /*
     * 3120 - Communication routing errors
     */E3120(3120, "No CommandHandlers are registered for command [{0}]"),
    /* 3121 - Event Handler Not Connected Exception */E3121(3121,
            "No EventHandlers are registered for event [{0}]"),
    /* 3122 - Not Connected Device/Unit Exception */E3122(3122,
            "There is no connection for requested name [{0}]"), E3123(3123,
                    "There is no web socket connection for requested name [{0}]"), E3125(3125,
                            "No connection to device [{0} {1}]"),
    /*
     * 3210 - Unexpected Object
     */E3210(3210, "Unexpected return type from java.util.concurrent.Future {0}"),
    /*
     * 3310 - Encoding failures
     */E3310(3310, "Could not encode filename [{0}] into a {1} encoded URL"), E3311(3311,
            "Could not decode filename [{0}] from a {1} encoded URL"),
    /*
     * 3320 - Payload type not supported
     */E3320(3320, "Could not send message, unsupported payload: {0}"),
    /*
     * 3400-3499 - REST errors
     */E3400(3400, "Malformed URL [{0}]"), E3401(3401, "IO error: [{0}]"), E3402(3402,
            "Unparsable REST response body: [{0}]"), E3403(3403,
                    "Error creating MD5 checksum for file read from URL: [{0}], message: [{1}]"), E3404(3404,
                            "Error saving checksummed content resource entry for file: [{0}], message: [{1}]"), E3405(
                                    3405,
                                    "Thread Interrupted while reading file over HTTP and writing to disk. File: [{0}], message: [{1}]"), E3406(
                                            3406,
                                            "Error creating MD5 checksum for file read from path: [{0}], message: [{1}]"),

    /*
     * 3420-3439 REST proxy errors
     */E3420(3420, "Unknown HTTP method: [{0}]"), E3430(3430, "Error executing internal REST call: [{0}]"), E3431(
            3431,
            "Error executing internal REST call, HTTP response code: [{0}]"), E3439(3439,
                    "Error executing proxy REST call, no Branch specified for id [{0}]"), E3440(3440,
                            "Error executing proxy REST call, no QueueEngineId specified for branch [{0}]"), E3441(
                                    3441,
                                    "Error executing proxy REST call, no Web Socket registered for QueueEngineId [{0}]"), E3442(
                                            3442,
                                            "Error executing proxy REST call, no security principal in proxy request"), E3443(
                                                    3443,
                                                    "Error executing proxy REST call, security principal has invalid format: [{0}], expected \"[username],[id]\""),
    /*
     * 3450-3459 REST configuration errors
     */E3450(3450, "The requested REST call is not applicable in the central context: [{0}]"),
    /*
     * 3500-3659 JMS errors
     */E3500(3500, "Undefined JMS error [{0}]"), E3501(3501, "Could not create JMS connection [{0}]"), E3502(3502,
            "Message destination is not configured [{0}]"), E3503(3503, "Could not set JMS message property [{0}]"), E3504(
                    3504,
                    "JMS Message type not implemented. Trying to send [{0}]"), E3505(3505,
                            "Could not create JMS text message [{0}]"), E3506(3506,
                                    "Could not create JMS object message [{0}]"),
    /*
     * LDAP Errors
     */E3601(3601, "LDAP error [{0}]"), E3605(3605, "LDAP could not find group [{0}]"),
    /**
     * Fatal errors
     */E3666(3666, "Fatal error. Server down [{0}]. Reconnect."),

    /*
     * 4000-4099 REST service exceptions
     */E4000(4000, "Could not create the REST body needed for this method call: Message [{0}]"),
    /*
     * 5000 - Field validation exceptions
     */E5000(5000, "Validation failed"), E5001(5001, "Validation of {0} failed for object of type {1}"), E5002(5002,
            "Name already in use"), E5003(5003, "Can not delete. Other entities depend on this entity"), E5010(5010,
                    "Validation of parameter [{0}] failed. Required regexp [{1}] does not match [{2}]"), E5011(5011,
                            "Validation of [{0}] failed. Required value [{1}] does not match [{2}]"),

    /*
     * 5050-5100 - Handling XML input/output data streams *
     */E5050(5050, "Unknown XML format error [{0}]"), E5051(5051,
            "Unsupported encoding exception"), E5052(5052, "Could not unmarshal XML into Java : {0}"), E5053(5053,
                    "Error parsing XML document at line [{1}]: [{0}]"), E5060(5060,
                            "XML format error when parsing {0}"), E5061(5061,
                                    "Validation of Devices failed"), E5062(5062,
                                            "Validation of Id Codes failed"), E5063(5063,
                                                    "XML format error when parsing a Profile Unit"), E5064(
                                                            5064,
                                                            "XML format error when parsing a Branch Unit"), E5065(
                                                                    5065,
                                                                    "XML format error when parsing a Unit"), E5066(
                                                                            5066,
                                                                            "XML format error when parsing a Unit Template"), E5067(
                                                                                    5067,
                                                                                    "XML format error when parsing a Device Controller"), E5068(
                                                                                            5068,
                                                                                            "XML format error when parsing a Unit Template, contains duplicate parameter entries"), E5069(
                                                                                                    5069,
                                                                                                    "XML format error when parsing a Unit Template, parameter [{0}] contains unparsable regular expression: [{1}]"), E5070(
                                                                                                            5070,
                                                                                                            "XML format error when parsing a Unit Template, parameter [{0}] contains invalid read level token. Allowed values are 'global', 'profile' and 'branch': Actual: [{1}]"), E5071(
                                                                                                                    5071,
                                                                                                                    "XML format error when parsing a Unit Template, parameter [{0}] contains invalid write level token. Allowed values are one of 'global', 'profile' or 'branch': Actual: [{1}]"), E5072(
                                                                                                                            5072,
                                                                                                                            "XML format error when parsing a Unit Template, parameter [{0}] contains invalid write level token. Must only contain one token. Actual: [{1}]"), E5073(
                                                                                                                                    5073,
                                                                                                                                    "XML format error when parsing a Unit Template, the name [{0}] is already used by an existing unit template"), E5074(
                                                                                                                                            5074,
                                                                                                                                            "The unit parameter {0} does not have a saved value. Save Branch Profile and try again"), E5075(
                                                                                                                                                    5075,
                                                                                                                                                    "The unit parameter {0} has an unknown type"), E5076(
                                                                                                                                                            5076,
                                                                                                                                                            "Invalid unitId parameter"), E5077(
                                                                                                                                                                    5077,
                                                                                                                                                                    "Missing unitId parameter"), E5078(
                                                                                                                                                                            5078,
                                                                                                                                                                            "Touchscreen application"), E5079(
                                                                                                                                                                                    5079,
                                                                                                                                                                                    "The unit parameter with id {0} does not have a label."), E5080(
                                                                                                                                                                                            5080,
                                                                                                                                                                                            "Unit parameter number {0} does not have an id attribute."), E5081(
                                                                                                                                                                                                    5081,
                                                                                                                                                                                                    "Unspecified error processing Unit Template file: {0}"), E5082(
                                                                                                                                                                                                            5082,
                                                                                                                                                                                                            "Unit Template version [{0}] has invalid format. Must not start or end with (.) or contain adjacent dots (..)"), E5083(
                                                                                                                                                                                                                    5083,
                                                                                                                                                                                                                    "Unit Template version [{0}] is not higher than existing unit template [{1}]"), E5084(
                                                                                                                                                                                                                            5084,
                                                                                                                                                                                                                            "Graphical display application"), E5090(
                                                                                                                                                                                                                                    5090,
                                                                                                                                                                                                                                    "Error: Could not parse media download schedule string: {0}"), E5091(
                                                                                                                                                                                                                                            5091,
                                                                                                                                                                                                                                            "Error: Could not parse media download time string: {0}. Time format is HH:mm and a '-' must separate the two time values"), E5092(
                                                                                                                                                                                                                                                    5092,
                                                                                                                                                                                                                                                    "Error: Could not start media download, a download of [{0}] is already in progress."), E5093(
                                                                                                                                                                                                                                                            5093,
                                                                                                                                                                                                                                                            "Error: Could not mark media download as complete, no download of [{0}] registered in registry."), E5094(
                                                                                                                                                                                                                                                                    5094,
                                                                                                                                                                                                                                                                    "Error: Could not schedule media download, there is already a schedule download for URL: [{0}]"),

    /*
     * 5110 - DeviceManager Errors
     */E5110(5110,
            "DeviceController not configured to run on this DeviceManager"), E5120(5120,
                    "DeviceController not configured to run on this Branch"), E5121(5121,
                            "Cannot get log file, no branch is configured on the QAgent or no DeviceControllers connected"), E5122(
                                    5122,
                                    "Could not fetch log file. QAgent has no connected Device Controllers"), E5130(
                                            5130,
                                            "Device {0} has no configured DeviceController"), E5131(5131,
                                                    "Device {0} acting as its own DeviceController requires parameter {1}"), E5132(
                                                            5132,
                                                            "The parameter named {0} of type {1} with value {2} cannot be cased into the correct type"),
    /* 5210 - Queue limitation */E5210(5210,
            "Queue is full. Max number of elements in this Queue is {0}"),
    /*
     * 5300-5399 - Application runtime errors
     */E5300(5300,
            "There is no work profile defined for the branch profile: {0}."), E5301(5301,
                    "There is no calling rule defined for the work profile: {0}, connected to branch profile: {1}."), E5302(
                            5302,
                            "The equipment profile has been modified."),
    /*
     * 5310-5319 - BranchConfig Exceptions
     */E5310(5310,
            "Could not get branch configuration with version id: {0}"),
    /*
     * 5320-5329 - Ticket Template/Surface Application/Ticket Layout Exceptions
     */E5320(5320,
            "Could not get ticket templates from central for branch with id: {0}"), E5321(5321,
                    "Could not get surface applications from central for queue agent with id: {0}"), E5322(
                            5322,
                            "Could not get ticket layouts from central for queue agent with id: {0}"), E5323(
                                    5323,
                                    "Could not find ticket layout, supplied serviceId is null"), E5324(
                                            5324,
                                            "Could not get fonts from central for queue agent with id: {0}"),
    /*
     * 5330-5339 - System Parameter Exception
     */E5330(5330,
            "Tried to read last configuration for branch of id {0} without any published configurations"),
    /*
     * 5430-5439 - UnitConfig Exceptions
     */E5430(5430,
            "Published branch configuration contains no units"),
    /*
     * 6000-6050 License Exception
     */E6000(6000,
            "License error [error={0}]"), E6001(6001, "Could not publish license: {0}"), E6002(6002,
                    "Could not synchronize license: {0}"), E6003(6003, "License not active"), E6004(6004,
                            "License not valid [error={0}]"), E6005(6005,
                                    "Bad value for product version in license [value={0}]"), E6006(6006,
                                            "Failed to parse product version [value={0}]"), E6007(6007,
                                                    "Product version is not licensed [product version={0}, licensed version={1}]"), E6008(
                                                            6008, "No license exists"),
    /*
     * The service resource for the device is blocked in the license
     */E6050(6050,
            "Unit device {0} is not configured to use ServiceResource {1}"), E6051(6051,
                    "Unit device {0} is not allowed to use ServiceResource {1}"),
    /*
     * 7000-7099 Widget exceptions
     */E7000(7000,
            "No API key has been issued"), E7001(7001,
                    "Error communicating with the Widget backend, does your server support UTF-8?"), E7002(
                            7002,
                            "Error communicating with the Widget backend, could not parse the returned XML. Msg: {0}"), E7003(
                                    7003,
                                    "Error communicating with the Widget backend, the service URL was malformed."), E7004(
                                            7004,
                                            "Error communicating with the Widget backend, the service could not be reached"), E7005(
                                                    7005,
                                                    "Error communication with the Widget backend: [{0}]"), E7006(
                                                            7006,
                                                            "Widget identified by [{0}] does not exist on the Widget server"), E7007(
                                                                    7007,
                                                                    "Error searching for widget referencing image: [{0}]"), E7008(
                                                                            7008,
                                                                            "Could not delete Widget. In use by Surface Application(s): [{0}]"), E7009(
                                                                                    7009,
                                                                                    "Error generating API key, UTF-8 not supported: [{0}]"), E7010(
                                                                                            7010,
                                                                                            "Error generating API key, encoding scheme not supported: [{0}]"), E7011(
                                                                                                    7011,
                                                                                                    "Error fetching widget from central server, unparsable download URL: [{0}]"), E7012(
                                                                                                            7012,
                                                                                                            "Error fetching widget from central server, IO exception: [{0}]"),
    /* 7020-7029 - Client Exceptions */E7020(7020,
            "Error uploading widget file. File suffix must be .wgt"),
    /*
     * 8000-8099 - Queue agent Exceptions
     */E8000(8000,
            "Service Point with logic number {0} for Branch with id {1} does not exist"), E8001(8001,
                    "Branch with id {0} does not exist"), E8002(8002,
                            "Global variable with name {0} does not exist"), E8003(8003,
                                    "Service with name {0} for Branch with id {1} does not exist"), E8004(
                                            8004,
                                            "There is no service defined in the create visit request"), E8005(
                                                    8005,
                                                    "The queue: {0}, defined in the work profile does not exist for this branch: {1}"), E8006(
                                                            8006,
                                                            "The user name: {0}, supplied in the request is not the same as the logged in user: {1}"), E8007(
                                                                    8007,
                                                                    "There is no work profile with id: {0}"), E8008(
                                                                            8008,
                                                                            "Usersession is not started on service point: {0}"), E8009(
                                                                                    8009,
                                                                                    "Usersession is started on servicepoint {0} and not on {1}"), E8010(
                                                                                            8010,
                                                                                            "Workprofile is not set for user"), E8011(
                                                                                                    8011,
                                                                                                    "There is no visit with id {0}"), E8012(
                                                                                                            8012,
                                                                                                            "The visit with id {0} does not belong to the branch with id {1}"), E8013(
                                                                                                                    8013,
                                                                                                                    "Service with id {0} for Branch with id {1} does not exist"), E8014(
                                                                                                                            8014,
                                                                                                                            "There is no user service point session started for user with user name {0}"), E8015(
                                                                                                                                    8015,
                                                                                                                                    "There are no visits that can be called"), E8016(
                                                                                                                                            8016,
                                                                                                                                            "It is not allowed to remove the first event for a visit"), E8017(
                                                                                                                                                    8017,
                                                                                                                                                    "Outcome with id {0} for Branch with id {1} and service with id {2} does not exist"), E8018(
                                                                                                                                                            8018,
                                                                                                                                                            "Outcome with id {0} for Branch with id {1} and delivered service with id {2} does not exist"), E8019(
                                                                                                                                                                    8019,
                                                                                                                                                                    "Visit delivered service with id {0} does not exist"), E8020(
                                                                                                                                                                            8020,
                                                                                                                                                                            "Visit service with id {0} does not exist"), E8021(
                                                                                                                                                                                    8021,
                                                                                                                                                                                    "The user has not called any visit."), E8022(
                                                                                                                                                                                            8022,
                                                                                                                                                                                            "Delivered Service with id {0} for Branch with id {1} does not exist"), E8023(
                                                                                                                                                                                                    8023,
                                                                                                                                                                                                    "No customer found with id {0}."), E8024(
                                                                                                                                                                                                            8024,
                                                                                                                                                                                                            "It is currently not supported to transfer a visit to another branch."), E8025(
                                                                                                                                                                                                                    8025,
                                                                                                                                                                                                                    "Entry Point with logic number {0} for Branch with id {1} does not exist"), E8026(
                                                                                                                                                                                                                            8026,
                                                                                                                                                                                                                            "Visit not created: {0}."), E8027(
                                                                                                                                                                                                                                    8027,
                                                                                                                                                                                                                                    "Only allowed to transfer within the same branch for now"), E8028(
                                                                                                                                                                                                                                            8028,
                                                                                                                                                                                                                                            "The visit with id {0} does not exist in service point pool for service point with id {1}"), E8029(
                                                                                                                                                                                                                                                    8029,
                                                                                                                                                                                                                                                    "The visit with id {0} does not exist in user pool for user with id {1}"), E8030(
                                                                                                                                                                                                                                                            8030,
                                                                                                                                                                                                                                                            "Not allowed to transfer the visit since it is not in queue or pool"), E8031(
                                                                                                                                                                                                                                                                    8031,
                                                                                                                                                                                                                                                                    "Service with original id {0} for Branch with id {1} does not exist"), E8032(
                                                                                                                                                                                                                                                                            8032,
                                                                                                                                                                                                                                                                            "The visit parameters does not contain a user id. It is not possible to find the user queue"), E8033(
                                                                                                                                                                                                                                                                                    8033,
                                                                                                                                                                                                                                                                                    "The visit with ticket id {0} does not belong to any queue"), E8034(
                                                                                                                                                                                                                                                                                            8034,
                                                                                                                                                                                                                                                                                            "Work Profile with id {0} does not exist"), E8035(
                                                                                                                                                                                                                                                                                                    8035,
                                                                                                                                                                                                                                                                                                    "The visit needs a delivered service to be set"), E8036(
                                                                                                                                                                                                                                                                                                            8036,
                                                                                                                                                                                                                                                                                                            "The visit needs an outcome to be set"), E8037(
                                                                                                                                                                                                                                                                                                                    8037,
                                                                                                                                                                                                                                                                                                                    "The visit needs an outcome to be set"), E8038(
                                                                                                                                                                                                                                                                                                                            8038,
                                                                                                                                                                                                                                                                                                                            "Cannot instanciate the calling rule with class name {0}"), E8039(
                                                                                                                                                                                                                                                                                                                                    8039,
                                                                                                                                                                                                                                                                                                                                    "The visit needs an outcome or a delivered service to be set"), E8040(
                                                                                                                                                                                                                                                                                                                                            8040,
                                                                                                                                                                                                                                                                                                                                            "The visit has not been called yet. Please wait."), E8041(
                                                                                                                                                                                                                                                                                                                                                    8041,
                                                                                                                                                                                                                                                                                                                                                    "Minimum time between calls has not elapsed."), E8042(
                                                                                                                                                                                                                                                                                                                                                            8042,
                                                                                                                                                                                                                                                                                                                                                            "The queue is full. There are no more unique numbers available in this queue."), E8043(
                                                                                                                                                                                                                                                                                                                                                                    8043,
                                                                                                                                                                                                                                                                                                                                                                    "Not allowed to remove the current service"), E8044(
                                                                                                                                                                                                                                                                                                                                                                            8044,
                                                                                                                                                                                                                                                                                                                                                                            "Not allowed to recycle the current visit."), E8045(
                                                                                                                                                                                                                                                                                                                                                                                    8045,
                                                                                                                                                                                                                                                                                                                                                                                    "Not allowed to recall the current visit."), E8046(
                                                                                                                                                                                                                                                                                                                                                                                            8046,
                                                                                                                                                                                                                                                                                                                                                                                            "Not allowed to noshow the current visit."), E8047(
                                                                                                                                                                                                                                                                                                                                                                                                    8047,
                                                                                                                                                                                                                                                                                                                                                                                                    "Not allowed to login on a service point when single session is true and another user, {0}, has an ongoing visit."), E8048(
                                                                                                                                                                                                                                                                                                                                                                                                            8048,
                                                                                                                                                                                                                                                                                                                                                                                                            "Work Profile for branch {0} with orig id {1} does not exist"), E8049(
                                                                                                                                                                                                                                                                                                                                                                                                                    8049,
                                                                                                                                                                                                                                                                                                                                                                                                                    "The visit needs to be confirmed before any other methods can be executed"), E8050(
                                                                                                                                                                                                                                                                                                                                                                                                                            8050,
                                                                                                                                                                                                                                                                                                                                                                                                                            "The queue with orig id {0} does not exist"), E8051(
                                                                                                                                                                                                                                                                                                                                                                                                                                    8051,
                                                                                                                                                                                                                                                                                                                                                                                                                                    "Field {0} not present in customer database."), E8052(
                                                                                                                                                                                                                                                                                                                                                                                                                                            8052,
                                                                                                                                                                                                                                                                                                                                                                                                                                            "Not allowed to set visit as no show. Last visit event is not VISIT_CALL. It is {0}"), E8053(
                                                                                                                                                                                                                                                                                                                                                                                                                                                    8053,
                                                                                                                                                                                                                                                                                                                                                                                                                                                    "Service {0} point does not exist"), E8054(
                                                                                                                                                                                                                                                                                                                                                                                                                                                            8054,
                                                                                                                                                                                                                                                                                                                                                                                                                                                            "The visit with id {0} does not belong to the user {1}"), E8055(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                    8055,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                    "The user name: {0}, supplied in the request is the same as the logged in user: {1}"), E8056(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                            8056,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                            "The user name: {0}, is not active on a Service Point. Cannot set Work Profile."), E8057(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    8057,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    "The appointment with id {0} does not exist on the qagent"), E8058(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            8058,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            "The appointment with id {0} has already been used to create a visit"), E8059(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    8059,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    "There are no services connected to appointment with id {0}"), E8060(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            8060,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            "Appointment status {0} cannot be manually set!"), E8061(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    8061,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    "It is not allowed to insert a visit without an appointment id into an appointment queue"), E8062(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    8062,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    "Expected at least one field, got 0."), E8063(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            8063,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            "Number of fields {0} does not match number of values {1}."), E8064(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    8064,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    "At least one parameter is required."), E8065(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            8065,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            "There is no visit with appointment id {0} in any queue or pool"), E8066(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    8066,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    "The queue or pool with id {0} which contains appointment with id {1} does not belong to branch {2}"), E8067(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            8067,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            "The destination queue {0} is an appointment queue and the visit {1} is not linked to and appointment"), E8068(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    8068,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    "The user with id {0} has logged out from the counter"), E8069(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            8069,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            "The appointment with id {0} does not exist."),

    /* 9000-9099 - Main-display and ticket-module Exceptions */E9000(9000,
            "Time remaining before a ticket-number can be shown on main-displayed not found."),

    /* 10000-10099 - Resource service Exceptions */E10000(10000,
            "Failed to find surface application referencing image {0}"), E10001(10001,
                    "Failed to save surface application."), E10002(10002, "Failed to create font, unknown font file {0}"), E10003(
                            10003,
                            "Failed to save font"),

    /* 11000-11099 - Entry Point Exceptions */E11000(11000,
            "No Entry Point of type {0} on branch, cannot create or delete visit");

    /**
     * Holds the numeric identifier given as the first constructor argument, and it matches the
     * digits in the constant's name, as with E3666 carrying 3666 and E11000 carrying 11000.
     * Uniqueness of these numbers is not enforced by the language or by any code here; it holds
     * only because each constant is written with a different literal. Anything that maps numbers
     * back to constants depends on keeping them distinct when adding entries. The value is
     * assigned once in the constructor and nothing in this enum changes it afterward.
     */
    int code;
    /**
     * Holds the raw template text, with placeholders left unsubstituted. Placeholders are selected
     * by index, not by where they appear in the text. E5053 reads "Error parsing XML document at
     * line [{1}]: [{0}]", so the caller passes the parser message first and the line number
     * second, even though the line number is printed first. Argument counts vary by constant:
     * E1000 has none, E1024 uses {0} and {1}, and E1221 goes up to {3}. A few templates contain
     * literal brackets around a placeholder, such as [{0}], and those brackets are plain text, not
     * placeholder syntax.
     */
    String message;

    /**
     * Runs exactly once per constant, in declaration order, during enum class initialization; an
     * enum constructor cannot be called from outside, so no other instances can exist. The second
     * parameter is named errorMessage but is stored in the field message, and getMessage reads
     * that field. Both arguments are taken as given with no validation: a duplicate code or a null
     * template would be stored without complaint. Every constant declared above supplies a
     * non-null string literal.
     */
    private QExceptionCode(int code, String errorMessage) {
        this.code = code;
        this.message = errorMessage;
    }

    /**
     * Returns the number stored by the constructor, which is separate from the inherited ordinal()
     * and name(). For E1001, getCode() gives 1001, ordinal() gives 1 and name() gives "E1001".
     * Code that logs or transmits error identifiers should use this value, since ordinals shift
     * whenever a constant is inserted earlier in the list while the code stays fixed.
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the stored template exactly as declared, placeholders included; no arguments are
     * substituted here. E1002 yields "Import failure - An error occurred during import operation:
     * {0}" verbatim, and the caller must fill in {0} to get a readable message. Templates with no
     * placeholders, such as E1010 "Not implemented", can be shown as returned. The returned text
     * is English only; nothing here selects by locale.
     */
    public String getMessage() {
        return message;
    }
}
