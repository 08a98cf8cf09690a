/*
 * Boots the Spring web app with an engines directory that the static initialiser writes. That
 * directory holds one H2 engine, corp-000, with one-time-password login on and failed logins
 * limited to 2. The test waits for the holder to start the engine, adds console user frank and
 * logs in through Karibu-mocked screens. It decodes the QR image from the OTP dialog with ZXing to
 * get the enrolment secret and computes valid codes from it. @DirtiesContext drops the app
 * afterwards, and the system property is cleared after all tests.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.MockConsole;
import static com.github.mvysny.kaributesting.v10.LocatorJ._assertNone;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;
import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.norsator.symmetric.console.SymmetricConsole;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;


import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * With console.password.otp a first login enrols the user through a QR code and a code from an
 * authenticator app; once enrolled, wrong codes count as failed logins.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "otp.test=true")
@DirtiesContext
class OtpLoginDialogTest {

    static {
        // Runs when the class loads, before Spring builds the context, so the engines directory
        // property is already set when the holder looks for engines.
        try {
            Path home = Files.createTempDirectory("otp-test");
            Path engines = Files.createDirectories(home.resolve("engines"));
            // The database file lives in the temporary home directory, and
            // console.password.failed.attempts=2 is the limit the last part of the test reaches.
            Files.writeString(engines.resolve("corp-000.properties"), String.join("\n", "engine.name=corp-000",
                    "group.id=corp", "external.id=000", "sync.url=http://localhost:1/sync/corp-000",
                    "db.driver=org.h2.Driver", "db.user=sa", "db.password=", "db.url=jdbc:h2:file:" + home.resolve("corp"),
                    "console.password.otp=true", "console.password.failed.attempts=2", ""));
            System.setProperty(PropertiesUtil.ENGINES_DIR_PROPERTY, engines.toString());
        } catch (Exception e) {
            // Aborts class initialisation, so no test runs without the engine file.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Autowired
    WebApplicationContext context;

    SymmetricEngineHolder holder;

    @AfterEach
    void tearDown() {
        MockVaadin.tearDown();
    }

    @AfterAll
    static void clearEnginesDir() {
        System.clearProperty(PropertiesUtil.ENGINES_DIR_PROPERTY);
    }

    /**
     * Notifications opened over the modal dialog are attached to it, not to the UI.
     */
    private static List<String> notifications() {
        // A roundtrip first, so notifications opened by the last click are attached before the
        // search.
        MockVaadin.clientRoundtrip();
        return _find(Notification.class).stream().map(com.github.mvysny.kaributools.NotificationsKt::getText)
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private void login() {
        // Binds a mock UI to this context and holder; navigating to the root then shows the login
        // dialog.
        MockConsole.setUp(context, holder);
        UI.getCurrent().navigate("");
        _setValue(_get(Select.class, s -> s.withLabel("Node")), "corp-000");
        _setValue(_get(TextField.class, s -> s.withLabel("User Id")), "frank");
        _setValue(_get(PasswordField.class, s -> s.withLabel("Password")), "Secret-pass1");
        _click(_get(_get(LoginDialog.class), Button.class, s -> s.withText("Login")));
    }

    private static void enterCode(String code) {
        _setValue(_get(TextField.class, s -> s.withLabel("6-digit Passcode")), code);
        _click(_get(_get(OtpLoginDialog.class), Button.class, s -> s.withText("Login")));
    }

    /**
     * The code an authenticator app shows for the secret, away from the end of a 30 s step.
     */
    private static String totp(String secret) throws Exception {
        // Waits while the second falls in the last two of its 30 s step, so the code stays valid
        // while it is entered. For example, at epoch second 58 (58 % 30 = 28) it sleeps until
        // second 60.
        while (Instant.now().getEpochSecond() % 30 > 27) {
            Thread.sleep(500);
        }
        // The Base32 secret from the QR code is the HMAC-SHA1 key. String.valueOf drops leading
        // zeros, so a current code of 0 comes back as "0".
        byte[] key = new Base32().decode(secret);
        return String.valueOf(new TimeBasedOneTimePasswordGenerator()
                .generateOneTimePassword(new SecretKeySpec(key, "HmacSHA1"), Instant.now()));
    }

    @Test
    void firstLoginEnrolsWithTheQrCodeThenCodesAreChecked() throws Exception {
        holder = ServletUtils.getSymmetricEngineHolder(context.getServletContext());
        long end = System.currentTimeMillis() + 60000;
        // Waits up to 60 s for at least one engine, with none still starting.
        while ((holder.getEngineCount() < 1 || holder.areEnginesStarting()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        ISymmetricEngine engine = holder.getEngines().get("corp-000");
        IConsoleUserService users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        new SymmetricConsole(engine).addUser("frank", "Frank", "Otp", "ADMIN", null, "Secret-pass1");

        login();
        _assertNone(LicenseKeyEditPanel.class);
        // The login has not reached the licence screen yet: the OTP dialog shows a QR image, which
        // is downloaded as PNG bytes.
        byte[] png = DownloadKt.download(_get(_get(OtpLoginDialog.class), Image.class));
        String uri = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)))))).getText();
        // Takes the value of the secret query parameter from the otpauth URI that the QR code
        // holds.
        String secret = URI.create(uri).getQuery().replaceAll(".*secret=([^&]*).*", "$1");

        // A wrong code while enrolling is refused but not counted.
        enterCode("0".equals(totp(secret)) ? "111111" : "000000");
        assertEquals(List.of("Code incorrect"), notifications());
        // No OTP key is stored until a correct code is entered.
        assertNull(users.findConsoleUser("frank").getOtpKey());

        enterCode(totp(secret));
        _assertNone(OtpLoginDialog.class);
        _get(LicenseKeyEditPanel.class);
        // A correct code stores the decoded secret as the user's OTP key.
        assertEquals(secret, users.findConsoleUser("frank").getOtpKey());
        MockVaadin.tearDown();

        // Enrolled: no QR code any more, and wrong codes lock the user out.
        login();
        _assertNone(Image.class);
        enterCode("12345x");
        // A code that is not six digits is rejected by format before any check against the key.
        assertEquals(List.of("Enter 6-digit numeric code."), notifications());
        String wrong = "0".equals(totp(secret)) ? "111111" : "000000";
        enterCode(wrong);
        // A code too long for an int is a wrong code too.
        enterCode("12345678901");
        // With the limit of 2, the wrong code and the too-long one together disable the user.
        assertFalse(users.findConsoleUser("frank").isEnabled());
        // Even a correct code now fails with the disabled message, and the licence screen stays
        // closed.
        enterCode(totp(secret));
        assertTrue(notifications().contains("User 'frank' has been disabled.  Please contact an admin to reset your password."),
                notifications().toString());
        _assertNone(LicenseKeyEditPanel.class);
    }

}
