package com.cydetia.webutil.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.cydetia.common.ApplicationValues;
import com.cydetia.ibfs.IBFSService;
import com.cydetia.ibfs.error.IBFSErrors;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.license.WFLicenseManager;
import com.cydetia.webapp.util.WFLicenseRunnableTask;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Mail through the SMTP server that IBI_EMAIL_SERVER names (GreenMail on this machine).
 */
class WebutilMailTest {

    private static void settings(String host, String port) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("IBI_EMAIL_SERVER", host);
        map.put("IBI_EMAIL_SERVER_PORT", port);
        ApplicationValues.putMap(map);
    }

    @Test
    void dailyLicenceTaskMailsTheExpiredNotice() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            settings("127.0.0.1", String.valueOf(port));
            // the licence server refuses: no valid licence, so the task sends the expiry notice
            new WFLicenseRunnableTask(IBFSService.getIBFSService(), WFLicenseManager.getInstance()).run();
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("A WebFOCUS license has expired", mail.getSubject());
            assertEquals("license-notify@vendor.example", mail.getAllRecipients()[0].toString());
            InternetAddress from = (InternetAddress) mail.getFrom()[0];
            assertEquals("notifier@sender.example", from.getAddress());
            assertEquals("Example Vendor", from.getPersonal());
            assertTrue(mail.getContentType().startsWith("text/html"), mail.getContentType());
            String body = GreenMailUtil.getBody(mail);
            assertTrue(body.contains("has expired") && body.contains("sent to license-notify@vendor.example"), body);
            assertTrue(!body.contains("!IBI.AMP."), body);
        } finally {
            smtp.stop();
            settings(null, null);
        }
    }

    @Test
    void senderRefusesWithoutServerOrFields() {
        SimpleMailSender sender = new SimpleMailSender();
        sender.setFrom("a@b.example");
        sender.setTo(new String[] { "c@d.example" });
        sender.setSubject("s");
        sender.setBody("b");
        settings("", "");
        try {
            IBFSException e = assertThrows(IBFSException.class, sender::send);
            assertEquals(IBFSErrors.ERROR_MAIL_SERVER_NOT_CONFIGURED, e.getErrorCode());
            SimpleMailSender noBody = new SimpleMailSender();
            noBody.setHost("127.0.0.1");
            noBody.setPort("25");
            noBody.setFrom("a@b.example");
            noBody.setTo(new String[] { "c@d.example" });
            noBody.setSubject("s");
            e = assertThrows(IBFSException.class, noBody::send);
            assertEquals(IBFSErrors.ERROR_SEND_MAIL_MISSING_MINIMAL_REQUIRED_FIELDS, e.getErrorCode());
        } finally {
            settings(null, null);
        }
    }
}
