/*
 * Shows a time-based one-time-passcode prompt for a console user and completes the login when the
 * typed code matches. A user with no stored key gets a freshly generated Base32 secret, shown as a
 * QR code of an otpauth URI, and that secret is copied onto the user only after a first correct
 * code. verifyCode checks the code against the current passcode, counts failures toward disabling
 * enrolled users, and saves the user afterwards. On success the dialog's own onLogin forwards to
 * the wrapped listener and records a login event; the static helpers build the secret, passcode,
 * URI and QR image.
 */
package com.norsator.symmetric.console.impl;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;
import com.eatthepath.otp.UncheckedNoSuchAlgorithmException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.HttpStatusCode;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;
import com.vaadin.flow.server.streams.InputStreamDownloadCallback;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.time.Instant;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtpLoginDialog extends BaseDialog implements LoginListener {

    private static final long serialVersionUID = 1L;

    final Logger log = LoggerFactory.getLogger(getClass());

    private TextField codeField;

    /**
     * Holds either the user's stored secret or a new one made for enrollment; it reaches the user
     * object only after a correct code in verifyCode.
     */
    private String otpKey;

    /**
     * Receives the user after a correct code; the same listener is handed to the new LoginDialog
     * opened by the back link.
     */
    private LoginListener loginListener;

    public OtpLoginDialog(LoginListener loginListener, ConsoleUser user, ConsoleController controller) {
        super(controller, "Multifactor Login");
        this.loginListener = loginListener;
        this.setWidth("400px");
        this.setResizable(false);
        controller.setPageTitle("Multifactor Login");
        // The page title set above is cleared whenever the dialog closes, by any path.
        this.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable)openedEvent -> {
            if (!openedEvent.isOpened()) {
                controller.setPageTitle(null);
            }
        });

        VerticalLayout layout = new VerticalLayout();
        layout.setClassName("dialog-content");
        layout.addAndExpand(new Span());

        // No stored key means the user has not enrolled yet, so a new secret is generated and
        // shown as a QR code to scan.
        if (user.getOtpKey() == null) {

            String userId = user.getFirstName() + " " + user.getLastName();
            String companyName = "SymmetricDS";

            otpKey = generateSecret();

            // By argument order the fixed company name becomes the account and the "User: " text
            // becomes the issuer, so the label is the issuer, a colon, then the account.
            String barCodeUrl = buildOtpAuthUri(otpKey, companyName, "User: " + userId);

            try {
                // Captured once at construction, so every fetch of this dialog's image uses the
                // same file name.
                long timestamp = System.currentTimeMillis();
                // The PNG is rendered only when the browser requests the image resource; a
                // WriterException answers with HTTP 500 instead of an exception.
                DownloadHandler downloadHandler = DownloadHandler.fromInputStream((InputStreamDownloadCallback & Serializable) event -> {
                    try {
                        // Both sides are 275 pixels, so the height and width order does not matter
                        // for this call.
                        BufferedImage image = createQrCodeImage(barCodeUrl, 275, 275);
                        ByteArrayOutputStream imagebuffer = new ByteArrayOutputStream();
                        ImageIO.write(image, "png", imagebuffer);
                        byte[] imageBytes = imagebuffer.toByteArray();
                        return new DownloadResponse(
                            new ByteArrayInputStream(imageBytes),
                            "QRCode"+timestamp+".png",
                            null, imageBytes.length);
                        } catch (WriterException e) {
                            return DownloadResponse.error(HttpStatusCode.INTERNAL_SERVER_ERROR);
                        }
                });
                Image qr = new Image(downloadHandler, "Scan this QR code");
                layout.add(qr);
                layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, qr);
                super.close();
            } catch (Exception e) {
                log.error("Unable to generate QR code",e);
            }
        } else {
            // An enrolled user's stored secret is what the typed code is checked against.
            otpKey = user.getOtpKey();
        }

        codeField = new TextField(controller.getMessage("6-digit Passcode"));
        codeField.setWidthFull();
        layout.add(codeField);

        // now create the buttons
        Button loginButton = ButtonFactory.createPrimaryButton(controller.getMessage("Login"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable)event -> {
                    // The raw field text is passed on; all checks happen in verifyCode.
                    verifyCode(codeField.getValue(), user);
                });

        Button normalLoginButton = ButtonFactory.createLinkButton("Back to Login Prompt", null,
                (ComponentEventListener<ClickEvent<Button>> & Serializable)event -> {
                    // Closing here drops any secret generated for enrollment, so reopening this
                    // dialog later makes a new one.
                    this.close();
                    new LoginDialog(loginListener, controller).open();
                });

        this.getFooter().add(normalLoginButton, loginButton);

        this.addAndExpand(layout);

        focusCodeField();
    }

    public void focusCodeField() {
        codeField.focus();
    }

    protected void verifyCode(String otpCode, ConsoleUser user) {
            IConsoleUserService userService = controller.getConsoleUserService();
            // The disabled check comes first, so even a correct code cannot log in a disabled
            // user.
            if (!user.isEnabled()) {
                CommonUiUtils.notify(String.format(
                        "User '%s' has been disabled.  Please contact an admin to reset your password.", user.getUserId()));
                // The disabled event is recorded only when this node has an identity.
                Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
                if (identity != null) {
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(), "Console User Disabled",
                            identity.getNodeId(), identity.getNodeId(), null, null));
                }
            } else if (StringUtils.isNumeric(otpCode) && otpCode != null && !otpCode.equalsIgnoreCase("")) {
                // BigInteger parses digit strings too long for an int without overflow and ignores
                // leading zeros, so "012345" matches a generated passcode of 12345. Only the
                // current time step is checked.
                if(new BigInteger(otpCode).equals(BigInteger.valueOf(generateTotp(otpKey)))) {
                    this.close();
                    // On first enrollment this is where the new secret is attached to the user;
                    // the save at the end of the method stores it.
                    user.setOtpKey(otpKey);
                    user.setFailedLoginAttempts(0);
                    onLogin(user, true);
                } else {
                    // Only enrolled users count failures; while enrolling, the user's stored key
                    // is still null, so wrong codes cost nothing.
                    if (user.getOtpKey() != null) {
                        // A limit of 0, the default, turns off counting. With a limit of 3 and 2
                        // earlier failures, a third wrong code makes the count 3, and since 3 >= 3
                        // the user is disabled.
                        int maxFailedLoginAttempts = controller.getSymmetricEngine().getParameterService()
                                .getInt("console.password.failed.attempts", 0);
                        if (maxFailedLoginAttempts > 0) {
                            int failedLoginAttempts = user.getFailedLoginAttempts() + 1;
                            user.setFailedLoginAttempts(failedLoginAttempts);
                            if (failedLoginAttempts >= maxFailedLoginAttempts) {
                                user.setEnabled(false);
                            }
                        }
                    }
                    CommonUiUtils.notify(String.format("Code incorrect"));
                }
            } else {
                // Non-numeric input is rejected without counting as a failed attempt.
                CommonUiUtils.notify(String.format("Enter 6-digit numeric code."));
            }
            // The save runs after each of the three branches, including those that leave the user
            // unchanged.
            userService.save(user);
        }

    /**
     * 20 random bytes are 160 bits, which Base32 encodes as exactly 32 characters with no padding.
     */
    public static String generateSecret() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        Base32 base32 = new Base32();
        return base32.encodeToString(bytes);
    }

    /**
     * Decodes the Base32 secret back to raw bytes and returns the generator's passcode for the
     * current instant; generator or key errors are rethrown unchecked.
     */
    public static int generateTotp(String secretKey) {
        Base32 base32 = new Base32();
        byte[] bytes = base32.decode(secretKey);
        TimeBasedOneTimePasswordGenerator totp = null;
        try {
            totp = new TimeBasedOneTimePasswordGenerator();
        } catch (UncheckedNoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        Instant now = Instant.now();
        try {
            final SecretKey key = new SecretKeySpec(bytes, 0, bytes.length, "AES");
            return totp.generateOneTimePassword(key, now);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * URLEncoder turns spaces into '+', which is replaced by %20 and leaves a colon as %3A; for
     * issuer "Ops Team" and account "bob" the label is "Ops%20Team%3Abob".
     */
    public static String buildOtpAuthUri(String secretKey, String account, String issuer) {
        try {
            return ("otpauth://totp/"
                + URLEncoder.encode(issuer + ":" + account, "UTF-8").replace("+", "%20")
                + "?secret=" + URLEncoder.encode(secretKey, "UTF-8").replace("+",  "%20")
                + "&issuer=" + URLEncoder.encode(issuer, "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this wrap is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The parameters are height then width but are passed to encode as width then height.
     */
    public static BufferedImage createQrCodeImage(String barCodeData, int height, int width) throws WriterException, IOException {
        BitMatrix matrix = new MultiFormatWriter().encode(barCodeData, BarcodeFormat.QR_CODE, width, height);
        return MatrixToImageWriter.toBufferedImage(matrix);
    }

    @Override
    public void onLogin(ConsoleUser user, boolean enableLogout) {
        // The wrapped listener is told first, before the login event is recorded.
        loginListener.onLogin(user, enableLogout);
        Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
        String ip = VaadinSession.getCurrent().getBrowser().getAddress();
        // Without a node identity both the login event and the user service login call are
        // skipped, but the login line is still logged with the IP.
        if (identity != null) {
            controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(), "Console User Login",
                    identity.getNodeId(), identity.getNodeId(), null, ip));
            controller.getConsoleUserService().login(user);
        }
        log.info("Login for " + user.getUserId() + " from " + ip);
    }
}
