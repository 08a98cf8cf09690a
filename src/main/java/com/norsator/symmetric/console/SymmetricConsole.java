/*
 * Command-line administration tool for the web console of a replication engine: executeWithOptions
 * removes the subcommand name from the positional arguments and dispatches to one handler per
 * subcommand. Handlers manage console users through the user extension service, rotate the
 * keystore password by running keytool and rewriting launch scripts, change database credentials
 * in the engine properties file, import, export and report license keys, list and cancel table
 * loads, manage hashed REST API keys, import SSL certificates and probe a load balancer for sticky
 * sessions. Positional arguments are consumed left to right by popArg, so the order of popArg
 * calls fixes each subcommand's argument order. Most handlers that change state then record an
 * audit event through addEvent.
 */
package com.norsator.symmetric.console;

import com.norsator.symmetric.console.impl.ConsoleProperties;
import com.norsator.symmetric.console.impl.ClusterInstanceIdGenerator;
import com.norsator.symmetric.console.impl.LicenseStatus;
import com.norsator.symmetric.console.impl.LicenseKey;
import com.norsator.symmetric.console.impl.LicenseKeys;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.statistic.IThroughputStatisticManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.properties.TypedProperties;
import org.norsator.security.ISecurityService;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.symmetric.AbstractCommandLauncher;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ITypedPropertiesFactory;
import org.norsator.symmetric.Message;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.impl.ClusterService;
import org.norsator.symmetric.transport.http.HttpConnection;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.util.AppUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SymmetricConsole extends AbstractCommandLauncher {

    /**
     * Subcommand names. Each is matched exactly by the switch in executeWithOptions, listed by
     * printHelp, and used to build the message keys for its one-line summary, usage text and
     * detailed help.
     */
    private static final String CMD_USER_ADD = "user-add";

    private static final String CMD_USER_MODIFY = "user-modify";

    private static final String CMD_USER_DELETE = "user-del";

    private static final String CMD_USER_PASSWORD = "user-passwd";

    private static final String CMD_USER_ENABLE = "user-enable";

    private static final String CMD_USER_DISABLE = "user-disable";

    private static final String CMD_KEYSTORE_PASSWORD = "ks-passwd";

    private static final String CMD_DATABASE_USER = "db-user";

    private static final String CMD_DATABASE_PASSWORD = "db-passwd";

    private static final String CMD_LICENSE_IMPORT = "license-import";

    private static final String CMD_LICENSE_EXPORT = "license-export";

    private static final String CMD_LICENSE_INFO = "license-info";

    private static final String CMD_LICENSE_USAGE = "license-usage";

    private static final String CMD_LOAD_LIST = "load-list";

    private static final String CMD_LOAD_CANCEL = "load-cancel";

    private static final String CMD_REST_API_KEY_GENERATE = "rest-key-gen";

    private static final String CMD_REST_API_KEY_DELETE = "rest-key-del";

    private static final String CMD_IMPORT_SSL_CERT = "import-ssl-cert";

    private static final String CMD_CLUSTER_TEST = "cluster-test";

    /**
     * Long option names shared by several subcommands; buildOptions registers them and the
     * handlers read them with getOptionValue.
     */
    private static final String OPTION_ROLE = "role";

    private static final String OPTION_EMAIL = "email";

    private static final String OPTION_PASSWORD = "passwd";

    private static final String OPTION_ALIAS = "alias";

    /**
     * Line width passed to the help formatter for per-subcommand help, and the left and
     * description padding used when printing the option table.
     */
    private static final int WIDTH = 120;

    private static final int PAD = 3;

    /**
     * Set only by the engine constructor, so it stays null in standalone use; runCommand then
     * prints child process output to standard output instead of logging it.
     */
    private Logger log;

    /**
     * Creates a launcher that works on an existing engine.
     *
     * @param engine
     */
    public SymmetricConsole(ISymmetricEngine engine) {
        // Uses the same application name, argument syntax and option message prefix as main, but
        // binds to an existing engine and creates the logger.
        super("symconsole", "<subcommand> [options] [args]",
                "SymConsole.Option.");

        this.engine = engine;
        this.log = LoggerFactory.getLogger(SymmetricConsole.class);
    }

    /**
     * This constructor can be used when this launcher is being used as a
     * standalone utility without an engine object.
     */
    public SymmetricConsole(String app, String argSyntax, String messageKeyPrefix) {
        super(app, argSyntax, messageKeyPrefix);
        // Switches message lookups to the console bundle so that the SymConsole.* keys used by the
        // help methods resolve; the engine constructor does not do this.
        Message.setBundleName("symmetric-console-messages");
    }

    /**
     * Execute as a standalone application.
     */
    public static void main(String[] args) throws Exception {
        // Builds a standalone launcher with no engine and hands the raw arguments to the inherited
        // execute method.
        new SymmetricConsole("symconsole", "<subcommand> [options] [args]",
                "SymConsole.Option.").execute(args);
    }

    @Override
    protected boolean printHelpIfNoOptionsAreProvided() {
        // Returning true asks the base launcher to print help when the command line carries no
        // options.
        return true;
    }

    @Override
    protected boolean requiresPropertiesFile(CommandLine line) {
        String[] args = line.getArgs();
        // Only subcommands whose name contains "rest-key-" may run without a properties file. For
        // example, "rest-key-gen" and "rest-key-del" return false, while "user-add" or an empty
        // argument list return true.
        return args.length < 1 || !args[0].contains("rest-key-");
    }

    @Override
    protected void printHelp(CommandLine line, Options options) {
        String[] args = line.getArgs();
        // "symconsole help user-add" has two positional arguments starting with "help", so it gets
        // detailed help for that subcommand; anything else gets the general usage text and the
        // subcommand list.
        if (args.length > 1 && args[0].equals("help")) {
            printHelpCommand(line);
        } else {
            System.out.println(app + " version " + Version.version());
            System.out.println("Perform web console administration tasks with SymmetricDS Pro.\n");
            System.out.println("Usage: symconsole <subcommand> --engine [engine.name] [options] [args]");
            System.out.println("Usage: symconsole <subcommand> --properties [properties file] [options] [args]");
            System.out.println("\nType 'symconsole help <subcommand>' for help on a specific subcommand.\n");
            System.out.println("Available subcommands:");
            // Wraps standard output so HelpFormatter can write to it; the flush after the last
            // line is needed because PrintWriter buffers.
            PrintWriter pw = new PrintWriter(System.out);
            printHelpLine(pw, CMD_USER_ADD);
            printHelpLine(pw, CMD_USER_MODIFY);
            printHelpLine(pw, CMD_USER_DELETE);
            printHelpLine(pw, CMD_USER_PASSWORD);
            printHelpLine(pw, CMD_USER_ENABLE);
            printHelpLine(pw, CMD_USER_DISABLE);
            printHelpLine(pw, CMD_KEYSTORE_PASSWORD);
            printHelpLine(pw, CMD_DATABASE_USER);
            printHelpLine(pw, CMD_DATABASE_PASSWORD);
            printHelpLine(pw, CMD_LICENSE_IMPORT);
            printHelpLine(pw, CMD_LICENSE_EXPORT);
            printHelpLine(pw, CMD_LICENSE_INFO);
            printHelpLine(pw, CMD_LICENSE_USAGE);
            printHelpLine(pw, CMD_LOAD_LIST);
            printHelpLine(pw, CMD_LOAD_CANCEL);
            printHelpLine(pw, CMD_REST_API_KEY_GENERATE);
            printHelpLine(pw, CMD_REST_API_KEY_DELETE);
            printHelpLine(pw, CMD_IMPORT_SSL_CERT);
            printHelpLine(pw, CMD_CLUSTER_TEST);
            pw.flush();
        }
    }

    private void printHelpLine(PrintWriter pw, String cmd) {
        // Pads the indented command name to 23 characters so the descriptions line up, for example
        // "   user-add" followed by 12 spaces.
        String text = StringUtils.rightPad("   " + cmd, 23, " ");
        text += Message.get("SymConsole.Cmd." + cmd);
        // Wraps at 79 columns and indents continuation lines by 25, just past the padded name
        // column.
        new HelpFormatter().printWrapped(pw, 79, 25, text);
    }

    private void printHelpCommand(CommandLine line) {
        String[] args = line.getArgs();
        // The second positional argument names the subcommand; without it nothing is printed.
        if (args.length > 1) {
            String cmd = args[1];
            HelpFormatter format = new HelpFormatter();
            PrintWriter writer = new PrintWriter(System.out);
            Options options = new Options();
            buildOptions(options);
            // The usage key decides whether the subcommand is known. Without it an error and a
            // pointer to --help go to standard error; the Help key is assumed present whenever the
            // Usage key is.
            if (!Message.containsKey("SymConsole.Usage." + cmd)) {
                System.err.println("ERROR: no help text for subcommand '" + cmd + "' was found.");
                System.err.println("For a list of subcommands, use " + app + " --help\n");
            } else {
                format.printWrapped(writer, WIDTH, "Usage: " + app + " " + cmd + " " + Message.get("SymConsole.Usage." + cmd) + "\n");
                format.printWrapped(writer, WIDTH, Message.get("SymConsole.Help." + cmd));
                // The option table printed is the full launcher option set from buildOptions, not
                // a per-subcommand subset.
                if (options.getOptions().size() > 0) {
                    format.printWrapped(writer, WIDTH, "\nOptions:");
                    format.printOptions(writer, WIDTH, options, PAD, PAD);
                }
                writer.flush();
            }
        }
    }

    @Override
    protected void buildOptions(Options options) {
        // Adds the console options to the inherited ones; the boolean argument marks each option
        // as taking a value.
        super.buildOptions(options);
        addOption(options, "r", OPTION_ROLE, true);
        addOption(options, "E", OPTION_EMAIL, true);
        addOption(options, "P", OPTION_PASSWORD, true);
        // The alias option has no short name and is read only by import-ssl-cert.
        addOption(options, null, OPTION_ALIAS, true);
    }

    @Override
    protected boolean executeWithOptions(CommandLine line) throws Exception {
        List<String> args = line.getArgList();
        // getArgList returns the mutable positional list, so removing the subcommand here leaves
        // only its arguments for the popArg calls that follow.
        String cmd = args.remove(0);
        switch (cmd) {
            case CMD_USER_ADD:
                // Java evaluates arguments left to right, so the first three positional arguments
                // are taken in order as username, first name and last name.
                addUser(popArg(args, "Username", true), popArg(args, "First Name", true), popArg(
                        args, "Last Name", true), line.getOptionValue(OPTION_ROLE),
                        line.getOptionValue(OPTION_EMAIL), line.getOptionValue(OPTION_PASSWORD));
                return true;
            case CMD_USER_MODIFY:
                modifyUser(getUser(args), line.getOptionValue(OPTION_ROLE),
                        line.getOptionValue(OPTION_EMAIL));
                return true;
            case CMD_USER_DELETE:
                deleteUser(getUser(args));
                return true;
            case CMD_USER_PASSWORD:
                ConsoleUser user = getUser(args);
                setUserPassword(user, line.getOptionValue(OPTION_PASSWORD));
                return true;
            case CMD_USER_ENABLE:
                enableUser(getUser(args));
                return true;
            case CMD_USER_DISABLE:
                disableUser(getUser(args));
                return true;
            case CMD_KEYSTORE_PASSWORD:
                setKeystorePassword(line.getOptionValue(OPTION_PASSWORD));
                return true;
            case CMD_DATABASE_USER:
                setDatabaseUser(popArg(args, "Database Username", true));
                return true;
            case CMD_DATABASE_PASSWORD:
                setDatabasePassword(line.getOptionValue(OPTION_PASSWORD));
                return true;
            case CMD_LICENSE_IMPORT:
                importLicense(popArg(args, "File", false));
                return true;
            case CMD_LICENSE_EXPORT:
                exportLicense(popArg(args, "File", false));
                return true;
            case CMD_LICENSE_INFO:
                printLicenseInfo();
                return true;
            case CMD_LICENSE_USAGE:
                printLicenseUsage();
                return true;
            case CMD_LOAD_LIST:
                listLoads(line, args);
                return true;
            case CMD_LOAD_CANCEL:
                cancelLoad(line, args);
                return true;
            case CMD_REST_API_KEY_GENERATE:
                generateRestApiKey(args);
                return true;
            case CMD_REST_API_KEY_DELETE:
                deleteRestApiKey(popArg(args, "Key Name", true));
                return true;
            case CMD_IMPORT_SSL_CERT:
                importSslCert(line, args);
                return true;
            case CMD_CLUSTER_TEST:
                testCluster(popArg(args, "Node ID", true));
                return true;
            default:
                // Unknown subcommands surface as a ParseException carrying the offending name.
                throw new ParseException("ERROR: no subcommand '" + cmd + "' was found.");
        }
    }

    private IConsoleUserService getConsoleUserService() {
        // The console user and event services are looked up as engine extension points on each
        // call rather than cached.
        return getSymmetricEngine().getExtensionService()
                .getExtensionPoint(
                        com.norsator.symmetric.console.service.IConsoleUserService.class);
    }

    private IConsoleEventService getConsoleEventService() {
        return getSymmetricEngine().getExtensionService()
                .getExtensionPoint(
                        com.norsator.symmetric.console.service.IConsoleEventService.class);
    }

    private String popArg(List<String> args, String argName, boolean required) {
        // A missing required argument prints an error and ends the JVM with status 1 instead of
        // throwing; a missing optional one yields null.
        if (args.size() == 0) {
            if (required) {
                System.out.println("ERROR: Expected argument for: " + argName);
                System.exit(1);
            }
            return null;
        }
        // Removes from the front so that successive calls walk the positional arguments in
        // command-line order.
        return args.remove(0);
    }

    private void addEvent(String eventCode, String value) {
        // Events are attributed to the operating system account running the tool, and the engine's
        // own node ID fills both node fields.
        String username = System.getProperty("user.name");
        String nodeId = getSymmetricEngine().getNodeId();
        getConsoleEventService().addEvent(
                new ConsoleEvent(username, eventCode, nodeId, nodeId, null, value));
    }

    /**
     * Role, email and password may be null when their options are omitted; only the password falls
     * back to an interactive prompt.
     */
    public void addUser(String username, String firstName, String lastName, String role,
            String email, String password) {
        ConsoleUser user = new ConsoleUser();
        user.setUserId(username);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setRole(role);
        user.setEmail(email);
        if (StringUtils.isNotBlank(password)) {
            user.setPassword(password);
        } else {
            user.setPassword(new String(System.console().readPassword("Enter the new user's password: ")));
        }
        // The plain password set above is handed to the encryption step first, then the password
        // and create times are stamped and history updated, and only the final save persists the
        // user.
        getConsoleUserService().updateUserEncryption(user);
        user.setLastPasswordTime(new Date());
        user.setCreateTime(new Date());
        getConsoleUserService().updateUserHistory(user);

        getConsoleUserService().save(user);
        addEvent("Console User Created", user.getUserId());
    }

    private ConsoleUser getUser(List<String> args) throws Exception {
        String username = popArg(args, "Username", true);
        // Looks up the user named by the next positional argument; a missing argument exits
        // through popArg and an unknown name raises a ParseException.
        ConsoleUser user = getConsoleUserService().findConsoleUser(username);
        if (user == null) {
            throw new ParseException("ERROR: no user named '" + username + "' was found.");
        }
        return user;
    }

    public void modifyUser(ConsoleUser user, String role, String email) {
        // Blank options leave the existing role and email untouched, so running user-modify with
        // neither option just saves the user unchanged and still logs an event.
        if (StringUtils.isNotBlank(role)) {
            user.setRole(role);
        }
        if (StringUtils.isNotBlank(email)) {
            user.setEmail(email);
        }
        getConsoleUserService().save(user);
        addEvent("Console User Modified", user.getUserId());
    }

    public void deleteUser(ConsoleUser user) {
        // The user ID is read after deletion for the event, which works because the in-memory
        // object is still held.
        getConsoleUserService().delete(user);
        addEvent("Console User Deleted", user.getUserId());
    }

    public void setUserPassword(ConsoleUser user, String password) {
        // Same password flow as addUser, except the failed login counter is reset to 0 and the
        // create time is left alone.
        if (StringUtils.isNotBlank(password)) {
            user.setPassword(password);
        } else {
            user.setPassword(new String(System.console().readPassword("Enter the user's new password: ")));
        }
        getConsoleUserService().updateUserEncryption(user);
        user.setLastPasswordTime(new Date());
        user.setFailedLoginAttempts(0);
        getConsoleUserService().updateUserHistory(user);

        getConsoleUserService().save(user);
        addEvent("Console Password Changed", user.getUserId());
    }

    public void enableUser(ConsoleUser user) {
        // Enabling also clears the failed login counter, so a user locked out by failed attempts
        // can log in again; disabling leaves the counter as is.
        user.setEnabled(true);
        user.setFailedLoginAttempts(0);
        getConsoleUserService().save(user);
        addEvent("Console User Enabled", user.getUserId());
    }

    public void disableUser(ConsoleUser user) {
        user.setEnabled(false);
        getConsoleUserService().save(user);
        addEvent("Console User Disabled", user.getUserId());
    }

    private List<String> getKeytoolCommand(String keystorePath, String alias,
            String currentPassword, String newPassword) {
        // Builds one keytool invocation. With no alias it changes the store password: keytool
        // -keystore P -new NEW -storepass CUR -storepasswd. With alias "a" it changes that key's
        // password: keytool -keystore P -new NEW -storepass NEW -keypass CUR -alias a -keypasswd.
        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add("keytool");
        cmd.add("-keystore");
        cmd.add(keystorePath);
        cmd.add("-new");
        cmd.add(newPassword);
        cmd.add("-storepass");
        // The key form authenticates to the store with the new password because
        // setKeystorePassword changes the store password before any key password.
        if (alias != null) {
            cmd.add(newPassword);
            cmd.add("-keypass");
            cmd.add(currentPassword);
            cmd.add("-alias");
            cmd.add(alias);
            cmd.add("-keypasswd");
        } else {
            cmd.add(currentPassword);
            cmd.add("-storepasswd");
        }
        return cmd;
    }

    private void runCommand(List<String> command, File workingDirectory) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(workingDirectory);
        // Merging standard error into standard output lets one reader drain all output, and
        // reading to end of stream before waitFor keeps the child from blocking on a full pipe.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Blank output lines are dropped.
                if (StringUtils.isNotBlank(line)) {
                    if (log != null) {
                        log.info(line);
                    } else {
                        System.out.println(line);
                    }
                }
            }
        }
        // Any non-zero exit code from the child aborts the caller with a RuntimeException.
        int rc = process.waitFor();
        if (rc != 0) {
            throw new RuntimeException("Process builder returned " + rc);
        }
    }

    private void replaceLineInFile(String searchString, String newLine, File file)
            throws Exception {
        // A missing file is skipped silently, which lets the caller try every launch script even
        // if some are absent.
        if (file.exists()) {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            StringBuilder fileContents = new StringBuilder(256);
            String line;
            line = reader.readLine();
            while (line != null) {
                // Each line that contains the search text, ignoring case, is replaced in full by
                // newLine, keeping its position; all other lines are copied with the platform line
                // separator.
                if (Strings.CI.contains(line, searchString)) {
                    fileContents.append(String.format("%s%n", newLine));
                } else {
                    fileContents.append(String.format("%s%n", line));
                }
                line = reader.readLine();
            }
            reader.close();
            // The whole file is rewritten from the buffer; println appends one more line separator
            // after the collected content.
            PrintWriter writer = new PrintWriter(file);
            writer.println(fileContents);
            writer.close();
        }
    }

    public void setKeystorePassword(String newPassword) throws Exception {
        // The keystore location comes only from the sym.keystore.file system property; a blank
        // value or a missing file ends in the "Could not find keystore" exception at the bottom.
        String keystorePath = StringUtils.trimToNull(System.getProperty("sym.keystore.file"));
        if (StringUtils.isNotBlank(keystorePath)) {
            File keystoreFile = new File(keystorePath);
            if (keystoreFile.exists()) {
                if (StringUtils.isBlank(newPassword)) {
                    newPassword = new String(System.console().readPassword("Enter the keystore's new password: "));
                }
                String currentPassword = System.getProperty("javax.net.ssl.keyStorePassword");
                if (StringUtils.isNotBlank(currentPassword)) {
                    if (currentPassword.startsWith("obf:")) {
                        currentPassword = getSymmetricEngine().getSecurityService().unobfuscate(
                                currentPassword.substring("obf:".length()));
                    }
                } else {
                    currentPassword = "changeit";
                }
                // The install directory is two levels above the keystore file, for example
                // /opt/sym/security/keystore gives /opt/sym, which is where bin and conf are
                // looked for.
                File symmetricDirectory = keystoreFile.getParentFile()
                        .getAbsoluteFile()
                        .getParentFile();
                // The store is opened with the current password only to collect the alias names,
                // and this has to happen before keytool changes the store password.
                FileInputStream in = new FileInputStream(keystoreFile);
                KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                try {
                    keystore.load(in, currentPassword.toCharArray());
                } finally {
                    in.close();
                }
                Enumeration<String> aliasEnum = keystore.aliases();
                Set<String> aliases = new HashSet<String>();
                while (aliasEnum.hasMoreElements()) {
                    aliases.add(aliasEnum.nextElement());
                }
                // The store password changes first, then each alias's key password in turn; the
                // per-alias commands depend on the store already using the new password.
                runCommand(getKeytoolCommand(keystorePath, null, currentPassword, newPassword),
                        symmetricDirectory);
                for (String alias : aliases) {
                    runCommand(getKeytoolCommand(keystorePath, alias, currentPassword, newPassword),
                            symmetricDirectory);
                }
                // The new password is written back in the same "obf:" form that is accepted when
                // reading it.
                String obfuscatedNewPassword = "obf:"
                        + getSymmetricEngine().getSecurityService().obfuscate(newPassword);
                // The shell script line keeps a trailing backslash and the batch script line a
                // trailing caret so that the continued command in each script still continues.
                File setenv = new File(symmetricDirectory + "/bin/setenv");
                replaceLineInFile("-Djavax.net.ssl.keyStorePassword=",
                        "-Djavax.net.ssl.keyStorePassword=" + obfuscatedNewPassword + " \\",
                        setenv);
                File setenvBat = new File(symmetricDirectory + "/bin/setenv.bat");
                replaceLineInFile("-Djavax.net.ssl.keyStorePassword=",
                        "-Djavax.net.ssl.keyStorePassword=" + obfuscatedNewPassword + " ^",
                        setenvBat);
                // The service configuration line carries no continuation character; its search
                // text includes the wrapper prefix so only that property line is matched.
                File symServiceConf = new File(symmetricDirectory + "/conf/sym_service.conf");
                replaceLineInFile("wrapper.java.additional=-Djavax.net.ssl.keyStorePassword=",
                        "wrapper.java.additional=-Djavax.net.ssl.keyStorePassword="
                                + obfuscatedNewPassword,
                        symServiceConf);
                addEvent("Keystore Password Changed", null);
                return;
            }
        }
        throw new RuntimeException("Could not find keystore");
    }

    private void checkForPropertiesFile() throws RuntimeException {
        // When no properties file was given, it is resolved from the engine name and the parameter
        // service's replacement values.
        if (propertiesFile == null && engine != null) {
            propertiesFile = PropertiesUtil.findPropertiesFileForEngineWithName(engine.getEngineName(),
                    engine.getParameterService().getReplacementValues());
        }
        // Only a null file is rejected here; an engine-specific message is used when an engine is
        // present.
        if (propertiesFile == null) {
            if (engine != null) {
                throw new RuntimeException("Could not find properties file for '"
                        + engine.getEngineName() + "' engine");
            } else {
                throw new RuntimeException("Could not find properties file");
            }
        }
    }

    public void setDatabaseUser(String username) throws Exception {
        checkForPropertiesFile();
        ITypedPropertiesFactory typedPropertiesFactory = PropertiesUtil.createTypedPropertiesFactory(propertiesFile, null);
        TypedProperties prop = typedPropertiesFactory.reload(propertiesFile);
        String key = "db.user";
        // In load-only mode the target database credentials are the ones changed, for example
        // db.user becomes target.db.user.
        if (prop.is("load.only", false)) {
            key = "target.db.user";
        }
        prop.put(key, username);
        // The file is reloaded and saved as a whole; only the one key is changed before saving.
        typedPropertiesFactory.save(prop, propertiesFile, "Updated via symconsole");
        addEvent("Database User Changed", username);
    }

    public void setDatabasePassword(String password) throws Exception {
        checkForPropertiesFile();
        ITypedPropertiesFactory typedPropertiesFactory = PropertiesUtil.createTypedPropertiesFactory(propertiesFile, null);
        TypedProperties prop = typedPropertiesFactory.reload(propertiesFile);
        String key = "db.password";
        if (prop.is("load.only", false)) {
            key = "target.db.password";
        }
        // The password is prompted for when the option is blank, then stored encrypted with an
        // "enc:" prefix rather than in plain text.
        if (StringUtils.isBlank(password)) {
            password = new String(System.console().readPassword("Enter the new password: "));
        }
        password = "enc:" + getSymmetricEngine().getSecurityService().encrypt(password);
        prop.put(key, password);
        typedPropertiesFactory.save(prop, propertiesFile, "Updated via symconsole");
        addEvent("Database Password Changed", null);
    }

    private void importLicense(String filePath) throws Exception {
        String licenseKey = "";
        // Without a file argument the key is read from standard input, one line at a time, until a
        // blank line or end of input.
        if (filePath == null) {
            System.out.println("Paste the license key and press Enter: ");
            Scanner scanner = new Scanner(System.in);
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (StringUtils.isBlank(line)) {
                    break;
                } else {
                    // Each pasted line is kept with the platform line separator, so a multi-line
                    // key keeps its line structure.
                    licenseKey += line + System.lineSeparator();
                }
            }
            // Closing the scanner also closes System.in.
            scanner.close();
        } else {
            File license = new File(filePath);
            try {
                // Read failures are rethrown without the original IOException.
                licenseKey = FileUtils.readFileToString(license, Charset.defaultCharset());
            } catch (IOException e) {
                throw new RuntimeException("Failed to read file");
            }
        }

        LicenseKey key = LicenseKeys.parseLicenseKey(licenseKey, LicenseKey.class);
        LicenseStatus licenseService = (LicenseStatus) getSymmetricEngine().getExtensionService().getExtensionPoint(
                com.norsator.symmetric.console.impl.LicenseStatus.class);
        // A non-null message from getKeyError means the key is rejected; nothing is saved and no
        // event is logged.
        String message = licenseService.getKeyError(key);
        if (message != null) {
            throw new RuntimeException("Failed to validate license key: " + message);
        }

        // The raw text, not the parsed key, is saved along with the operating system user name.
        licenseService.saveLicenseKey(licenseKey,
                System.getProperty("user.name"));
        addEvent("Install License key", null);
    }

    private void exportLicense(String filePath) throws Exception {
        String licenseKey = getSymmetricEngine().getParameterService().getString(
                ConsoleProperties.PACKED_TEXT_ONE);
        // Reports and returns without logging an event when the stored parameter is blank.
        if (StringUtils.isBlank(licenseKey)) {
            System.out.println("No license key is installed.");
            return;
        }
        // With a file argument the key is written to that file in the default charset; otherwise
        // it is printed to standard output.
        if (filePath != null) {
            File license = new File(filePath);
            try {
                FileUtils.writeStringToFile(license, licenseKey, Charset.defaultCharset());
            } catch (IOException e) {
                throw new RuntimeException("Failed to write to file");
            }
        } else {
            System.out.println(licenseKey);
        }
        addEvent("Export License key", null);
    }

    private void printLicenseInfo() {
        String licenseKeyString = getSymmetricEngine().getParameterService().getString(ConsoleProperties.PACKED_TEXT_ONE);
        // A null result from parsing is reported as no license installed.
        LicenseKey licenseKey = LicenseKeys.parseLicenseKey(
                licenseKeyString, LicenseKey.class);
        if (licenseKey == null) {
            System.out.println("No license key is installed.");
            return;
        }
        System.out.println("     License Info: " + licenseKey.getSubject());
        // The holder's distinguished name is shown with its "CN=" and "EMAILADDRESS=" labels
        // removed, leaving only their values.
        System.out.println("           Holder: "
                + licenseKey.getHolder()
                        .toString()
                        .replaceAll("CN=", "")
                        .replaceAll("EMAILADDRESS=", ""));
        System.out.println("   Effective Date: " + formatDate(licenseKey.getNotAfter()));
        // A positive getConsumerAmount prints "Never" for expiration and uses getCheckDate for
        // maintenance; otherwise the getIssueDate value is printed on both lines.
        if (licenseKey.getConsumerAmount() > 0) {
            System.out.println("  Expiration Date: Never");
            System.out.println("  Max Maintenance: " + formatDate(licenseKey.getCheckDate()));
        } else {
            String expirationString = formatDate(licenseKey.getIssueDate());
            System.out.println("  Expiration Date: " + expirationString);
            System.out.println("  Max Maintenance: " + expirationString);
        }
        // For each limit, zero or a negative value means no limit and is shown as "Unlimited".
        if (licenseKey.getMaxNodes() <= 0) {
            System.out.println("        Max Nodes: Unlimited");
        } else {
            System.out.println("        Max Nodes: " + licenseKey.getMaxNodes());
        }
        if (licenseKey.getMaxDatabases() <= 0) {
            System.out.println("       Max Tables: Unlimited");
        } else {
            System.out.println("       Max Tables: " + licenseKey.getMaxDatabases());
        }
        if (licenseKey.getMaxConnections() <= 0) {
            System.out.println("         Max Rows: Unlimited");
        } else {
            System.out.println("         Max Rows: " + licenseKey.getMaxConnections());
        }
        System.out.println("Mobile Multiplier: " + licenseKey.getLicenseTier());
        if (StringUtils.isNotBlank(licenseKey.getInfo())) {
            System.out.println("      Instance ID: " + licenseKey.getInfo());
        } else {
            // When the key carries no instance ID, one is generated locally through
            // ClusterService.initInstanceId and shown in parentheses.
            System.out.println("      Instance ID: (" + ClusterService.initInstanceId(
                    new ClusterInstanceIdGenerator()) + ")");
        }
    }

    private void printLicenseUsage() {
        LicenseStatus licenseService = (LicenseStatus) getSymmetricEngine().getExtensionService().getExtensionPoint(
                com.norsator.symmetric.console.impl.LicenseStatus.class);
        IThroughputStatisticManager statManager = (IThroughputStatisticManager) getSymmetricEngine().getStatisticManager();
        DecimalFormat percentFormat = new DecimalFormat("#.#%");
        int maxRows = licenseService.getMaxConnections();
        // Row usage is the sum of change-capture rows in and out from the throughput statistics.
        long usedRows = statManager.getCdcRowsIn() + statManager.getCdcRowsOut();
        // "#.#%" multiplies by 100 and keeps at most one decimal, so 1510 of 2000 rows prints
        // "75.5%"; with no limit the percentage is omitted.
        if (maxRows > 0) {
            double rowsPercent = (double) usedRows / (double) maxRows;
            System.out.println("  Rows: " + usedRows + " of " + maxRows + " ("
                    + percentFormat.format(rowsPercent) + ")");
        } else {
            System.out.println("  Rows: " + usedRows + " of unlimited");
        }
        int maxTables = licenseService.getMaxDatabases();
        Set<String> tableNameList = new HashSet<String>();
        // Tables are counted as distinct lower-cased source table names of triggers that sync
        // inserts, updates or deletes, so one table routed several times counts once.
        for (TriggerRouter triggerRouter : getSymmetricEngine().getTriggerRouterService().getTriggerRouters(
                false)) {
            Trigger trigger = triggerRouter.getTrigger();
            if (trigger.isSyncOnInsert() || trigger.isSyncOnUpdate() || trigger.isSyncOnDelete()) {
                tableNameList.add(trigger.getSourceTableNameLowerCase());
            }
        }
        int usedTables = tableNameList.size();
        if (maxTables > 0) {
            double tablesPercent = (double) usedTables / (double) maxTables;
            System.out.println("Tables: " + usedTables + " of " + maxTables + " ("
                    + percentFormat.format(tablesPercent) + ")");
        } else {
            System.out.println("Tables: " + usedTables + " of unlimited");
        }
        int maxNodes = licenseService.getMaxNodes();
        // Node usage is counted by MainWindow.countLicensedNodes over all known nodes with the
        // license tier.
        long usedNodes = MainWindow.countLicensedNodes(
                getSymmetricEngine().getNodeService().findAllNodes(),
                licenseService.getLicenseTier());
        if (maxNodes > 0) {
            double nodesPercent = (double) usedNodes / (double) maxNodes;
            System.out.println(" Nodes: " + usedNodes + " of " + maxNodes + " ("
                    + percentFormat.format(nodesPercent) + ")");
        } else {
            System.out.println(" Nodes: " + usedNodes + " of unlimited");
        }
    }

    private void listLoads(CommandLine line, List<String> args) {
        List<TableReloadStatus> loads = getSymmetricEngine().getDataService().getTableReloadStatus();
        for (TableReloadStatus load : loads) {
            System.out.println("------------------------- Load "
                    + load.getLoadId() + " -------------------------");
            System.out.println("                Load ID: " + load.getLoadId());
            System.out.println("         Source Node ID: " + load.getSourceNodeId());
            System.out.println("         Target Node ID: " + load.getTargetNodeId());
            System.out.println("             Start Time: " + formatDate(load.getStartTime()));
            System.out.println("               End Time: " + formatDate(load.getEndTime()));
            System.out.println("              Completed: " + load.isCompleted());
            System.out.println("              Cancelled: " + load.isCancelled());
            System.out.println("              Full Load: " + load.isFullLoad());
            System.out.println("    Start Data Batch ID: " + load.getStartDataBatchId());
            System.out.println("      End Data Batch ID: " + load.getEndDataBatchId());
            System.out.println("      Setup Batch Count: " + load.getSetupBatchCount());
            System.out.println("       Data Batch Count: "
                    + (load.getDataBatchCount() < 0 ? "0" : load.getDataBatchCount()));
            System.out.println("   Finalize Batch Count: " + load.getFinalizeBatchCount());
            System.out.println("   Setup Batches Loaded: " + load.getSetupBatchLoaded());
            System.out.println("    Data Batches Loaded: " + load.getDataBatchLoaded());
            System.out.println("Finalize Batches Loaded: " + load.getFinalizeBatchLoaded());
            System.out.println("            Table Count: " + load.getTableCount());
            System.out.println("            Rows Loaded: " + load.getRowsLoaded());
            System.out.println("              Row Count: " + load.getRowsCount());
            System.out.println("             Error Flag: " + load.isErrorFlag());
            System.out.println("              SQL State: " + load.getSqlState());
            System.out.println("               SQL Code: " + load.getSqlCode());
            System.out.println("            SQL Message: " + load.getSqlMessage());
            System.out.println("        Last Updated By: " + load.getLastUpdatedBy());
            System.out.println("       Last Update Time: " + formatDate(load.getLastUpdateTime()));
            System.out.println("  Batch Bulk Load Count: " + load.getNumBatchesBulkLoaded());
        }
    }

    private String formatDate(Date date) {
        // Uses a 12-hour clock with an AM/PM marker, for example "2020-01-02 03:04:05 PM", and
        // returns an empty string for a null date.
        return date != null ? new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa").format(date) : "";
    }

    private void cancelLoad(CommandLine line, List<String> args) throws Exception {
        // Both the load ID and the source node ID are required, since the lookup needs the pair; a
        // non-numeric load ID fails in Long.parseLong.
        String loadId = popArg(args, "Load ID", true);
        String sourceNodeId = popArg(args, "Source Node ID", true);
        TableReloadStatus load = getSymmetricEngine().getDataService().getTableReloadStatusByLoadIdAndSourceNodeId(
                Long.parseLong(loadId), sourceNodeId);
        // Cancellation is delegated to the console service extension point, and only a found load
        // is logged.
        if (load != null) {
            getSymmetricEngine().getExtensionService().getExtensionPoint(
                    IProConsoleService.class).cancelLoad(load);
            addEvent("Cancel load", String.valueOf(load.getLoadId()));
        } else {
            throw new RuntimeException("Could not find a load with an ID of " + loadId);
        }
    }

    private void generateRestApiKey(List<String> args) {
        String name = popArg(args, "Key Name", true);
        String description = popArg(args, "Key Description", true);
        String accessLevel = popArg(args, "Access Level", true);
        // The access level is matched case-insensitively and stored in lower case, as the REST
        // filter reads it. Any other value exits the process with status 1 before anything is
        // written.
        if ("readwrite".equalsIgnoreCase(accessLevel) || "readonly".equalsIgnoreCase(accessLevel)) {
            // The plain key is a random hex string from the security service; only its SHA-256
            // digest, Base64 encoded, is stored.
            String apiKey = SecurityServiceFactory.create().nextSecureHexString(30);
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }

            String hashedApiKey = Base64.encodeBase64String(digest.digest(apiKey.getBytes(
                    StandardCharsets.UTF_8)));

            // Each key adds three entries keyed by its hash: the hash itself maps to the access
            // level, and hash.name and hash.description hold the other two arguments.
            Properties prop = loadProperties();
            prop.setProperty(hashedApiKey, accessLevel.toLowerCase());
            prop.setProperty(hashedApiKey + ".name", name);
            prop.setProperty(hashedApiKey + ".description", description);
            saveProperties(prop);

            // These subcommands can run without a properties file, so the audit event is only
            // recorded when one is known.
            if (propertiesFile != null) {
                addEvent("REST API Key Created", name);
            }

            // The plain key is printed once; only its hash remains on disk, so the tool cannot
            // show it again.
            System.out.println(String.format(
                    "The REST API key is \"%s\".  This key is hashed and cannot be retrieved again.",
                    apiKey));
        } else {
            System.out.println("ERROR: Access level '"
                    + accessLevel
                    + "' is invalid. Valid access levels are 'readwrite' or 'readonly'.");
            System.exit(1);
        }
    }

    private void saveProperties(Properties prop) {
        String symHome = AppUtils.getSymHome();
        try {
            // The REST key file is the one named by sym.rest.properties.file, or
            // security/rest.properties under the install home; it is rewritten in full without a
            // header comment.
            try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("sym.rest.properties.file",
                    symHome + File.separator + "security/rest.properties")))) {
                prop.store(out, null);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Properties loadProperties() {
        String symHome = AppUtils.getSymHome();
        Properties prop = new Properties();
        try {
            // Any read failure, including a missing file, becomes a RuntimeException, so
            // rest-key-gen and rest-key-del both need the file to exist.
            try (FileInputStream in = new FileInputStream(new File(System.getProperty("sym.rest.properties.file",
                    symHome + File.separator + "security/rest.properties")))) {
                prop.load(in);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return prop;
    }

    private void deleteRestApiKey(String name) throws ParseException  {
        Properties prop = loadProperties();
        String keyToDelete = null;
        // Finds the first ".name" entry whose value equals the given name and strips the suffix to
        // get the hash; with duplicate names the one found first depends on hash table order.
        for (Object propKey : prop.keySet()) {
            String key = propKey.toString();
            if (key.contains(".name") && name.equals(prop.getProperty(key))) {
                keyToDelete = key.replace(".name", "");
                break;
            }
        }
        if (keyToDelete == null) {
            throw new ParseException("ERROR: no REST API key named '" + name + "' was found.");
        } else {
            // Iterates over a copy of the key set so entries can be removed during the loop; every
            // key containing the hash is removed, which covers the level, name and description
            // entries.
            for (Object propKey : new ArrayList<>(prop.keySet())) {
                if ((propKey.toString()).contains(keyToDelete)) {
                    prop.remove(propKey);
                }
            }
            saveProperties(prop);
            if (propertiesFile != null) {
                addEvent("REST API Key Deleted", name);
            }
        }
    }

    private void importSslCert(CommandLine line, List<String> args) {
        // The alias option may be absent, in which case null is passed through.
        String alias = line.getOptionValue("alias");
        String fileName = popArg(args, "filename", true);
        File file = new File(fileName);
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] certData = inputStream.readAllBytes();
            // The file type is taken from the file name's extension.
            importSslCert(certData, alias, null, getFileType(fileName));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void importSslCert(byte[] certData, String alias, String password, String fileType) {
        ISecurityService bouncyCastleSecurityService =
                SecurityServiceFactory.create(SecurityServiceFactory.SecurityServiceType.SERVER, new TypedProperties(System.getProperties()));

        // The security service parses the bytes into a keystore entry of the given type; the
        // password is always null on this path.
        KeyStore.Entry entry = bouncyCastleSecurityService.createSslCert(certData, fileType, alias, password);
        // A private key entry is installed as the server certificate under the alias, and a
        // trusted certificate entry is added as a trusted certificate; any other result installs
        // nothing.
        if (entry instanceof KeyStore.PrivateKeyEntry) {
            bouncyCastleSecurityService.installSslCert((KeyStore.PrivateKeyEntry) entry, alias);
        } else if (entry instanceof KeyStore.TrustedCertificateEntry) {
            KeyStore.TrustedCertificateEntry trustedEntry = (KeyStore.TrustedCertificateEntry) entry;
            bouncyCastleSecurityService.installTrustedCert(trustedEntry);
        }
    }

    protected String getFileType(String fileName) {
        // Defaults to "pem" when the name has no dot; otherwise takes everything after the last
        // dot, for example "server.p12" gives "p12" and "chain.crt" gives "crt".
        String fileType = "pem";
        final int extIndex = fileName.lastIndexOf(".");
        if (extIndex != -1) {
            fileType = fileName.substring(extIndex + 1);
        }
        return fileType;
    }

    private void testCluster(String nodeId) {
        ISymmetricEngine engine = getSymmetricEngine();
        Node node = engine.getNodeService().findNode(nodeId);
        if (node == null) {
            throw new RuntimeException("Could not find a node with an ID of " + nodeId);
        }
        String syncUrl = node.getSyncUrl();
        if (StringUtils.isBlank(syncUrl)) {
            throw new RuntimeException("Node " + nodeId + " doesn't have a sync URL");
        }
        URL infoUrl;
        try {
            infoUrl = new URL(syncUrl + (syncUrl.endsWith("/") ? "info" : "/info"));
        } catch (MalformedURLException e) {
            throw new RuntimeException("Node " + nodeId + " has an invalid sync URL: " + syncUrl, e);
        }
        IParameterService parameterService = engine.getParameterService();
        // The probe uses the engine's own HTTP connect and read timeouts.
        int connectTimeout = parameterService.getInt("http.connect.timeout.ms");
        int readTimeout = parameterService.getInt("http.timeout.ms");
        System.out.println("Checking for IP-based sticky sessions...");
        // The first probe runs without cookie handling, so any stickiness it sees can only come
        // from the client address.
        if (areSessionsSticky(infoUrl, nodeId, connectTimeout, readTimeout)) {
            System.out.println("The load balancer is configured to use IP-based sticky sessions");
        } else {
            System.out.println("IP-based sticky sessions were not detected");
            // Accept all cookies so that cookie-based stickiness can take effect
            System.out.println("Checking for cookie-based sticky sessions...");
            // This handler is JVM-wide, so every later request from this process also stores and
            // returns cookies.
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            if (areSessionsSticky(infoUrl, nodeId, connectTimeout, readTimeout)) {
                System.out.println("The load balancer is configured to use cookie-based sticky sessions");
            } else {
                System.out.println("The load balancer isn't configured to use sticky sessions");
            }
        }
    }

    private boolean areSessionsSticky(URL infoUrl, String nodeId, int connectTimeout, int readTimeout) {
        // Holds the cluster server ID from the first response; every later response must match it.
        String previousClusterServerId = null;
        int sleepMs = 0;
        final int additionalDelayMs = 250;
        // Makes up to 10 requests and returns false on the first one that shows no cluster ID or a
        // different server.
        for (int attempt = 1; attempt <= 10; ++attempt) {
            try (HttpConnection connection = new HttpConnection(infoUrl)) {
                connection.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);
                Properties properties = new Properties();
                long latencyMs = 0;
                // Latency covers only opening the response stream, not parsing the body.
                long startTs = System.currentTimeMillis();
                try (InputStream is = connection.getInputStream()) {
                    latencyMs = System.currentTimeMillis() - startTs;
                    properties.load(is);
                }
                String message = ("Attempt " + attempt + " took " + latencyMs + "ms");
                String clusterServerId = properties.getProperty("cluster.server.id");
                // A response without cluster.server.id means clustering is off on that node, so
                // the probe stops at once.
                if (clusterServerId == null) {
                    System.out.println(message);
                    System.out.println("Clustering is not enabled for node " + nodeId);
                    return false;
                }
                System.out.println(message
                        + " and responded with a cluster.server.id of "
                        + clusterServerId);
                if (attempt == 1) {
                    previousClusterServerId = clusterServerId;
                }
                if (!clusterServerId.equals(previousClusterServerId)) {
                    return false;
                }
                // The delay grows by 250 ms after attempts 2 to 9, from 250 up to 2000 ms, 9000 ms
                // in all; there is no wait after the first or the last attempt.
                if (attempt > 1 && attempt < 10) {
                    // Wait a little longer before each further attempt
                    sleepMs += additionalDelayMs;
                    System.out.println("Waiting for " + sleepMs + "ms before contacting "
                            + infoUrl);
                    Thread.sleep(sleepMs);
                }
            } catch (IOException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // All 10 responses named the same cluster server.
        return true;
    }
}
