/*
 * Builds and sends one HTML mail per call through Spring's JavaMailSender, from the configured
 * sender address to the single recipient, with subject and body taken from a TransmitterReq.
 */
package hu.briletix.ldap.ad_auth;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class EMailTransmitterService {

    @Autowired
    JavaMailSender mailSender;

    @Value("${app.mail.from}")
    String from;

    public void sendMail(TransmitterReq request) throws MessagingException {
        MimeMessage message = mailSender.createMimeMessage();
        // Without a multipart flag the helper makes a single-part message, and UTF-8 keeps
        // accented subject and body text intact.
        MimeMessageHelper helper = new MimeMessageHelper(message, "UTF-8");
        helper.setFrom(from);
        helper.setTo(request.getSmtpTo());
        helper.setSubject(request.getSmtpSubject());
        helper.setText(request.getSmtpBody(), true);
        // A failed send surfaces as Spring's unchecked MailException, not as the declared
        // MessagingException, which the helper's setters throw.
        mailSender.send(message);
        log.debug("Mail sent to: {}", request.getSmtpTo());
    }
}
