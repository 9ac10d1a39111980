/*
 * Handles one authentication or group-lookup request per run, taken either from command-line
 * arguments or from a tab-separated line on standard input, and only when the context is not a
 * servlet web application. Both paths send logins to ApiService.auth and group lookups to
 * AdService.getUserGroups, then print a single result line starting with GROUPS, CHECK or FAIL.
 * Unhandled errors are logged, printed as FAIL and rethrown as ExitCodeException, which makes the
 * process end with status 1. Test mode shows the generated second-factor code in the prompt and
 * replaces the directory lookup in GETGROUPS with the configured test groups.
 */
package hu.briletix.ldap.ad_auth;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;

@Slf4j
@SpringBootApplication
public class AdAuthApplication implements CommandLineRunner {

    /**
     * Unchecked exception whose getExitCode returns 1; Spring Boot asks an ExitCodeGenerator
     * exception escaping a CommandLineRunner for the exit status, so throwing it from run ends the
     * process with status 1.
     */
    public class ExitCodeException extends RuntimeException implements ExitCodeGenerator {
        @Override
        public int getExitCode() {
            return 1;
        }
    }

    /**
     * Comma-separated group text printed by GETGROUPS in test mode; the placeholder has no
     * default, so startup fails if the property is missing.
     */
    @Value("${app.auth.testGroups}")
    String testGroups;

    /**
     * Defaults to false when app.testmode is unset.
     */
    @Value("${app.testmode:false}")
    Boolean inTestMode;

    @Autowired
    AdService adService;

    @Autowired
    ApiService apiService;

    @Autowired
    Environment env;

    @Autowired
    private ApplicationContext applicationContext;


    public static void main(String[] args) {

        SpringApplication.run(AdAuthApplication.class, args);

    }

    // command line parameterek:
    // userName password -auth
    // userName password -getWinPAGroups
    public void run(String... args) {

        // csak console app lehet!
        if (env.getProperty("spring.main.web-application-type").equals("SERVLET")) {
            // Skips all console handling when running as a servlet app, so the REST API never also
            // waits on stdin; the property must be set, since equals is called on its value.
            return;
        }

        // ha van parameter, akkor parancssori módot használunk
        if (args.length > 1) {
            // parancssor mód
            try {
                // Two or more arguments select CLI mode; zero or one argument falls through to the
                // stdin protocol.
                log.debug("Running in CLI mode");
                if (inTestMode)
                    log.debug("Running in TEST mode");

                String userName = args[0];
                String password = args[1];

                // The outer if and the inner if/else decide the mode: a third argument other than
                // -auth must be -getWinPAGroups or the call fails, while two arguments or -auth
                // authenticate. For example "jdoe secret -getWinPAGroups" prints the group list in
                // List.toString form, such as [Sales, IT].
                if (args.length >= 3 && !args[2].equals("-auth"))
                    if (args[2].equals("-getWinPAGroups"))
                        System.out.println(adService.getUserGroups(userName));
                    else
                        throw new Exception("Invalid or missing parameter(s)");
                else {
                    // A failed login throws InvalidCredentialsException from auth and lands in the
                    // catch below; with the 2FA level the code has already been emailed before
                    // this path rejects it.
                    AuthStatus authStatus = apiService.auth(new AuthReq(userName, password, "CLI mode"));
                    if (authStatus.getNeedToCheck())
                        throw new Exception("Multi factor authentication cannot use in CLI mode");

                    System.out.println(String.format("groups: %s", authStatus.getGroups()));
                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                System.out.println(String.format("FAIL: %s", ex.getMessage()));
                throw new ExitCodeException();
            }
        } else {
            // stdin/stdout mód
            log.debug("Running in STD I/O mode");
            if (inTestMode)
                log.debug("Running in TEST mode");

            try {
                // Reads only one command line, plus one more line for the 2FA code, so each
                // process run serves exactly one request.
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                // On empty input readLine returns null, the split below throws, and the generic
                // catch reports FAIL with exit status 1.
                String line = in.readLine();
                log.debug("Command: " + line.split("\t")[0]);
                String[] data = line.split("\t");
                String username = "";

                // The command is upper-cased before matching, so "auth" and "Auth" behave like
                // AUTH.
                switch (data[0].toUpperCase()) {
                    case "AUTH":
                        // bejelentkezés LDAP alapon
                        // result: GROUPS<tab>group1,group2 ...
                        //         vagy CHECK<tab>CODE
                        if (data.length != 3) {
                            System.out.println("FAIL\tUsage: AUTH<tab>Username<tab>Password");
                            break;
                        }

                        username = data[1];
                        String password = data[2];
                        log.debug(String.format("Authentication with user: %s", username));
                        AuthStatus authStatus = apiService.auth(new AuthReq(username, password, "CLI mode"));
                        // Boolean.TRUE.equals treats a null flag as failure.
                        if (!Boolean.TRUE.equals(authStatus.getAuthOk())) {
                            System.out.println("FAIL:\tauthentication failed.");
                            log.error("Bejelentkezés sikertelen.");
                            throw new ExitCodeException();
                        }

                        if (authStatus.getNeedToCheck()) {
                            // kétfaktoros azonosítás: CHECK kiírása, majd várjuk a kódot a következő sorban
                            System.out.println("CHECK\tCODE" + (inTestMode ? " (" + authStatus.getAuthCode() + ")" : ""));
                            // The whole next line, untrimmed, is taken as the code; check2FA
                            // throws on a late or wrong code, so a mismatch reaches the generic
                            // FAIL handler rather than the branch below.
                            line = in.readLine();
                            authStatus = apiService.check2FA(new Check2FAReq(line), authStatus);
                            if (!Boolean.TRUE.equals(authStatus.getCheckOk())) {
                                System.out.println("FAIL\t2FA security code fail");
                                break;
                            }
                        }
                        System.out.println("GROUPS\t" + authStatus.getGroups());
                        break;

                    case "GETGROUPS":
                        // GETGROUPS{tab}Username
                        //          ==> GROUPS{tab}group1,group2,...
                        //          vagy FAIL{tab}Error message
                        if (data.length < 2) {
                            System.out.println("FAIL\tUsage: GETGROUPS<tab>Username");
                            break;
                        }

                        username = data[1];
                        // In normal mode the list is joined with commas, e.g. Sales,IT; GETGROUPS
                        // needs no password.
                        System.out.println("GROUPS\t" + (!inTestMode ? String.join(",", adService.getUserGroups(username)) : testGroups));
                        break;

                    // EXIT prints nothing and ends normally.
                    case "EXIT":
                        break;

                    default:
                        System.out.println("FAIL\tBad command. Available commands: AUTH, GETGROUPS");
                }
            } catch (TimeoutException ex) {
                // Raised by check2FA when the code is older than the configured wait.
                log.error("Időtúllépés", ex);
                System.out.println("FAIL\tIdőtúllépés");
                throw new ExitCodeException();
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                System.out.println(String.format("FAIL\t%s", ex.getMessage()));
                throw new ExitCodeException();
            }

        }
    }

}
