/*
 * Each test starts the web application on a free port with mail sent to GreenMail, posts JSON to
 * /api/ paths and compares the decoded Response's status, payload and errors; the client's cookie
 * manager carries the session from auth to check2FA.
 */
package hu.briletix.ldap.ad_auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Arrays;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.context.ConfigurableApplicationContext;

/** The REST service over HTTP on a random port, one cookie jar keeping the session. */
class RestTest {

    /**
     * start reads the SMTP port at call time, so the application mails to the port GreenMail is
     * listening on.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    /**
     * JUnit builds a new instance per test, so each test starts with an empty cookie jar.
     */
    final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    String url;

    ConfigurableApplicationContext start(String securityLevel, String testMode) {
        ConfigurableApplicationContext context = Program.start(Map.of("spring.main.web-application-type", "SERVLET",
                "server.port", "0", "app.auth.security.level", securityLevel, "app.testmode", testMode,
                "spring.mail.port", String.valueOf(greenMail.getSmtp().getPort())));
        // Spring Boot publishes the port it actually bound as local.server.port when server.port
        // is 0.
        url = "http://localhost:" + context.getEnvironment().getProperty("local.server.port") + "/api/";
        return context;
    }

    Response post(String path, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + path))
                .header("Content-Type", "application/json").POST(BodyPublishers.ofString(json)).build();
        // The body is decoded whatever the HTTP status, so error answers compare the same way.
        return new ObjectMapper().readValue(http.send(request, BodyHandlers.ofString()).body(), Response.class);
    }

    void assertAnswer(String path, String json, String status, Object object, String... errors) throws Exception {
        Response response = post(path, json);
        // One list of all three parts reports every mismatch in a single failure.
        assertEquals(Arrays.asList(status, object, Arrays.asList(errors)),
                Arrays.asList(response.getStatus(), response.getObject(), response.getErrors()));
    }

    @Test
    void answersTheGroups() throws Exception {
        try (ConfigurableApplicationContext context = start("userpass", "false")) {
            // At the userpass level the groups come right after the password check.
            assertAnswer("auth", "{\"username\":\"alice\",\"password\":\"AlicePass1\",\"appName\":\"Demo\"}", "OK", "GROUPS\tAdmins,Users");
            assertAnswer("auth", "{\"username\":\"alice\",\"password\":\"wrong\",\"appName\":\"Demo\"}", "ERROR", null,
                    "Sikertelen bejelentkezés (hibás név/jelszó)");
        }
    }

    @Test
    void checksTheMailedCodeInTheSession() throws Exception {
        try (ConfigurableApplicationContext context = start("2FA", "false")) {
            // Order matters: a check before any auth fails, a wrong code after auth fails, then
            // the mailed code succeeds in the same session.
            assertAnswer("check2FA", "{\"code\":\"abc123\"}", "ERROR", null, "2FA biztonsági kód hiba (hiányzó bejelentkezés)");
            assertAnswer("auth", "{\"username\":\"alice\",\"password\":\"AlicePass1\",\"appName\":\"Demo\"}", "OK", "CHECK");
            assertAnswer("check2FA", "{\"code\":\"abc123\"}", "ERROR", null, "(alice) 2FA biztonsági kód nem megfelelő");
            // Coming after the wrong try, this shows a failed check leaves the pending code
            // usable.
            String code = Program.mailedCode(greenMail, "alice@corp.local", "Demo");
            assertAnswer("check2FA", "{\"code\":\"" + code + "\"}", "OK", "GROUPS\tAdmins,Users");
        }
    }

    @Test
    void showsTheCodeInTestMode() throws Exception {
        try (ConfigurableApplicationContext context = start("2FA", "true")) {
            Response response = post("auth", "{\"username\":\"user\",\"password\":\"x\",\"appName\":\"Demo\"}");
            // In test mode the auth answer also shows the code after a tab and a space, and it
            // must match the mailed one.
            assertEquals("CHECK\t CODE (" + Program.mailedCode(greenMail, "test@corp.local", "Demo") + ")", response.getObject());
        }
    }
}
