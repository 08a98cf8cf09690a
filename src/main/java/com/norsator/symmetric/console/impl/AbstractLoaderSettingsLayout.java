/*
 * Builds a settings panel whose fields depend on the target database or messaging type, fills
 * those fields from a Properties object, and writes the edited values back into that same object.
 * The constructor stores its arguments and then runs exactly one build method chosen by the target
 * type; saveSettings later reads the same instance fields and targetType to pick the matching save
 * branch. Secrets are read and written through an ISecurityService, using an "enc:" prefix on
 * encrypted values. Bulk loader paths can be checked by running the executable through
 * testBulkLoader. Subclasses supply the local_infile status, the database platform and the
 * managed-storage-only flag through abstract hooks.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.properties.DefaultParameterParser;
import org.norsator.security.ISecurityService;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;

/**
 * Subclasses must implement the six abstract hooks below. Some of them (loadLocalInfileStatus,
 * isLocalInfileCheckRequired, getDatabasePlatform) are called from this constructor through the
 * build methods, so under Java rules they run before the subclass constructor body and can rely
 * only on state that is ready at that point.
 */
abstract public class AbstractLoaderSettingsLayout extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    /**
     * getClass() is resolved at runtime, so log entries carry the concrete subclass name rather
     * than this abstract class.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * BCP_VALUE and MANAGED_STORAGE_VALUE are the item keys of mssqlStorageOptions. The
     * value-change listener compares against them, so renaming one means changing the map keys and
     * the comparisons together.
     */
    protected static final String BCP_VALUE = "BCP";

    protected static final String MANAGED_STORAGE_VALUE = "Managed Storage";

    /**
     * Supplies every localized label through getMessage and the optional running engine that
     * getSecurityService uses.
     */
    protected ConsoleController controller;

    /**
     * Set once in the constructor. It chooses both the build method and the saveSettings branch,
     * and the two must agree for saved values to match the fields on screen.
     */
    protected DatabaseTypes.DatabaseType targetType;

    /**
     * Together with showAdvancedSettings, this gates the binary-log fields for MY_SQL and MARIADB,
     * both when they are built and when they are saved.
     */
    protected boolean logBased;

    /**
     * Serves as both input and output. The build methods read it as defaults, and saveSettings
     * clears it before writing, so any key the current target does not write is lost on save.
     */
    protected Properties properties;

    protected boolean showAdvancedSettings;

    protected boolean showBulkLoaderSettings;

    /**
     * Every field is created eagerly, but only the ones added by the build method for the current
     * target become part of the layout. The others remain detached, and testBulkLoader relies on
     * that through isAttached.
     */
    protected Select<String> kafkaFormat = new Select<String>();

    protected Select<String> kafkaTopicBy = new Select<String>();

    protected Select<String> kafkaMessageBy = new Select<String>();

    protected Select<String> kafkaSecurityProtocol = new Select<String>();

    protected TextField kafkaProducer = new TextField();
    
    protected TextField kafkaKeystoreLocation = new TextField();
    
    protected TextField kafkaKeystorePassword = new TextField();
    
    protected TextField kafkaTruststoreLocation = new TextField();
    
    protected TextField kafkaKeystoreType = new TextField();
    
    protected Checkbox useConfluentRegistry = new Checkbox();
    
    protected Checkbox moreKafkaOptions = new Checkbox();

    protected TextField confluentRegistryUrl = new TextField();

    protected TextField avroJavaPackage = new TextField();

    protected Select<String> rabbitFormat = new Select<String>();
    
    protected TextField rabbitQueueName = new TextField();
    
    protected Checkbox rabbitUseSsl = new Checkbox();
    
    protected Select<String> rabbitMessageBy = new Select<String>();

    protected Select<String> rabbitQueueBy = new Select<String>();
    
    protected Checkbox mongoUseMongoIds = new Checkbox();
    
    protected TextField mongoDefaultDatabase = new TextField();
    
    protected TextField awsRegion = new TextField();
    
    /**
     * Its items are region codes from S3Uploader. The code is the stored value, and the label
     * shown is that code's description.
     */
    protected ComboBox<String> s3Region = new ComboBox<String>();
    
    protected TextField s3Bucket = new TextField();
    
    protected TextField s3Folder = new TextField();

    /**
     * Shared by the OPENSEARCH and S3 builders and by buildS3Fields. The constructor gives it a
     * default label, which buildOpenSearchOptions replaces.
     */
    protected PasswordField awsAccessKey = new PasswordField();
    
    protected PasswordField awsSecretKey = new PasswordField();

    protected Select<String> s3LoadFormat = new Select<>();

    protected TextField mysqlBinaryLogDirectory = new TextField();
    
    protected TextField mysqlBinaryLogIndex = new TextField();
    
    /**
     * Stays null unless the local_infile check was required when the panel was built. saveSettings
     * uses that null test to decide whether to warn again.
     */
    protected Span localInfileWarning;
    
    protected Button checkAgainButton;
    
    /**
     * Whether this field is attached tells testBulkLoader to build the SQL*Loader command rather
     * than the bcp command.
     */
    protected TextField sqlLoaderPath = new TextField();
    
    /**
     * The bound getter and setter act on a plain String. The binder is used here only through
     * validate() and isValid() to check the path rule.
     */
    protected Binder<String> oracleBinder = new Binder<String>();
    
    protected TextField singleStoreAuditLogDir = new TextField();
    
    protected TextField journalLibrary = new TextField();
    
    protected TextField journalName = new TextField();
    
    protected RadioButtonGroup<String> snowflakeStagingType = new RadioButtonGroup<String>();
    
    protected TextField snowflakeStageName = new TextField();
    
    protected TextField azureAccountName = new TextField();
    
    protected PasswordField azureAccountKey = new PasswordField();
    
    protected TextField azureBlobContainer = new TextField();
    
    protected PasswordField azureSasToken = new PasswordField();
    
    /**
     * Created only when buildSqlServerOptions detects the matching engine edition, and null
     * otherwise.
     */
    protected RadioButtonGroup<String> mssqlStorageOptions;
    
    /**
     * saveSettings reads this field's visibility to choose between saving the bcp path and saving
     * the Azure settings.
     */
    protected TextField bcpPath = new TextField();
    
    protected Binder<String> bcpBinder = new Binder<String>();
    
    /**
     * One button shared by the Oracle and bcp flows. Whichever builder runs adds its own click
     * listener, which validates its binder before calling testBulkLoader.
     */
    protected Button testButton = new Button();
    
    /**
     * Created by the Oracle builder and by buildBcpFields(true), but not by buildBcpFields(false)
     * for ASE. testBulkLoader treats a non-null value together with an attached bcpPath as meaning
     * SQL Server rather than Sybase.
     */
    protected Button installInstructionsButton;
    
    /**
     * Becomes true only on the storage-option branch of buildSqlServerOptions. saveSettings then
     * writes Azure settings whenever the bcp controls are hidden.
     */
    protected boolean sqlServerDetected;

    public AbstractLoaderSettingsLayout(ConsoleController controller, DatabaseTypes.DatabaseType databaseType, boolean islogBased,
            Properties properties, boolean showAdvancedSettings, boolean showBulkLoaderSettings) {
        // The fields are assigned before the dispatch below because each build method reads
        // controller, properties and the flags.
        this.controller = controller;
        this.targetType = databaseType;
        this.logBased = islogBased;
        this.properties = properties;
        this.showAdvancedSettings = showAdvancedSettings;
        this.showBulkLoaderSettings = showBulkLoaderSettings;

        setPadding(false);
        
        // These labels are set here because the fields are shared across several build methods.
        // Builders that need different wording overwrite them afterwards.
        s3Region.setLabel(controller.getMessage("AWS S3 Regions"));
        awsAccessKey.setLabel(controller.getMessage("AWS S3 Access Key"));
        awsSecretKey.setLabel(controller.getMessage("AWS S3 Secret Key"));
        testButton.setText(controller.getMessage("Test"));

        // Types with no branch here get an empty panel. saveSettings still clears properties for
        // them and writes nothing back.
        if (databaseType.equals(DatabaseTypes.KAFKA)) {
            buildKafkaOptions();
        } else if (databaseType.equals(DatabaseTypes.RABBITMQ)) {
            buildRabbitMqOptions();
        } else if (databaseType.equals(DatabaseTypes.MONGO)) {
            buildMongoOptions();
        } else if (databaseType.equals(DatabaseTypes.OPENSEARCH)) {
            buildOpenSearchOptions();
        } else if (databaseType.equals(DatabaseTypes.S3)) {
            buildS3Options();
        } else if (databaseType.equals(DatabaseTypes.MY_SQL) || databaseType.equals(DatabaseTypes.MARIADB)) {
            buildMySqlOptions();
        } else if (databaseType.equals(DatabaseTypes.ORACLE)) {
            buildOracleOptions();
        } else if (databaseType.equals(DatabaseTypes.SINGLESTORE)) {
            buildSingleStoreOptions();
        } else if (databaseType.equals(DatabaseTypes.DB2AS400)) {
            buildDb2Options();
        } else if (databaseType.equals(DatabaseTypes.REDSHIFT)) {
            buildRedshiftOptions();
        } else if (databaseType.equals(DatabaseTypes.SNOWFLAKE)) {
            buildSnowflakeOptions();
        } else if (databaseType.equals(DatabaseTypes.SQL_SERVER) || databaseType.equals(DatabaseTypes.SQL_SERVER_AZURE)) {
            buildSqlServerOptions();
        } else if (databaseType.equals(DatabaseTypes.ASE)) {
            buildAseOptions();
        }
    }

    /**
     * Each select takes its saved value from properties, falling back to a fixed default when the
     * key is missing; for example, a missing kafka.topic.by gives CHANNEL. Empty selection is
     * turned off so the select cannot be cleared to null.
     */
    protected void buildKafkaOptions() {

        List<String> formats = new ArrayList<>();
        formats.add("XML");
        formats.add("JSON");
        formats.add("AVRO");
        formats.add("CSV");
        kafkaFormat.setLabel(controller.getMessage("Output Message Format"));
        kafkaFormat.setItems(formats);
        kafkaFormat.setValue(properties.getProperty("kafka.format", "JSON"));
        kafkaFormat.setEmptySelectionAllowed(false);

        List<String> securityProtocolOptions = new ArrayList<>();
        securityProtocolOptions.add("PLAINTEXT");
        securityProtocolOptions.add("SASL_PLAINTEXT");
        securityProtocolOptions.add("SASL_SSL");
        securityProtocolOptions.add("SSL");
        kafkaSecurityProtocol.setLabel("KafkaClient Security Protocol");
        kafkaSecurityProtocol.setItems(securityProtocolOptions);
        kafkaSecurityProtocol.setValue(properties.getProperty("kafkaclient.security.protocol", "PLAINTEXT"));
        kafkaSecurityProtocol.setEmptySelectionAllowed(false);

        List<String> topicOptions = new ArrayList<>();
        topicOptions.add("CHANNEL");
        topicOptions.add("TABLE");
        kafkaTopicBy.setLabel(controller.getMessage("Topic By"));
        kafkaTopicBy.setItems(topicOptions);
        kafkaTopicBy.setValue(properties.getProperty("kafka.topic.by", "CHANNEL"));
        kafkaTopicBy.setEmptySelectionAllowed(false);

        List<String> messageByOptions = new ArrayList<>();
        messageByOptions.add("BATCH");
        messageByOptions.add("ROW");
        kafkaMessageBy.setLabel(controller.getMessage("Message By"));
        kafkaMessageBy.setItems(messageByOptions);
        kafkaMessageBy.setValue(properties.getProperty("kafka.message.by", "BATCH"));
        kafkaMessageBy.setEmptySelectionAllowed(false);

        kafkaProducer.setLabel(controller.getMessage("Producer"));
        // When kafka.producer is missing, the default comes from the localized message for a fixed
        // key.
        kafkaProducer.setValue(
                properties.getProperty("kafka.producer", controller.getMessage("SymmetricDS")));
        
        kafkaKeystoreLocation.setLabel(controller.getMessage("KafkaClient SSL Keystore Location"));
        kafkaKeystorePassword.setLabel(controller.getMessage("KafkaClient SSL Keystore Password"));
        kafkaTruststoreLocation.setLabel(controller.getMessage("KafkaClient SSL Truststore Location"));
        kafkaKeystoreType.setLabel(controller.getMessage("KafkaClient SSL Keystore Type"));
        
        useConfluentRegistry.setLabel(controller.getMessage("Use a Confluent Registry for Schema Management"));
        // Turning the registry on reveals its two fields and forces the output format to AVRO.
        // Turning it off only hides the fields and leaves the format as it is.
        useConfluentRegistry.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<Boolean>> & Serializable) event -> {
            if (useConfluentRegistry.getValue()) {
                confluentRegistryUrl.setVisible(true);
                avroJavaPackage.setVisible(true);
                kafkaFormat.setValue("AVRO");
            } else {
                confluentRegistryUrl.setVisible(false);
                avroJavaPackage.setVisible(false);
            }
        });
        // The registry section counts as in use if either the registry URL or the Java package
        // property is non-blank.
        boolean showConfluentRegistryOptions = false;
        String confluentRegistryUrlValue = properties.getProperty("kafka.confluent.registry.url");
        if (StringUtils.isNotBlank(confluentRegistryUrlValue)) {
            confluentRegistryUrl.setValue(confluentRegistryUrlValue);
            showConfluentRegistryOptions = true;
        }
        avroJavaPackage.setLabel(
                controller.getMessage("Java package to scan for POJOs that will be populated and sent as AVRO objects"));
        // Adds spacing below the package field, which spans the last full-width row of the form.
        avroJavaPackage.getStyle().set("padding-bottom", "16px");
        String avroJavaPackageValue = properties.getProperty("kafka.avro.java.package");
        if (StringUtils.isNotBlank(avroJavaPackageValue)) {
            avroJavaPackage.setValue(avroJavaPackageValue);
            showConfluentRegistryOptions = true;
        }
        // The listener is already registered, so setValue(true) fires it. As a result, a saved
        // kafka.format of JSON combined with a non-blank kafka.confluent.registry.url opens with
        // AVRO selected.
        if (showConfluentRegistryOptions) {
            useConfluentRegistry.setValue(true);
        } else {
            confluentRegistryUrl.setVisible(false);
            avroJavaPackage.setVisible(false);
        }
        
        moreKafkaOptions.setLabel(controller.getMessage("More Kafka Options"));
        // Shows or hides the four SSL fields and changes the checkbox's own label to match its
        // state.
        moreKafkaOptions.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<Boolean>> & Serializable) event -> {
            if (moreKafkaOptions.getValue()) {
                kafkaKeystoreLocation.setVisible(true);
                kafkaKeystorePassword.setVisible(true);
                kafkaTruststoreLocation.setVisible(true);
                kafkaKeystoreType.setVisible(true);
                moreKafkaOptions.setLabel("Fewer Kafka Options");
            } else {
                kafkaKeystoreLocation.setVisible(false);
                kafkaKeystorePassword.setVisible(false);
                kafkaTruststoreLocation.setVisible(false);
                kafkaKeystoreType.setVisible(false);
                moreKafkaOptions.setLabel("More Kafka Options");
            }
        });

        confluentRegistryUrl.setLabel(controller.getMessage("Confluent Registry URL"));
        
        // The SSL section starts expanded when any of the four SSL properties is non-blank.
        // Setting the checkbox value fires the listener above, which reveals the fields.
        boolean showAdvancedOptions = false;
        String keystoreLocation = properties.getProperty("kafkaclient.ssl.keystore.location");
        if (StringUtils.isNotBlank(keystoreLocation)) {
            kafkaKeystoreLocation.setValue(keystoreLocation);
            showAdvancedOptions = true;
        }
        String keystorePassword = properties.getProperty("kafkaclient.ssl.keystore.password");
        if (StringUtils.isNotBlank(keystorePassword)) {
            kafkaKeystorePassword.setValue(keystorePassword);
            showAdvancedOptions = true;
        }
        String truststoreLocation = properties.getProperty("kafkaclient.ssl.truststore.location");
        if (StringUtils.isNotBlank(truststoreLocation)) {
            kafkaTruststoreLocation.setValue(truststoreLocation);
            showAdvancedOptions = true;
        }
        String keystoreType = properties.getProperty("kafkaclient.ssl.keystore.type");
        if (StringUtils.isNotBlank(keystoreType)) {
            kafkaKeystoreType.setValue(keystoreType);
            showAdvancedOptions = true;
        }
        if (showAdvancedOptions) {
            moreKafkaOptions.setValue(true);
        } else {
            kafkaKeystoreLocation.setVisible(false);
            kafkaKeystorePassword.setVisible(false);
            kafkaTruststoreLocation.setVisible(false);
            kafkaKeystoreType.setVisible(false);
        }

        FormLayout formLayout = new FormLayout();
        // A single responsive step starting at width "0" gives two columns with labels on top at
        // every width.
        formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 2, FormLayout.ResponsiveStep.LabelsPosition.TOP));
        formLayout.add(kafkaFormat, kafkaTopicBy, kafkaMessageBy, kafkaProducer, kafkaSecurityProtocol, kafkaKeystoreLocation
                , kafkaKeystorePassword, kafkaTruststoreLocation, kafkaKeystoreType, useConfluentRegistry, moreKafkaOptions,
                confluentRegistryUrl, avroJavaPackage);
        // The two registry fields take a full row (both columns) each.
        formLayout.setColspan(confluentRegistryUrl, 2);
        formLayout.setColspan(avroJavaPackage, 2);
        add(formLayout);
    }

    protected void buildRabbitMqOptions() {

        List<String> formats = new ArrayList<>();
        formats.add("CSV");
        formats.add("JSON");
        formats.add("XML");
        rabbitFormat.setLabel(controller.getMessage("Output Message Format:"));
        rabbitFormat.setItems(formats);
        // The format defaults to JSON and message-by defaults to BATCH when their keys are
        // missing, matching the Kafka defaults.
        rabbitFormat.setValue(properties.getProperty("rabbitmq.format", "JSON"));
        rabbitFormat.setEmptySelectionAllowed(false);
        
        rabbitQueueName.setLabel(controller.getMessage("Queue Name"));
        String queueName = properties.getProperty("rabbitmq.queue.name");
        if (StringUtils.isNotBlank(queueName)) {
            rabbitQueueName.setValue(queueName);
        }
        
        List<String> messageByFormats = new ArrayList<>();
        messageByFormats.add("BATCH");
        messageByFormats.add("ROW");
        rabbitMessageBy.setLabel(controller.getMessage("Message By:"));
        rabbitMessageBy.setItems(messageByFormats);
        rabbitMessageBy.setValue(properties.getProperty("rabbitmq.message.by", "BATCH"));
        rabbitMessageBy.setEmptySelectionAllowed(false);

        List<String> queueByFormats = new ArrayList<>();
        queueByFormats.add("TABLE");
        queueByFormats.add("CHANNEL");
        queueByFormats.add("USER");
        rabbitQueueBy.setLabel(controller.getMessage("Queue By:"));
        rabbitQueueBy.setItems(queueByFormats);
        rabbitQueueBy.setValue(properties.getProperty("rabbitmq.queue.by", "CHANNEL"));
        rabbitQueueBy.setEmptySelectionAllowed(false);
        
        rabbitUseSsl.setLabel(controller.getMessage("Use SSL"));
        // The comparison is case-sensitive against "true". For example, a stored "TRUE" or "yes"
        // leaves the checkbox unchecked.
        if (Boolean.TRUE.toString()
                .equals(properties.getProperty("rabbitmq.use.ssl"))) {
            rabbitUseSsl.setValue(true);
        }

        FormLayout formLayout = new FormLayout();
        formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 2, FormLayout.ResponsiveStep.LabelsPosition.TOP));
        formLayout.add(rabbitFormat, rabbitQueueName, rabbitMessageBy, rabbitQueueBy, rabbitUseSsl);
        add(formLayout);
    }

    protected void buildMongoOptions() {

        mongoUseMongoIds.setLabel(controller.getMessage("Use Mongo _id as primary keys (deletes supported)"));
        // As with SSL, only the exact string "true" checks this box.
        if (Boolean.TRUE.toString().equals(properties.getProperty("mongodb.use.mongo.ids"))) {
            mongoUseMongoIds.setValue(true);
        }
        
        mongoDefaultDatabase.setLabel(controller.getMessage("Default Database"));
        mongoDefaultDatabase.setWidth("550px");
        String defaultDatabase = properties.getProperty("mongodb.default.database");
        if (StringUtils.isNotBlank(defaultDatabase)) {
            mongoDefaultDatabase.setValue(defaultDatabase);
        }

        add(mongoUseMongoIds, mongoDefaultDatabase);
    }

    protected void buildOpenSearchOptions() {

        // The region and both keys are filled only from non-blank properties, so fields for
        // missing keys stay empty.
        awsRegion.setLabel(controller.getMessage("Region"));
        String region = properties.getProperty("target.db.aws.region");
        if (StringUtils.isNotBlank(region)) {
            awsRegion.setValue(region);
        }
        
        awsAccessKey.setLabel(controller.getMessage("Access Key ID"));
        // This builder uses getSecurityService, which falls back to a standalone security
        // service when no engine is running.
        ISecurityService securityService = getSecurityService();
        // The stored keys are read as encrypted. The first four characters are dropped, that being
        // the length of the "enc:" marker saveSettings prepends, and the rest is passed to
        // decrypt.
        String accessKey = properties.getProperty("opensearch.load.aws.access.key");
        if (StringUtils.isNotBlank(accessKey)) {
            awsAccessKey.setValue(securityService.decrypt(accessKey.substring("enc:".length())));
        }
        
        awsSecretKey.setLabel(controller.getMessage("Secret Key ID"));
        String secretKey = properties.getProperty("opensearch.load.aws.secret.key");
        if (StringUtils.isNotBlank(secretKey)) {
            awsSecretKey.setValue(securityService.decrypt(secretKey.substring("enc:".length())));
        }

        add(awsRegion, awsAccessKey, awsSecretKey);
    }

    protected void buildS3Options() {

        // The bucket and folder share one full-width row, region and load format a second row, and
        // the two keys a third.
        s3Bucket.setLabel(controller.getMessage("AWS S3 Bucket"));
        s3Bucket.setWidthFull();
        String bucketName = properties.getProperty("target.db.aws.bucket");
        if (StringUtils.isNotBlank(bucketName)) {
            s3Bucket.setValue(bucketName);
        }

        s3Folder.setLabel(controller.getMessage("AWS S3 Folder"));
        s3Folder.setWidthFull();
        String folder = properties.getProperty("target.db.aws.folder");
        if (StringUtils.isNotBlank(folder)) {
            s3Folder.setValue(folder);
        }

        HorizontalLayout s3BucketLayout = new HorizontalLayout(s3Bucket, s3Folder);
        s3BucketLayout.setWidthFull();

        awsRegion.setWidthFull();
        String region = properties.getProperty("target.db.aws.region");
        if (StringUtils.isNotBlank(region)) {
            awsRegion.setValue(region);
        }

        s3LoadFormat.setWidthFull();
        s3LoadFormat.setLabel("AWS S3 Load Format");
        // The format items are the localized forms of "csv" and "json". A missing s3.load.format
        // defaults to the localized "csv".
        s3LoadFormat.setItems(controller.getMessage("csv"), controller.getMessage("json"));
        s3LoadFormat.setValue(properties.getProperty("s3.load.format",
                controller.getMessage("csv")));
        HorizontalLayout s3RegionLayout = new HorizontalLayout(awsRegion, s3LoadFormat);
        s3RegionLayout.setWidthFull();

        awsAccessKey.setWidthFull();
        // As in the OPENSEARCH builder, both keys are decrypted after the four-character "enc:"
        // marker is removed.
        ISecurityService securityService = getSecurityService();
        String accessKey = properties.getProperty("s3.load.aws.access.key");
        if (StringUtils.isNotBlank(accessKey)) {
            awsAccessKey.setValue(securityService.decrypt(accessKey.substring("enc:".length())));
        }

        awsSecretKey.setWidthFull();
        String secretKey = properties.getProperty("s3.load.aws.secret.key");
        if (StringUtils.isNotBlank(secretKey)) {
            awsSecretKey.setValue(securityService.decrypt(secretKey.substring("enc:".length())));
        }
        HorizontalLayout s3KeyLayout = new HorizontalLayout(awsAccessKey, awsSecretKey);
        s3KeyLayout.setWidthFull();

        add(s3BucketLayout, s3RegionLayout, s3KeyLayout);
    }

    protected void buildMySqlOptions() {

        // The binary-log path fields are built only when advanced settings are shown and the
        // source is log based. saveSettings applies the same test before writing them.
        if (showAdvancedSettings && logBased) {
            mysqlBinaryLogDirectory.setLabel(controller.getMessage("Path to binary log file directory"));
            mysqlBinaryLogDirectory.setWidth("550px");
            
            mysqlBinaryLogIndex.setLabel(controller.getMessage("Path to binary log index file"));
            mysqlBinaryLogIndex.setWidth("550px");
            
            add(mysqlBinaryLogDirectory, mysqlBinaryLogIndex);
        }
        
        if (showBulkLoaderSettings) {
            // The status is loaded first so that isLocalInfileCheckRequired and
            // isLocalInfileEnabled answer from current data.
            loadLocalInfileStatus();
            if (isLocalInfileCheckRequired()) {
                localInfileWarning = new Span(
                        controller.getMessage("For bulk loading, you need to run this on the database: SET GLOBAL local_infile = true;"));
                localInfileWarning.setClassName("unhealthy");
                
                checkAgainButton = new Button(controller.getMessage("Check Again"));
                // Each click asks isLocalInfileEnabled again. When it now reports enabled, the
                // warning and this button are hidden and a notice is shown. Otherwise both stay
                // visible and a notice says the setting is unchanged.
                checkAgainButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    if (isLocalInfileEnabled()) {
                        setLocalInfileEnabled(false);
                        CommonUiUtils.notify(controller.getMessage("The local_infile property is now set to true."), opened -> onNotificationClosed(opened));
                        localInfileWarning.setVisible(false);
                        checkAgainButton.setVisible(false);
                    } else {
                        CommonUiUtils.notify(controller.getMessage("The local_infile property is still set to false."),
                                opened -> onNotificationClosed(opened));
                    }
                });
                checkAgainButton.setTooltipText(controller.getMessage("Check the local_infile property again"));
                
                add(localInfileWarning, checkAgainButton);
            }
        }
    }

    /**
     * Passed as the close callback to every notification in this class. It does nothing here, so
     * subclasses can override it to react when a notice closes.
     */
    protected void onNotificationClosed(boolean opened) {        
    }

    protected void buildOracleOptions() {

        sqlLoaderPath.setLabel(controller.getMessage("Path to SQL*Loader Executable"));
        // The default "sqlldr" is a bare command name, so when tested it is found through the
        // process search path.
        sqlLoaderPath.setValue("sqlldr");
        sqlLoaderPath.setWidth("550px");
        // The check is case-insensitive. For example, "/opt/oracle/SQLLDR" passes, while an empty
        // string or "loader" fails and shows the message on the field.
        oracleBinder.forField(sqlLoaderPath)
            .withValidator((SerializablePredicate<String> & Serializable)
                    value -> (value != null) && Strings.CI.contains(value, "sqlldr"),
                    controller.getMessage("Path must contain \"sqlldr\""))
            .bind((ValueProvider<String, String> & Serializable) value -> value,
                    (Setter<String, String> & Serializable) (value, newValue) -> value = newValue);       
        // Validating first keeps an invalid path from being run as a process.
        testButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            if (oracleBinder.validate().isOk()) {
                testBulkLoader(true);
            }
        });
        testButton.setTooltipText(controller.getMessage("Verify that SymmetricDS can run the sqlldr command"));
             
        // The link button opens the installation page in the browser through the attached UI, and
        // does nothing if no UI is attached.
        installInstructionsButton = ButtonFactory.createLinkButton(controller.getMessage("View Installation Instructions"));
        installInstructionsButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            getUI().ifPresent(ui -> ui.getPage().open("https://www.oracle.com/database/technologies/instant-client/downloads.html"));
        });
        installInstructionsButton.setTooltipText(
                controller.getMessage("Open instructions to install Oracle Instant Client in a new tab"));
        
        add(sqlLoaderPath, testButton, installInstructionsButton);
    }
    
    protected void buildSingleStoreOptions() {

        singleStoreAuditLogDir.setLabel(controller.getMessage("Directory to audit logs"));
        // Only a placeholder is set, not a value. The saved directory stays empty unless the user
        // types one.
        singleStoreAuditLogDir.setPlaceholder(controller.getMessage("/var/lib/memsql/{cluster-id}/auditlogs"));
        singleStoreAuditLogDir.setWidth("550px");
        add(singleStoreAuditLogDir);
    }

    protected void buildDb2Options() {

        journalLibrary.setLabel(controller.getMessage("Journal Library"));
        // The defaults come from localized messages for fixed keys, and no property is read here.
        // Previously saved journal values are therefore not shown again.
        journalLibrary.setValue(controller.getMessage("SYM"));
        journalName.setLabel(controller.getMessage("Journal Name"));
        journalName.setValue(controller.getMessage("QSQJRN"));
        add(journalLibrary, journalName);
    }

    protected void buildRedshiftOptions() {

        // The boolean returned by buildS3Fields is ignored because Redshift always shows the S3
        // controls.
        buildS3Fields();
        setS3ControlsVisible(true);
    }

    protected void buildSnowflakeOptions() {

        snowflakeStagingType.setLabel(controller.getMessage("Bulk loading storage options"));
        snowflakeStagingType.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        // The keys are the codes that get saved and compared, and the values are display labels.
        // LinkedHashMap keeps the radio items in insertion order.
        Map<String, String> stagingOptions = new LinkedHashMap<String, String>();
        stagingOptions.put("SNOWFLAKE_INTERNAL",
                controller.getMessage("Snowflake Managed"));
        stagingOptions.put("AWS_S3", controller.getMessage("Existing Amazon S3 Location"));
        stagingOptions.put("AZURE",
                controller.getMessage("Existing Microsoft Azure Location"));
        snowflakeStagingType.setRenderer(new ComponentRenderer<Span, String>(
                (SerializableFunction<String, Span> & Serializable) item -> new Span(stagingOptions.get(item))));
        snowflakeStagingType.setItems(stagingOptions.keySet());
        snowflakeStageName.setLabel(controller.getMessage("Snowflake internal stage name"));
        snowflakeStageName.setWidth("550px");
        snowflakeStageName.setValue(properties.getProperty("snowflake.internal.stage.name",
                controller.getMessage("SYMMETRICDS_STAGE")));
        add(snowflakeStagingType, snowflakeStageName);

        // Hiding is done before or right after each group is built, so neither group flashes into
        // view. The instance fields exist before they are added, so hiding S3 ahead of
        // buildS3Fields still works.
        setS3ControlsVisible(false);
        boolean showAzureFields = buildAzureFields();
        setAzureControlsVisible(false);
        boolean showS3Fields = buildS3Fields();

        // Exactly one of the three areas is visible for a known code. A null value leaves all
        // three hidden.
        snowflakeStagingType.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> & Serializable) event -> {
            boolean displayAWS = false;
            boolean displayAzure = false;
            boolean displaySnowflake = false;
            if (String.valueOf(event.getValue()).equals("AWS_S3")) {
                displayAWS = true;
            } else if (String.valueOf(event.getValue()).equals("AZURE")) {
                displayAzure = true;
            } else if (String.valueOf(event.getValue()).equals("SNOWFLAKE_INTERNAL")) {
                displaySnowflake = true;
            }
            snowflakeStageName.setVisible(displaySnowflake);            
            setS3ControlsVisible(displayAWS);
            setAzureControlsVisible(displayAzure);
        });
        
        // The initial choice comes from which fields have stored values, not from
        // snowflake.staging.type. S3 takes priority, so stored values for both an S3 bucket and an
        // Azure account name select AWS_S3. The default blob container name does not count,
        // because buildAzureFields only flags non-blank properties. The listener is already
        // registered, so this setValue sets the initial visibility.
        if (showS3Fields) {
            snowflakeStagingType.setValue("AWS_S3");
        } else if (showAzureFields) {
            snowflakeStagingType.setValue("AZURE");
        } else {
            snowflakeStagingType.setValue("SNOWFLAKE_INTERNAL");
        }
    }

    protected void buildSqlServerOptions() {

        IDatabasePlatform platform = getDatabasePlatform();
        // The storage-option radio group appears only when the platform is an
        // MsSql2000DatabasePlatform reporting engine edition 8. Any other platform, including
        // null, goes straight to visible bcp fields.
        if (platform instanceof MsSql2000DatabasePlatform
                && ((MsSql2000DatabasePlatform) platform).getEngineEdition() == 8) {
            sqlServerDetected = true;
            Map<String, String> mssqlBulkOptions = new LinkedHashMap<String, String>();
            mssqlBulkOptions.put(BCP_VALUE, controller.getMessage(
                    "bcp (bulk copy program) - Requires installation of this program."));
            mssqlBulkOptions.put(MANAGED_STORAGE_VALUE,
                    controller.getMessage("Managed Storage - Requires an Azure managed storage account."));
            mssqlStorageOptions = new RadioButtonGroup<>();
            mssqlStorageOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            mssqlStorageOptions.setLabel(controller.getMessage("Bulk loading storage options"));
            mssqlStorageOptions.setItems(mssqlBulkOptions.keySet());
            mssqlStorageOptions
                    .setRenderer(new ComponentRenderer<Span, String>((SerializableFunction<String, Span> & Serializable) item -> new Span(mssqlBulkOptions.get(item))));
            // Choosing BCP reveals the bcp controls only when isAzureManagedStorageOnly is false.
            // When it is true, that choice shows neither section.
            mssqlStorageOptions.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> & Serializable) event -> {
                boolean displayBcp = false;
                boolean displayAzure = false;
                if (String.valueOf(event.getValue()).equals(BCP_VALUE)) {
                    displayBcp = !isAzureManagedStorageOnly();
                } else if (String.valueOf(event.getValue()).equals(MANAGED_STORAGE_VALUE)) {
                    displayAzure = true;
                }
                setBcpControlsVisible(displayBcp);
                setAzureControlsVisible(displayAzure);
            });
            // The group has no initial value, so both sections start hidden. Saving without a
            // choice takes the Azure branch in saveSettings because bcpPath is not visible.
            add(mssqlStorageOptions);
            
            buildBcpFields(true);
            setBcpControlsVisible(false);
            buildAzureFields();
            setAzureControlsVisible(false);
        } else {
            buildBcpFields(true);
            setBcpControlsVisible(true);
        }
    }
    
    /**
     * Called once in buildMySqlOptions, before the other local_infile hooks, so they can read what
     * it loaded.
     */
    abstract protected void loadLocalInfileStatus();

    abstract protected boolean isLocalInfileEnabled();
    
    /**
     * Decides whether the warning and the Check Again button are created at all.
     */
    abstract protected boolean isLocalInfileCheckRequired();
    
    abstract protected void setLocalInfileEnabled(boolean enable);
    
    /**
     * Consulted on every change of the SQL Server storage option.
     */
    abstract protected boolean isAzureManagedStorageOnly();
    
    /**
     * Called once, during buildSqlServerOptions, to read the engine edition.
     */
    abstract protected IDatabasePlatform getDatabasePlatform();

    /**
     * For SQL Server, the default is the first fixed install path that exists as a file, checking
     * the Windows path before the Linux one. Otherwise the default is a bare "bcp", or "bcp.exe"
     * on Windows, resolved through the search path. ASE passes false, so it always gets the bare
     * name.
     */
    protected void buildBcpFields(boolean isSqlServer) {
        
        bcpPath.setLabel(controller.getMessage("Path to bcp Executable"));
        bcpPath.setWidth("550px");
        final String defaultWindowsPath = "C:\\Program Files\\Microsoft SQL Server\\Client SDK\\ODBC\\170\\Tools\\Binn\\bcp.exe";
        final String defaultLinuxPath = "/opt/mssql-tools/bin/bcp";
        if (isSqlServer && new File(defaultWindowsPath).isFile()) {
            bcpPath.setValue(defaultWindowsPath);
        } else if (isSqlServer && new File(defaultLinuxPath).isFile()) {
            bcpPath.setValue(defaultLinuxPath);
        } else {
            bcpPath.setValue("bcp" + (SystemUtils.IS_OS_WINDOWS ? ".exe" : ""));
        }
        // The case-insensitive rule accepts any path containing "bcp". For example,
        // "C:\tools\BCP.EXE" passes, and "/usr/bin/copy" fails.
        bcpBinder.forField(bcpPath)
            .withValidator((SerializablePredicate<String> & Serializable)
                    value -> (value != null) && Strings.CI.contains(value, "bcp"),
                    controller.getMessage("Path must contain \"bcp\""))
            .bind((ValueProvider<String, String> & Serializable) value -> value,
                    (Setter<String, String> & Serializable) (value, newValue) -> value = newValue);       
        testButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            if (bcpBinder.validate().isOk()) {
                testBulkLoader(true);
            }
        });
        testButton.setTooltipText(controller.getMessage("Verify that SymmetricDS can run the bcp command"));
             
        add(bcpPath, testButton);
        
        // Only SQL Server gets the install link. Its presence later tells testBulkLoader which bcp
        // flavour to expect.
        if (isSqlServer) {
            installInstructionsButton = ButtonFactory.createLinkButton(controller.getMessage("View Installation Instructions"));
            // The operating system name picks between two instruction pages; any name that is not
            // Windows gets the Linux page.
            String osName = System.getProperty("os.name").toLowerCase();
            if (osName != null) {
                if (osName.contains("windows")) {
                    installInstructionsButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                        getUI().ifPresent(ui -> ui.getPage().open("https://docs.microsoft.com/en-us/sql/tools/bcp-utility#download-the-latest-version-of-bcp-utility"));
                    });
                } else {
                    installInstructionsButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                        getUI().ifPresent(ui -> ui.getPage().open("https://docs.microsoft.com/en-us/sql/linux/sql-server-linux-setup-tools"));
                    });
                }
            }
            installInstructionsButton.setTooltipText(
                    controller.getMessage("Open instructions to install Microsoft's command-line tools in a new tab"));
            
            add(installInstructionsButton);
        }
    }    
    
    /**
     * The test button is shown and hidden along with the path because it only tests that path. The
     * install button is null-checked because ASE never creates it.
     */
    protected void setBcpControlsVisible(boolean display) {
        bcpPath.setVisible(display);
        testButton.setVisible(display);
        if (installInstructionsButton != null) {
            installInstructionsButton.setVisible(display);
        }
    }

    protected void buildAseOptions() {
        
        buildBcpFields(false);
        setBcpControlsVisible(true);
    }
    
    protected boolean buildS3Fields() {
        
        // S3Uploader provides both the list of region codes and the description shown for each
        // one.
        S3Uploader helper = new S3Uploader();
        s3Region.setWidth("300px");
        // Items are region codes; the combo box shows each code's description from S3Uploader, and
        // the selected code is what gets saved.
        s3Region.setItemLabelGenerator((ItemLabelGenerator<String> & Serializable) item -> helper.getRegion(item).getDescription());
        // Filtering applies CommonUiUtils.isFilteredOut to each region code and keeps the codes it
        // does not reject.
        s3Region.setItems((ComboBox.ItemFilter<String> & Serializable) (item, filterText) -> !CommonUiUtils.isFilteredOut(item, filterText),
                helper.listRegions());
        
        // The method returns true when any of the region, bucket, access key or secret key
        // properties is non-blank. Callers use that to decide whether S3 should start selected.
        boolean showS3Fields = false;
        String region = properties.getProperty("cloud.bulk.load.s3.region");
        if (StringUtils.isNotBlank(region)) {
            s3Region.setValue(region);
            showS3Fields = true;
        }
        s3Bucket.setLabel(controller.getMessage("AWS S3 Bucket"));
        s3Bucket.setWidth("550px");
        String bucketName = properties.getProperty("cloud.bulk.load.s3.bucket");
        if (StringUtils.isNotBlank(bucketName)) {
            s3Bucket.setValue(bucketName);
            showS3Fields = true;
        }
        awsAccessKey.setWidth("550px");
        String accessKey = properties.getProperty("cloud.bulk.load.s3.access.key");
        if (StringUtils.isNotBlank(accessKey)) {
            // The access key under these keys is shown as stored, with no decryption, because
            // saveS3Settings writes it unencrypted.
            awsAccessKey.setValue(accessKey);
            showS3Fields = true;
        }
        awsSecretKey.setWidth("550px");
        String secretKey = properties.getProperty("cloud.bulk.load.s3.secret.key");
        if (StringUtils.isNotBlank(secretKey)) {
            // Only values carrying the "enc:" prefix are decrypted, so plain stored secrets are
            // accepted too. For example, "enc:XYZ" is shown as decrypt("XYZ"), while "abc" is
            // shown as "abc".
            if (secretKey.startsWith("enc:")) {
                secretKey = getSecurityService().decrypt(secretKey.substring("enc:".length()));
            }
            awsSecretKey.setValue(secretKey);
            showS3Fields = true;
        }

        add(s3Region, s3Bucket, awsAccessKey, awsSecretKey);
        
        return showS3Fields;
    }    
    
    protected boolean buildAzureFields() {
        
        azureAccountName.setLabel(controller.getMessage("Azure Storage Account Name"));
        azureAccountName.setWidth("550px");
        // As with S3, this flag becomes true for any non-blank Azure property and is returned so
        // the caller can pick an initial storage option.
        boolean showAzureFields = false;
        String accountName = properties.getProperty("cloud.bulk.load.azure.account.name");
        if (StringUtils.isNotBlank(accountName)) {
            azureAccountName.setValue(accountName);
            showAzureFields = true;
        }
        
        azureAccountKey.setLabel(controller.getMessage("Azure Storage Account Key"));
        azureAccountKey.setWidth("550px");
        String accountKey = properties.getProperty("cloud.bulk.load.azure.account.key");
        if (StringUtils.isNotBlank(accountKey)) {
            azureAccountKey.setValue(accountKey);
            showAzureFields = true;
        }
        
        azureBlobContainer.setLabel(controller.getMessage("Azure Blob Container Name"));
        azureBlobContainer.setWidth("550px");
        String blobContainerName = properties.getProperty("cloud.bulk.load.azure.blob.container");
        if (StringUtils.isNotBlank(blobContainerName)) {
            azureBlobContainer.setValue(blobContainerName);
            showAzureFields = true;
        } else {
            // When no container is stored, the field is pre-filled with the lowercased localized
            // message. That default does not set showAzureFields.
            azureBlobContainer.setValue(controller.getMessage("SymmetricDS").toLowerCase());
        }

        azureSasToken.setLabel(controller.getMessage("Azure Blob Container SAS Token"));
        azureSasToken.setWidth("550px");
        String sasToken = properties.getProperty("cloud.bulk.load.azure.sas.token");
        if (StringUtils.isNotBlank(sasToken)) {
            // The SAS token follows the same rule as the S3 secret: it is decrypted only when it
            // carries "enc:". The account key is never decrypted.
            if (sasToken.startsWith("enc:")) {
                sasToken = getSecurityService().decrypt(sasToken.substring("enc:".length()));
            }
            azureSasToken.setValue(sasToken);
            showAzureFields = true;
        }
        
        add(azureAccountName, azureAccountKey, azureBlobContainer, azureSasToken);
        
        return showAzureFields;
    }
    
    protected void setS3ControlsVisible(boolean display) {
        // s3Folder and awsRegion are left out because only the S3 target uses them, and it does
        // not toggle them.
        s3Bucket.setVisible(display);
        awsAccessKey.setVisible(display);
        awsSecretKey.setVisible(display);
        s3Region.setVisible(display);
    }

    protected void setAzureControlsVisible(boolean display) {
        azureAccountName.setVisible(display);
        azureAccountKey.setVisible(display);
        azureBlobContainer.setVisible(display);
        azureSasToken.setVisible(display);
    }
    
    /**
     * Test the bulk loader settings.
     * @param showSuccessNotification If true, a notification should be displayed if the test succeeds.
     * @return True if the test succeeds or false if it fails.
     */
    protected boolean testBulkLoader(boolean showSuccessNotification) {
        
        // bcpPath is attached only after buildBcpFields has run, so this tells the bcp flows apart
        // from the Oracle flow.
        boolean isBcp = bcpPath.isAttached();
        // SQL Server calls buildBcpFields(true), which creates the install button, while ASE does
        // not. This distinguishes the two bcp flavours without another flag.
        boolean isSqlServer = isBcp && installInstructionsButton != null;
        
        // These holders are passed to executeBulkLoaderCommand and read afterwards for the exit
        // code and the detected flavour.
        MutableBoolean isSybase = new MutableBoolean();
        MutableInt rc = new MutableInt();
        
        try {
            // Oracle runs the sqlldr path alone, and the bcp flows run "<path> -v".
            DatabaseTypes.executeBulkLoaderCommand(sqlLoaderPath.isAttached() ? buildSqlLoaderCommand() : buildBcpCommand(),
                    isSqlServer, isSybase, rc);
            
            // A non-zero exit code fails the test. The code is shown to the user and logged.
            if (rc.intValue() != 0) {
                CommonUiUtils.notify(controller.getMessage("Test failed"),
                        controller.getMessage("Process builder returned %d", rc.intValue()), opened -> onNotificationClosed(opened));    
                logger.error("Error occurred when setting up bulk loader. Process builder returned: " + rc.intValue());
                return false;
                
            } else if (isBcp) {
                // The detected flavour must match the target. A SQL Server target with a Sybase
                // bcp fails, and an ASE target with a non-Sybase bcp fails; the other two
                // combinations pass.
                if (isSqlServer && isSybase.isTrue()) {
                    CommonUiUtils.notify(controller.getMessage("Test failed"),
                            controller.getMessage("This path is to the Sybase version of the bcp utility. The bulk loader requires the SQL Server version."),
                            opened -> onNotificationClosed(opened));    
                    return false;
                } else if (!isSqlServer && isSybase.isFalse()) {
                    CommonUiUtils.notify(controller.getMessage("Test failed"),
                            controller.getMessage("This path is to the SQL Server version of the bcp utility. The bulk loader requires the Sybase version."),
                            opened -> onNotificationClosed(opened));    
                    return false;
                }
            }
            
        } catch (Exception e) {
            // Any exception, such as a missing executable, fails the test with the root cause
            // message shown to the user and logged.
            CommonUiUtils.notify(controller.getMessage("Test failed"),
                    ExceptionUtils.getRootCauseMessage(e), opened -> onNotificationClosed(opened));
            logger.error("Exception with setting up bulk loader: ", e);
            return false;
        }
        
        // saveSettings passes false, so a passing check during save stays silent, while the Test
        // button passes true.
        if (showSuccessNotification) {
            CommonUiUtils.notify(controller.getMessage("Test succeeded"));
        }
        return true;
    }

    protected ArrayList<String> buildSqlLoaderCommand() {
        // The executable is run with no arguments, which is enough to show it starts and to get
        // its exit code.
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add(sqlLoaderPath.getValue());
        return cmd;
    }

    protected ArrayList<String> buildBcpCommand() {
        // The -v argument makes bcp report its version instead of copying data. The caller reads
        // isSybase after this run.
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add(bcpPath.getValue());
        cmd.add("-v");
        return cmd;
    }

    public void saveSettings() {
        
        // The security service is fetched once and shared by the branches that encrypt.
        ISecurityService securityService = getSecurityService();
        // Clearing first means only the keys written by the branch for targetType survive. For
        // example, a Kafka save drops any rabbitmq.* keys that were present.
        properties.clear();
        
        if  (targetType.equals(DatabaseTypes.KAFKA)) {
            properties.put("kafka.format", kafkaFormat.getValue());
            properties.put("kafka.topic.by", kafkaTopicBy.getValue());
            properties.put("kafka.producer", kafkaProducer.getValue());
            properties.put("kafka.message.by", kafkaMessageBy.getValue());
            properties.put("kafkaclient.security.protocol", kafkaSecurityProtocol.getValue());

            // The four SSL keys are written even when empty, unlike the registry keys, which are
            // written only while the registry checkbox is on.
            properties.put("kafkaclient.ssl.keystore.location", kafkaKeystoreLocation.getValue());
            properties.put("kafkaclient.ssl.keystore.password", kafkaKeystorePassword.getValue());
            properties.put("kafkaclient.ssl.truststore.location", kafkaTruststoreLocation.getValue());
            properties.put("kafkaclient.ssl.keystore.type", kafkaKeystoreType.getValue());
            
            if (useConfluentRegistry.getValue()) {
                properties.put("kafka.confluent.registry.url", confluentRegistryUrl.getValue());
                properties.put("kafka.avro.java.package", avroJavaPackage.getValue());
            }
        } else if (targetType.equals(DatabaseTypes.RABBITMQ)) {
            properties.put("rabbitmq.format", rabbitFormat.getValue());
            properties.put("rabbitmq.queue.name", rabbitQueueName.getValue());
            properties.put("rabbitmq.message.by", rabbitMessageBy.getValue());
            properties.put("rabbitmq.queue.by", rabbitQueueBy.getValue());
            // A null checkbox value is saved as "false".
            properties.put("rabbitmq.use.ssl",
                    rabbitUseSsl.getValue() == null ? "false" : String.valueOf(rabbitUseSsl.getValue()));
        } else if (targetType.equals(DatabaseTypes.MONGO)) {
            properties.put("mongodb.default.database", mongoDefaultDatabase.getValue());
            properties.put("mongodb.use.mongo.ids", mongoUseMongoIds.getValue().toString());
        } else if (targetType.equals(DatabaseTypes.OPENSEARCH)) {
            // Nothing is saved, not even the region, while the access key is empty. Otherwise both
            // keys are stored as "enc:" followed by the encrypted value, which is the form
            // buildOpenSearchOptions reads.
            if (!awsAccessKey.isEmpty()) {
                String secretKey = awsSecretKey.getValue();
                String accessKey = awsAccessKey.getValue();
                secretKey = "enc:" + securityService.encrypt(secretKey);
                accessKey = "enc:" + securityService.encrypt(accessKey);
                properties.put("opensearch.load.aws.secret.key", secretKey);
                properties.put("opensearch.load.aws.access.key", accessKey);
                properties.put("target.db.aws.region", awsRegion.getValue());
            }
        } else if (targetType.equals(DatabaseTypes.S3)) {
            // The S3 target saves only when a bucket is entered. The keys use the same "enc:" form
            // that buildS3Options decodes.
            if (!s3Bucket.isEmpty()) {
                String secretKey = awsSecretKey.getValue();
                String accessKey = awsAccessKey.getValue();
                secretKey = "enc:" + securityService.encrypt(secretKey);
                accessKey = "enc:" + securityService.encrypt(accessKey);
                properties.put("s3.load.aws.secret.key", secretKey);
                properties.put("s3.load.aws.access.key", accessKey);
                properties.put("target.db.aws.bucket", s3Bucket.getValue());
                properties.put("target.db.aws.region", awsRegion.getValue());
                properties.put("target.db.aws.folder", s3Folder.getValue());
                properties.put("s3.load.format", s3LoadFormat.getValue());
            }
        } else if (targetType.equals(DatabaseTypes.MY_SQL) || targetType.equals(DatabaseTypes.MARIADB)) {
            if (showAdvancedSettings && logBased) {
                boolean mariaDb = targetType.equals(DatabaseTypes.MARIADB);
                // The property names differ between MariaDB and MySQL, taken from
                // ConsoleProperties.
                properties.put(mariaDb ? ConsoleProperties.LOG_MINER_MARIADB_DIRECTORY : ConsoleProperties.LOG_MINER_MYSQL_DIRECTORY,
                        mysqlBinaryLogDirectory.getValue());
                properties.put(mariaDb ? ConsoleProperties.LOG_MINER_MARIADB_INDEX : ConsoleProperties.LOG_MINER_MYSQL_INDEX,
                        mysqlBinaryLogIndex.getValue());
            }
            // This only warns and does not stop the save. A null localInfileWarning means the
            // check was not needed when the panel was built, so no warning is given.
            if (showBulkLoaderSettings && localInfileWarning != null && !isLocalInfileEnabled()) {
                CommonUiUtils.notify(controller.getMessage("Bulk Loader Setup is Incomplete"),
                        controller.getMessage("The local_infile property is still set to false."),
                        opened -> onNotificationClosed(opened));
            }
        } else if (targetType.equals(DatabaseTypes.ORACLE)) {
            // The path is written before it is checked, so an invalid path is still saved and the
            // notice only informs. Because of ||, the process test runs only when the binder is
            // valid.
            properties.put("oracle.bulk.load.sqlldr.cmd", sqlLoaderPath.getValue());
            if (!oracleBinder.isValid() || !testBulkLoader(false)) {
                CommonUiUtils.notify(controller.getMessage("Bulk Loader Setup is Incomplete"),
                        controller.getMessage("The path to the SQL*Loader executable is invalid."),
                        opened -> onNotificationClosed(opened));
            }
        } else if (targetType.equals(DatabaseTypes.SINGLESTORE)) {
            properties.put("single.store.audit.log.dir", singleStoreAuditLogDir.getValue());
        } else if (targetType.equals(DatabaseTypes.DB2AS400)) {
            properties.put("as400.journal.library", journalLibrary.getValue());
            properties.put("as400.journal.name", journalName.getValue());
        } else if (targetType.equals(DatabaseTypes.REDSHIFT)) {
            saveS3Settings();
        } else if (targetType.equals(DatabaseTypes.SNOWFLAKE)) {
            // With no staging type chosen, nothing is written for Snowflake. Otherwise the chosen
            // code and only that option's fields are saved.
            String stagingType = snowflakeStagingType.getValue();
            if (stagingType != null) {
                properties.put("snowflake.staging.type", stagingType);
                if (stagingType.equals("AWS_S3")) {
                    saveS3Settings();
                } else if (stagingType.equals("AZURE")) {
                    saveAzureSettings(securityService);
                } else if (stagingType.equals("SNOWFLAKE_INTERNAL")) {
                    properties.put("snowflake.internal.stage.name", snowflakeStageName.getValue());
                }
            }
        } else if (targetType.equals(DatabaseTypes.SQL_SERVER) || targetType.equals(DatabaseTypes.SQL_SERVER_AZURE)) {
            // When the storage-option group was shown, hidden bcp controls mean Azure storage was
            // chosen or nothing was chosen, and both cases save the Azure fields. The bcp path is
            // saved whenever its controls are visible, including on platforms without the group.
            if (sqlServerDetected && !bcpPath.isVisible()) {
                saveAzureSettings(securityService);
            }
            if (bcpPath.isVisible()) {
                properties.put("mssql.bulk.load.bcp.cmd", bcpPath.getValue());
                if (!bcpBinder.isValid()) {
                    CommonUiUtils.notify(controller.getMessage("Bulk Loader Setup is Incomplete"),
                            controller.getMessage("The path to the bcp executable is invalid."),
                            opened -> onNotificationClosed(opened));
                } else {
                    // The result is not used here, because testBulkLoader shows its own failure
                    // notices.
                    testBulkLoader(false);
                }
            }
        } else if (targetType.equals(DatabaseTypes.ASE)) {
            // ASE always saves the bcp path and checks it the same way as SQL Server, expecting
            // the Sybase flavour.
            properties.put("ase.bulk.load.bcp.cmd", bcpPath.getValue());
            if (!bcpBinder.isValid()) {
                CommonUiUtils.notify(controller.getMessage("Bulk Loader Setup is Incomplete"),
                        controller.getMessage("The path to the bcp executable is invalid."),
                        opened -> onNotificationClosed(opened));
            } else {
                testBulkLoader(false);
            }
        }
    }
    
    protected void saveS3Settings() {
        properties.put("cloud.bulk.load.s3.bucket", s3Bucket.getValue());
        properties.put("cloud.bulk.load.s3.access.key", awsAccessKey.getValue());
        // The parameter metadata from ConsoleProperties decides whether the secret gets the "enc:"
        // form. The access key and bucket are always stored as typed.
        DefaultParameterParser.ParameterMetaData secretKeyMetaData = ConsoleProperties
                .getDefaultParameters().get("cloud.bulk.load.s3.secret.key");
        String secretKey = awsSecretKey.getValue();
        if (secretKeyMetaData.isEncryptedType()) {
            secretKey = "enc:" + getSecurityService().encrypt(secretKey);
        }
        properties.put("cloud.bulk.load.s3.secret.key", secretKey);
        // The region is written only when one is selected, so an empty combo box leaves the key
        // absent.
        if (s3Region.getValue() != null) {
            properties.put("cloud.bulk.load.s3.region", s3Region.getValue());
        }
    }
    
    protected void saveAzureSettings(ISecurityService securityService) {
        // Only the SAS token may be encrypted, depending on its metadata. The account key, name
        // and container are stored as typed.
        properties.put("cloud.bulk.load.azure.account.key", azureAccountKey.getValue());
        properties.put("cloud.bulk.load.azure.account.name", azureAccountName.getValue());
        properties.put("cloud.bulk.load.azure.blob.container", azureBlobContainer.getValue());
        DefaultParameterParser.ParameterMetaData tokenMetaData = ConsoleProperties
                .getDefaultParameters().get("cloud.bulk.load.azure.sas.token");
        String token = azureSasToken.getValue();
        if (tokenMetaData.isEncryptedType()) {
            token = "enc:" + securityService.encrypt(token);
        }
        properties.put("cloud.bulk.load.azure.sas.token", token);
    }
    
    protected ISecurityService getSecurityService() {
        // The running engine's service is used when there is one. Otherwise the factory creates a
        // service on each call, because nothing here keeps the result.
        return controller.getSymmetricEngine() != null
                ? controller.getSymmetricEngine().getSecurityService()
                : SecurityServiceFactory.create();
    }
}
