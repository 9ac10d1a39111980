/*
 * Test harness that starts the application in this JVM with the directory URL aimed at a shared
 * in-memory server, swaps the standard streams to capture a run, and turns a startup failure
 * carrying an exit code into a Result; the stdin and mailedCode helpers let a test answer a mailed
 * second-factor code while the program waits.
 */
package hu.briletix.ldap.ad_auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.LDAPException;

import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import stubs.ActiveDirectoryStub;

/**
 * Starts the program as a user does: settings as -D system properties, then the arguments and
 * standard input. The directory is the Active Directory stand-in of stubs/.
 */
class Program {

    /**
     * A record, so assertEquals compares output text and exit code field by field.
     */
    record Result(String out, int exitCode) {
    }

    static final InMemoryDirectoryServer AD;

    static {
        try {
            // Port 0 picks a free port; the static initializer starts the server once per JVM for
            // every test class that uses Program.
            AD = ActiveDirectoryStub.start(0, "stubs/ad.ldif");
        } catch (LDAPException ex) {
            // If startup fails here, later uses of Program throw NoClassDefFoundError.
            throw new ExceptionInInitializerError(ex);
        }
    }

    static ConfigurableApplicationContext start(Map<String, String> settings, String... args) {
        Map<String, String> all = new HashMap<>(settings);
        all.put("app.auth.ldap.url", "ldap://localhost:" + AD.getListenPort());
        all.forEach(System::setProperty);
        try {
            return SpringApplication.run(AdAuthApplication.class, args);
        } finally {
            // Clearing in finally stops settings leaking into the next test; the beans have
            // already taken their values during startup.
            all.keySet().forEach(System::clearProperty);
        }
    }

    /** Runs the program to its end and keeps what it printed on standard output and its exit code. */
    static Result run(Map<String, String> settings, InputStream stdin, String... args) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(stdin);
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        int exitCode = 0;
        try {
            // CommandLineRunner and ApplicationRunner beans finish before SpringApplication.run
            // returns, so closing at once ends the run.
            start(settings, args).close();
        } catch (IllegalStateException ex) {
            // The cast expects the cause to implement ExitCodeGenerator; otherwise a
            // ClassCastException ends the test.
            exitCode = ((ExitCodeGenerator) ex.getCause()).getExitCode();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return new Result(printed.toString(StandardCharsets.UTF_8), exitCode);
    }

    static Result run(Map<String, String> settings, String stdin, String... args) {
        return run(settings, new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)), args);
    }

    /** Standard input whose second line is made only when the program reads it. */
    static InputStream stdin(String firstLine, Callable<String> nextLine) {
        // The second line is produced by nextLine only on the first read past the first line, e.g.
        // after the program printed CHECK and waits for the code.
        return new SequenceInputStream(new ByteArrayInputStream(firstLine.getBytes(StandardCharsets.UTF_8)), new InputStream() {
            InputStream rest;

            @Override
            public int read() throws IOException {
                try {
                    if (rest == null)
                        rest = new ByteArrayInputStream((nextLine.call() + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (Exception ex) {
                    // read may only throw IOException, so a checked failure of nextLine is wrapped
                    // in one.
                    throw new IOException(ex);
                }
                return rest.read();
            }
        });
    }

    /** The code in the one mail that reached GreenMail, after checking its address and subject. */
    static String mailedCode(GreenMailExtension greenMail, String to, String appName) throws Exception {
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals(to, mail.getAllRecipients()[0].toString());
        assertTrue(mail.getSubject().contains(appName));
        // The code is six word characters closing a span in the HTML body, e.g. >abc123</span>
        // yields abc123.
        Matcher code = Pattern.compile(">(\\w{6})</span>").matcher((String) mail.getContent());
        assertTrue(code.find());
        return code.group(1);
    }
}
