/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric;

import java.io.File;
import java.io.PrintWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.norsator.symmetric.util.PropertiesUtil;

/**
 * The base of the command-line tools: parses the options, finds the engine properties file from
 * --properties or --engine and runs the tool. --help, a first argument "help", or no arguments at
 * all (when the tool asks for it) print the help instead.
 */
public abstract class AbstractCommandLauncher {

    protected static final String OPTION_HELP = "help";

    protected static final String OPTION_PROPERTIES_FILE = "properties";

    protected static final String OPTION_ENGINE = "engine";

    protected String app;

    protected String argSyntax;

    protected String messageKeyPrefix;

    protected File propertiesFile;

    protected ISymmetricEngine engine;

    public AbstractCommandLauncher(String app, String argSyntax, String messageKeyPrefix) {
        this.app = app;
        this.argSyntax = argSyntax;
        this.messageKeyPrefix = messageKeyPrefix;
    }

    protected abstract boolean printHelpIfNoOptionsAreProvided();

    protected abstract boolean requiresPropertiesFile(CommandLine line);

    protected abstract boolean executeWithOptions(CommandLine line) throws Exception;

    public void execute(String[] args) {
        Options options = new Options();
        buildOptions(options);
        try {
            CommandLine line = new DefaultParser().parse(options, args);
            if (line.hasOption(OPTION_HELP) || (!line.getArgList().isEmpty() && OPTION_HELP.equals(line.getArgList().get(0)))
                    || (line.getArgList().isEmpty() && line.getOptions().length == 0 && printHelpIfNoOptionsAreProvided())) {
                printHelp(line, options);
                return;
            }
            configurePropertiesFile(line);
            if (propertiesFile == null && requiresPropertiesFile(line)) {
                System.err.println("No engine properties file: use --" + OPTION_PROPERTIES_FILE + " or --" + OPTION_ENGINE);
                System.exit(1);
            }
            if (!executeWithOptions(line)) {
                printHelp(line, options);
            }
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (Exception e) {
            System.err.println("-------------------------------------------------------------------------------");
            System.err.println("An exception occurred.  Please see the following for details:");
            System.err.println("-------------------------------------------------------------------------------");
            e.printStackTrace(System.err);
            System.exit(1);
        } finally {
            if (engine != null && propertiesFile != null) {
                engine.stop();
            }
        }
    }

    protected void configurePropertiesFile(CommandLine line) {
        if (line.hasOption(OPTION_PROPERTIES_FILE)) {
            propertiesFile = new File(line.getOptionValue(OPTION_PROPERTIES_FILE));
            if (!propertiesFile.exists()) {
                throw new IllegalArgumentException("Could not find the properties file " + propertiesFile);
            }
        } else if (line.hasOption(OPTION_ENGINE)) {
            propertiesFile = PropertiesUtil.findPropertiesFileForEngineWithName(line.getOptionValue(OPTION_ENGINE));
            if (propertiesFile == null) {
                throw new IllegalArgumentException("Could not find the engine " + line.getOptionValue(OPTION_ENGINE));
            }
        }
    }

    protected void buildOptions(Options options) {
        addOption(options, "h", OPTION_HELP, false);
        addOption(options, "p", OPTION_PROPERTIES_FILE, true);
        addOption(options, "e", OPTION_ENGINE, true);
    }

    protected void addOption(Options options, String opt, String longOpt, boolean hasArg) {
        options.addOption(new Option(opt, longOpt, hasArg, Message.get(messageKeyPrefix + longOpt)));
    }

    protected void printHelp(CommandLine line, Options options) {
        new HelpFormatter().printHelp(new PrintWriter(System.out, true), 120, app + " " + argSyntax, "", options, 3, 3, "");
    }

    /**
     * The engine of the properties file, set up (its tables installed) but not started.
     */
    protected ISymmetricEngine getSymmetricEngine() {
        if (engine == null) {
            ClientSymmetricEngine clientEngine = new ClientSymmetricEngine(propertiesFile, false);
            clientEngine.setup();
            engine = clientEngine;
        }
        return engine;
    }
}
