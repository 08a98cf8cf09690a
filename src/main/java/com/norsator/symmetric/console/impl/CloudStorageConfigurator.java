/*
 * Checks whether the engine's parameter service holds the credentials a cloud storage path needs
 * and, if any is missing, opens a dialog that collects them. The path prefix picks Azure or S3.
 * configure stores the path and controller, and the check methods set providerName, all before the
 * inner dialog is built, because the dialog reads these outer fields directly. In the dialog a
 * Test click validates the inputs, installs the S3 module if it is absent, and runs a connection
 * test; only a passing test enables Apply. Apply then tests the same captured values again and
 * saves them, encrypting the secrets.
 */
package com.norsator.symmetric.console.impl;

import com.github.javaparser.utils.Log;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.FormDialog;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.util.ModuleManager;
import org.norsator.util.AppUtils;

public class CloudStorageConfigurator {
    
    /**
     * Set by configure and used later by the dialog to reach the engine's parameter and security
     * services.
     */
    private ConsoleController controller;
    /**
     * Full storage path including its prefix; the connection tests strip the prefix to get the
     * container or bucket.
     */
    private String storagePath;
    /**
     * Used only in the dialog title, so it must be set before the dialog is constructed.
     */
    private String providerName;
    
    
    /**
     * A path that matches neither prefix does nothing, so no dialog opens.
     */
    public void configure(String path, ConsoleController controller) {
        this.storagePath = path;
        this.controller = controller;
        if (path.startsWith(StoragePrefixes.AZURE_PREFIX)) {
            checkAzureSettings();
        } else if (path.startsWith(StoragePrefixes.S3_PREFIX)) {
            checkS3Settings();
        } 
    }
    
    /**
     * Opens the dialog when either Azure parameter is null; an empty string counts as already set.
     */
    protected void checkAzureSettings() {
        if (controller.getSymmetricEngine().getParameterService().getString("file.sync.azure.account.name") == null ||
            controller.getSymmetricEngine().getParameterService().getString("file.sync.azure.sas.token") == null) {
            providerName = "Azure";
            openSettingsDialog();
        }
    }
    
    /**
     * Any one of the three S3 parameters being null is enough to open the dialog.
     */
    protected void checkS3Settings() {
        if (controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.region") == null ||
                controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.account.key") == null ||
                controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.secret.key") == null) {
            providerName = "S3";
            openSettingsDialog();
        }
    }
    
    protected void openSettingsDialog() {
        TextArea routerExpression = new TextArea();
        routerExpression.setId("fileTriggerExpression");
        routerExpression.setWidth("40em");
        routerExpression.setHeight("124px");

        StorageSettingsDialog dialog = new StorageSettingsDialog(routerExpression, controller, storagePath);
        VerticalLayout fieldLayout = new VerticalLayout();
        fieldLayout.setSpacing(true);
        fieldLayout.setClassName("dialog-content");
        fieldLayout.setWidth("400px");
        
        // The dialog's fields are built in its addComponentsToLayout override, with the title made
        // from providerName.
        dialog.open();
    }
    
    protected boolean testAzureConnection(String path, String accountName, String sasToken) {
        String container = path.replace(StoragePrefixes.AZURE_PREFIX, "");
        Boolean res = false;
        AzureContainerChecker helper = null;
        try {
            helper = new AzureContainerChecker();
        } catch (Exception ex) { 
            // Only a ClassNotFoundException triggers installing the "azure" module; install
            // failures are logged and not rethrown.
            if (ex instanceof ClassNotFoundException) {
                try {
                    ModuleManager.getInstance().install("azure");
                } catch (Exception e) {
                    Log.error("Issue installing module " + e);
                }
            }
        }
        res = helper.isContainerAvailable(container, accountName, sasToken);
        return res;
    }
    
    /**
     * Builds a jar URL under the lib folder of the application home; with home "/opt/sym" and
     * "a.jar" the result is "jar:file:/opt/sym/lib/a.jar!/".
     */
    public static synchronized URL getJarUrl(String jarName) throws Exception {
        File libDir = new File("lib");
        String jarFullPath = AppUtils.getSymHome() + File.separator + libDir + File.separator + jarName;
        return new URL("jar:file:" + jarFullPath + "!/");
    }
    
    // Adds the jar to the system class loader through reflection unless it is already on its path
    protected void addJarToClassLoader(String fileName) throws Exception {
        // The cast to URLClassLoader assumes the system loader is one; if it is not, the
        // ClassCastException is outside the catch list and propagates unwrapped.
        try {
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            Class<?> clazz = cl.getClass();
            URL url = getJarUrl(fileName);
            // Returning early when the same URL is already on the path means installing the same
            // jar twice adds it only once.
            for (URL it : Arrays.asList(((URLClassLoader) cl).getURLs())) {
                if (it.equals(url)) {
                    return;
                }
            }
            // addURL is protected on the URLClassLoader superclass, so it is looked up there and
            // made accessible before the call.
            Method method = clazz.getSuperclass().getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
            method.invoke(cl, url);
        } catch (NoSuchMethodException | IllegalAccessException | MalformedURLException | InvocationTargetException e) {
            // The four reflective and URL exceptions are rethrown wrapped in a plain Exception.
            throw new Exception(e);
        }
    }
    
    protected boolean testS3Connection(String path, String accountKey, String secretKey, String region) {
        String bucket = path.replace(StoragePrefixes.S3_PREFIX, "");
        S3ConnectionTester helper = null;
        helper = new S3ConnectionTester();
        
        Boolean res = false;
        try {
            res = helper.testConnection(bucket, accountKey, secretKey, region, controller);    
        } catch (Exception e) {
            res = false;
        } 
        return res;
    }

    
    
    /**
     * Non-static inner class, so it reads storagePath, controller and providerName from the
     * enclosing configurator.
     */
    class StorageSettingsDialog extends FormDialog {
        private static final long serialVersionUID = 1L;     
        private TextArea accountField;
        private TextArea secretField;
        private TextArea regionField;
        /**
         * These five fields hold the values captured at the last Test click, not the live text,
         * and apply uses them.
         */
        private String azureAccountName;
        private String azureSasToken;
        private String s3AccessKey;
        private String s3SecretKey;
        private String s3Region;
        
        public StorageSettingsDialog(TextArea formField, ConsoleController controller, String path) {
            // Example title: "S3 Storage Parameters".
            super(controller, providerName + " Storage Parameters", null, false, (Object[]) null);
            setWidth("400px");
            cancelButton.setVisible(true);
            // Apply stays disabled until a Test click succeeds.
            applyButton.setEnabled(false);
        }
        
        /**
         * Tests the captured values again before saving; on failure, or for a path with neither
         * prefix, it returns false without calling the parent apply.
         */
        @Override
        protected boolean apply() {
            if (storagePath.startsWith(StoragePrefixes.AZURE_PREFIX)) {
                if (testAzureConnection(storagePath, azureAccountName, azureSasToken)) {
                    saveAzureParameters();
                    return super.apply();
                }
            } else if (storagePath.startsWith(StoragePrefixes.S3_PREFIX)) {
                if (testS3Connection(storagePath, s3AccessKey, s3SecretKey, s3Region)) {
                    saveS3Parameters();
                    return super.apply();
                }
            }
            return false;
        }
        
        /**
         * The account name is saved as plain text; the SAS token is encrypted and saved with an
         * "enc:" prefix.
         */
        private void saveAzureParameters() {
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            parameterService.saveParameter("file.sync.azure.account.name", azureAccountName, "");
            parameterService.saveParameter("file.sync.azure.sas.token", "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(azureSasToken), "");
        }
        
        /**
         * Both keys are encrypted with the "enc:" prefix; the region is saved as plain text.
         */
        private void saveS3Parameters() {
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            parameterService.saveParameter("file.sync.s3.account.key", "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(s3AccessKey), "");
            parameterService.saveParameter("file.sync.s3.secret.key", "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(s3SecretKey), "");
            parameterService.saveParameter("file.sync.s3.region", s3Region, "");
        }
        
        @Override
        public void addComponentsToLayout(VerticalLayout fieldLayout) {
            Boolean azure = storagePath.startsWith(StoragePrefixes.AZURE_PREFIX);
            fieldLayout.setAlignItems(FlexComponent.Alignment.CENTER);
            
            // One notice span is shared with the Test handler, which recolours it and changes its
            // text to report the result.
            Span notice = new Span("Test connection, this may take a moment");
            accountField = new TextArea();
            if (azure) {
                accountField.setLabel("Account Name");
                accountField.setWidth("20em");
                String accName = controller.getSymmetricEngine().getParameterService().getString("file.sync.azure.account.name") != null ? controller.getSymmetricEngine().getParameterService().getString("file.sync.azure.account.name") : "";
                accountField.setValue(accName);
                
                secretField = new TextArea();
                secretField.setLabel("Shared Access Signature (SAS) Token");
                secretField.setWidth("20em");
                String sas = controller.getSymmetricEngine().getParameterService().getString("file.sync.azure.sas.token") != null ? controller.getSymmetricEngine().getParameterService().getString("file.sync.azure.sas.token") : "";
                secretField.setValue(sas);
                
                Button testButton = new Button("Test");
                testButton.setVisible(true);
                testButton.addClickListener((event) -> {
                    onTestAzureClicked(notice,event);
                });
                fieldLayout.add(accountField);
                fieldLayout.add(secretField);
                fieldLayout.add(notice);
                fieldLayout.add(testButton);
                
            } else {
                accountField.setLabel("Access Key");
                accountField.setWidth("20em");
                String accKey = controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.account.key") != null ? controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.account.key") : "";
                accountField.setValue(accKey);
                
                secretField = new TextArea();
                secretField.setLabel("Secret Key");
                secretField.setWidth("20em");
                String sas = controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.secret.key") != null ? controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.secret.key") : "";
                secretField.setValue(sas);
                
                regionField = new TextArea();
                regionField.setLabel("Region");
                regionField.setWidth("20em");
                String region = controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.region") != null ? controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.region") : "";
                regionField.setValue(region);
                
                Button testButton = new Button("Test");
                testButton.setVisible(true);
                testButton.addClickListener((event) -> {
                    onTestS3Clicked(notice,event);
                });
                fieldLayout.add(accountField);
                fieldLayout.add(secretField);
                fieldLayout.add(regionField);
                fieldLayout.add(notice);
                fieldLayout.add(testButton);
            }
        }
        
        /**
         * Rejects empty fields first and disables Apply. Otherwise it makes sure the S3 module is
         * present and runs the connection test.
         */
        private void onTestS3Clicked(Span notice, ClickEvent clickEvent) {
            String accountKey = accountField.getValue();
            String secretKey = secretField.getValue();
            String s3region = regionField.getValue();
            if (accountKey.equals("") || secretKey.equals("") || s3region.equals("")) {
                notice.getElement().getStyle().set("color", "red");
                notice.setText("Please set the Access Key, Secret Key, and Region");
                applyButton.setEnabled(false);
            } else { 
                try {
                    if (!ModuleManager.getInstance().list().contains("s3")) {
                        // Throwing here sends a missing module through the same install path as a
                        // real class-loading failure.
                        throw new ClassNotFoundException("S3 class is missing");
                    }
                } catch (Exception ex) {
                    Throwable rootCause = ExceptionUtils.getRootCause(ex);
                    // getRootCause returns null for an exception with no cause, so the exception
                    // itself is checked instead.
                    if (rootCause == null) rootCause = ex; 
                    if (rootCause instanceof ClassNotFoundException) {
                        try {
                            ModuleManager.getInstance().install("s3");
                            // Each installed file is put on the system class loader so the S3
                            // tester's classes can load without a restart; failures are only
                            // logged, and the test below still runs.
                            List<String> filenames = ModuleManager.getInstance().listFiles("s3");
                            for (String fileName : filenames) {
                                addJarToClassLoader(fileName);
                            }
                        } catch (Exception e) {
                            Log.error("Issue installing module " + e);
                        }
                    }
                }
                // Captured before testing so that apply later saves exactly the values that were
                // tested.
                s3AccessKey = accountKey;
                s3SecretKey = secretKey;
                s3Region = s3region;
                if (testS3Connection(storagePath, accountKey, secretKey, s3region)) {
                    notice.getElement().getStyle().set("color", "green");
                    notice.setText("The connection with the provided values was successful");
                    applyButton.setEnabled(true);
                } else {
                    notice.getElement().getStyle().set("color", "red");
                    notice.setText("Could not establish connection. Verify parameters then try again");
                    applyButton.setEnabled(false);
                }
            }
        }
        
        /**
         * Same flow as the S3 handler, without a module check here; testAzureConnection handles
         * installing the missing Azure module.
         */
        private void onTestAzureClicked(Span notice, ClickEvent clickEvent) {
            String accountName = accountField.getValue();
            String sasToken = secretField.getValue();
            if (accountName.equals("") || sasToken.equals("")) {
                notice.getElement().getStyle().set("color", "red");
                notice.setText("Please set the account name and SAS token");
                applyButton.setEnabled(false);
            } else { 
                azureAccountName = accountName;
                azureSasToken = sasToken;
                if (testAzureConnection(storagePath, accountName, sasToken)) {
                    notice.getElement().getStyle().set("color", "green");
                    notice.setText("The connection with the provided values was successful");
                    applyButton.setEnabled(true);
                } else {
                    notice.getElement().getStyle().set("color", "red");
                    notice.setText("Could not establish connection. Verify parameters then try again");
                    applyButton.setEnabled(false);
                }
            }
        }     
    }
}
