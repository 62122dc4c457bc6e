/*
 * Defines a fixed catalogue of error codes. Each constant pairs a numeric code with a message
 * template and an HTTP status. Templates hold indexed placeholders such as {0} and {1}, which a
 * caller fills with arguments. getMessageForLogging rewrites those placeholders into the plain {}
 * slots of a logging pattern and prefixes the code. A constant built from only a code and a text
 * keeps status 500, while a constant given a third argument carries its own status. Callers read
 * everything through the getters, and no call order matters.
 */
package com.raltarel.qp.exception;

/**
 * Constants appear in rising order of code, and each code repeats the digits of its constant's
 * name, so E5005 carries 5005. Nothing checks that match, so a new constant must spell out its own
 * number in both places. Callers should use getCode rather than ordinal(), because positions in
 * this list do not equal the codes.
 */
public enum  QExceptionCode {

  /**
   * Holds no placeholder, so getMessageForLogging gives "1000:Undefined error". The status stays
   * at the default 500.
   */
  E1000(1000, "Undefined error"),

  /**
   * Takes no arguments, unlike E1002 below. Any detail about the failure therefore has to travel
   * in a cause, not in the text.
   */
  E1001(1001, "Export failure - An error occurred during export operation"),
  /**
   * Has one slot. Its logging form is "1002:Import failure - An error occurred during import
   * operation: {}".
   */
  E1002(1002, "Import failure - An error occurred during import operation: {0}"),

  /**
   * Has no slot and no explicit status, so a caller mapping it to HTTP gets 500.
   */
  E1010(1010, "Not implemented"),

  /**
   * Has one slot, which is filled before the word "not", as in "Object X not found".
   */
  E1020(1020, "Object {0} not found"),
  E1021(1021, "Device [{0}] not found"),
  E1022(1022, "Unit {0} not found."),
  E1023(1023, "DeviceType {0} not found."),
  /**
   * Has two slots, filled as {0} then {1}. The logging form "1024:{} of type {} not found" keeps
   * that order, so a logger's first argument is the object and its second is the type.
   */
  E1024(1024, "{0} of type {1} not found"),
  E1025(1025, "Logic ID {0} is not a number"),

  E1030(1030, "Unit not found for composite id [{0}]"),
  /**
   * Only brace-wrapped digits count as placeholders. The angle and square brackets here are
   * literal text, and getMessageForLogging leaves "<branchPrefix>:<unitId>" untouched while
   * turning the trailing {0} into {}.
   */
  E1031(1031, "Unit id format error. Required format is <branchPrefix>:<unitId>[:<deviceType>:<deviceLogicId>]. Found: {0}"),
  E1032(1032, "Unit of name [{0}] already exists"),
  /**
   * This is the first constant in the list to pass a third argument. Its status is 409, whereas
   * E1032 just above keeps 500.
   */
  E1033(1033, "Unit Type of name [{0}] already exists", 409),
  E1034(1034, "Cannot remove Unit from Equipment Profile, the Unit is referenced by parameter [{0}] of another Unit."),
  E1035(1035, "Unit id {0} without [:<sequential_id>] returned more than one Unit. When more than one Unit matches <branch_prefix>:<device_name>, the [:<sequential_id>] suffix must be used"),
  E1036(1036, "Invalid version for unit type template."),
  E1037(1037, "Cannot find branch with prefix {0} for unit id string {1}."),
  E1038(1038, "Unknown device type ({0}) specified for unit id string {1}."),
  /**
   * Has one slot inside square brackets, giving the logging form "1040:Test Exception : [{}]".
   */
  E1040(1040, "Test Exception : [{0}]"),
  E1050(1050, "Required parameter missing: [{0}]"),

  E1060(1060, "File not found: [{0}]"),
  /**
   * Worked example of the logging rewrite: "File could not be read: [{0}] Cause: {1}" becomes
   * "1061:File could not be read: [{}] Cause: {}".
   */
  E1061(1061, "File could not be read: [{0}] Cause: {1}"),
  E1062(1062, "File could not be written: [{0}] Cause: {1}"),
  E1063(1063, "File could not be deleted: [{0}] Cause: {1}"),
  E1064(1064, "File could not be accessed: [{0}] Cause: {1}"),
  E1065(1065, "Zip entry could not be added to zip file. Cause: {0}"),
  /**
   * Has one slot and keeps status 500. The same holds for the other file constants from E1060 to
   * E1066.
   */
  E1066(1066, "Directory could not be deleted since it is not a directory: [{0}]"),
  E1070(1070, "ResourceBundle {0}, for locale {1} not found"),

  E1080(1080, "Could not initialize script engine for [{0}]. Verify that required script engine libraries are on classpath"),

  E1090(1090, "User name not set on calling subject [{0}] "),
  E1091(1091, "User id not set on calling subject [{0}] "),
  E1092(1092, "Device id not set on calling subject [{0}] "),
  E1093(1093, "User {0} is not permitted on branch {1} "),
  /**
   * Has three slots, {0} to {2}, and an explicit status of 403. The neighbouring E1093, which has
   * two slots, stays at 500.
   */
  E1094(1094, "User {0} is not permitted to use module {1} on branch {2} ", 403),
  E1095(1095, "User {0} is not permitted on any branch."),
  E1096(1096, "User {0} is not permitted to execute action."),
  /**
   * Has one slot. E1098 and E1099 below take no arguments at all.
   */
  E1097(1097, "Role {0} does not exist"),
  E1098(1098, "Role has assigned users"),
  E1099(1099, "Role has no permissions"),
  E1100(1100, "User authentication exception [{0}]"),
  E1101(1101, "Authentication/Authorization service exception [{0}]"),
  /**
   * Has status 404 and the same text as E8001. The two codes still differ, so getCode tells them
   * apart.
   */
  E1102(1102, "Branch with id {0} does not exist", 404),
  E1103(1103, "Service with id {0} is not mobile enabled", 409),
  /**
   * Has status 404. The next constant carries the same text but no third argument.
   */
  E1104(1104, "User {0} does not exist", 404),

  /**
   * The text matches E1104, but the status is the default 500. Callers that pick between the two
   * therefore choose the HTTP result as well.
   */
  E1105(1105, "User {0} does not exist"),
  E1108(1108, "Could not get current time of branch with id {0}"),
  E1109(1109, "No client id configured"),
  E1110(1110, "User cannot delete one self."),
  E1111(1111, "User has assigned branches that prevents delete."),
  E1112(1112, "User has no assigned branches."),

  /**
   * Has status 403 and one slot holding the actual address text.
   */
  E1150(1150, "Request does not originate from registered surface application IP-address, actual: [{0}]", 403),

  E1200(1200, "Undefined Command/Event error"),
  E1201(1201, "Command/Event Handler execution error : {0}"),
  /**
   * Has three slots in the order expected type, actual type, then subject. The logging form is
   * "1202:Command/Event Handler execution type error : Expected type [{}], but got [{}] for {}".
   */
  E1202(1202, "Command/Event Handler execution type error : Expected type [{0}], but got [{1}] for {2}"),
  E1205(1205, "This CommandHandler {0} may not handle Event {1}"),
  E1206(1206, "This CommandHandler {0} may not handle Command {1} of type {2}"),
  E1207(1207, "This EventHandler {0} may not handle Command {1}"),
  E1208(1208, "This EventHandler {0} may not handle Event {1} of type {2}"),
  E1210(1210, "Command/Event {0} not implemented"),
  E1211(1211, "Unknown command/event handler type. Handler must be of either jvm-class or script"),
  E1212(1212, "Command/Event handler script not supported : {0}"),
  E1213(1213, "Command/Event handler type {0} not supported. This handler only supports jvm-classes on classpath"),
  E1214(1214, "Command/Event handler jvm-class {0} could not be loaded."),
  E1215(1215, "Command/Event handler jvm-class {0} could not be created : {1}"),
  E1216(1216, "Command/Event handler jvm-class {0} could not be accessed : {1}"),
  E1217(1217, "Could not create CommandHandler/EventListener from JNDI: {0}"),
  E1218(1218, "Could not execute command: {0}"),
  E1219(1219, "Could not handle event: {0}"),
  /**
   * Among the codes from 1200 to 1226, this is the only one with an explicit status (409). All the
   * others keep 500.
   */
  E1220(1220, "Event/Command handler script failed : {0}", 409),
  /**
   * Has four slots, {0} to {3}, and the logging pattern keeps their order.
   */
  E1221(1221, "EventHandler error for unit/deviceId : {0} for event {1} on branch {2} : Error: {3}"),
  E1225(1225, "Erroneous Command/Event Handler script failed to return required <result> variable"),
  E1226(1226, "Command/Event Handler script failed because caller, e.g. unit, device was not set"),

  E1230(1230, "Could not load DeviceControllerServer {0}. Class not found on classpath"),
  E1231(1231, "Could not create instance of DeviceControllerServer {0} : {1}"),
  E1232(1232, "Not allowed to create instance of DeviceControllerServer {0}"),

  E1240(1240, "Unit {0} does not have device of appropriate type: {1}"),

  /**
   * Has eight slots, {0} to {7}. The <script> and </script> tags are literal text, so the logging
   * form contains eight {} slots and unchanged tags. E1251 to E1253 follow the same layout.
   */
  E1250(1250, "Unit EventHandler error for template {0}, event {1}, <script>{2}</script> on row {3}, for unit {4}({5}) on branch {6} : Error: {7}"),
  E1251(1251, "Unit CommandHandler error for template {0}, command {1}, <script>{2}</script> on row {3}, for unit {4}({5}) on branch {6} : Error: {7}"),
  E1252(1252, "Device EventHandler error for template {0}, event {1}, <script>{2}</script> on row {3}, for device {4}({5}) on branch {6} : Error: {7}"),
  E1253(1253, "Device CommandHandler error for template {0}, command {1}, <script>{2}</script> on row {3}, for device {4}({5}) on branch {6} : Error: {7}"),

  E1260(1260, "Plugin [{0}] encountered an error : {1}"),
  E1261(1261, "Plugin [{0}] not found on classpath : {1}"),
  E1262(1262, "Plugin [{0}] could not be initialized : {1}"),
  E1263(1263, "Plugin [{0}] could not be accessed : {1}"),
  E1265(1265, "Plugin [{0}] failed : {1}"),
  E1266(1266, "Plugin [{0}] could not be executed : {1}"),
  E1267(1267, "Plugin [{0}] is of wrong type : Expected {1}"),

  /**
   * Has two slots, both wrapped in square brackets.
   */
  E1300(1300, "Invalid CommandHandler ([{0}]) for Command: [{1}]"),

  E1320(1320, "Unparsable JSON content: [{0}]"),

  E1330(1330, "Client error: [{0}]"),

  /**
   * Has two slots. The literal "[Init]" holds no digits, so the placeholder rewrite does not touch
   * it.
   */
  E1340(1340, "Connection initialization failed for {0}. Expected a nice and clean [Init] command message but got Message: {1}"),
  E1341(1341, "Connection initialization failed for {0}. Expected an [Init] command but got Command: {1}"),
  E1342(1342, "Connection initialization failed for {0}. Device type is not allowed to connect. It requires "),
  E1343(1343, "Could not handle command [{0}]. Error was [{1}]"),
  E1344(1344, "Could not handle response for command [{0}]. Error was [{1}]"),

  E1350(1350, "Could not write object of class [{0}] to binary format, class or member of class is not Serializable"),
  E1351(1351, "Could not write object of class [{0}] to binary format, unexpected exception: [{1}], message: [{2}]"),
  /**
   * Has one slot, which holds only a message. No class name appears, unlike E1350 and E1351 above.
   */
  E1352(1352, "Could not read object of class from byte array, class not found on classpath, message: [{0}]"),
  E1353(1353, "Could not read object of class from byte array, unexpected exception: [{0}], message: [{1}]"),

  E1360(1360, "Configuration error. Required configuration parameter [{0}] not set."),
  E1361(1361, "Configuration error. Required configuration parameter [{0}] not set in {1}"),
  E1362(1362, "Configuration error. Required configuration parameter [{0}] not set in configuration file {1}"),
  E1363(1363, "Configuration error. Configuration parameter [{0}] has an invalid value [{1}]"),

  E1400(1400, "Could not create initial data : [{0}]"),
  E1401(1401, "Could not create initial data for system module [{0}]"),

  E1410(1410, "Could not upgrade : [{0}]"),
  E1411(1411, "Could not locate upgrade : [{0}]"),
  E1412(1412, "Could not perform upgrade : [{0}]"),
  /**
   * Has three slots, {0} to {2}, which are filled left to right in the logging form.
   */
  E1413(1413, "The installed system module [{0}] is of a newer version, {1} than the software. Cannot down-grade to earlier version {2}"),

  E1414(1414, "Could not update GeneralParameter : [{0}]"),

  E1415(1415, "Could not update Application parameter : [{0}]"),

  E1440(1440, "Security exception : {0}"),
  E1441(1441, "Could not encrypt input string: {0}"),
  E1442(1442, "Could not decrypt string : {0}"),

  E1443(1443, "Agent operation '{0}' failed. Status: {1}"),
  E1501(1501, "Invalid end of day schedule value [{0}]: {1}"),

  E2000(2000, "Unknown database error occurred : {0}"),
  /**
   * This is the only code in the 2000 to 2013 range with an explicit status (404). E2011, which
   * describes the same result for a given id, keeps 500.
   */
  E2001(2001, "NoResultException - if there is no result", 404),
  E2002(2002, "NonUniqueResultException - if more than one result"),
  /**
   * Has no slot. The constants from E2002 to E2010 also take no arguments, so their logging form
   * is just the code, a colon and the fixed text.
   */
  E2003(2003, "IllegalStateException - if called for a Java Persistence query language UPDATE or DELETE statement"),
  E2004(2004, "QueryTimeoutException - if the query execution exceeds the query timeout value set and only the statement is rolled back"),
  E2005(2005, "TransactionRequiredException - if a lock mode has been set and there is no transaction"),
  E2006(2006, "PessimisticLockException - if pessimistic locking fails and the transaction is rolled back"),
  E2007(2007, "LockTimeoutException - if pessimistic locking fails and only the statement is rolled back"),
  E2008(2008, "PersistenceException - if the query execution exceeds the query timeout value set and the transaction is rolled back"),
  E2009(2009, "ConstraintViolationException - if the object being deleted is referenced by another entity"),
  E2010(2010, "CannotCreateTransactionException - Cannot connect to the database"),
  E2011(2011, "NoResultException - if there is no result for requested id [{0}]"),
  E2012(2012, "ConstraintViolationException - if there is a unique constraint violation"),
  E2013(2013, "NonUniqueResultException - expected exactly 0 or 1 results, got > 1 for ID [{0}]"),

  /**
   * Has two slots, {0} then {1}, and keeps status 500. E2051 uses the same two-slot layout.
   */
  E2050(2050, "Could not load object of type {0} with id {1} from persistence layer"),
  E2051(2051, "Object of type {0} with id {1} already exists"),

  E2100(2100, "Could not create init data : {0}"),

  E2200(2200, "Could not establish connection to database"),
  E2201(2201, "Could not establish connection to database. No data sources available."),
  E2202(2202, "Could not open connection for configured data source [{0}]"),
  E2203(2203, "Could not create query [{0}] on data source [{1}]"),
  E2204(2204, "Could not run query [{0}] on data source [{1}]"),
  E2205(2205, "Could not find agent with id : {0}"),
  /**
   * Has one slot following a colon, giving "2206:Missing required parameters to perform query for
   * : {}".
   */
  E2206(2206, "Missing required parameters to perform query for : {0}"),
  E2207(2207, "Could not read group mapping for role {0}: {1}"),

  E3000(3000, "Unknown communication error: {0}"),
  E3010(3010, "Could not connect to: {0}"),
  E3020(3020, "Could not disconnect to: {0}"),
  E3021(3021, "Could not disconnect to: {0}. Connection not initialized"),
  E3030(3030, "Could not send message to: {0}. No connection"),
  /**
   * Has two slots. The second one sits in square brackets after "users".
   */
  E3035(3035, "Could not send users to QAgent: {0}. To many users [{1}] for one message. Divide and conquer"),

  /**
   * Has status 409, the only explicit status among the codes from 3000 to 3116.
   */
  E3050(3050, "Remote error: [{0}]", 409),

  E3100(3100, "Communication request failed: {0}"),
  E3101(3101, "Communication request timeout: {0}"),
  E3102(3102, "Communication response timeout: {0}"),
  E3103(3103, "Application protocol error: {0}"),
  E3104(3104, "Encoding error: Cannot encode message: {0}"),
  E3105(3105, "Decoding error: Cannot decode message: {0}"),
  E3112(3112, "Parse error: Cannot parse event: {0}"),
  E3113(3113, "Parse error: Cannot parse command: {0}"),
  E3114(3114, "Parse error: Cannot parse exception/error: {0}"),
  E3115(3115, "Parse error: Cannot parse message: {0}"),
  E3116(3116, "Parse error: Cannot parse result: {0}"),

  E3120(3120, "No CommandHandlers are registered for command [{0}]"),
  E3121(3121, "No EventHandlers are registered for event [{0}]"),
  E3122(3122, "There is no connection for requested name [{0}]"),
  /**
   * Has status 503, while E3122 above, with almost the same text, keeps 500.
   */
  E3123(3123, "There is no web socket connection for requested name [{0}]", 503),
  E3125(3125, "No connection to device [{0} {1}]"),

  E3210(3210, "Unexpected return type from java.util.concurrent.Future {0}"),

  E3310(3310, "Could not encode filename [{0}] into a {1} encoded URL"),
  E3311(3311, "Could not decode filename [{0}] from a {1} encoded URL"),

  E3320(3320, "Could not send message, unsupported payload: {0}"),
  E3321(3321, "Could not send data, unsupported data type: {0}"),

  E3400(3400, "Malformed URL [{0}]"),
  E3401(3401, "IO error: [{0}]"),
  E3402(3402, "Unparsable REST response body: [{0}]"),
  E3403(3403, "Error creating MD5 checksum for file read from URL: [{0}], message: [{1}]"),
  E3404(3404, "Error saving checksummed content resource entry for file: [{0}], message: [{1}]"),
  E3405(3405, "Thread Interrupted while reading file over HTTP and writing to disk. File: [{0}], message: [{1}]"),
  E3406(3406, "Error creating MD5 checksum for file read from path: [{0}], message: [{1}]"),

  E3420(3420, "Unknown HTTP method: [{0}]"),
  E3430(3430, "Error executing internal REST call: [{0}]"),
  E3431(3431, "Error executing internal REST call, HTTP response code: [{0}]"),

  /**
   * Has status 404. E3441 below has 503, and the other proxy codes from E3440 to E3444 stay at
   * 500.
   */
  E3439(3439, "Error executing proxy REST call, no Branch specified for id [{0}]", 404),
  E3440(3440, "Error executing proxy REST call, no QueueEngineId specified for branch [{0}]"),
  E3441(3441, "Error executing proxy REST call, no Web Socket registered for QueueEngineId [{0}]", 503),
  E3442(3442, "Error executing proxy REST call, no security principal in proxy request"),
  /**
   * The backslash-escaped quotes are ordinary quote characters in the string. Only the {0} is
   * rewritten, which gives "3443:... [{}], expected "[username],[id]"".
   */
  E3443(3443, "Error executing proxy REST call, security principal has invalid format: [{0}], expected \"[username],[id]\""),
  E3444(3444, "Error executing proxy REST call, no QueueEngineVersion specified for branch [{0}]"),
  E3450(3450, "The requested REST call is not applicable in the central context: [{0}]"),

  E3500(3500, "Undefined JMS error [{0}]"),
  E3501(3501, "Could not create JMS connection [{0}]"),
  E3502(3502, "Message destination is not configured [{0}]"),
  E3503(3503, "Could not set JMS message property [{0}]"),
  E3504(3504, "JMS Message type not implemented. Trying to send [{0}]"),
  E3505(3505, "Could not create JMS text message [{0}]"),
  E3506(3506, "Could not create JMS object message [{0}]"),
  E3507(3507, "Could not commit JMS transaction"),
  E3508(3508, "Could not roll back JMS transaction"),
  /**
   * Has two slots, {0} and {1}, and keeps the default status.
   */
  E3510(3510, "Message destination {0} is not supported by {1}"),
  E3511(3511, "Could not send message to destination {0}"),

  E3601(3601, "LDAP error [{0}]"),
  E3602(3602, "LDAP configuration error [{0}] {1}"),
  E3605(3605, "LDAP could not find group [{0}]"),

  /**
   * Has one slot and status 500, as do E3667 to E3671 below.
   */
  E3666(3666, "Connection error. Server down/busy [{0}]. Reconnect."),
  E3667(3667, "Channel is null"),
  E3668(3668, "Invalid channel id [{0}]"),
  E3669(3669, "Channel is not initialized"),
  E3670(3670, "Could not create SSL context [{0}]"),
  E3671(3671, "Could not create key manager factory [{0}]"),

  /**
   * Has status 404 and one slot.
   */
  E4000(4000, "Operation profile with id {0} does not exist.", 404),

  /**
   * Has status 400 and no slot, so its logging form is "5000:Validation failed".
   */
  E5000(5000, "Validation failed", 400),
  E5001(5001, "Validation of {0} failed for object of type {1}"),
  E5002(5002, "Name already in use"),
  E5003(5003, "Can not delete. Other entities depend on this entity"),
  E5004(5004, "The value for {0} cannot be empty"),
  /**
   * Has four slots, {0} to {3}, and status 400. The logging form is "5005:The value {} for {} is
   * out of range [{} - {}]", so a logger needs four arguments in that order.
   */
  E5005(5005, "The value {0} for {1} is out of range [{2} - {3}]", 400),
  /**
   * Has three slots: parameter, pattern and actual value. All three sit in square brackets.
   */
  E5010(5010, "Validation of parameter [{0}] failed. Required regexp [{1}] does not match [{2}]"),
  E5011(5011, "Validation of [{0}] failed. Required value [{1}] does not match [{2}]"),
  E5012(5012, "Validation of {0} failed. The given value does not fulfill configured/predefined requirements"),

  E5013(5013, "There must be a default queue defined for the service group"),
  E5014(5014, "Queue letter must be single alpha character"),
  E5015(5015, "Services must be defined for service group"),
  E5016(5016, "Service group with id {0} does not exist in operation profile {1}"),
  /**
   * Has no slot. The rule it states is written into the text only, and this enum does not check
   * it.
   */
  E5017(5017, "Queue ticket range starting number must be lower than ending number and both at least 0"),
  E5018(5018, "Ticket range is in conflict with queue with id {0}"),
  E5019(5019, "Service with id {0} is already in use by another service group"),
  E5020(5020, "Queue name {0} already in use"),
  E5021(5021, "Service does not exist {0}"),

  E5022(5022, "Work profile with id {0} does not exist in operation profile {1}"),
  E5023(5023, "At least one Calling Rule must be defined for a Work Profile"),
  E5024(5024, "At least one Queue must be defined for Calling Rule"),
  E5025(5025, "No action can be set when there is only one queue"),
  E5026(5026, "Calling rule action id must be set when there are at least two queues"),
  E5027(5027, "Calling Rule Action with id {0} does not exist"),
  E5028(5028, "Queue with id {0} does not exist"),
  E5029(5029, "Work profile name {0} already in use"),
  E5030(5030, "Calling rule with id {0} does not exist"),

  E5031(5031, "Branch Group id {0} does not exist"),
  E5032(5032, "Invalid branchIds to publish"),
  E5033(5033, "The Branch Unit with id {0} does not belong to branch with id {1}"),

  E5050(5050, "Unknown XML format error [{0}]"),
  E5051(5051, "Unsupported encoding exception"),
  E5052(5052, "Could not unmarshal XML into Java : {0}"),
  /**
   * The text uses {1} before {0}. getMessageForLogging drops the indices and gives "5053:Error
   * parsing XML document at line [{}]: [{}]", so a logger fills the first slot with its first
   * argument.
   */
  E5053(5053, "Error parsing XML document at line [{1}]: [{0}]"),

  E5060(5060, "XML format error when parsing {0}"),
  E5061(5061, "Validation of Devices failed"),
  E5062(5062, "Validation of Id Codes failed"),
  E5063(5063, "XML format error when parsing a Profile Unit"),
  E5064(5064, "XML format error when parsing a Branch Unit"),
  E5065(5065, "XML format error when parsing a Unit"),
  E5066(5066, "XML format error when parsing a Unit Template"),
  E5067(5067, "XML format error when parsing a Device Controller"),
  E5068(5068, "XML format error when parsing a Unit Template, contains duplicate parameter entries"),
  E5069(5069, "XML format error when parsing a Unit Template, parameter [{0}] contains unparsable regular expression: [{1}]"),
  /**
   * The single quotes around the level names are plain characters as far as the placeholder regex
   * is concerned. Only {0} and {1} become {}.
   */
  E5070(5070, "XML format error when parsing a Unit Template, parameter [{0}] contains invalid read level token. Allowed values are 'global', 'profile' and 'branch': Actual: [{1}]"),
  E5071(5071, "XML format error when parsing a Unit Template, parameter [{0}] contains invalid write level token. Allowed values are one of 'global', 'profile' or 'branch': Actual: [{1}]"),
  E5072(5072, "XML format error when parsing a Unit Template, parameter [{0}] contains invalid write level token. Must only contain one token. Actual: [{1}]"),
  E5073(5073, "XML format error when parsing a Unit Template, the name [{0}] is already used by an existing unit template"),
  E5074(5074, "The unit parameter {0} does not have a saved value. Save Branch Profile and try again"),
  E5075(5075, "The unit parameter {0} has an unknown type"),
  E5076(5076, "Invalid unitId parameter"),
  E5077(5077, "Missing unitId parameter"),
  E5078(5078, "Touchscreen application"),
  E5079(5079, "The unit parameter with id {0} does not have a label."),
  E5080(5080, "Unit parameter number {0} does not have an id attribute."),
  E5081(5081, "Unspecified error processing Unit Template file: {0}"),
  E5082(5082, "Unit Template version [{0}] has invalid format. Must not start or end with (.) or contain adjacent dots (..)"),
  E5083(5083, "Unit Template version [{0}] is not higher than existing unit template [{1}]"),
  E5084(5084, "Failed to retrieve surface application for the URL {0}."),
  E5085(5085, "Unit template frameworkVersion attribute [{0}] has invalid format. It should be a plain integer number"),
  E5086(5086, "Unit Template framework version [{0}] does not match the template framework of this system [{1}]. The Unit is not guaranteed to function properly."),

  E5090(5090, "Error: Could not parse media download schedule string: {0}"),
  E5091(5091, "Error: Could not parse media download time string: {0}. Time format is HH:mm and a '-' must separate the two time values"),
  E5092(5092, "Error: Could not start media download, a download of [{0}] is already in progress."),
  E5093(5093, "Error: Could not mark media download as complete, no download of [{0}] registered in registry."),
  E5094(5094, "Error: Could not schedule media download, there is already a schedule download for URL: [{0}]"),

  E5095(5095, "Invalid value {0} for unit parameter {1}."),
  E5096(5096, "Missing unit parameter {0}."),

  E5110(5110, "DeviceController not configured to run on this DeviceManager"),
  E5120(5120, "DeviceController not configured to run on this Branch"),
  E5121(5121, "Cannot get log file, no branch is configured on the QAgent or no DeviceControllers connected"),
  E5122(5122, "Could not fetch log file. QAgent has no connected Device Controllers"),

  E5130(5130, "Device {0} has no configured DeviceController"),
  E5131(5131, "Device {0} acting as its own DeviceController requires parameter {1}"),
  E5132(5132, "The parameter named {0} of type {1} with value {2} cannot be cased into the correct type"),

  /**
   * Has one slot for the maximum count and keeps status 500.
   */
  E5210(5210, "Queue is full. Max number of elements in this Queue is {0}"),
  E5300(5300, "There is no work profile defined for the branch profile: {0}."),
  E5301(5301, "There is no calling rule defined for the work profile: {0}, connected to branch profile: {1}."),
  E5302(5302, "The equipment profile has been modified."),
  /**
   * Has one slot, placed at the end. The dotted numbers in the text are literal and are not
   * treated as placeholders.
   */
  E5303(5303, "The configured queuing profile is only compatible with QAgents running version 5.3.1 and above. The selected QAgent is running version {0}."),
  E5305(5305, "Undefined publishing error : {0}"),
  E5310(5310, "Could not get branch configuration with version id: {0}"),
  E5320(5320, "Could not get ticket templates from central for branch with id: {0}"),
  E5321(5321, "Could not get surface applications from central for queue agent with id: {0}"),
  E5322(5322, "Could not get ticket layouts from central for queue agent with id: {0}"),
  E5323(5323, "Could not find ticket layout, supplied serviceId is null"),

  E5324(5324, "Could not get fonts from central for queue agent with id: {0}"),
  E5325(5325, "Could not find surface application with name {0}."),

  E5330(5330, "Tried to read last configuration for branch of id {0} without any published configurations"),

  E5430(5430, "Published branch configuration contains no units"),

  /**
   * Has status 404, as does E5450. E5460 and E5470 below use 403.
   */
  E5440(5440, "Invalid surface resolution : {0}", 404),
  E5450(5450, "Invalid surface type id : {0}", 404),
  E5460(5460, "Can not remove the last resolution for the device type", 403),
  E5470(5470, "Can not remove resolution from the surface type. Currently still in use for applications : {0}", 403),

  /**
   * Has status 400. Every constant from here through E5520 passes 400, while E5521 and E5522 fall
   * back to 500.
   */
  E5500(5500, "Can not create DeviceType with explicit ID. The ID will be assigned by the application", 400),
  E5501(5501, "Could not map dc server name '{0}' to a PluginType. Allowed values are DEVICE_CONTROLLER_SERVER and SEGMENTATION", 400),
  E5502(5502, "DeviceControllerServer implementation was found, but does not implement the required interface '{0}'", 400),
  E5503(5503, "Cannot delete Device Type identified by ID '{0}'. Device Types with an ID less than 100 are default types and cannot be deleted", 400),

  E5510(5510, "Cannot create Plugin without name specified", 400),
  E5511(5511, "Cannot create Plugin '{0}', a plugin with this name already exists", 400),
  E5520(5520, "Cannot create CALLING_RULE Plugin '{0}', the required parameter {1} is missing.", 400),
  E5521(5521, "Cannot delete CALLING_RULE Plugin '{0}', it is currently used in a Queuing Profile"),
  E5522(5522, "Cannot delete SEGMENTATION_RULE or RULE_CONDITION Plugin '{0}', it is currently used in a Queuing Profile. Segmentation rule name: {1}"),

  E5601(5601, "Unknown unit template : {0}"),
  E5701(5701, "Ticket template with id {0} does not exist."),
  E5702(5702, "Service with internal name {0} already exists."),

  /**
   * Has two slots and status 409. E5704 below also has 409.
   */
  E5703(5703, "The id {0} in the operation profile, does not match the id {1} in the request", 409),
  E5704(5704, "Service with name {0} already exists.", 409),
  /**
   * Has status 400 and no slot. E5801 has three slots and E5802 has none, and both also have 400.
   */
  E5800(5800, "Branch configuration is missing", 400),
  E5801(5801, "Device {0} on unit {1} references device controller {2} that does not exist", 400),
  E5802(5802, "Only one service can be given when creating and ending a visit", 400),

  /**
   * The "error=" prefix inside the brackets is literal, so the logging form is "6000:License error
   * [error={}]".
   */
  E6000(6000, "License error [error={0}]"),
  E6001(6001, "Could not publish license: {0}"),
  E6002(6002, "Could not synchronize license: {0}"),
  E6003(6003, "License not active"),
  E6004(6004, "License not valid [error={0}]"),
  E6005(6005, "Bad value for product version in license [value={0}]"),
  E6006(6006, "Failed to parse product version [value={0}]"),
  E6007(6007, "Product version is not licensed [product version={0}, licensed version={1}]"),
  E6008(6008, "No license exists"),

  E6050(6050, "Unit device {0} is not configured to use ServiceResource {1}"),
  E6051(6051, "Unit device {0} is not allowed to use ServiceResource {1}"),

  /**
   * Has no slot and status 500. Codes from 7000 to 7025 never pass a third argument.
   */
  E7000(7000, "No API key has been issued"),
  E7001(7001, "Error communicating with the Widget backend, does your server support UTF-8?"),
  E7002(7002, "Error communicating with the Widget backend, could not parse the returned XML. Msg: {0}"),
  E7003(7003, "Error communicating with the Widget backend, the service URL was malformed."),
  E7004(7004, "Error communicating with the Widget backend, the service could not be reached"),
  E7005(7005, "Error communication with the Widget backend: [{0}]"),
  E7006(7006, "Widget identified by [{0}] does not exist on the Widget server"),
  E7007(7007, "Error searching for widget referencing image: [{0}]"),
  E7008(7008, "Could not delete Widget. In use by Surface Application(s): [{0}]"),
  E7009(7009, "Error generating API key, UTF-8 not supported: [{0}]"),
  E7010(7010, "Error generating API key, encoding scheme not supported: [{0}]"),

  E7011(7011, "Error fetching widget from central server, unparsable download URL: [{0}]"),
  E7012(7012, "Error fetching widget from central server, IO exception: [{0}]"),

  E7020(7020, "Error uploading widget file. File suffix must be .wgt"),
  E7021(7021, "Error when validating widget config.xml: config.xml must contain exactly one <widget> element"),
  /**
   * The escaped quotes and the ".." are literal. Only {0} and {1} become {}, which leaves two
   * logger slots.
   */
  E7022(7022, "Error when validating widget config.xml: The widget file name ({0}) must match the <widget id=\"..\"> attribute which is: {1} "),
  E7023(7023, "Error when parsing widget config.xml: {0}"),
  E7024(7024, "Error when parsing widget config.xml: <widget> 'id' attribute is missing"),
  E7025(7025, "Error when parsing widget config.xml: <widget> 'id' attribute is empty"),

  /**
   * Has two slots and status 404. Many constants in the 8000 range also pass 404 or 409, and the
   * rest keep 500.
   */
  E8000(8000, "Service Point with logic number {0} for Branch with id {1} does not exist", 404),
  E8001(8001, "Branch with id {0} does not exist", 404),
  E8002(8002, "Global variable with name {0} does not exist", 404),
  E8003(8003, "Service with name {0} for Branch with id {1} does not exist", 404),
  E8004(8004, "There is no service defined in the create visit request"),
  E8005(8005, "The queue: {0}, defined in the work profile does not exist for this branch: {1}", 404),
  E8006(8006, "The user name: {0}, supplied in the request is not the same as the logged in user: {1}"),
  E8007(8007, "There is no work profile with id: {0}", 404),
  E8008(8008, "Usersession is not started on service point: {0}"),
  E8009(8009, "Usersession is started on servicepoint {0} and not on {1}"),
  E8010(8010, "Workprofile is not set for user", 404),
  E8011(8011, "There is no visit with id {0}", 404),
  E8012(8012, "The visit with id {0} does not belong to the branch with id {1}"),
  E8013(8013, "Service with orig id {0} for Branch with id {1} does not exist", 404),
  E8014(8014, "There is no user service point session started for user with user name {0}", 409),
  E8015(8015, "There are no visits that can be called", 404),
  E8016(8016, "It is not allowed to remove the first event for a visit"),
  E8017(8017, "Outcome with id {0} for Branch with id {1} and service with id {2} does not exist", 404),
  E8018(8018, "Outcome with id {0} for Branch with id {1} and delivered service with id {2} does not exist", 404),
  E8019(8019, "Visit delivered service with id {0} does not exist", 404),
  E8020(8020, "Visit service with id {0} does not exist", 404),
  E8021(8021, "The user has not called any visit.", 404),
  E8022(8022, "Delivered Service with id {0} for Branch with id {1} does not exist", 404),
  E8023(8023, "No customer found with id {0}.", 404),
  /**
   * Has two slots and status 409, filled as the target branch and then the current branch.
   */
  E8024(8024, "Not allowed to change to branch {0}, when the user still has an ongoing visit on the current branch {1}.", 409),
  E8025(8025, "Entry Point with logic number {0} for Branch with id {1} does not exist"),
  E8026(8026, "Visit not created: {0}."),
  E8027(8027, "Only allowed to transfer within the same branch for now"),
  E8028(8028, "The visit with id {0} does not exist in service point pool for service point with id {1}"),
  E8029(8029, "The visit with id {0} does not exist in user pool for user with id {1}"),
  E8030(8030, "Not allowed to transfer the visit since it is not in queue or pool"),
  E8031(8031, "Service with original id {0} for Branch with id {1} does not exist"),
  E8032(8032, "The visit parameters does not contain a user id. It is not possible to find the user queue"),
  E8033(8033, "The visit with ticket id {0} does not belong to any queue", 404),
  E8034(8034, "Work Profile with id {0} does not exist"),
  E8035(8035, "The visit needs a delivered service to be set"),
  E8036(8036, "The visit needs an outcome to be set"),
  E8037(8037, "The visit needs an outcome to be set"),
  E8038(8038, "Cannot instanciate the calling rule with class name {0}"),
  E8039(8039, "The visit needs an outcome or a delivered service to be set"),
  E8040(8040, "The visit has not been called yet. Please wait.", 409),
  E8041(8041, "Minimum time between calls has not elapsed."),
  /**
   * Has no slot and status 409.
   */
  E8042(8042, "The queue is full. There are no more unique numbers available in this queue.", 409),
  E8043(8043, "Not allowed to remove the current service"),
  E8044(8044, "Not allowed to recycle the current visit."),
  E8045(8045, "Not allowed to recall the current visit."),
  E8046(8046, "Not allowed to noshow the current visit."),
  E8047(8047, "Not allowed to login on a service point when single session is true and another user, {0}, has an ongoing visit.", 409),
  E8048(8048, "Work Profile for branch {0} with orig id {1} does not exist", 404),
  E8049(8049, "The visit needs to be confirmed before any other methods can be executed"),
  E8050(8050, "The queue with orig id {0} does not exist"),
  E8051(8051, "Field {0} not present in customer database."),
  E8052(8052, "Not allowed to set visit as no show. Last visit event is not VISIT_CALL. It is {0}"),
  E8053(8053, "Service {0} point does not exist"),
  E8054(8054, "The visit with id {0} does not belong to the user {1}", 409),
  E8055(8055, "The user name: {0}, supplied in the request is the same as the logged in user: {1}"),
  E8056(8056, "The user name: {0}, is not active on a Service Point. Cannot set Work Profile."),
  E8057(8057, "The appointment with id {0} does not exist on the qagent", 404),
  E8058(8058, "The appointment with id {0} has already been used to create a visit"),
  E8059(8059, "There are no services connected to appointment with id {0}"),
  E8060(8060, "Appointment status {0} cannot be manually set!"),
  E8061(8061, "It is not allowed to insert a visit without an appointment id into an appointment queue"),
  E8062(8062, "Expected at least one field, got 0."),
  E8063(8063, "Number of fields {0} does not match number of values {1}."),
  E8064(8064, "At least one parameter is required."),
  E8065(8065, "There is no visit with appointment id {0} in any queue or pool"),
  E8066(8066, "The queue or pool with id {0} which contains appointment with id {1} does not belong to branch {2}"),
  E8067(8067, "It is not allowed to transfer a visit to appointment queue {0}", 409),
  E8068(8068, "The user with id {0} has logged out from the counter", 409),
  E8069(8069, "The appointment with id {0} does not exist.", 404),
  E8070(8070, "The existing list of unserved service ids for the visit is of a different size then the new one."),
  E8071(8071, "The new list of unserved service ids does not contain the same ids as in the old list."),
  /**
   * The yyyy-MM-dd'T'HH:mm:ss pattern is plain text for getMessageForLogging. Only {0} is
   * replaced.
   */
  E8072(8072, "The timestamp {0} is not of the correct format (yyyy-MM-dd'T'HH:mm:ss)."),
  E8073(8073, "Service with id {0} is not bookable"),

  E8074(8074, "End time {0} is before start time {1}"),
  E8075(8075, "Start time {0} is before now {1}"),
  E8076(8076, "longitude, latitude, and maxNrOfBranches must be specified"),
  E8077(8077, "longitude and latitude must be specified"),

  E8078(8078, "visitId must be set"),
  E8079(8079, "Error removing Visit"),
  E8080(8080, "Error while getting current time for branch"),
  E8081(8081, "Error handling message {0}"),
  E8082(8082, "Not allowed to transfer the visit with id {0}, since current user is not serving this visit {1}", 409),
  E8083(8083, "Not allowed to create the visit with ticket id {0}, it already exists on branch {1}", 409),
  E8084(8084, "Branch with name {0} does not exist."),
  E8085(8085, "Mark with id {0} does not exist.", 404),
  E8086(8086, "longitude, latitude, and radius must be specified"),
  E8087(8087, "Can not log out a different user {0}", 409),
  E8088(8088, "There is no session for user {0}", 409),
  E8090(8090, "Service group with id {0} does not exist.", 404),
  E8091(8091, "Service with id {0} does not exist", 404),
  E8094(8094, "Service point with id {0} does not exist", 404),
  E8095(8095, "Visit mark with id {0} does not exist", 404),
  E8096(8096, "Cannot change to branch {0}, the user session is started on branch {1}", 409),
  E8097(8097, "Event name {0} is reserved for a service point event", 409),
  E8098(8098, "Event name {0} is reserved for a visit event", 409),
  E8099(8099, "Event name {0} is reserved for a staff event", 409),
  E8100(8100, "Event name {0} is reserved for an appointment event", 409),
  E8101(8101, "Appointment with id {0} does not exist on branch with id {1}", 404),
  E8110(8110, "There is no next service to start for the visit", 409),
  E8111(8111, "Entry point with id {0} does not exist", 404),
  E8112(8112, "Unit with id {0} does not exist", 404),
  E8113(8113, "Printer is out of paper"),
  E8114(8114, "Printer paper jam"),
  /**
   * Has status 503, the only 503 among the codes from 8000 to 8116.
   */
  E8116(8116, "Branch with id {0} is blocked", 503),

  E9000(9000, "Time remaining before a ticket-number can be shown on main-displayed not found."),

  E10000(10000, "Couldn't complete search for surface applications referencing image {0}"),
  E10001(10001, "Failed to save surface application."),
  E10002(10002, "Failed to create font, unknown font file {0}"),
  E10003(10003, "Failed to save font"),
  E10004(10004, "Couldn't complete search for surface applications referencing font {0}"),

  E11000(11000, "No Entry Point of type {0} on branch, cannot create or delete visit"),

  E12000(12000, "Error {0} while stopping container"),
  E12001(12001, "Container is not running and cannot be stopped"),
  E12002(12002, "Container is running and cannot be started"),
  /**
   * The whole template is the argument itself, so the message equals whatever is passed in. The
   * logging form is "12003:{}".
   */
  E12003(12003, "{0}"),
  E12004(12004, "Daemon is busy performing the operation {0}"),
  E12005(12005, "Media is not synchronized"),
  E12006(12006, "Failed to apply new profile. Error: {0}"),
  E12007(12007, "Failed to delete current profile. Error: {0}"),
  E12008(12008, "Missing mandatory database configuration property/properties"),
  E12009(12009, "Database infix {0} not set of incorrect"),
  E12010(12010, "Failed to create rollback file. Error: {0}"),

  E12011(12011, "Can't reset database while container is running. Error: {0}"),
  E12012(12012, "Failed to undeploy application {0}. Error: {1}"),
  E12013(12013, "Failed to undeploy applications. Error: {0}"),
  /**
   * Uses only {1}. After the rewrite, the logging form "12014:Failed to ping container. Error: {}"
   * takes the logger's first argument.
   */
  E12014(12014, "Failed to ping container. Error: {1}"),
  E12015(12015, "Failed to deploy application {0}. Error: {1}"),
  E12016(12016, "Mandatory file(s) {0} missing in profile"),
  E12017(12017, "Failed to run post deploy database script. Error: {0}"),
  E12018(12018, "An error occurred when cleaning up previous artifacts: {0}"),

  E12020(12020, "Could not synchronize media. Media repository needs some more time to update its checksums."),
  E13000(13000, "Could not resend failed statistics job [{0}]"),
  E14000(14000, "Could not create key pair [{0}]"),
  E14001(14001, "Could not read key store [{0}]"),
  E14002(14002, "Could not store key entry in key store [{0}]"),
  E14005(14005, "Could not read certificate from key store [{0}]"),
  E14006(14006, "Could not read certificate from stream [{0}]"),
  /**
   * Has status 409, and E14009 has 404. Other key store codes pass 400 or keep 500.
   */
  E14008(14008, "Key entry with alias {0} already exists", 409),
  E14009(14009, "Key entry with alias {0} does not exist", 404),
  E14012(14012, "Could not generate certificate signing request for {0}: {1}"),
  E14013(14013, "Key entry with alias {0} has no private key"),
  E14016(14016, "Invalid server key store [{0}]"),
  E14019(14019, "No certificates to resolve a chain from", 400),
  E14021(14021, "Could not read private key, the password may be wrong [{0}]"),
  E14022(14022, "Could not verify certificate signer [{0}]"),
  E14023(14023, "The certificates do not form one complete chain", 400),
  E14024(14024, "Certificate signing response does not belong to alias {0}", 400),
  E14027(14027, "Could not store certificate in key store [{0}]"),
  E14028(14028, "Could not add certificates to trust store [{0}]"),
  E14029(14029, "Could not store trust store [{0}]"),
  /**
   * The semicolon ends the constant list. A new constant must be inserted before it with a comma,
   * or the semicolon must move to the new last constant.
   */
  E14031(14031, "Could not read trust store [{0}]");

  /**
   * Holds the numeric code passed as the first constructor argument. It is neither private nor
   * final, and getCode returns it as stored.
   */
  int code;
  /**
   * Holds the raw template with its indexed placeholders. Nothing in this enum substitutes
   * arguments into it.
   */
  String message;
  /**
   * The initializer runs before either constructor body. The two-argument constructor therefore
   * leaves 500, and the three-argument one overwrites it.
   */
  int httpStatusCode = 500; // Default

  /**
   * Used by constants listed with only a code and a text. httpStatusCode keeps its initialized
   * 500.
   */
  QExceptionCode(int code, String errorMessage) {
    this.code = code;
    this.message = errorMessage;
  }

  /**
   * Used by constants that pass a status as the third argument. Any int is accepted without a
   * range check, for example 400, 403, 404, 409 or 503.
   */
  QExceptionCode(int code, String errorMessage, int httpStatusCode) {
    this.code = code;
    this.message = errorMessage;
    this.httpStatusCode = httpStatusCode;
  }

  /**
   * Returns the number given in the constructor call, which for each constant equals the digits of
   * its name. Use this rather than ordinal() when a stable number is needed.
   */
  public int getCode() {
    return code;
  }

  /**
   * Returns the template unformatted, with {0}, {1} and so on still in place. Callers must
   * substitute arguments themselves.
   */
  public String getMessage() {
    return this.message;
  }

  /**
   * Returns the template as a logger pattern: the code as prefix, and each {n} placeholder as {}.
   */
  public String getMessageForLogging() {
    // The regex matches a brace, one or more digits and a closing brace. {12} is replaced as well,
    // while a brace pair without digits stays. Because the indices are lost, slots are filled in
    // text order. For example, E1024 gives "1024:{} of type {} not found".
    return code + ":" + message.replaceAll("\\{\\d+\\}", "{}");
  }

  /**
   * Returns 500 unless the constant passed a third argument. For example, E1104 yields 404, while
   * E1105, with the same text, yields 500.
   */
  public int getHttpStatusCode() {
    return this.httpStatusCode;
  }
}
