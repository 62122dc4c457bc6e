/*
 * Holds the notification service's configuration in static fields, filled from the platform's
 * global variables through EntryPointClient and served to the rest of the service by key. load
 * clears the per-load arrays and maps and then walks every global variable. Variables matched by
 * exact name or by name prefix become JSON objects, plain strings and SLA or arrival alert maps.
 * The per-branch service lists are then flattened into parallel branch and service arrays, the
 * cometd channel subscribers are reconciled with the configured event hosts, and the product
 * version is read. Getters such as getString, getInt and getBoolean resolve a key like "SMTP_host"
 * to a JSON object chosen by its prefix and a field named by the rest, while branch, service,
 * message and alert lookups read the state the last load built; only load, addNewChannels and
 * refreshGlobalProp are synchronized.
 */
package com.raltarel.qp.notification.integration.sms.util;

import com.raltarel.qp.api.connectors.dto.Branch;
import com.raltarel.qp.api.connectors.dto.BranchVariable;
import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.notification.client.connectors.rest.EntryPointClient;
import com.raltarel.qp.notification.integration.sms.ChannelSubscriber;
import com.raltarel.qp.notification.integration.sms.dataholder.DataLoader;
import com.sun.jersey.api.client.ClientHandlerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.enterprise.context.ApplicationScoped;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public final class Settings {

    /**
     * Keys for the notification kinds that getBranches, getServices, getMessage and isEnabled
     * switch on. TCREATE_EMAIL and TEND_EMAIL appear only in getMessage. Because getJsonObject
     * matches by prefix, any key starting with "TCALL", "TCREATE" or "TREMIND" also selects that
     * kind's settings object.
     */
    public static final String TCALL = "TCALL";
    public static final String TCREATE = "TCREATE";
    public static final String TCREATE_EMAIL = "TCREATE_EMAIL";
    public static final String TEND = "TEND";
    public static final String TEND_EMAIL = "TEND_EMAIL";
    public static final String TREMIND = "TREMIND";

    /**
     * Appointment-confirmation keys. Keys such as AC_enabled, AC_type and AC_refresh are fields of
     * appConfirmSettings: getJsonParameter drops the three characters "AC_", so "AC_type" reads
     * field "type". AC_SUBJECT, AC_SMS_TYPE, AC_EMAIL_TYPE and AC_ATTACH_CALENDER are instead
     * answered from separately loaded string fields, and the two message keys pick per-service
     * text tables in getMessage.
     */
    public static final String AC_ENABLED = "AC_enabled";
    public static final String AC_TYPE = "AC_type";
    public static final String AC_PHONE = "AC_phoneField";
    public static final String AC_INTERVAL = "AC_refresh";
    public static final String AC = "AC";
    public static final String AC_SUBJECT = "AC_subject";
    public static final String AC_EMAIL_MESSAGE = "AC_EMAIL_MESSAGE";
    public static final String AC_SMS_MESSAGE = "AC_SMS_MESSAGE";
    public static final String AC_SMS_TYPE = "AC_SMS_TYPE";
    public static final String AC_EMAIL_TYPE = "AC_EMAIL_TYPE";
    public static final String AC_ATTACH_CALENDER = "AC_ATTACH_CALENDER";

    /**
     * Appointment-cancellation keys, resolved like the AC group but against
     * appCancellationSettings. getJsonParameter strips the eleven characters "APP_CANCEL_", so
     * "APP_CANCEL_enabled" reads field "enabled". These keys start with "AP", so the "AC" and "AR"
     * prefix checks do not catch them.
     */
    public static final String APP_CANCEL_ENABLED = "APP_CANCEL_enabled";
    public static final String APP_CANCEL_TYPE = "APP_CANCEL_type";
    public static final String APP_CANCEL_PHONE = "APP_CANCEL_phoneField";
    public static final String APP_CANCEL_INTERVAL = "APP_CANCEL_refresh";
    public static final String APP_CANCEL = "APP_CANCEL";
    public static final String APP_CANCEL_SUBJECT = "APP_CANCEL_subject";
    public static final String APP_CANCEL_EMAIL_MESSAGE = "APP_CANCEL_EMAIL_MESSAGE";
    public static final String APP_CANCEL_SMS_MESSAGE = "APP_CANCEL_SMS_MESSAGE";
    public static final String APP_CANCEL_SMS_TYPE = "APP_CANCEL_SMS_TYPE";
    public static final String APP_CANCEL_EMAIL_TYPE = "APP_CANCEL_EMAIL_TYPE";

    /**
     * Appointment-reminder keys resolved against appReminderSettings after the three characters
     * "AR_" are stripped. For example, "AR_reminder1" reads field "reminder1" and "AR_enabled"
     * reads "enabled".
     */
    public static final String AR_ENABLED = "AR_enabled";
    public static final String AR_TYPE = "AR_type";
    public static final String AR_PHONE = "AR_phoneField";
    public static final String AR_INTERVAL = "AR_refresh";
    public static final String AR_BEFORE_1 = "AR_reminder1";
    public static final String AR_BEFORE_2 = "AR_reminder2";
    public static final String AR = "AR";
    public static final String AR_SUBJECT = "AR_subject";
    public static final String AR_EMAIL_MESSAGE = "AR_EMAIL_MESSAGE";
    public static final String AR_SMS_MESSAGE = "AR_SMS_MESSAGE";
    public static final String AR_SMS_TYPE = "AR_SMS_TYPE";
    public static final String AR_EMAIL_TYPE = "AR_EMAIL_TYPE";

    /**
     * Private keys that getBranches answers from smsAlertsMap and arrivalAlertsMap rather than
     * from the slot arrays. getAllAlertBranches combines both.
     */
    private static final String ALERT = "ALERT";

    private static final String ARRIVAL = "ARRIVAL";
    /**
     * Gateway keys. "GW_" keys resolve to gatewaySettings with three characters stripped
     * ("GW_type" gives "type"), and "SMTP_" keys resolve to gatewaySMTPSettings with five stripped
     * ("SMTP_host" gives "host").
     */
    public static final String GW_TYPE = "GW_type";
    public static final String GW_SENDER = "GW_sender";
    public static final String GW_RECEIVER = "GW_receiver";
    public static final String GW_SUBJECT = "GW_subject";
    public static final String GW_BODY = "GW_body";
    public static final String GW_CHARSET = "GW_charset";
    public static final String SMTP_HOST = "SMTP_host";
    public static final String SMTP_PORT = "SMTP_port";
    public static final String SMTP_USER = "SMTP_user";
    public static final String SMTP_PASSW = "SMTP_pw";
    public static final String SMTP_TTLS = "SMTP_ttls";
    public static final String SMTP_AUTH = "SMTP_auth";

    /**
     * The proxy keys start with both "INTELI" and "INTELI_PROXY". getJsonParameter checks the
     * longer prefix later, so its substring(13) wins ("INTELI_PROXY_host" gives "host").
     * getJsonObject checks it first, so these keys read gatewayINTELIProxySettings, while the
     * other keys read gatewayINTELISettings with "INTELI_" stripped.
     */
    public static final String INTELI_HOST = "INTELI_host";
    public static final String INTELI_PATH = "INTELI_path";
    public static final String INTELI_PRICE = "INTELI_price";
    public static final String INTELI_GWATTR = "INTELI_gwAttr";
    public static final String INTELI_CUSTOMER = "INTELI_customer";
    public static final String INTELI_PASSW = "INTELI_pw";
    public static final String INTELI_ENCODING = "INTELI_encoding";
    public static final String INTELI_PROXY_ENABLED = "INTELI_PROXY_enabled";
    public static final String INTELI_PROXY_HOST = "INTELI_PROXY_host";
    public static final String INTELI_PROXY_PORT = "INTELI_PROXY_port";
    public static final String INTELI_PROXY_TUNNEL = "INTELI_PROXY_tunnel";
    public static final String INTELI_PROXY_SCHEME = "INTELI_PROXY_scheme";

    /**
     * HTTP gateway keys read gatewayHttpSettings with "HTTP_" stripped, so "HTTP_auth" reads field
     * "auth". The same object's "httpHeaders" array feeds getGatewayHttpHeaders.
     */
    public static final String HTTP_HOST = "HTTP_host";
    public static final String HTTP_PATH = "HTTP_path";
    public static final String HTTP_PORT = "HTTP_port";
    public static final String HTTP_METHOD = "HTTP_method";
    public static final String HTTP_USER = "HTTP_user";
    public static final String HTTP_PWD = "HTTP_pw";
    public static final String HTTP_CONTENT_TYPE = "HTTP_contentType";
    public static final String HTTP_ENCODING = "HTTP_encoding";
    public static final String HTTP_AUTH = "HTTP_auth";
    public static final String HTTP_BODY = "HTTP_body";

    /**
     * Resolved against gatewayBeepsendSettings with nine characters stripped, so "BEEPSEND_token"
     * reads field "token".
     */
    public static final String BEEPSEND_HOST     = "BEEPSEND_host";
    public static final String BEEPSEND_PATH     = "BEEPSEND_path";
    public static final String BEEPSEND_PORT     = "BEEPSEND_port";
    public static final String BEEPSEND_METHOD   = "BEEPSEND_method";
    public static final String BEEPSEND_USER     = "BEEPSEND_user";
    public static final String BEEPSEND_PWD      = "BEEPSEND_pw";
    public static final String BEEPSEND_CONTENT_TYPE = "BEEPSEND_contentType";
    public static final String BEEPSEND_ENCODING = "BEEPSEND_encoding";
    public static final String BEEPSEND_AUTH     = "BEEPSEND_auth";
    public static final String BEEPSEND_FROM     = "BEEPSEND_from";
    public static final String BEEPSEND_TOKEN     = "BEEPSEND_token";
    public static final String BEEPSEND_PROTOCOL     = "BEEPSEND_protocol";

    /**
     * Resolved against gatewayTwilioSettings with seven characters stripped, so "TWILIO_account"
     * reads field "account".
     */
    public static final String TWILIO_HOST     = "TWILIO_host";
    public static final String TWILIO_PATH     = "TWILIO_path";
    public static final String TWILIO_PORT     = "TWILIO_port";
    public static final String TWILIO_METHOD   = "TWILIO_method";
    public static final String TWILIO_ACCOUNT     = "TWILIO_account";
    public static final String TWILIO_TOKEN      = "TWILIO_token";
    public static final String TWILIO_CONTENT_TYPE = "TWILIO_contentType";
    public static final String TWILIO_ENCODING = "TWILIO_encoding";
    public static final String TWILIO_AUTH     = "TWILIO_auth";
    public static final String TWILIO_FROM     = "TWILIO_from";
    public static final String TWILIO_PROTOCOL     = "TWILIO_protocol";
    public static final String TWILIO_RESOURCE     = "TWILIO_resource";

    /**
     * Resolved against gatewayRaltarelSMSSettings, which is loaded from the variable named by
     * GATEWAY_QMATICSMS. Ten characters are stripped, so "QMATICSMS_apiKey" reads field "apiKey".
     */
    public static final String QMATICSMS_FROM     = "QMATICSMS_from";
    public static final String QMATICSMS_URL_SHORT     = "QMATICSMS_urlShort";
    public static final String QMATICSMS_API_KEY     = "QMATICSMS_apiKey";


    /**
     * Resolved against gatewayNEDBANKSettings with eight characters stripped ("NEDBANK_endpoint"
     * gives "endpoint").
     */
    public static final String NEDBANK_ENDPOINT = "NEDBANK_endpoint";
    public static final String NEDBANK_USER = "NEDBANK_user";
    public static final String NEDBANK_PASSW = "NEDBANK_pw";

    /**
     * Resolved against gatewayTibcoSettings with six characters stripped ("TIBCO_user" gives
     * "user").
     */
    public static final String TIBCO_ENDPOINT = "TIBCO_endpoint";
    public static final String TIBCO_USER = "TIBCO_user";
    public static final String TIBCO_PASSW = "TIBCO_pw";

    /**
     * EMAIL keys read emailSettings with six characters stripped, so "EMAIL_sender" reads field
     * "sender".
     */
    public static final String EMAIL_HOST = "EMAIL_host";
    public static final String EMAIL_PORT = "EMAIL_port";
    public static final String EMAIL_USER = "EMAIL_user";
    public static final String EMAIL_PASSW = "EMAIL_pw";
    public static final String EMAIL_SENDER = "EMAIL_sender";
    public static final String EMAIL_TTLS = "EMAIL_ttls";
    public static final String EMAIL_AUTH = "EMAIL_auth";
    public static final String EMAIL_CHARSET = "EMAIL_charset";
    /**
     * Name of the global variable whose numeric value refreshGlobalProp compares with
     * lastGlobalPropLoadedTS.
     */
    public static final String GLOBAL_PROP_LAST_UPDATED_TS = "globalPropLastUpdatedTS";



    /**
     * Every global variable this class loads starts with this prefix. The switch in
     * loadGlobalVariableSettings matches whole names, and the startsWith checks after it match
     * longer names that carry a branch id, service id or alert index.
     */
    private static final String VARIABLE_PREFIX = "notification";

    /**
     * Names of global variables whose whole value is kept as a plain string field. The public ones
     * double as getString keys, which getString compares by reference.
     */
    private static final String TICKET_CALL_FROM = VARIABLE_PREFIX + "TicketCallFrom";
    private static final String TICKET_CREATE_FROM = VARIABLE_PREFIX + "TicketCreateFrom";
    public static final String TICKET_CREATE_TYPE = VARIABLE_PREFIX + "TicketCreateType";
    public static final String TICKET_CREATE_CONTENT_TYPE = VARIABLE_PREFIX + "TicketCreateContentType";
    public static final String TICKET_CREATE_SUBJECT = VARIABLE_PREFIX + "TicketCreateSubject";
    private static final String TICKET_END_FROM = VARIABLE_PREFIX + "TicketEndFrom";
    public static final String TICKET_END_TYPE = VARIABLE_PREFIX + "TicketEndType";
    public static final String TICKET_END_CONTENT_TYPE = VARIABLE_PREFIX + "TicketEndContentType";
    public static final String TICKET_END_SUBJECT = VARIABLE_PREFIX + "TicketEndSubject";
    public static final String ADD_PHONE_NUMBER_PLUS_PREFIX = VARIABLE_PREFIX + "AddPhoneNumberPlusPrefix";

    private static final Logger log = LoggerFactory.getLogger(Settings.class);

    /**
     * For each notification kind, the exact settings name loads the whole JSON object. The same
     * name plus one separator character and a branch id adds a single branch entry. A *Message
     * name plus a separator and a service id adds a per-service text.
     */
    private static final String TICKET_CALL_SETTINGS = VARIABLE_PREFIX + "TicketCallSettings";
    private static final String TICKET_CALL_MESSAGES = VARIABLE_PREFIX + "TicketCallMessage";

    private static final String TICKET_CREATE_SETTINGS = VARIABLE_PREFIX + "TicketCreateSettings";
    private static final String TICKET_CREATE_MESSAGES = VARIABLE_PREFIX + "TicketCreateMessage";
    private static final String TICKET_CREATE_EMAIL_MESSAGES = VARIABLE_PREFIX + "TicketCreateEmailMessage";

    private static final String TICKET_END_SETTINGS = VARIABLE_PREFIX + "TicketEndSettings";
    private static final String TICKET_END_MESSAGES = VARIABLE_PREFIX + "TicketEndMessage";
    private static final String TICKET_END_EMAIL_MESSAGES = VARIABLE_PREFIX + "TicketEndEmailMessage";

    private static final String TICKET_REMIND_SETTINGS = VARIABLE_PREFIX + "TicketReminderSettings";
    private static final String TICKET_REMIND_MESSAGES = VARIABLE_PREFIX + "TicketReminderMessage";

    private static final String ALERT_SETTINGS = VARIABLE_PREFIX + "AlertSettings";
    public static final String GENERAL_DATE_FORMAT = VARIABLE_PREFIX + "DateFormat";
    public static final String GENERAL_TIME_FORMAT = VARIABLE_PREFIX + "TimeFormat";

    /**
     * The *Branches names only ever carry a separator and branch id; their entries fill the
     * per-branch objects that loadSecondaryGlobalVariableSettings flattens into slot arrays.
     */
    private static final String APP_CANCELLATION_SETTINGS = VARIABLE_PREFIX + "AppCancellationSettings";
    private static final String APP_CANCELLATION_BRANCHES = VARIABLE_PREFIX + "AppCancellationBranches";
    private static final String APP_CANCELLATION_MESSAGE_SMS = VARIABLE_PREFIX + "AppCancellationMessageSMS";
    private static final String APP_CANCELLATION_MESSAGE_EMAIL = VARIABLE_PREFIX + "AppCancellationMessageEmail";
    private static final String APP_CANCELLATION_MESSAGE_SUBJECT = VARIABLE_PREFIX + "AppCancellationSubject";
    private static final String APP_CANCELLATION_TYPE_SMS = VARIABLE_PREFIX + "AppCancellationTypeSMS";
    private static final String APP_CANCELLATION_TYPE_EMAIL = VARIABLE_PREFIX + "AppCancellationTypeEmail";

    private static final String APP_CONFIRM_SETTINGS = VARIABLE_PREFIX + "AppConfirmSettings";
    private static final String APP_CONFIRM_BRANCHES = VARIABLE_PREFIX + "AppConfirmBranches";
    private static final String APP_CONFIRM_MESSAGE_SMS = VARIABLE_PREFIX + "AppConfirmMessageSMS";
    private static final String APP_CONFIRM_MESSAGE_EMAIL = VARIABLE_PREFIX + "AppConfirmMessageEmail";
    private static final String APP_CONFIRM_MESSAGE_SUBJECT = VARIABLE_PREFIX + "AppConfirmSubject";
    private static final String APP_CONFIRM_TYPE_SMS = VARIABLE_PREFIX + "AppConfirmTypeSMS";
    private static final String APP_CONFIRM_TYPE_EMAIL = VARIABLE_PREFIX + "AppConfirmTypeEmail";
    private static final String APP_CONFIRM_ATTACH_CALENDER = VARIABLE_PREFIX + "AppConfirmAttachCalender";

    private static final String APP_REMIND_SETTINGS = VARIABLE_PREFIX + "AppReminderSettings";
    private static final String APP_REMIND_BRANCHES = VARIABLE_PREFIX + "AppReminderBranches";
    private static final String APP_REMIND_MESSAGE_SMS = VARIABLE_PREFIX + "AppReminderMessageSMS";
    private static final String APP_REMIND_MESSAGE_EMAIL = VARIABLE_PREFIX + "AppReminderMessageEmail";
    private static final String APP_REMIND_MESSAGE_SUBJECT = VARIABLE_PREFIX + "AppReminderSubject";
    private static final String APP_REMIND_TYPE_SMS = VARIABLE_PREFIX + "AppReminderTypeSMS";
    private static final String APP_REMIND_TYPE_EMAIL = VARIABLE_PREFIX + "AppReminderTypeEmail";

    /**
     * JDBC settings objects and event-host variables. SMS_EVENT_HOSTS is read as a count. Every
     * name starting with SMS_EVENT_HOST is parsed as an '&'-separated host description. The two
     * names differ early, so neither prefix catches the other.
     */
    private static final String CENTRAL_JDBC = VARIABLE_PREFIX + "CentralJDBC";
    private static final String STAT_JDBC = VARIABLE_PREFIX + "StatJDBC";
    private static final String SMS_EVENT_HOSTS = VARIABLE_PREFIX + "NrEventHosts";
    private static final String SMS_EVENT_HOST = VARIABLE_PREFIX + "EventHost";

    /**
     * SLA alert variable names, split on '_' into prefix, branch id and index. The gateway names
     * below each load one whole JSON object.
     */
    private static final String SMS_SLA_ALERT = VARIABLE_PREFIX + "SlaAlert";
    private static final String GATEWAY_GENERAL = VARIABLE_PREFIX + "GatewayGeneral";
    private static final String GATEWAY_SMTP = VARIABLE_PREFIX + "GatewaySMTP";
    private static final String GATEWAY_INTELI = VARIABLE_PREFIX + "GatewayInteli";
    private static final String GATEWAY_INTELI_PROXY = VARIABLE_PREFIX + "GatewayInteliProxy";

    private static final String GATEWAY_NEDBANK = VARIABLE_PREFIX + "GatewayNedbank";
    private static final String GATEWAY_HTTP = VARIABLE_PREFIX + "GatewayHttp";
    private static final String GATEWAY_TIBCO = VARIABLE_PREFIX + "GatewayTibco";
    private static final String GATEWAY_BEEPSEND = VARIABLE_PREFIX + "GatewayBeepsend";
    private static final String GATEWAY_TWILIO = VARIABLE_PREFIX + "GatewayTwilio";
    private static final String GATEWAY_QMATICSMS = VARIABLE_PREFIX + "GatewayRaltarelSMS";
    private static final String EMAIL_SETTINGS = VARIABLE_PREFIX + "EmailSettings";

    /**
     * Branch-variable names read by loadSlaBranchesMessages and loadArrivalBranchesMessages. The
     * counter variable holds a count n, and alerts are then read from the names ending in 1
     * through n.
     */
    private static final String ALERT_VAR = VARIABLE_PREFIX + "Alert_";
    private static final String ALERT_COUNTER = VARIABLE_PREFIX + "NoOfAlerts";

    private static final String ARRIVAL_ALERT_VAR = VARIABLE_PREFIX + "ArrivalAlert_";
    private static final String ARRIVAL_ALERT_COUNTER = VARIABLE_PREFIX + "NoOfArrivalAlerts";

      /**
       * Field holding the on/off flag inside the appointment settings objects. Defaults write it
       * as the string "false" so that getBoolean and getJsonKey can read it as a string.
       */
      private static final String ENABLED_KEY = "enabled";

    /**
     * getString matches this key case-insensitively and answers with the product version read by
     * loadOrchestraVersion.
     */
    public static final String ORCHESTRA_VERSION = "orchestraVersion";

    /**
     * Settings objects and per-service message tables. Those created empty give the prefix
     * handlers in loadGlobalVariableSettings an object to put into. resetBeforeLoad never replaces
     * them, so entries put by an earlier load stay unless a later value overwrites them. Those
     * starting null are either given an {"enabled":"false"} default after loading, or, for
     * gateways and alerts, stay null, which makes getString return "" for their keys.
     */
    private static JSONObject ticketCallSettings = new JSONObject();
    private static JSONObject ticketCallMessages = new JSONObject();
    private static JSONObject ticketCreateSettings = new JSONObject();
    private static JSONObject ticketCreateMessages = new JSONObject();
    private static JSONObject ticketCreateEmailMessages = new JSONObject();
    private static JSONObject ticketEndSettings = new JSONObject();
    private static JSONObject ticketEndMessages = new JSONObject();
    private static JSONObject ticketEndEmailMessages = new JSONObject();
    private static JSONObject ticketReminderSettings;
    private static JSONObject ticketReminderMessages = new JSONObject();
    private static JSONObject ticketAlertSettings;
    private static JSONObject appConfirmSettings;
    private static JSONObject appConfirmBranchSettings = new JSONObject();
    private static JSONObject appCancellationSettings;
    private static JSONObject appCancellationBranchSettings = new JSONObject();
    private static JSONObject appReminderSettings;
    private static JSONObject appReminderBranchSettings = new JSONObject();
    private static JSONObject appConfirmSMSMessages = new JSONObject();
    private static JSONObject appConfirmEmailMessages = new JSONObject();
    private static JSONObject appCancellationSMSMessages = new JSONObject();
    private static JSONObject appCancellationEmailMessages = new JSONObject();
    /**
     * Plain string settings, null until their variable is seen. They are not cleared between
     * loads.
     */
    private static String appConfirmMessageEmailSubject;
    private static String appConfirmTypeSMS;
    private static String appConfirmTypeEmail;
    private static String  appConfirmAttachCalender;
    private static String appCancellationMessageEmailSubject;
    private static String appCancellationTypeSMS;
    private static String appCancellationTypeEmail;
    private static JSONObject appReminderSMSMessages = new JSONObject();
    private static JSONObject appReminderEmailMessages = new JSONObject();
    private static String appReminderMessageEmailSubject;
    private static String appReminderTypeSMS;
    private static String appReminderTypeEmail;
    private static String ticketCallFrom;
    private static String ticketCreateFrom;
    private static String ticketEndFrom;
    private static String ticketEndType;
    private static String ticketCreateType;
    private static String ticketCreateEmailType;
    private static String ticketCreateSubject;
    private static String ticketEndEmailType;
    private static String ticketEndSubject;
    private static String addPhoneNumberPlusPrefix;
    /**
     * Defaults that stay in effect until the GENERAL_DATE_FORMAT and GENERAL_TIME_FORMAT variables
     * replace them. Only the two-argument getString returns them.
     */
    private static String generalDateFormat = "dd/MM/yyyy";
    private static String generalTimeFormat = "HH:mm";
    /**
     * Replaced with an empty array by resetBeforeLoad and refilled with one JSON entry per
     * event-host variable. updateChannels reads it unless hosts come from P.getP.
     */
    private static volatile JSONArray eventListenerHosts = new JSONArray();
    private static JSONObject gatewaySettings;
    private static JSONObject gatewaySMTPSettings;
    private static JSONObject gatewayINTELISettings;
    private static JSONObject gatewayINTELIProxySettings;
    private static JSONObject gatewayNEDBANKSettings;
    private static JSONObject gatewayHttpSettings;
    private static JSONObject gatewayBeepsendSettings;
    private static JSONObject gatewayTwilioSettings;
    private static JSONObject gatewayTibcoSettings;
    private static JSONObject emailSettings;
    private static JSONObject gatewayRaltarelSMSSettings;
    private static JSONObject statJdbcSettings;
    private static JSONObject centralJdbcSettings;

    /**
     * Capacity of the slot arrays: 200 branch slots per kind and 200 service slots per default
     * row. Branch ids used as direct indexes into smsAlerts and arrivalAlerts must also be below
     * 200.
     */
    private static final int maxBranches = 200;
    private static final int maxServices = 200;
    private static final int maxAlerts = 200;

    /**
     * Parallel arrays per kind, with ticket call as an example. Slot i of ticketCallBranches holds
     * a branch id, row i of ticketCallQueues holds that branch's service ids, and
     * nrTicketCallBranches counts the filled slots. Loading {"12":"3,4"} gives
     * ticketCallBranches[0]=12, ticketCallQueues[0]={3,4} and a count of 1.
     */
    private static int[] ticketCallBranches = new int[maxBranches];
    private static int nrTicketCallBranches;
    private static int[][] ticketCallQueues = new int[maxBranches][maxServices];

    private static int[] ticketCreateBranches = new int[maxBranches];
    private static int nrTicketCreateBranches;
    private static int[][] ticketCreateQueues = new int[maxBranches][maxServices];

    private static int[] ticketEndBranches = new int[maxBranches];
    private static int nrTicketEndBranches;
    private static int[][] ticketEndQueues = new int[maxBranches][maxServices];

    private static int[] ticketReminderBranches = new int[maxBranches];
    private static int nrTicketReminderBranches;
    private static int[][] ticketReminderQueues = new int[maxBranches][maxServices];

    private static int[] appConfirmBranches = new int[maxBranches];
    private static int nrAppConfirmBranches;
    private static int[][] appConfirmServices = new int[maxBranches][maxServices];

    private static int[] appCancellationBranches = new int[maxBranches];
    private static int nrAppCancellationBranches;
    private static int[][] appCancellationServices = new int[maxBranches][maxServices];

    private static int[] appReminderBranches = new int[maxBranches];
    private static int nrAppReminderBranches;
    private static int[][] appReminderServices = new int[maxBranches][maxServices];

    /**
     * smsAlerts[branchId][alertNumber] holds the '|'-split fields of one branch alert variable.
     * The initial rows of length 8 are replaced by the split result, so a row's length is the
     * number of fields in the variable.
     */
    private static String[][][] smsAlerts = new String[maxBranches][maxServices][8];
    private static String[][][] arrivalAlerts = new String[maxBranches][maxServices][8];

    /**
     * Branch ids that had an alert counter variable, in the order found; nrAlertBranches and
     * nrArrivalAlertBranches count the filled entries.
     */
    private static int[] alertBranches = new int[maxBranches];
    private static int nrAlertBranches;

    private static int[] arrivalAlertBranches = new int[maxBranches];
    private static int nrArrivalAlertBranches;

    /**
     * Returns the live map, not a copy. resetBeforeLoad clears it in place and the next load
     * refills it, so holders of the reference see both changes.
     */
    public static Map<Integer, Map<Integer, List<JSONObject>>> getSmsAlertsMap() {
        return smsAlertsMap;
    }

    /**
     * smsAlertsMap maps branch id to queue id to the SLA alerts for that queue, in load order.
     * arrivalAlertsMap maps branch id to alert index to one arrival alert.
     */
    private static Map<Integer, Map<Integer, List<JSONObject>>> smsAlertsMap = new HashMap<>();
    private static Map<Integer, Map<Integer, JSONObject>> arrivalAlertsMap = new HashMap<>();

    private static int nrEventHosts;

    /**
     * Source of instance ids for new ChannelSubscribers. It is never reset, so ids keep increasing
     * across reloads and no two subscribers created in one run share an id.
     */
    private static int eventHostCreated = 0;

    /**
     * Active subscribers keyed by "protocol&host&port&branchPrefixes". addNewChannels adds to it
     * and deleteRemovedChannels removes from it.
     */
    private static volatile ConcurrentHashMap<String, ChannelSubscriber> subscribers = new ConcurrentHashMap<>();

    private static volatile List<ChannelSubscriber> subscribersList = new ArrayList<>();

    /**
     * Timestamp value of the last reload triggered by refreshGlobalProp. It starts at 0, so a
     * stored timestamp must be positive to trigger the first reload.
     */
    private static long lastGlobalPropLoadedTS = 0;

    private static  String orchestraVersion  = "";

    /**
     * Every member is static, so the private constructor leaves nothing to create per instance.
     */
    private Settings(){}

    /**
     * The whole reload runs under the class lock, so two loads, or a load and refreshGlobalProp,
     * cannot interleave their writes to the static fields.
     */
    public static synchronized boolean load() {
        // Clearing first means the arrays, alert maps and host list hold only what this load
        // finds. If a later step fails, they stay partly filled.
        resetBeforeLoad();

        try {
        // Global variables must be loaded before updateChannels, because updateChannels reads the
        // eventListenerHosts array that this step fills.
        loadGlobalVariableSettings();
        updateChannels();
        loadOrchestraVersion();
        } catch (JSONException e) {
            // A parse or connection failure reports false without rethrowing; other runtime
            // exceptions, such as a NumberFormatException from a non-numeric count, propagate to
            // the caller.
            return false;
        } catch (ClientHandlerException ec) {
            return false;
        }
        return true;
    }

    private static void loadOrchestraVersion() {
        // When no system information comes back, orchestraVersion keeps the empty string that
        // resetBeforeLoad set.
        SystemInformation systemInformation = EntryPointClient.getSystemInformation();
        if(systemInformation != null){
            orchestraVersion = systemInformation.getProductVersion();
        }
    }

    /**
     * Makes one pass over all global variables. Each variable can set a field through the
     * exact-name switch and also feed one or more of the prefix handlers after it. Everything
     * collected is then flattened by loadSecondaryGlobalVariableSettings.
     */
    private static void loadGlobalVariableSettings() throws JSONException {
        List<GlobalVariable> allVars = EntryPointClient.getGlobalVariables();
        Iterator<GlobalVariable> varIterator = allVars.iterator();
        while (varIterator.hasNext()) {
            GlobalVariable var = varIterator.next();
            // Exact names replace a whole JSON object or string. A JSON value that does not parse
            // throws JSONException, which stops the pass and makes load return false.
            switch (var.getName()) {
            case TICKET_CALL_SETTINGS:
                ticketCallSettings = new JSONObject(var.getValue());
                break;
            case TICKET_CREATE_SETTINGS:
                ticketCreateSettings = new JSONObject(var.getValue());
                break;
            case TICKET_END_SETTINGS:
                ticketEndSettings = new JSONObject(var.getValue());
                break;
            case TICKET_REMIND_SETTINGS:
                ticketReminderSettings = new JSONObject(var.getValue());
                break;
            case ALERT_SETTINGS:
                ticketAlertSettings = new JSONObject(var.getValue());
                break;
            case APP_CONFIRM_SETTINGS:
                // Appointment confirmation goes through a helper so that a switch from disabled to
                // enabled can be recorded before the new object replaces the old one.
                appConfirmSettings = getAppConfirmSettings(var.getValue());
                break;
            case APP_CONFIRM_MESSAGE_SUBJECT:
                appConfirmMessageEmailSubject = var.getValue();
                break;
            case APP_CONFIRM_TYPE_SMS:
                appConfirmTypeSMS = var.getValue();
                break;
            case APP_CONFIRM_TYPE_EMAIL:
                appConfirmTypeEmail = var.getValue();
                break;
            case APP_CANCELLATION_SETTINGS:
                appCancellationSettings = new JSONObject(var.getValue());
                break;
            case APP_CANCELLATION_MESSAGE_SUBJECT:
                appCancellationMessageEmailSubject = var.getValue();
                break;
            case APP_CANCELLATION_TYPE_SMS:
                appCancellationTypeSMS = var.getValue();
                break;
            case APP_CANCELLATION_TYPE_EMAIL:
                appCancellationTypeEmail = var.getValue();
                break;
            case APP_REMIND_SETTINGS:
                appReminderSettings = new JSONObject(var.getValue());
                break;
            case APP_REMIND_MESSAGE_SUBJECT:
                appReminderMessageEmailSubject = var.getValue();
                break;
            case APP_REMIND_TYPE_SMS:
                appReminderTypeSMS = var.getValue();
                break;
            case APP_REMIND_TYPE_EMAIL:
                appReminderTypeEmail = var.getValue();
                break;
            case SMS_EVENT_HOSTS:
                // The value must be a plain integer, or the Integer constructor throws
                // NumberFormatException.
                nrEventHosts = new Integer(var.getValue());
                break;
            case GATEWAY_GENERAL:
                gatewaySettings = new JSONObject(var.getValue());
                break;
            case GATEWAY_SMTP:
                gatewaySMTPSettings = new JSONObject(var.getValue());
                break;
            case GATEWAY_INTELI:
                gatewayINTELISettings = new JSONObject(var.getValue());
                break;
            case GATEWAY_INTELI_PROXY:
                gatewayINTELIProxySettings = new JSONObject(var.getValue());
                break;
            case GATEWAY_HTTP:
                gatewayHttpSettings = new JSONObject(var.getValue());
                break;
            case GATEWAY_BEEPSEND:
                gatewayBeepsendSettings = new JSONObject(var.getValue());
                break;
            case GATEWAY_TWILIO:
                gatewayTwilioSettings = new JSONObject(var.getValue());
                break;
            case GATEWAY_QMATICSMS:
                gatewayRaltarelSMSSettings = new JSONObject(var.getValue());
                break;
            case GATEWAY_NEDBANK:
                gatewayNEDBANKSettings = new JSONObject(var.getValue());
                break;
            case GATEWAY_TIBCO:
                gatewayTibcoSettings = new JSONObject(var.getValue());
                break;
            case EMAIL_SETTINGS:
                emailSettings = new JSONObject(var.getValue());
                break;
            case STAT_JDBC:
                statJdbcSettings = new JSONObject(var.getValue());
                break;
            case CENTRAL_JDBC:
                centralJdbcSettings = new JSONObject(var.getValue());
                break;
            case TICKET_CALL_FROM:
                ticketCallFrom = var.getValue();
                break;
            case TICKET_CREATE_FROM:
                ticketCreateFrom = var.getValue();
                break;
            case TICKET_CREATE_TYPE:
                ticketCreateType = var.getValue();
                break;
            case TICKET_CREATE_CONTENT_TYPE:
                ticketCreateEmailType = var.getValue();
                break;
            case TICKET_CREATE_SUBJECT:
                ticketCreateSubject = var.getValue();
                break;
            case TICKET_END_FROM:
                ticketEndFrom = var.getValue();
                break;
            case TICKET_END_TYPE:
                ticketEndType = var.getValue();
                break;
            case TICKET_END_CONTENT_TYPE:
                ticketEndEmailType = var.getValue();
                break;
            case TICKET_END_SUBJECT:
                ticketEndSubject = var.getValue();
                break;
            case APP_CONFIRM_ATTACH_CALENDER:
                appConfirmAttachCalender = var.getValue();
                break;
            case GENERAL_DATE_FORMAT:
                generalDateFormat = var.getValue();
                break;
            case GENERAL_TIME_FORMAT:
                generalTimeFormat = var.getValue();
                break;
            case ADD_PHONE_NUMBER_PLUS_PREFIX:
                addPhoneNumberPlusPrefix = var.getValue();
                break;
            default:
                break;
            }
            // The suffix after the base name and one separator character becomes the branch key.
            // For example, "notificationTicketCallSettings_12" with value "3,4" puts "12" → "3,4".
            // The entry goes into the object held at that moment, and the exact-name case assigns
            // a new object, so an entry survives only if its base variable came earlier in the
            // list.
            if ( var.getName().startsWith(TICKET_CALL_SETTINGS) && (!var.getName().equals(TICKET_CALL_SETTINGS))) { // Special Ticket Call variable
                String branch = var.getName().substring(TICKET_CALL_SETTINGS.length()+1);
                ticketCallSettings.put(branch,var.getValue());
            }
            // The service id after the separator keys the text. "notificationTicketCallMessage_7"
            // stores the text for service 7, and getMessage falls back to key "0" when a service
            // has no text of its own.
            if ( var.getName().startsWith(TICKET_CALL_MESSAGES)) { // Special Ticket Call variable
                String service = var.getName().substring(TICKET_CALL_MESSAGES.length()+1);
                ticketCallMessages.put(service,var.getValue());
            }
            if ( var.getName().startsWith(TICKET_CREATE_SETTINGS) && (!var.getName().equals(TICKET_CREATE_SETTINGS))) { // Special Ticket Create variable
                String branch = var.getName().substring(TICKET_CREATE_SETTINGS.length()+1);
                ticketCreateSettings.put(branch,var.getValue());
            }
            if ( var.getName().startsWith(TICKET_CREATE_MESSAGES)) { // Special Ticket Create variable
                String service = var.getName().substring(TICKET_CREATE_MESSAGES.length()+1);
                ticketCreateMessages.put(service,var.getValue());
            }
            if ( var.getName().startsWith(TICKET_CREATE_EMAIL_MESSAGES)) { // Special Ticket Create variable
                String service = var.getName().substring(TICKET_CREATE_EMAIL_MESSAGES.length()+1);
                ticketCreateEmailMessages.put(service,var.getValue());
            }
            if ( var.getName().startsWith(TICKET_END_SETTINGS) && (!var.getName().equals(TICKET_END_SETTINGS))) { // Special Ticket End variable
                String branch = var.getName().substring(TICKET_END_SETTINGS.length()+1);
                ticketEndSettings.put(branch,var.getValue());
            }
            if ( var.getName().startsWith(TICKET_END_MESSAGES)) { // Special Ticket End variable
                String service = var.getName().substring(TICKET_END_MESSAGES.length()+1);
                ticketEndMessages.put(service,var.getValue());
            }
            if ( var.getName().startsWith(TICKET_END_EMAIL_MESSAGES)) { // Special Ticket End variable
                String service = var.getName().substring(TICKET_END_EMAIL_MESSAGES.length()+1);
                ticketEndEmailMessages.put(service,var.getValue());
            }
            if ( var.getName().startsWith(TICKET_REMIND_MESSAGES)) { // Special Ticket Reminder variable
                String service = var.getName().substring(TICKET_REMIND_MESSAGES.length()+1);
                ticketReminderMessages.put(service,var.getValue());
            }
            // The appointment *Branches variables fill separate per-branch objects, unlike ticket
            // settings, whose branch entries share the base settings object.
            if ( var.getName().startsWith(APP_CONFIRM_BRANCHES)) { // Special App Confirm variable
                String branch = var.getName().substring(APP_CONFIRM_BRANCHES.length()+1);
                appConfirmBranchSettings.put(branch,var.getValue());
            }
            if ( var.getName().startsWith(APP_CONFIRM_MESSAGE_SMS)) { // Special App Confirm variable
                String service = var.getName().substring(APP_CONFIRM_MESSAGE_SMS.length()+1);
                appConfirmSMSMessages.put(service,var.getValue());
            }
            if ( var.getName().startsWith(APP_CONFIRM_MESSAGE_EMAIL)) { // Special App Confirm variable
                String service = var.getName().substring(APP_CONFIRM_MESSAGE_EMAIL.length()+1);
                appConfirmEmailMessages.put(service,var.getValue());
            }
            if ( var.getName().startsWith(APP_CANCELLATION_BRANCHES)) { // Special App Cancellation variable
                String branch = var.getName().substring(APP_CANCELLATION_BRANCHES.length()+1);
                appCancellationBranchSettings.put(branch,var.getValue());
            }
            if ( var.getName().startsWith(APP_CANCELLATION_MESSAGE_SMS)) { // Special App Cancellation variable
                String service = var.getName().substring(APP_CANCELLATION_MESSAGE_SMS.length()+1);
                appCancellationSMSMessages.put(service,var.getValue());
            }
            if ( var.getName().startsWith(APP_CANCELLATION_MESSAGE_EMAIL)) { // Special App Cancellation variable
                String service = var.getName().substring(APP_CANCELLATION_MESSAGE_EMAIL.length()+1);
                appCancellationEmailMessages.put(service,var.getValue());
            }
            if ( var.getName().startsWith(APP_REMIND_BRANCHES)) { // Special App Reminder variable
                String branch = var.getName().substring(APP_REMIND_BRANCHES.length()+1);
                appReminderBranchSettings.put(branch,var.getValue());
            }
            if ( var.getName().startsWith(APP_REMIND_MESSAGE_SMS)) { // Special App Reminder variable
                String service = var.getName().substring(APP_REMIND_MESSAGE_SMS.length()+1);
                appReminderSMSMessages.put(service,var.getValue());
            }
            if ( var.getName().startsWith(APP_REMIND_MESSAGE_EMAIL)) { // Special App Reminder variable
                String service = var.getName().substring(APP_REMIND_MESSAGE_EMAIL.length()+1);
                appReminderEmailMessages.put(service,var.getValue());
            }
            // An event host value is '&'-separated, for example "https&host&8443&A,B" or
            // "host&8080&A". createEventHostJSON turns it into one JSON entry.
            if (var.getName().startsWith(SMS_EVENT_HOST)) {
                log.debug("Adding event host to the application from the rest response");
                String hostValue = var.getValue();
                String[] splits = hostValue.split("&");
                eventListenerHosts.put(createEventHostJSON(splits));
            }
            if (var.getName().startsWith(SMS_EVENT_HOST)) {
                log.debug("Adding event host to the application from the rest response");
                String hostValue = var.getValue();
                String[] splits = hostValue.split("&");
                eventListenerHosts.put(createEventHostJSON(splits));
            }
            // SLA alert variables are grouped by branch and then by the queue named inside the
            // alert.
            if (var.getName().startsWith(SMS_SLA_ALERT)) {
                String key=var.getName();
                String value=var.getValue();
                if(key==null || key.isEmpty()|| value==null || value.isEmpty()){
                    log.warn("Variable with either a invalid key or value is in Global variables");
                    // continue skips the remaining checks for this variable and moves to the next
                    // one.
                    continue;
                }
                // A key such as "notificationSlaAlert_12_3" splits into
                // ["notificationSlaAlert","12","3"], giving branch 12 and index 3. The value is
                // split on '|' into the alert's fields.
                String[] settings = key.split("_");
                String[] alerts = value.split("\\|");
                if(settings.length<3 || alerts.length==0){
                    log.warn("Variable with either a invalid key or value is in Global variables");
                    continue;
                }
                int branchId = Integer.parseInt(settings[1]);
                int index = Integer.parseInt(settings[2]);
                // The JSON built from the fields must carry an integer "queue" field. If it is
                // missing, getInt throws JSONException and the whole load ends with false.
                JSONObject alertJson = SlaAlertJson.alertToJson(branchId, alerts,  index);
                int queueId = alertJson.getInt("queue");
                // Reuses the branch's queue map if one exists, otherwise creates and registers a
                // new one before any alert is added.
                Map<Integer, List<JSONObject>> slaBranchAlert = smsAlertsMap.get(new Integer(branchId));
                if(slaBranchAlert ==null){
                    slaBranchAlert =new HashMap<>();
                    smsAlertsMap.put(branchId,slaBranchAlert);
                } else {
                    slaBranchAlert = smsAlertsMap.get(new Integer(branchId));
                }
                List<JSONObject> alertsListForQueue = null;
                 if(slaBranchAlert.containsKey(new Integer(queueId))){
                     alertsListForQueue = slaBranchAlert.get(new Integer(queueId));
                 } else{
                     alertsListForQueue = new ArrayList<>();
                     slaBranchAlert.put(new Integer(queueId), alertsListForQueue);
                 }
                 // Alerts are appended, so several alerts for one queue are all kept, in the order
                 // the variables were listed.
                 alertsListForQueue.add(alertJson);
            }
			/**
			 * All SMS to be sent upon arrival of the user.
			 */
			if (var.getName().startsWith(ARRIVAL_ALERT_VAR)) {
				String key = var.getName();
				String value = var.getValue();
				if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
					log.warn("Variable with either a invalid key or value is in Global variables");
					continue;
				}
				// Same key and value layout as SLA alerts: "notificationArrivalAlert_12_2" gives
				// branch 12 and index 2.
				String[] settings = key.split("_");
				String[] alerts = value.split("\\|");
				if (settings.length < 3 || alerts.length == 0) {
					log.warn("Variable with either a invalid key or value is in Global variables");
					continue;
				}
				int branchId = Integer.parseInt(settings[1]);
				int index = Integer.parseInt(settings[2]);
				JSONObject alertJson = ArrivalAlertJson.alertToJson(branchId, alerts, index);
				Map<Integer, JSONObject> arrivalBranchAlert = arrivalAlertsMap.get(new Integer(branchId));
				if (arrivalBranchAlert == null) {
					arrivalBranchAlert = new HashMap<>();
					arrivalAlertsMap.put(branchId, arrivalBranchAlert);
				} else {
					arrivalBranchAlert = arrivalAlertsMap.get(new Integer(branchId));
				}
				// Keyed by index, so a later variable with the same branch and index replaces the
				// earlier alert.
				arrivalBranchAlert.put(index, alertJson);
			}
        }
        // Runs only after every variable has been seen, so the flattening sees all the per-branch
        // entries collected above.
        loadSecondaryGlobalVariableSettings();
    }

    /**
     * Parses the new appointment-confirmation settings and returns them. As a side effect, it
     * stamps a global variable with the current UTC time when confirmation is being switched on.
     */
    private static JSONObject getAppConfirmSettings(String jsonString) throws JSONException {
        JSONObject temp = new JSONObject(jsonString);
        // appConfirmSettings still holds the previous load's object here, because resetBeforeLoad
        // does not clear it. A previous "enabled" of false and a new one of true triggers the
        // stamp. On the very first load the field is null, so nothing is written. After a load
        // without the variable, the {"enabled":"false"} default makes a later enable count as a
        // switch.
        if(appConfirmSettings!=null && !appConfirmSettings.getBoolean(ENABLED_KEY) && temp.getBoolean(ENABLED_KEY)){
            DateTimeZone dateTimeZone = DateTimeZone.forID(DateTimeZone.UTC.getID());
            DateTime dateTime = new DateTime(new Date(), dateTimeZone);
            // Formats with millisecond precision and a numeric zone offset, which is "+0000"
            // because the zone is UTC.
            String currentDateUTC = dateTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
            // The stamp goes into the global variable whose name P.getP gives for
            // "APP_CONFIRM_VARIABLE". If that variable does not exist, nothing is written.
            GlobalVariable confirmVariable = EntryPointClient.getGlobalVariable(P.getP("APP_CONFIRM_VARIABLE"));
            if (confirmVariable != null) {
                confirmVariable.setValue(currentDateUTC);
                EntryPointClient.setGlobalVariable(confirmVariable);
            }
        }
        return  temp;
    }


    /**
     * Needs at least three parts. Four or more parts mean the first is the protocol; otherwise
     * "http" is assumed and parsing starts at index 0.
     */
    private static JSONObject createEventHostJSON(String[] splits) throws JSONException {
        // For ["https","h","8443","A,B"], i starts at 1, giving protocol "https", host "h", port
        // "8443" and prefixes "A,B". For ["h","80","A"], i starts at 0 and the protocol is "http".
        int i =  (splits.length > 3) ? 1 : 0;
        String protocol = (i == 1) ? splits[0] : "http";
        String host = splits[i++];
        String port = splits[i++];
        String branchPrefixes = splits[i++];
        JSONObject eventHost = new JSONObject();
        // The field named "https" holds the protocol text itself, such as "http" or "https".
        // addNewChannels reads it back under that name.
        eventHost.put("https", protocol);
        eventHost.put("host", host);
        eventHost.put("port", port);
        eventHost.put("branchPrefixes", branchPrefixes);
        return eventHost;
    }

    /**
     * Fills in defaults for settings that had no variable, turns each kind's numeric branch keys
     * into the parallel slot arrays, and logs warnings for enabled appointment notifications whose
     * text is missing.
     */
    private static void loadSecondaryGlobalVariableSettings() throws JSONException {

        // Without a variable, appointment confirmation is treated as disabled, and
        // getBoolean("AC_enabled") reads the string "false".
        if (appConfirmSettings == null) {
            appConfirmSettings = new JSONObject();
            appConfirmSettings.put(ENABLED_KEY, "false");
        }

        Iterator<String> keys = appConfirmBranchSettings.keys();
        // Fresh arrays drop slots from the previous load before the keys are walked.
        appConfirmServices = new int [maxBranches][maxServices];
        appConfirmBranches = new int [maxBranches];
        int i = 0;

        while (keys.hasNext()) {
            String key = keys.next();
            // Only numeric keys are branch entries. Other fields of the settings object, such as
            // "enabled", are skipped.
            if (isNumeric(key)) {
                // The branch value must be a comma-separated list of integers, for example "3,4,9"
                // becomes {3,4,9}. A non-integer item throws NumberFormatException out of load.
                String[] services = ((String)appConfirmBranchSettings.get(key)).split(",");

                int[] serviceIds = new int[services.length];
                for (int j = 0; j < services.length; j++) {
                    serviceIds[j] = new Integer(services[j]);
                }
                // Slots are filled in the order keys() yields them, and at most 200 numeric keys
                // fit. The count is updated inside the loop, so it changes only when at least one
                // numeric key exists.
                appConfirmBranches[i] = new Integer(key);
                appConfirmServices[i] = serviceIds;
                i++;
                nrAppConfirmBranches = i;
            }
        }

        if (appCancellationSettings == null) {
            appCancellationSettings = new JSONObject();
            appCancellationSettings.put(ENABLED_KEY, "false");
        }

        keys = appCancellationBranchSettings.keys();
        appCancellationServices = new int [maxBranches][maxServices];
        appCancellationBranches = new int [maxBranches];
        i = 0;

        while (keys.hasNext()) {
            String key = keys.next();
            if (isNumeric(key)) {
                String[] services = ((String)appCancellationBranchSettings.get(key)).split(",");

                int[] serviceIds = new int[services.length];
                for (int j = 0; j < services.length; j++) {
                    serviceIds[j] = new Integer(services[j]);
                }
                appCancellationBranches[i] = new Integer(key);
                appCancellationServices[i] = serviceIds;
                i++;
                nrAppCancellationBranches = i;
            }
        }

        if (appReminderSettings == null) {
            appReminderSettings = new JSONObject();
            appReminderSettings.put(ENABLED_KEY, "false");
        }

        keys = appReminderBranchSettings.keys();
        appReminderServices = new int [maxBranches][maxServices];
        appReminderBranches = new int [maxBranches];
        i = 0;

        while (keys.hasNext()) {
            String key = keys.next();
            if (isNumeric(key)) {
                String[] services = ((String)appReminderBranchSettings.get(key)).split(",");

                int[] serviceIds = new int[services.length];
                for (int j = 0; j < services.length; j++) {
                    serviceIds[j] = new Integer(services[j]);
                }
                appReminderBranches[i] = new Integer(key);
                appReminderServices[i] = serviceIds;
                i++;
                nrAppReminderBranches = i;
            }
        }

        // The ticket call, create and end blocks repeat the same flattening. Their objects are
        // never null because they start empty, and their branch keys come from the per-branch
        // variables merged in loadGlobalVariableSettings.
        keys = ticketCallSettings.keys();
        ticketCallQueues = new int [maxBranches][maxServices];
        ticketCallBranches = new int [maxBranches];
        i = 0;

        while (keys.hasNext()) {
            String key = keys.next();
            if (isNumeric(key)) {
                String[] services = ((String)ticketCallSettings.get(key)).split(",");

                int[] serviceIds = new int[services.length];
                for (int j = 0; j < services.length; j++) {
                    serviceIds[j] = new Integer(services[j]);
                }
                ticketCallBranches[i] = new Integer(key);
                ticketCallQueues[i] = serviceIds;
                i++;
                nrTicketCallBranches = i;
            }
        }

        keys = ticketCreateSettings.keys();
        ticketCreateQueues = new int [maxBranches][maxServices];
        ticketCreateBranches = new int [maxBranches];
        i = 0;

        while (keys.hasNext()) {
            String key = keys.next();
            if (isNumeric(key)) {
                String[] services = ((String)ticketCreateSettings.get(key)).split(",");

                int[] serviceIds = new int[services.length];
                for (int j = 0; j < services.length; j++) {
                    serviceIds[j] = new Integer(services[j]);
                }
                ticketCreateBranches[i] = new Integer(key);
                ticketCreateQueues[i] = serviceIds;
                i++;
                nrTicketCreateBranches = i;
            }
        }

        keys = ticketEndSettings.keys();
        ticketEndQueues = new int [maxBranches][maxServices];
        ticketEndBranches = new int [maxBranches];
        i = 0;

        while (keys.hasNext()) {
            String key = keys.next();
            if (isNumeric(key)) {
                String[] services = ((String)ticketEndSettings.get(key)).split(",");

                int[] serviceIds = new int[services.length];
                for (int j = 0; j < services.length; j++) {
                    serviceIds[j] = new Integer(services[j]);
                }
                ticketEndBranches[i] = new Integer(key);
                ticketEndQueues[i] = serviceIds;
                i++;
                nrTicketEndBranches = i;
            }
        }

        // Ticket reminders have no per-branch variables, so their numeric keys can come only from
        // the base settings object itself.
        if (ticketReminderSettings == null) {
            ticketReminderSettings = new JSONObject();
            ticketReminderSettings.put(ENABLED_KEY, "false");
        }

        keys = ticketReminderSettings.keys();
        ticketReminderQueues = new int [maxBranches][maxServices];
        ticketReminderBranches = new int [maxBranches];
        i = 0;

        while (keys.hasNext()) {
            String key = keys.next();
            if (isNumeric(key)) {
                String[] services = ((String)ticketReminderSettings.get(key)).split(",");

                int[] serviceIds = new int[services.length];
                for (int j = 0; j < services.length; j++) {
                    serviceIds[j] = new Integer(services[j]);
                }
                ticketReminderBranches[i] = new Integer(key);
                ticketReminderQueues[i] = serviceIds;
                i++;
                nrTicketReminderBranches = i;
            }
        }

        // Type "1" or "2" leads to the email checks. Type "3" leads to the SMS check. Any other
        // type is not checked.
        if (getBoolean(Settings.AC_ENABLED)) {
            if (getString(Settings.AC_TYPE).equals("1") || getString(Settings.AC_TYPE).equals("2")) {
               // Service id 0 has no text of its own here, so getMessage returns the shared "0"
               // entry, and the warning fires when that entry is absent.
               if (getMessage(Settings.AC_EMAIL_MESSAGE, new Long(0)).isEmpty()) {
                  log.warn(
                       "Appointment Confirmation Settings are set to send an email, but email message is missing. Please use notification admin to enter the email message");
               }
               if (getString(Settings.AC_SUBJECT).isEmpty()) {
                  log.warn(
                       "Appointment Confirmation Settings are set to send an email, but email subject are missing. Please use notification admin to enter the email subject");
               }
            } else if (getString(Settings.AC_TYPE).equals("3") || getString(Settings.AC_TYPE).equals("1")) {
               if (getMessage(Settings.AC_SMS_MESSAGE, new Long(0)).isEmpty()) {
                  log.warn(
                       "Appointment Confirmation Settings are set to send an sms, but sms message is missing. Please use notification admin to enter the sms message");
               }
            }
        }

        if (getBoolean(Settings.APP_CANCEL_ENABLED)) {
           if (getString(Settings.APP_CANCEL_TYPE).equals("1") || getString(Settings.APP_CANCEL_TYPE).equals("2")) {
              if (getMessage(Settings.APP_CANCEL_EMAIL_MESSAGE, new Long(0)).isEmpty()) {
                 log.warn(
                      "Appointment Cancellation Settings are set to send an email, but email message is missing. Please use notification admin to enter the email message");
              }
              if (getString(Settings.APP_CANCEL_SUBJECT).isEmpty()) {
                 log.warn(
                      "Appointment Cancellation Settings are set to send an email, but email subject are missing. Please use notification admin to enter the email subject");
              }
           } else if (getString(Settings.APP_CANCEL_TYPE).equals("3") || getString(Settings.APP_CANCEL_TYPE).equals("1")) {
              if (getMessage(Settings.APP_CANCEL_SMS_MESSAGE, new Long(0)).isEmpty()) {
                 log.warn(
                      "Appointment Cancellation Settings are set to send an sms, but sms message is missing. Please use notification admin to enter the sms message");
              }
           }
        }

        if (getBoolean(Settings.AR_ENABLED)) {
           if (getString(Settings.AR_TYPE).equals("1") || getString(Settings.AR_TYPE).equals("2")) {
              if (getMessage(Settings.AR_EMAIL_MESSAGE, new Long(0)).isEmpty()) {
                 log.warn(
                      "Appointment Reminder Settings are set to send an email, but email message is missing. Please use notification admin to enter the email message");
              }
              if (getString(Settings.AR_SUBJECT).isEmpty()) {
                 log.warn(
                      "Appointment Reminder Settings are set to send an email, but email subject are missing. Please use notification admin to enter the email subject");
              }
           } else if (getString(Settings.AR_TYPE).equals("3") || getString(Settings.AR_TYPE).equals("1")) {
              if (getMessage(Settings.AR_SMS_MESSAGE, new Long(0)).isEmpty()) {
                 log.warn(
                      "Appointment Reminder Settings are set to send an sms, but sms message is missing. Please use notification admin to enter the sms message");
              }
           }
        }

    }

	/**
	 * Loads the SLA alert branch variables into local arrays: <b>alertBranches</b>
	 * holds the branches that have SLA alert variables set, and <b>smsAlerts</b>
	 * is indexed by branch id and alert number and holds the alert properties
	 * as an array.
	 */
    private static void loadSlaBranchesMessages() {

        // j is the next free slot in alertBranches; branches without a counter variable use no
        // slot.
        int j = 0;

        List<Branch> branches = EntryPointClient.getBranches();

        Iterator<Branch> iterator = branches.iterator();

        while (iterator.hasNext()) {

            Branch branch = iterator.next();

            String varName = ALERT_COUNTER;

            // One remote lookup per branch for the counter, plus one per alert, so the cost grows
            // with branches times alerts.
            BranchVariable branchVar = EntryPointClient.getBranchVariable((long)branch.getId(),varName);

            if (branchVar != null)  { // SMS alerts

                // The counter must be a plain integer. Alerts are numbered from 1, so slot 0 of
                // each branch row stays unused.
                int noAlerts = new Integer(branchVar.getValue());

                for (int i=1; i<= noAlerts; i++) {

                    varName = ALERT_VAR + i;
                    branchVar = EntryPointClient.getBranchVariable((long)branch.getId(),varName);
                    if (branchVar != null) {
                        // The branch id is used directly as the first index and the alert number
                        // as the second, so both must be below 200.
                        smsAlerts[branch.getId()][i] = branchVar.getValue().split("\\|");
                    } else {
                        log.warn("smsNoOfAlerts and number of actual alerts does not match for branch "+branch.getName());
                    }
                }
                // A branch is recorded once it has a counter, even when some of its numbered alert
                // variables are missing.
                alertBranches[j] = branch.getId();
                j++;
                nrAlertBranches = j;
            }
        }
    }

    /**
     * Load the values of all the arrival alerts in to all arrival related
     * variables in local static memory.
     */
    private static void loadArrivalBranchesMessages() {

        // Same walk as for SLA alerts, filling arrivalAlerts and arrivalAlertBranches from the
        // arrival counter and numbered arrival variables.
        int j = 0;

        List<Branch> branches = EntryPointClient.getBranches();

        Iterator<Branch> iterator = branches.iterator();

        while (iterator.hasNext()) {

            Branch branch = iterator.next();

            String varName = "";

            varName = ARRIVAL_ALERT_COUNTER;
            String branchArrivals = "";
            BranchVariable branchVar = EntryPointClient.getBranchVariable((long)branch.getId(),varName);
            if (branchVar != null)  {

                int noAlerts = new Integer(branchVar.getValue());

                for (int i=1; i<= noAlerts; i++) {

                    varName = ARRIVAL_ALERT_VAR + i;
                    branchVar = EntryPointClient.getBranchVariable((long)branch.getId(),varName);
                    if (branchVar != null) {
                        arrivalAlerts[branch.getId()][i] = branchVar.getValue().split("\\|");
                        // Builds text such as "[1:{...}][2:{...}]" only for the debug line below.
                        branchArrivals += "[" + i + ":{" + branchVar.getValue() + "}]";
                    } else {
                        log.warn("smsNoOfArrivalAlerts and number of actual arrival alerts does not match for branch "
                                + branch.getName());
                    }
                }
                log.debug("Arrival alerts Branch " + branch.getId() + " : " + branchArrivals);
                arrivalAlertBranches[j] = branch.getId();
                j++;
                nrArrivalAlertBranches = j;
            }
        }
    }

    /**
     * Resolution order: plain string fields matched by constant, then the phone-prefix and version
     * keys, then the JSON lookup. Unknown keys give "". The key must be non-null.
     */
    public static String getString(String key) {
        // Compared with ==, so these cases match only when the caller passes the constant's own
        // String object or an equal compile-time literal, which Java interns. Text built at run
        // time falls through to the JSON lookup instead.
        if (key == Settings.AC_SUBJECT) {
            return appConfirmMessageEmailSubject;
        }
        if (key == Settings.APP_CANCEL_SUBJECT) {
            return appCancellationMessageEmailSubject;
        }
        if (key == Settings.AR_SUBJECT) {
            return appReminderMessageEmailSubject;
        }
        if (key == Settings.AC_EMAIL_TYPE) {
            return appConfirmTypeEmail;
        }
        if (key == Settings.AC_SMS_TYPE) {
            return appConfirmTypeSMS;
        }
        if (key == Settings.APP_CANCEL_EMAIL_TYPE) {
            return appCancellationTypeEmail;
        }
        if (key == Settings.APP_CANCEL_SMS_TYPE) {
            return appCancellationTypeSMS;
        }
        if (key == Settings.AR_EMAIL_TYPE) {
            return appReminderTypeEmail;
        }
        if (key == Settings.AR_SMS_TYPE) {
            return appReminderTypeSMS;
        }
        if (key == Settings.TICKET_CALL_FROM) {
            return ticketCallFrom;
        }
        if (key == Settings.TICKET_CREATE_FROM) {
            return ticketCreateFrom;
        }
        if (key == Settings.TICKET_END_FROM) {
            return ticketEndFrom;
        }
        if (key == Settings.TICKET_END_TYPE) {
            return ticketEndType;
        }
        if (key == Settings.TICKET_CREATE_TYPE) {
            return ticketCreateType;
        }
        if (key == Settings.TICKET_CREATE_SUBJECT) {
            return ticketCreateSubject;
        }
        if (key == Settings.TICKET_CREATE_CONTENT_TYPE) {
            return ticketCreateEmailType;
        }
        if (key == Settings.TICKET_END_SUBJECT) {
            return ticketEndSubject;
        }
        if (key == Settings.TICKET_END_CONTENT_TYPE) {
            return ticketEndEmailType;
        }
        // Compared by text rather than by reference, so any string equal to the constant matches.
        if (Objects.equals(key, ADD_PHONE_NUMBER_PLUS_PREFIX)) {
            return addPhoneNumberPlusPrefix;
        }
        if (key.equalsIgnoreCase(ORCHESTRA_VERSION)){
            return  orchestraVersion;
        }

        // For "GW_sender", the parameter is "sender" and the object is gatewaySettings, so the
        // result is that field's value. An empty parameter, a null object or a missing field
        // leaves "".
        String result = "";
        String parameter = getJsonParameter(key);
        JSONObject obj = getJsonObject(key);
        if ((parameter.length() > 0) && (obj != null)) {
            result = getJsonKey(obj,parameter);
        }
        return result;
    }

    /**
     * Unlike the one-argument form, the string-field cases return the field even when it is null.
     * The default is used only for the date and time formats and for empty JSON results.
     */
    public static String getString(String key, String defaultValue) {
        if (key == Settings.AC_SUBJECT) {
            return appConfirmMessageEmailSubject;
        }
        if (key == Settings.APP_CANCEL_SUBJECT) {
            return appCancellationMessageEmailSubject;
        }
        if (key == Settings.AR_SUBJECT) {
            return appReminderMessageEmailSubject;
        }
        if (key == Settings.AC_EMAIL_TYPE) {
            return appConfirmTypeEmail;
        }
        if (key == Settings.AC_SMS_TYPE) {
            return appConfirmTypeSMS;
        }
        if (key == Settings.APP_CANCEL_EMAIL_TYPE) {
            return appCancellationTypeEmail;
        }
        if (key == Settings.APP_CANCEL_SMS_TYPE) {
            return appCancellationTypeSMS;
        }
        if (key == Settings.AR_EMAIL_TYPE) {
            return appReminderTypeEmail;
        }
        if (key == Settings.AR_SMS_TYPE) {
            return appReminderTypeSMS;
        }
        if (key == Settings.TICKET_CREATE_CONTENT_TYPE) {
            return ticketCreateEmailType;
        }
        if (key == Settings.TICKET_END_CONTENT_TYPE) {
            return ticketEndEmailType;
        }
        // These two keys are known only here. In the one-argument getString they match no prefix
        // and give "".
        if (key == Settings.GENERAL_DATE_FORMAT) {
            return (generalDateFormat != null) ? generalDateFormat : defaultValue;
        }
        if (key == Settings.GENERAL_TIME_FORMAT) {
            return (generalTimeFormat != null) ? generalTimeFormat : defaultValue;
        }

        String result = "";
        String parameter = getJsonParameter(key);
        JSONObject obj = getJsonObject(key);
        if ((parameter.length() > 0) && (obj != null)) {
            result = getJsonKey(obj,parameter);
        }
        // A field that is present but holds "" is treated like a missing one and yields the
        // default.
        if (result.isEmpty()) {
            return defaultValue;
        } else {
            return result;
        }
    }

    /**
     * Returns -1 when the field is missing or its text fails isNumeric, so -1 cannot be told apart
     * from a stored "-1".
     */
    public static int getInt(String key) {

        String result = "";
        String parameter = getJsonParameter(key);
        JSONObject obj = getJsonObject(key);
        if ((parameter.length() > 0) && (obj != null)) {
            result = getJsonKey(obj,parameter);
        }
        // isNumeric also accepts decimals such as "1.5", which new Integer then rejects with
        // NumberFormatException.
        if (isNumeric(result)) {
            return new Integer(result);
        }
        return -1;
    }

    /**
     * "2.5" gives 2.5; a missing or non-numeric field gives -1.
     */
    public static double getDouble(String key) {

        String result = "";
        String parameter = getJsonParameter(key);
        JSONObject obj = getJsonObject(key);
        if ((parameter.length() > 0) && (obj != null)) {
            result = getJsonKey(obj,parameter);
        }
        if (isNumeric(result)) {
            return new Double(result);
        }
        return -1;
    }

    /**
     * The calendar-attachment flag comes from its own string field. Every other key goes through
     * the JSON lookup.
     */
    public static boolean getBoolean(String key) {
        String result = "";
        boolean resultB = false;
        if (key == Settings.AC_ATTACH_CALENDER) {
            return Boolean.parseBoolean(appConfirmAttachCalender);
        }
        String parameter = getJsonParameter(key);
        JSONObject obj = getJsonObject(key);
        if ((parameter.length() > 0) && (obj != null)) {
            result = getJsonKey(obj,parameter);
        }

        // Only the exact lower-case text "true" counts. "TRUE", "yes" or a missing field all give
        // false.
        resultB = result.equals(Boolean.TRUE.toString());
        return resultB;
    }


    /**
     * Returns a fresh array of branch ids for a kind. For slot-based kinds, position k of the
     * result pairs with row k of the matching service array.
     */
    public static int [] getBranches(String key) {
        int[] result;

        switch (key) {
        case TCALL:
            // Copies only the filled slots, so the result length equals the count from the last
            // flattening rather than 200.
            result = new int[nrTicketCallBranches];
            for (int i=0; i < nrTicketCallBranches; i++) {
                result[i] = ticketCallBranches[i];
            }
            break;
        case TCREATE:
            result = new int[nrTicketCreateBranches];
            for (int i=0; i < nrTicketCreateBranches; i++) {
                result[i] = ticketCreateBranches[i];
            }
            break;
        case TREMIND:
            result = new int[nrTicketReminderBranches];
            for (int i=0; i < nrTicketReminderBranches; i++) {
                result[i] = ticketReminderBranches[i];
            }
            break;
        case AC:
            result = new int[nrAppConfirmBranches];
            for (int i=0; i < nrAppConfirmBranches; i++) {
                result[i] = appConfirmBranches[i];
            }
            break;
        case APP_CANCEL:
            result = new int[nrAppCancellationBranches];
            for (int i=0; i < nrAppCancellationBranches; i++) {
                result[i] = appCancellationBranches[i];
            }
            break;
        case AR:
            result = new int[nrAppReminderBranches];
            for (int i=0; i < nrAppReminderBranches; i++) {
                result[i] = appReminderBranches[i];
            }
            break;
        case ALERT:
            // Branch ids come from the alert map keys, in HashMap iteration order, with no
            // ordering guaranteed.
            Integer[] branchIdsSla = smsAlertsMap.keySet().toArray(new Integer[smsAlertsMap.size()]);
            result = new int[branchIdsSla.length];
            for(int i=0; i< branchIdsSla.length; i++){
                result[i] = branchIdsSla[i];
            }
            break;
        case ARRIVAL:
            Integer [] branchIdsArrival = arrivalAlertsMap.keySet().toArray(new Integer[arrivalAlertsMap.size()]);
            result = new int[branchIdsArrival.length];
            for(int i=0; i< branchIdsArrival.length; i++){
                result[i] = branchIdsArrival[i];
            }
            break;
        default:
            result = new int[0];
            break;
        }

        if (log.isDebugEnabled()) {
            log.debug("Branches for " + key + " : " + Arrays.toString(result));
        }
        return result;
    }

    /**
     * branchId is used directly as the row index of the service array, whose rows are filled in
     * slot order. Unfilled rows are zero-filled arrays of length 200. The stored row itself is
     * returned, so changes made by the caller alter the loaded settings.
     */
    public static int [] getServices(String key, int branchId) {

        int [] result;

        switch (key) {
        case TCALL:
            result = ticketCallQueues[branchId];
            break;
        case TCREATE:
            result = ticketCreateQueues[branchId];
            break;
        case TREMIND:
            result = ticketReminderQueues[branchId];
            break;
        case AC:
            result = appConfirmServices[branchId];
            break;
        case APP_CANCEL:
            result = appCancellationServices[branchId];
            break;
        case AR:
            result = appReminderServices[branchId];
            break;
        default:
            result = new int[0];
            break;
        }

        return result;
    }

    /**
     * Looks up the text stored for the service and falls back to the shared "0" entry. Unknown
     * keys give "".
     */
    public static String getMessage(String key, Long serviceId) {

        String result = "";

        // serviceId must be non-null; its decimal text is the lookup key, so 7L looks up "7".
        String service = serviceId.toString();

        switch (key) {
        case TCALL:
            // With ticketCallMessages {"0":"A","7":"B"}, service 7 gives "B" and service 8 gives
            // "A". With neither key present, the result is "".
            result = getJsonKey(ticketCallMessages,service);
            if (result.isEmpty()) {
                result = getJsonKey(ticketCallMessages,"0");
            }
            break;
        case TCREATE:
            result = getJsonKey(ticketCreateMessages,service);
            if (result.isEmpty()) {
                result = getJsonKey(ticketCreateMessages,"0");
            }
            break;
        case TCREATE_EMAIL:
            result = getJsonKey(ticketCreateEmailMessages,service);
            if (result.isEmpty()) {
                result = getJsonKey(ticketCreateEmailMessages,"0");
            }
            break;
        case TEND:
            result = getJsonKey(ticketEndMessages,service);
            if (result.isEmpty()) {
                result = getJsonKey(ticketEndMessages,"0");
            }
            break;
        case TEND_EMAIL:
            result = getJsonKey(ticketEndEmailMessages,service);
            if (result.isEmpty()) {
                result = getJsonKey(ticketEndEmailMessages,"0");
            }
            break;
        case TREMIND:
            result = getJsonKey(ticketReminderMessages,service);
            if (result.isEmpty()) {
                result = getJsonKey(ticketReminderMessages,"0");
            }
            break;
        case AC_EMAIL_MESSAGE:
            result = getJsonKey(appConfirmEmailMessages,service);
            if (result.isEmpty()) {
                result = getJsonKey(appConfirmEmailMessages,"0");
            }
            break;
        case AC_SMS_MESSAGE:
            result = getJsonKey(appConfirmSMSMessages,service);
            if (result.isEmpty()) {
                result = getJsonKey(appConfirmSMSMessages,"0");
            }
            break;
        case APP_CANCEL_EMAIL_MESSAGE:
            result = getJsonKey(appCancellationEmailMessages,service);
            if (result.isEmpty()) {
                result = getJsonKey(appCancellationEmailMessages,"0");
            }
            break;
        case APP_CANCEL_SMS_MESSAGE:
            result = getJsonKey(appCancellationSMSMessages,service);
            if (result.isEmpty()) {
                result = getJsonKey(appCancellationSMSMessages,"0");
            }
            break;
        case AR_EMAIL_MESSAGE:
            result = getJsonKey(appReminderEmailMessages,service);
            if (result.isEmpty()) {
                result = getJsonKey(appReminderEmailMessages,"0");
            }
            break;
        case AR_SMS_MESSAGE:
            result = getJsonKey(appReminderSMSMessages,service);
            if (result.isEmpty()) {
                result = getJsonKey(appReminderSMSMessages,"0");
            }
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * True when any slot of the kind holds branchId and that slot's service row contains
     * serviceId. The full 200-slot arrays are scanned, not just the filled ones.
     */
    public static boolean isEnabled(String key, int branchId, int serviceId) {

        int[] branches;
        int[][] serviceArray;

        switch (key) {
        case TCALL:
            branches = ticketCallBranches;
            serviceArray = ticketCallQueues;
            break;
        case TCREATE:
            branches = ticketCreateBranches;
            serviceArray = ticketCreateQueues;
            break;
        case TEND:
            branches = ticketEndBranches;
            serviceArray = ticketEndQueues;
            break;
        case TREMIND:
            branches = ticketReminderBranches;
            serviceArray = ticketReminderQueues;
            break;
        case AC:
            branches = appConfirmBranches;
            serviceArray = appConfirmServices;
            break;
        case APP_CANCEL:
            branches = appCancellationBranches;
            serviceArray = appCancellationServices;
            break;
        case AR:
            branches = appReminderBranches;
            serviceArray = appReminderServices;
            break;
        default:
            branches = new int[0];
            serviceArray = new int[0][0];
            int[] services = new int[0];
            break;
        }

        boolean found = false;

        // All matching slots are checked and the scan does not stop at the first hit, so the
        // answer is the same whatever the slot order.
        for (int i=0; i < branches.length; i++) {
            if (branches[i] == branchId) {
                int[] services = serviceArray[i];
                for (int j=0; j < services.length; j++) {
                    if (services[j] == serviceId) {
                        found = true;
                    }
                }
            }

        }

        return found;
    }

    /**
     * Returns the live array that the next resetBeforeLoad replaces.
     */
    public static JSONArray getEventListenerHosts() {
        return eventListenerHosts;
    }

    /**
     * Returns the live map, which addNewChannels and deleteRemovedChannels change in place.
     */
    public static ConcurrentHashMap<String, ChannelSubscriber> getSubscribers() {
        return subscribers;
    }

    public static List<ChannelSubscriber> getSubscribersList() {
        return subscribersList;
    }

    /**
     * Finds the branch's SLA alert whose type equals alertType and whose queue equals queueId. It
     * reads smsAlerts, which only loadSlaBranchesMessages fills. Returns null when nothing
     * matches, and when several match, the last one wins.
     */
    public static JSONObject getRoleAndMessage(int branchId, int queueId, String alertType) {

        String[][] alerts = smsAlerts[branchId];
        String queue = new Integer(queueId).toString();

        JSONObject result = null;

        // Starts at 1 because alert numbers begin at 1. Unfilled rows hold nulls, which never
        // equal alertType.
        for (int i = 1; i < alerts.length; i++) {
            // Field positions: 0 enabled, 1 type, 2 queue, 5 role, 6 notification, 7 message, and
            // an optional 8 subject. A matched row therefore needs at least eight fields.
            if (alertType.equals(alerts[i][1]) && queue.equals(alerts[i][2])) {
                result = new JSONObject();
                String enabled = alerts[i][0];
                String message = alerts[i][7];
                String role = alerts[i][5];
                String notification = alerts[i][6];
                String subject = "";
                // A ninth field is optional; without it the subject is "".
                if (alerts[i].length > 8) {
                    subject = alerts[i][8];
                }

                try {
                    result.put("enabled", enabled);
                    result.put("message", message);
                    result.put("role",  role);
                    result.put("notification", notification);
                    result.put("subject", subject);
                    result.put("branchId",branchId);
                } catch (JSONException e) {
                    log.error("Error reading roles and messages from branch variables for branchId " + branchId);
                }
            }

        }

        return result;
    }

    /**
     * Returns the arrival alerts of the branch that match the service or queue,
     * the transfer state and whether the visit is an appointment; null if the
     * branch has no arrival alerts.
     */
    public static JSONArray getArrivalAlerts(int branchId, int serviceId, int queueId, boolean transfer,
            boolean isAppointment) {
        // The branch lookup returns null when the branch has no arrival alerts. A branch with
        // alerts where none match returns an empty array.
        if(arrivalAlertsMap==null){
            return null;
        }
        Map<Integer, JSONObject> alerts = arrivalAlertsMap.get(new Integer(branchId));

        if(alerts==null){
            return null;
        }

        String service = new Integer(serviceId).toString();
        String queue = new Integer(queueId).toString();

        JSONArray result = new JSONArray();

      // Each alert is tested on its own. One whose fields cannot be read is logged and skipped
      // without affecting the others.
      for (Map.Entry<Integer, JSONObject> alertEntry : alerts.entrySet()) {
        JSONObject alertJson = alertEntry.getValue();
        try {
          String queueOrService = alertJson.getString("queueOrService");
          String transferOption = alertJson.getString("transferOption");
          String selection = alertJson.getString("selection");
          String alertOne = alertJson.getString("alertOne");

          // The selection must match: "S" compares the service id, "Q" compares the queue id, and
          // "0" matches any. The transfer option must also fit: "B" always fits, "T" only for
          // transfers and "C" only for non-transfers. For example, with queueOrService "Q",
          // selection "5", option "C", queue 5 and no transfer, the condition holds.
          boolean condition1 = (((queueOrService.equals("S") && (service.equals(selection) || "0".equals(selection)))
                                 || ((queueOrService.equals("Q")) && ((queue.equals(selection)) || "0".equals(selection))))
                                && ((transfer && (transferOption.equals("T") || transferOption.equals("B")))
                                    || (!transfer && transferOption.equals("C"))
                                    || (transferOption.equals("B"))));
          // The visit type must fit the alertOne field. "B" fits any visit, "A" only appointments,
          // and "T" only visits that are not appointments.
          boolean condition2 = ((isAppointment && (alertOne.equals("B") || alertOne.equals("A")))
                                || (!isAppointment && (alertOne.equals("B") || alertOne.equals("T"))));

          if (condition1 && condition2) {
            result.put(alertJson);
          }
        } catch (JSONException e) {
          // The exception aborts only the current alert; the loop carries on with the rest of the
          // branch's alerts.
          log.error("Error reading arrival alerts from branch variables for branchId " + branchId);
        }
      }

        return result;
    }

    /**
     * Returns the part of a key after its prefix and separator, or "" if no prefix matches. The
     * checks do not return early, so when several prefixes match, the last matching check decides.
     */
    private static String getJsonParameter(String key) {

        String result = "";

        // Each substring length is the prefix length plus one for the '_'. For example, "TCALL_x"
        // gives "x".
        if (key.startsWith("TCALL")) {
            result = key.substring(6);
        }

        if (key.startsWith("TCREATE")) {
            result = key.substring(8);
        }

        if (key.startsWith("TREMIND")) {
            result = key.substring(8);
        }

        if (key.startsWith("ALERT")) {
            result = key.substring(6);
        }

        // "AC_..." keys lose three characters. APP_CANCEL keys begin with "AP", so they skip this
        // check.
        if (key.startsWith("AC")) {
            result = key.substring(3);
        }

        if (key.startsWith("APP_CANCEL")) {
            result = key.substring(11);
        }

        if (key.startsWith("AR")) {
            result = key.substring(3);
        }

        if (key.startsWith("GW")) {
            result = key.substring(3);
        }

        if (key.startsWith("SMTP")) {
            result = key.substring(5);
        }

        if (key.startsWith("INTELI")) {
            result = key.substring(7);
        }

        // Overrides the "INTELI" result computed just above, turning "INTELI_PROXY_port" into
        // "port" instead of "PROXY_port".
        if (key.startsWith("INTELI_PROXY")) {
            result = key.substring(13);
        }

        if (key.startsWith("NEDBANK")) {
            result = key.substring(8);
        }

        if (key.startsWith("TIBCO")) {
            result = key.substring(6);
        }

        if (key.startsWith("HTTP")) {
            result = key.substring(5);
        }

        if (key.startsWith("STAT_JDBC")) {
            result = key.substring(10);
        }

        if (key.startsWith("CENTRAL_JDBC")) {
            result = key.substring(13);
        }

        if (key.startsWith("EMAIL")) {
            result = key.substring(6);
        }

        if (key.startsWith("BEEPSEND")) {
            result = key.substring(9);
        }
        if (key.startsWith("TWILIO")) {
            result = key.substring(7);
        }

        if (key.startsWith("QMATICSMS")) {
            result = key.substring(10);
        }

        return result;
    }

    /**
     * Picks the settings object for a key's prefix, with the first matching check returning. It
     * can return null when that object was never loaded, which callers treat as "no value".
     */
    private static JSONObject getJsonObject(String key) {

        if (key.startsWith("TCALL")) {
            return ticketCallSettings;
        }

        if (key.startsWith("TCREATE")) {
            return ticketCreateSettings;
        }

        if (key.startsWith("TREMIND")) {
            return ticketReminderSettings;
        }

        if (key.startsWith("ALERT")) {
            return ticketAlertSettings;
        }

        if (key.startsWith("AC")) {
            return appConfirmSettings;
        }

        if (key.startsWith("APP_CANCEL")) {
            return appCancellationSettings;
        }

        if (key.startsWith("AR")) {
            return appReminderSettings;
        }
        if (key.startsWith("GW")) {
            return gatewaySettings;
        }

        if (key.startsWith("SMTP")) {
            return gatewaySMTPSettings;
        }

        // Must stay ahead of the plain "INTELI" check, otherwise proxy keys would read the main
        // INTELI settings.
        if (key.startsWith("INTELI_PROXY")) {
            return gatewayINTELIProxySettings;
        }

        if (key.startsWith("INTELI")) {
            return gatewayINTELISettings;
        }

        if (key.startsWith("NEDBANK")) {
            return gatewayNEDBANKSettings;
        }

        if (key.startsWith("TIBCO")) {
            return gatewayTibcoSettings;
        }

        if (key.startsWith("HTTP")) {
            return gatewayHttpSettings;
        }

        if (key.startsWith("STAT_JDBC")) {
            return statJdbcSettings;
        }

        if (key.startsWith("CENTRAL_JDBC")) {
            return centralJdbcSettings;
        }

        if (key.startsWith("EMAIL")) {
            return emailSettings;
        }

        if (key.startsWith("BEEPSEND")) {
            return gatewayBeepsendSettings;
        }

        if (key.startsWith("TWILIO")) {
            return gatewayTwilioSettings;
        }

        if (key.startsWith("QMATICSMS")) {
            return gatewayRaltarelSMSSettings;
        }

        return null;
    }

    /**
     * Returns the field as a string, or "" when it is missing. Only JSONException is caught, so
     * stored values must be JSON strings for the cast to succeed.
     */
    private static String getJsonKey(JSONObject obj, String key) {
        String result = "";

        try {
            result = (String)obj.get(key);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Accepts an optional minus sign and digits with an optional decimal part. "12", "-3" and
     * "1.5" pass; "", "1e3" and " 4" fail.
     */
    private static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Clears what each load rebuilds: the host list, the slot arrays, the alert arrays and maps,
     * and the version. The count fields, JSON settings objects, string fields and subscribers are
     * left as they are.
     */
    private static void resetBeforeLoad() {

        eventListenerHosts = new JSONArray();
        ticketCallBranches = new int[maxBranches];
        ticketCallQueues = new int[maxBranches][maxServices];

        ticketCreateBranches = new int[maxBranches];
        ticketCreateQueues = new int[maxBranches][maxServices];

        ticketEndBranches = new int[maxBranches];
        ticketEndQueues = new int[maxBranches][maxServices];

        ticketReminderBranches = new int[maxBranches];
        ticketReminderQueues = new int[maxBranches][maxServices];

        appConfirmBranches = new int[maxBranches];
        appConfirmServices = new int[maxBranches][maxServices];

        appCancellationBranches = new int[maxBranches];
        appCancellationServices = new int[maxBranches][maxServices];

        appReminderBranches = new int[maxBranches];
        appReminderServices = new int[maxBranches][maxServices];

        smsAlerts = new String[maxBranches][maxServices][8];
        arrivalAlerts = new String[maxBranches][maxServices][8];
        alertBranches = new int[maxBranches];
        arrivalAlertBranches = new int[maxBranches];
        // The maps are cleared in place rather than replaced, so references handed out earlier
        // through getSmsAlertsMap see the empty map.
        smsAlertsMap.clear();
        arrivalAlertsMap.clear();
        orchestraVersion = "";
    }


    /**
     * Compares old and new event hosts list and avoids creating new channels or clear existing channels.
     * Only new added hosts will be addded and removed hosts will be deleted.
     */
    public static void updateChannels(){
        try{
        JSONArray hosts;
        // When P.getP("OVERWRITE_EVENT_HOSTS") is exactly "TRUE", hosts come from
        // P.getP("EVENT_HOSTS") instead of the global variables.
        if (P.getP("OVERWRITE_EVENT_HOSTS").equals("TRUE")) {
            hosts = new JSONArray();
            String hostString=P.getP("EVENT_HOSTS");
            // Hosts are '|'-separated and each host's fields are ';'-separated, in
            // createEventHostJSON order. For example, "https;h;8443;A,B|h2;80;C" gives two hosts,
            // the second using "http".
            String[] hostArray = hostString.split("\\|");
            for(int i=0; i< hostArray.length; i++){
                String[] singleHost = hostArray[i].split(";");
                hosts.put(createEventHostJSON(singleHost));
            }
        } else {
             hosts = getEventListenerHosts();
        }

        if (log.isDebugEnabled()) {
            log.debug("Checking for Event hosts.Existing subs: {}, hosts : {} "
                            , Arrays.toString(subscribers.keySet().toArray()),
                    hosts.toString());
        }
        // Adding comes first because it returns the keys of all current hosts, and the removal
        // pass needs that complete set to tell which subscribers are gone.
        Set<String> hostsList = addNewChannels(hosts);
        deleteRemovedChannels(hostsList);
        } catch (Exception e){
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Creates and connects a subscriber for every host that has none yet and
     * returns the keys of all given hosts.
     */
    private static synchronized Set<String> addNewChannels(JSONArray hosts)
            throws Exception {
        Set<String> hostsList = new ConcurrentSkipListSet<String>();
        for (int i = 0; i < hosts.length(); i++) {
            String protocol = ((JSONObject) hosts.get(i)).getString("https");
            String host = ((JSONObject) hosts.get(i)).get("host").toString();
            String port = ((JSONObject) hosts.get(i)).get("port").toString();
            String branches = (String) ((JSONObject) hosts.get(i)).get("branchPrefixes");
            // The key joins protocol, host, port and prefixes with '&'. Any change in the branch
            // prefix list therefore counts as a new host, and the old entry is removed.
            String eventHostString = protocol + "&" + host + "&" + port + "&" + branches;
            eventHostString = eventHostString.trim();
            hostsList.add(eventHostString);
            // Only unseen keys get a new subscriber, each with the next instance id.
            if (!subscribers.containsKey(eventHostString)) {
                eventHostCreated++;
                int instanceId = eventHostCreated;
                String[] branchPrefixes = branches.split(",");
                log.debug("Creating channel subscriber {} with instance id : {}",eventHostString, instanceId);
                log.debug("existing Subscribers  : {}", (subscribers.toString()));
                String orchestraURL = protocol + "://" + host + ":" + port + "/cometd";
                ChannelSubscriber channelSubscriber = new ChannelSubscriber(orchestraURL,
                        branchPrefixes, true, instanceId);
                subscribers.put(eventHostString, channelSubscriber);
                subscribersList.add(channelSubscriber);
                // The subscriber is registered in both collections before connect runs.
                channelSubscriber.connect();
            }
        }
        return hostsList;
    }

    /**
     * Disconnects and removes every subscriber whose key is absent from the current host set.
     */
    private static void deleteRemovedChannels (Set<String> hostsList) {
        log.debug("Clearing removed event hosts...  hostsList: {} , subscribers : ",
                Arrays.toString(hostsList.toArray()), subscribers.toString());
        // Removing from a ConcurrentHashMap while iterating its entry set is allowed and does not
        // throw ConcurrentModificationException.
        Iterator it = subscribers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ChannelSubscriber> pair = (Map.Entry<String, ChannelSubscriber>) it.next();
            String channelKey = pair.getKey();
            ChannelSubscriber channelSubscriber = pair.getValue();

            if (!hostsList.contains(channelKey)) {
                if (log.isDebugEnabled()) {
                    log.debug("Removing Event host : " + channelKey.split("&")[0]);
                }
                // The subscriber is disconnected before its map entry is removed.
                channelSubscriber.disconnect();
                subscribers.remove(channelKey);
            }
        }
    }

    /**
     * Returns null when no HTTP gateway settings were loaded. Otherwise it returns a header-name
     * to value map built from the "httpHeaders" array.
     */
    public static Map<String, String> getGatewayHttpHeaders(){
        Map<String, String> httpHeadersMap=null;
        if(gatewayHttpSettings!=null){
            try {
                httpHeadersMap = new HashMap<>();
                // A missing array, or an entry missing a field, is logged at debug level and the
                // map built so far is returned. That map is empty if the array itself is missing.
                JSONArray httpHeaders = gatewayHttpSettings.getJSONArray("httpHeaders");
                for(int i=0; i< httpHeaders.length(); i++){
                        JSONObject httpHeader = httpHeaders.getJSONObject(i);
                        String headerName = (String)(httpHeader.get("headerName"));
                        String headerValue = (String)(httpHeader.get("headerValue"));
                        // A repeated header name keeps the value of its last entry.
                        httpHeadersMap.put(headerName, headerValue);
                }
            } catch (JSONException e) {
                log.debug(e.getMessage());
            }
        }
        return httpHeadersMap;
    }

    /**
     * Concatenates SLA and arrival branch ids, then drops repeats while keeping first-seen order.
     * For example, [3,5] and [5,7] give [3,5,7].
     */
    public static int[] getAllAlertBranches(){
        int[] slaAlertBranches = getBranches(ALERT);
        int [] arrivalAlertBranches = getBranches(ARRIVAL);
        int[] allBranches = new int[slaAlertBranches.length+arrivalAlertBranches.length];
        System.arraycopy(slaAlertBranches, 0, allBranches, 0, slaAlertBranches.length);
        System.arraycopy(arrivalAlertBranches, 0, allBranches, slaAlertBranches.length, arrivalAlertBranches.length);
        allBranches = removeDuplicates(allBranches);
        return allBranches;
    }

    /**
     * Builds the output in one pass, taking each value the first time the set accepts it, and
     * trims the result to the count kept. [4,4,2] gives [4,2], and an empty array gives an empty
     * array.
     */
    public static int[] removeDuplicates(int[] arr) {
        Set<Integer> alreadyPresent = new HashSet<>();
        int[] whitelist = new int[arr.length];

        int i = 0;
        for (int element : arr) {
            if (alreadyPresent.add(element)) {// Adds the element to the Set. If not already present,
                                              // add to the output array
                whitelist[i++] = element;
            }
        }
        return Arrays.copyOf(whitelist, i);
    }
    /**
     * In clustered mode, reloads the global settings only when the global variable
     * timestamp is greater than lastGlobalPropLoadedTS.
     */
    public static synchronized void refreshGlobalProp(boolean isClustered) {
        if (isClustered) {
            log.debug("Quartz clustered mode active.");
            GlobalVariable globalVariable = EntryPointClient.getGlobalVariable(GLOBAL_PROP_LAST_UPDATED_TS);
            // A missing variable counts as 0. A non-numeric value throws NumberFormatException out
            // of this method.
            long latestTS = Long.parseLong((globalVariable != null) ? globalVariable.getValue() : "0");
            // With a stored value of 1500 and lastGlobalPropLoadedTS of 0, the settings reload and
            // 1500 is remembered. A later call sees 1500 again and does nothing until the stored
            // value grows.
            if (latestTS > lastGlobalPropLoadedTS) {
                DataLoader.loadGlobalSettings();
                // The timestamp is remembered only after the reload call returns, so a reload that
                // throws is attempted again on the next call.
                lastGlobalPropLoadedTS = latestTS;
                log.debug("Global variable refreshed at {}", System.currentTimeMillis());
            }
        }
    }

 }
