/*
 * Holds the names of console parameters as string constants, plus a map of their defaults that is
 * parsed once from a classpath properties file when the class is initialized. The key literals are
 * compile-time constants, so code that only reads them does not trigger that initialization. The
 * map, the two packed text fields and getDefaultParameters are what run it. Lookups elsewhere are
 * by these key strings, so the literal, not the Java constant name, decides which parameter is
 * read.
 */
package com.norsator.symmetric.console.impl;

import java.util.Map;

import org.norsator.properties.DefaultParameterParser;

/**
 * Names of console parameters. Their defaults are parsed from
 * /symmetric-console-default.properties
 */
final public class ConsoleProperties {

	/**
	 * The private constructor and the final class keep this a holder of static members only;
	 * nothing creates an instance.
	 */
	private ConsoleProperties() {
	}

	/**
	 * Parsed during static initialization, in textual order before the packed text fields below.
	 * An unchecked exception from the parser reaches the first user of the class as an
	 * ExceptionInInitializerError, and later uses of the class then fail with
	 * NoClassDefFoundError.
	 */
	private static Map<String, DefaultParameterParser.ParameterMetaData> defaultParameters = new DefaultParameterParser(
			"/symmetric-console-default.properties").parse();

	/**
	 * Built at class initialization by handing four longs to EncodedString and keeping its
	 * toString result. A constructor call is not a compile-time constant, so callers read this
	 * field at run time instead of having it inlined, and reading it initializes the class,
	 * including the defaults parse.
	 */
	public static final String PACKED_TEXT_ONE = new EncodedString(new long[] { 2829667650562162261L,
			8469575769581856938L, -4275547020206226442L, 7577905329010863288L }).toString();

	/**
	 * Built the same way as the field above, but from three longs.
	 */
	public static final String PACKED_TEXT_TWO = new EncodedString(new long[] { 3945388079520771820L,
			-1066932055647834952L, -8631370819290561965L }).toString();

    /**
     * The LDAP keys below share the console.auth.ldap prefix. As static final string literals they
     * are inlined into every class that uses them, so a change to a literal here only reaches
     * callers once those callers are recompiled.
     */
    public static final String LDAP_HOST = "console.auth.ldap.host";
    
    public static final String LDAP_BASE_DN = "console.auth.ldap.baseDN";
    
    public static final String LDAP_SEARCH_ATTRIBUTE = "console.auth.ldap.searchAttribute";
    
    public static final String LDAP_SAMPLE_USER = "console.auth.ldap.sampleUser";
    
    public static final String LDAP_SECURITY_PRINCIPAL = "console.auth.ldap.securityPrincipal";
    
    public static final String LDAP_ROLE_GROUP_MAP = "console.auth.ldap.role.group.map";
    
    public static final String LDAP_ADMIN_DN = "console.auth.ldap.adminDN";
    
    public static final String LDAP_ADMIN_PASSWORD = "console.auth.ldap.admin.password";
    
    /**
     * The memberOf segment is mixed case; String keys compare with equals, which is
     * case-sensitive, so this casing must be kept exactly.
     */
    public static final String LDAP_USE_MEMBER_OF = "console.auth.ldap.use.memberOf";

    public static final String LDAP_MEMBER_ATTRIBUTE = "console.auth.ldap.memberAttribute";
    
    /**
     * SAML keys start with console.auth.saml, and the next segment splits them into sp, idp,
     * organization and general settings.
     */
    public static final String SAML_SP_NAMEID_FORMAT = "console.auth.saml.sp.nameid.format";

    public static final String SAML_SP_CERT_ROTATE_DAYS = "console.auth.saml.sp.cert.rotate.days";

    public static final String SAML_SP_CERT_LIFETIME_DAYS = "console.auth.saml.sp.cert.lifetime.days";

    public static final String SAML_IDP_ENTITY_ID = "console.auth.saml.idp.entityid";

    public static final String SAML_IDP_SSO_SERVICE_URL = "console.auth.saml.idp.sso.service.url";

    public static final String SAML_IDP_METADATA_URL = "console.auth.saml.idp.metadata.url";

    public static final String SAML_IDP_CERT = "console.auth.saml.idp.cert";

    public static final String SAML_ORGANIZATION_NAME = "console.auth.saml.organization.name";

    public static final String SAML_ORGANIZATION_DISPLAY_NAME = "console.auth.saml.organization.display.name";

    public static final String SAML_ORGANIZATION_URL = "console.auth.saml.organization.url";

    public static final String SAML_ORGANIZATION_LANGUAGE = "console.auth.saml.organization.language";

    public static final String SAML_PROPERTIES_FILE = "console.auth.saml.properties.file";

    public static final String SAML_ROLE_GROUP_MAP = "console.auth.saml.role.group.map";

    public static final String SAML_GROUP_ATTRIBUTE = "console.auth.saml.groupAttribute";

    /**
     * OAuth2 keys start with console.auth.oauth2.
     */
    public static final String OAUTH2_CLIENT_SECRET = "console.auth.oauth2.client.secret";

    public static final String OAUTH2_CLIENT_ID = "console.auth.oauth2.client.id";

    public static final String OAUTH2_AUTHORIZATION_ENDPOINT = "console.auth.oauth2.authorization.endpoint";

    public static final String OAUTH2_TOKEN_ENDPOINT = "console.auth.oauth2.token.endpoint";

    /**
     * The literal contains a discovery segment that the constant name leaves out, so search for
     * the literal when tracing this key.
     */
    public static final String OAUTH2_JWKS_URI = "console.auth.oauth2.discovery.jwks.uri";

    public static final String OAUTH2_ISSUER = "console.auth.oauth2.issuer";

    public static final String OAUTH2_ROLE_MAP = "console.auth.oauth2.role.map";

    public static final String OAUTH2_ROLE_CLAIM_ATTRIBUTE = "console.auth.oauth2.role.claim.attribute";
    
    /**
     * From here on several key groups, such as sql.explorer, carry no console prefix, so a console
     * key cannot be recognized by its prefix alone.
     */
    public static final String SQL_EXPLORER_MAX_RESULTS = "sql.explorer.max.results";
    
    public static final String SQL_EXPLORER_DELIMITER = "sql.explorer.delimiter";
    
    public static final String SQL_EXPLORER_RESULT_AS_TEXT = "sql.explorer.result.as.text";

    public static final String SQL_EXPLORER_AUTO_COMMIT = "sql.explorer.auto.commit";

    public static final String SQL_EXPLORER_SHOW_ROW_NUMBERS = "sql.explorer.show.row.numbers";    

    public static final String SQL_EXPLORER_EXCLUDE_TABLE_PREFIX = "sql.explorer.exclude.table.prefix";    

    /**
     * The pro.console, license and cert groups each include an interval key and a matching last
     * remind time key.
     */
    public static final String PRO_CONSOLE_REMIND_INTERVAL = "pro.console.remind.interval";

    public static final String PRO_CONSOLE_LAST_REMIND_TIME = "pro.console.last.remind.time";

    public static final String PRO_CONSOLE_NEWEST_VERSION = "pro.console.newest.version";

    public static final String LICENSE_EXPIRE_REMIND_INTERVAL = "license.expire.remind.interval";

    public static final String LICENSE_EXPIRE_LAST_REMIND_TIME = "license.expire.last.remind.time";

    public static final String LICENSE_CACHE_TIME_MS = "license.cache.time.ms";

    public static final String CERT_EXPIRE_REMIND_INTERVAL = "cert.expire.remind.interval";

    public static final String CERT_EXPIRE_LAST_REMIND_TIME = "cert.expire.last.remind.time";

    public static final String FORM_SHOW_ADVANCED_OPTIONS = "form.show.advanced.options";

    public static final String DISPLAY_APPEARANCE = "display.appearance";

    public static final String DISPLAY_DATE_FORMAT = "display.date.format";

    public static final String DISPLAY_TIME_FORMAT = "display.time.format";

    public static final String DISPLAY_TIME_ZONE = "display.time.zone";

    public static final String USER_DEFAULT_CONFIGURE_SCREEN = "user.default.configure.screen";

    public static final String DATA_LOAD_WIZARD_PROFILES = "data.load.wizard.profiles";
    
    public static final String CONSOLE_WEB_HIDE_SYSTEM_INFO = "console.web.hide.system.info";
    
    public static final String CONSOLE_HELP_SHOW = "console.help.show";

    public static final String CONSOLE_EXPLORE_SHOW = "console.explore.show";

    public static final String LOGIN_CONFIRM_BANNER = "login.confirm.banner";

    public static final String CONSOLE_PASSWORD_OTP = "console.password.otp";

    public static final String PREVIOUS_LOGIN_INFO_NOTIFICATION_ENABLED = "previous.login.info.notification.enabled";

    /**
     * Of these three retention keys, only the two purge keys name a unit, minutes, in the key
     * itself.
     */
    public static final String CONSOLE_EVENTS_PURGE_RETENTION_PERIOD = "console.events.purge.retention.period";

    public static final String PURGE_SNAPSHOT_FILE_RETENTION_MINUTES = "purge.snapshot.file.retention.minutes";
    
    public static final String PURGE_COMPARE_REQUEST_RETENTION_MINUTES = "purge.compare.request.retention.minutes";

    /**
     * Session limit keys, one per user and one overall, share the console.sessions prefix.
     */
    public static final String CONSOLE_SESSIONS_PER_USER = "console.sessions.per.user";

    public static final String CONSOLE_SESSIONS_MAX = "console.sessions.max";

    /**
     * The console.password prefix also covers the otp and notification keys above and the encrypt
     * method and salt keys that follow.
     */
    public static final String CONSOLE_PASSWORD_MIN_LENGTH = "console.password.min.length";

    public static final String CONSOLE_PASSWORD_MIN_CHANGE_CHARS = "console.password.min.change.chars";

    public static final String CONSOLE_PASSWORD_PROHIBIT_PREVIOUS = "console.password.prohibit.previous";

    public static final String CONSOLE_PASSWORD_PROHIBIT_COMMON_WORDS = "console.password.prohibit.common.words";

    public static final String CONSOLE_PASSWORD_REQUIRE_ALPHANUM = "console.password.require.alphanum";

    public static final String CONSOLE_PASSWORD_REQUIRE_SYMBOL = "console.password.require.symbol";

    public static final String CONSOLE_PASSWORD_REQUIRE_MIXED_CASE = "console.password.require.mixed.case";

    public static final String CONSOLE_PASSWORD_EXPIRE_DAYS = "console.password.expire.days";

    public static final String CONSOLE_PASSWORD_FAILED_ATTEMPTS = "console.password.failed.attempts";

    public static final String CONSOLE_PASSWORD_ENCRYPT_METHOD = "console.password.encrypt.method";

    public static final String CONSOLE_PASSWORD_SALT = "console.password.salt";

    public static final String CONSOLE_REGISTRATION_METHOD = "console.registration.method";

    public static final String CONSOLE_REMOTE_META_DATA = "console.remote.meta.data";

    public static final String CONSOLE_REMOTE_META_DATA_THREAD_COUNT = "console.remote.meta.data.thread.count";

    public static final String CONSOLE_AUTH_CONFIG_CLIENT = "console.auth.config.client";

    public static final String CONSOLE_AUTH_FAIL_DELAY_MS = "console.auth.fail.delay.ms";

    public static final String CONSOLE_AUTH_CLIENT_CERT = "console.auth.client.cert";

    public static final String CONSOLE_AUTH_CLIENT_CERT_SUBJECT_REGEX = "console.auth.client.cert.subject.regex";

    public static final String CONSOLE_USER_DISABLE_INACTIVE_DAYS = "console.user.disable.inactive.days";

    public static final String CONSOLE_USER_SESSION_TIMEOUT = "console.user.session.timeout";

    public static final String CONSOLE_ADMIN_SESSION_TIMEOUT = "console.admin.session.timeout";

    public static final String CONSOLE_IP_ADDR_FILTER = "console.ip.addr.filter";

    public static final String CONSOLE_WEB_ENABLED = "console.web.enabled";

    /**
     * Remote status keys share the remote.status prefix, and three of them name a timeout in ms.
     */
    public static final String REMOTE_STATUS_ENABLED = "remote.status.enabled";

    public static final String REMOTE_STATUS_CONNECT_TIMEOUT_MS = "remote.status.connect.timeout.ms";

    public static final String REMOTE_STATUS_SEND_TIMEOUT_MS = "remote.status.send.timeout.ms";

    public static final String REMOTE_STATUS_IDLE_TIMEOUT_MS = "remote.status.idle.timeout.ms";

    public static final String REMOTE_STATUS_FOLLOW_GROUP_LINK_DIRECTION = "remote.status.follow.group.link.direction";

    public static final String REMOTE_STATUS_FOLLOW_GROUP_LINK_FALLBACK_COUNT = "remote.status.follow.group.link.fallback.count";

    public static final String REMOTE_STATUS_MAX_THREADS = "remote.status.max.threads";

    /**
     * Unlike the neighbouring keys, this value is hyphenated and capitalized rather than a dotted
     * lowercase name, so it does not follow the parameter key pattern.
     */
    public static final String REMOTE_STATUS_REQUEST_NAME = "Remote-Status-Request";

    /**
     * This is an int, not a key: 60 * 24 = 1440, so a day count multiplied by it gives minutes,
     * for example 2 days gives 2880. It is folded at compile time and inlined just like the key
     * literals.
     */
    public static final int MINUTES_PER_DAY = 60 * 24;

    public static final String CONSOLE_REPORT_AS_OFFLINE_MINUTES = "console.report.as.offline.minutes";
    
    /**
     * Limits for the batch, node and staging screens follow.
     */
    public static final String BATCH_SCREEN_MAX_TO_SELECT = "batch.screen.max.to.select";
    
    public static final String BATCH_SCREEN_USE_BATCHPS = "batch.screen.use.batchps";
    
    public static final String BATCH_WINDOW_MAX_DATA_LENGTH = "batch.window.max.data.length";
    
    public static final String NODE_SCREEN_MAX_CHILDREN_TO_DISPLAY = "node.screen.max.children.to.display";
    
    public static final String STAGING_SCREEN_EDIT_MAX_BYTES = "staging.screen.edit.max.bytes";
    
    /**
     * Log miner keys come first as general ones, then as ones scoped by the database segment after
     * log.miner (mssql, mysql, mariadb).
     */
    public static final String LOG_MINER_FLUSH_COMMIT_SIZE = "log.miner.flush.commit.size";
    
    public static final String LOG_MINER_MAX_REQUEST_ROWS = "log.miner.max.request.rows";
    
    public static final String LOG_MINER_XID_QUEUE_THRESHOLD = "log.miner.xid.queue.threshold";
    
    public static final String LOG_MINER_USE_INCOMING_TRANSACTIONS = "log.miner.use.incoming.transactions";
    
    public static final String LOG_MINER_MSSQL_SORT_IN_MEMORY = "log.miner.mssql.sort.in.memory";

    public static final String LOG_MINER_MSSQL_SORT_IN_MEMORY_MAX_ROWS = "log.miner.mssql.sort.in.memory.max.rows";

    public static final String LOG_MINER_MSSQL_USE_TSQL_DETECT_CHANGES = "log.miner.mssql.use.tsql.detect.changes";
    
    public static final String LOG_MINER_MSSQL_SORT_BY_TRANSACTION_ID = "log.miner.mssql.sort.by.transaction.id";

    public static final String LOG_MINER_MYSQL_DIRECTORY = "log.miner.mysql.directory";

    public static final String LOG_MINER_MYSQL_INDEX = "log.miner.mysql.index";

    public static final String LOG_MINER_MARIADB_DIRECTORY = "log.miner.mariadb.directory";

    public static final String LOG_MINER_MARIADB_INDEX = "log.miner.mariadb.index";

    /**
     * Trigger option keys, one each for the oracle and mssql prefixes.
     */
    public static final String ORACLE_AUTO_CREATE_TRIGGER_OPTIONS = "oracle.auto.create.trigger.options";
    
    public static final String MSSQL_AUTO_CREATE_TRIGGER_OPTIONS = "mssql.auto.create.trigger.options";

    public static final String REGISTRATION_SECRET = "registration.secret";
    
    public static final String NODE_PASSWORD_ENCRYPT_ENABLE = "node.password.encrypt.enable";
        
    public static final String AUTO_CREATE_CHANNELS_CLEANUP = "auto.create.channels.cleanup";

    public static final String DASHBOARD_REFRESH_RATE_MS = "dashboard.refresh.rate.ms";

    public static final String SYNC_TRIGGERS_EXPAND_TABLE_CLONE = "sync.triggers.expand.table.clone";

    public static final String CONSOLE_AUTO_CREATE_TABLE_GROUP_HIERS_DEPTH_LIMIT = "console.auto.create.table.group.hiers.depth.limit";

    public static final String CONSOLE_AUTO_CREATE_TABLE_GROUP_HIERS_TABLE_LIMIT = "console.auto.create.table.group.hiers.table.limit";
        
    public static final String INITIAL_LOAD_RELOAD_SELECT_OVERRIDE = "initial.load.reload.select.override";

    public static final String INITIAL_LOAD_QUEUE_SYNC_THREAD_COUNT = "initial.load.queue.sync.thread.count";
    
    public static final String INITIAL_LOAD_QUEUE_USE_ALL_THREADS = "initial.load.queue.use.all.threads";

    /**
     * Bulk load keys are grouped by a leading platform segment: oracle, tibero, mssql, mysql and
     * ase, then bcp, cloud and redshift.
     */
    public static final String BULK_LOAD_MAX_BYTES_BEFORE_FLUSH = "bulk.load.max.bytes.before.flush";

    public static final String ORACLE_BULK_LOAD_SQLLDR_CMD = "oracle.bulk.load.sqlldr.cmd";
    
    public static final String ORACLE_BULK_LOAD_SQLLDR_OPTIONS = "oracle.bulk.load.sqlldr.options";

    public static final String ORACLE_BULK_LOAD_SQLLDR_INFILE_CHARSET = "oracle.bulk.load.sqlldr.infile.charset";

    public static final String ORACLE_BULK_LOAD_EZCONNECT = "oracle.bulk.load.ezconnect";

    public static final String ORACLE_BULK_LOAD_FIELD_TERMINATOR = "oracle.bulk.load.field.terminator";        
    
    public static final String ORACLE_BULK_LOAD_LINE_TERMINATOR = "oracle.bulk.load.line.terminator";

    public static final String TIBERO_BULK_LOAD_TBLOADER_CMD = "tibero.bulk.load.tbloader.cmd";
    
    public static final String TIBERO_BULK_LOAD_TBLOADER_OPTIONS = "tibero.bulk.load.tbloader.options";
    
    public static final String TIBERO_BULK_LOAD_DBNAME = "tibero.bulk.load.dbname";
       
    public static final String TIBERO_BULK_LOAD_LINE_TERMINATOR = "tibero.bulk.load.line.terminator";

    public static final String TIBERO_BULK_LOAD_FIELD_TERMINATOR = "tibero.bulk.load.field.terminator";        
    
    public static final String MSSQL_BULK_LOAD_FIRE_TRIGGERS = "mssql.bulk.load.fire.triggers";
    
    public static final String MSSQL_BULK_LOAD_UNC_PATH = "mssql.bulk.load.unc.path";
    
    public static final String MSSQL_BULK_LOAD_ROW_TERMINATOR = "mssql.bulk.load.row.terminator";
    
    public static final String MSSQL_BULK_LOAD_FIELD_TERMINATOR = "mssql.bulk.load.field.terminator";
    
    public static final String MSSQL_BULK_LOAD_USE_BCP = "mssql.bulk.load.use.bcp";
    
    public static final String MSSQL_BULK_LOAD_BCP_CMD = "mssql.bulk.load.bcp.cmd";

    public static final String MSSQL_BULK_LOAD_BCP_USE_INSTANCE = "mssql.bulk.load.bcp.use.instance";

    public static final String MSSQL_BULK_LOAD_BCP_KEEP_NULL_VALUES = "mssql.bulk.load.bcp.keep.null.values";

    public static final String MSSQL_BULK_LOAD_BCP_TRUST_SERVER_CERT = "mssql.bulk.load.bcp.trust.server.cert";

    public static final String MSSQL_BULK_LOAD_BCP_QUOTED_IDENTIFIERS = "mssql.bulk.load.bcp.quoted.identifiers";
    
    public static final String MYSQL_BULK_LOAD_LOCAL = "mysql.bulk.load.local";

    public static final String MYSQL_BULK_LOAD_REPLACE = "mysql.bulk.load.replace";

    public static final String ASE_BULK_LOAD_ROW_TERMINATOR = "ase.bulk.load.row.terminator";
    
    public static final String ASE_BULK_LOAD_FIELD_TERMINATOR = "ase.bulk.load.field.terminator";
    
    public static final String ASE_BULK_LOAD_BCP_CMD = "ase.bulk.load.bcp.cmd";

    public static final String BCP_BULK_LOAD_USE_SOURCE_STAGING = "bcp.bulk.load.use.source.staging";
        
    /**
     * Cloud keys hold S3 and Azure settings under cloud.bulk.load, then row, field, quote and
     * codepage settings under cloud.bulk without the load segment.
     */
    public static final String CLOUD_BULK_LOAD_S3_BUCKET = "cloud.bulk.load.s3.bucket";

    public static final String CLOUD_BULK_LOAD_S3_ACCESS_KEY = "cloud.bulk.load.s3.access.key";
    
    public static final String CLOUD_BULK_LOAD_S3_SECRET_KEY = "cloud.bulk.load.s3.secret.key";

    public static final String CLOUD_BULK_LOAD_S3_ENDPOINT = "cloud.bulk.load.s3.endpoint";

    public static final String CLOUD_BULK_LOAD_S3_REGION = "cloud.bulk.load.s3.region";

    public static final String CLOUD_BULK_LOAD_AZURE_ACCOUNT_NAME = "cloud.bulk.load.azure.account.name";

    public static final String CLOUD_BULK_LOAD_AZURE_ACCOUNT_KEY = "cloud.bulk.load.azure.account.key";

    public static final String CLOUD_BULK_LOAD_AZURE_BLOB_CONTAINER = "cloud.bulk.load.azure.blob.container";

    public static final String CLOUD_BULK_LOAD_AZURE_SAS_TOKEN = "cloud.bulk.load.azure.sas.token";

    public static final String CLOUD_BULK_ROW_TERMINATOR = "cloud.bulk.row.terminator";
    
    public static final String CLOUD_BULK_FIELD_TERMINATOR = "cloud.bulk.field.terminator";

    public static final String CLOUD_BULK_FIELD_QUOTE = "cloud.bulk.field.quote";
    
    public static final String CLOUD_BULK_CODEPAGE = "cloud.bulk.codepage";

    /**
     * File sync keys reuse the cloud naming with a file.sync prefix, with Azure keys first and
     * then S3 keys.
     */
    public static final String FILE_SYNC_AZURE_ACCOUNT_NAME = "file.sync.azure.account.name";

    public static final String FILE_SYNC_AZURE_SAS_TOKEN = "file.sync.azure.sas.token";

    public static final String FILE_SYNC_S3_ACCOUNT_KEY = "file.sync.s3.account.key";
    
    public static final String FILE_SYNC_S3_SECRET_KEY = "file.sync.s3.secret.key";

    public static final String FILE_SYNC_S3_REGION = "file.sync.s3.region";
        
    public static final String REDSHIFT_APPEND_TO_COPY_COMMAND = "redshift.append.to.copy.command";

    public static final String REDSHIFT_BULK_LOAD_S3_BUCKET = "redshift.bulk.load.s3.bucket";

    public static final String REDSHIFT_BULK_LOAD_S3_ACCESS_KEY = "redshift.bulk.load.s3.access.key";
    
    public static final String REDSHIFT_BULK_LOAD_S3_SECRET_KEY = "redshift.bulk.load.s3.secret.key";

    public static final String REDSHIFT_BULK_LOAD_S3_ENDPOINT = "redshift.bulk.load.s3.endpoint";
    
    public static final String AS400_JOURNAL_LIBRARY = "as400.journal.library";
    
    public static final String AS400_JOURNAL_NAME = "as400.journal.name"; 
    
    public static final String START_MONITOR_JOB = "start.monitor.job"; 
    
    public static final String CACHE_MONITOR_TIME_MS = "cache.monitor.time.ms"; 
    
    public static final String CACHE_NOTIFICATION_TIME_MS = "cache.notification.time.ms"; 
    
    /**
     * SMTP keys share the smtp prefix with no console segment.
     */
    public static final String SMTP_HOST = "smtp.host";

    public static final String SMTP_TRANSPORT = "smtp.transport";

    public static final String SMTP_PORT = "smtp.port";

    public static final String SMTP_FROM = "smtp.from";

    public static final String SMTP_USER = "smtp.user";

    public static final String SMTP_PASSWORD = "smtp.password";

    public static final String SMTP_STARTTLS = "smtp.starttls";

    public static final String SMTP_AUTH = "smtp.auth";

    public static final String SMTP_ALLOW_UNTRUSTED_CERT = "smtp.allow.untrusted.cert";

    public static final String SMTP_SOCKET_FACTORY_CLASS = "smtp.socket.factory.class";

    public static final String SMTP_SSL_PROTOCOLS = "smtp.ssl.protocols";

    /**
     * Compare keys share the compare prefix.
     */
    public static final String COMPARE_MAX_INFLIGHT_COUNT = "compare.max.inflight.count";

    public static final String COMPARE_IMMEDIATE_IF_REQUEST_FOUND = "compare.immediate.if.request.found";

    public static final String COMPARE_IMMEDIATE_TIME_MS = "compare.immediate.time.ms";

    public static final String COMPARE_REPAIR_BATCH_CSV = "compare.repair.batch.csv";

    public static final String CONSOLE_LOG_SLOW_REFRESH_THRESHOLD_MILLIS = "console.log.slow.refresh.threshold.millis";

    public static final String REST_API_ENABLE = "rest.api.enable";

    public static final String REST_API_HEARTBEAT_ON_PULL = "rest.api.heartbeat.on.pull";

    public static final String DATA_REFRESH_CREATE_FIRST = "data.refresh.create.first";
           
    public static final String POSTGRES_BULK_COPY_BINARY = "postgres.bulk.copy.binary";

    /**
     * Returns the same map instance held in the static field on every call. No copy is made here,
     * so if the map allows changes, a change made through the returned map is seen by every
     * caller.
     */
    public static Map<String, DefaultParameterParser.ParameterMetaData> getDefaultParameters() {
        return defaultParameters;
    }

}
