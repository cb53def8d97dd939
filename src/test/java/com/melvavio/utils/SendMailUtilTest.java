/*
 * Tests SendMailUtil's static senders against an in-process GreenMail SMTP server on loopback,
 * then reads what landed in each user's inbox straight from GreenMail's store. The class setup
 * first points the mail system properties at that server. Each test then calls a sender and picks
 * the result apart with inbox, part and html, treating every message as a multipart whose part 0
 * is the HTML body and part 1 the attachment. The two rules give each test fresh mailboxes and
 * files, so inbox counts start at zero.
 */
package com.melvavio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.ServerSetup;

/** Runs every job against GreenMail on loopback, standing in for the company's SMTP server. */
public class SendMailUtilTest {

    /**
     * Tests pass bare user names, and the assertions expect SendMailUtil to append this same
     * suffix to them.
     */
    private static final String DOMAIN = "@corp.example";

    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup(3025, "127.0.0.1", "smtp"))
            .withConfiguration(GreenMailConfiguration.aConfig()
                    .withUser("messager" + DOMAIN, "messager" + DOMAIN, "CHANGE_ME")
                    .withUser("devuser1" + DOMAIN, "devuser1" + DOMAIN, "any")
                    .withUser("devuser2" + DOMAIN, "devuser2" + DOMAIN, "any")
                    .withUser("devuser3" + DOMAIN, "devuser3" + DOMAIN, "any")
                    .withUser("alarm" + DOMAIN, "alarm" + DOMAIN, "alarmpw"));

    /**
     * Holds the body and attachment files written by writeFile; they are deleted after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs once before any test. System properties are JVM-wide, so any test that changes one must
     * restore it.
     */
    @BeforeClass
    public static void pointAtGreenMail() {
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", "3025");
        System.setProperty("mail.smtp.starttls.required", "false"); // GreenMail offers no STARTTLS
    }

    @Test
    public void mainSendsTestMailToThreeDevelopers() throws Exception {
        // With no arguments, main sends one message. Each developer gets a copy, and the recipient
        // count of 3 shows it is a single message addressed to all three, not three separate
        // sends.
        SendMailUtil.main(new String[0]);
        for (String user : Arrays.asList("devuser1", "devuser2", "devuser3")) {
            List<MimeMessage> mails = inbox(user);
            assertEquals(1, mails.size());
            assertEquals("测试", mails.get(0).getSubject());
            assertEquals("messager" + DOMAIN, mails.get(0).getFrom()[0].toString());
            assertEquals(3, mails.get(0).getAllRecipients().length);
            assertEquals("<html><body><p>测试</p></body></html>", html(mails.get(0)));
        }
    }

    @Test
    public void sendMailDeliversToListAndRefusesEmptyList() throws Exception {
        // Recipients are a comma-separated list of bare names.
        assertTrue(SendMailUtil.sendMail("devuser1,devuser2", "report", "<p>r</p>"));
        assertEquals("<p>r</p>", html(inbox("devuser1").get(0)));
        assertEquals("report", inbox("devuser2").get(0).getSubject());

        // Empty and null lists return false and deliver nothing; the total of 2 received counts
        // only the first call's two copies.
        assertFalse(SendMailUtil.sendMail("", "s", "c"));
        assertFalse(SendMailUtil.sendMail(null, "s", "c"));
        assertEquals(2, greenMail.getReceivedMessages().length);
    }

    @Test
    public void sendMailOnFailureNotifiesSenderAndRetriesEachAddress() throws Exception {
        // "bad name" contains a space, so it is not a valid address. The call still returns true
        // because the test expects a failure notice to devuser1, whose body is the raw recipient
        // list, and then a retry of each address on its own.
        assertTrue(SendMailUtil.sendMail("devuser3,bad name", "s", "<p>c</p>"));
        MimeMessage notice = inbox("devuser1").get(0);
        assertEquals("发送邮件[s]时失败", notice.getSubject());
        assertEquals("devuser3,bad name", html(notice));
        List<MimeMessage> retried = inbox("devuser3");
        assertEquals(1, retried.size());
        assertEquals("s", retried.get(0).getSubject());
        assertEquals("devuser3" + DOMAIN, retried.get(0).getAllRecipients()[0].toString());
    }

    @Test
    public void sendMessageMailWithAttachmentReadsBodyFile() throws Exception {
        File body = writeFile("body.html", "line one\nline two\n");
        File attachment = writeFile("report.csv", "a,b\n");
        assertTrue(SendMailUtil.sendMessageMailWithAttachment("devuser2", "file", body.getPath(),
                attachment.getPath()));
        MimeMessage mail = inbox("devuser2").get(0);
        // A br tag is appended before every newline of the body file, so "line one\n" becomes
        // "line one<br/>\n".
        assertEquals("line one<br/>\nline two<br/>\n", html(mail));
        assertEquals("report.csv", part(mail, 1).getFileName());

        String missing = new File(folder.getRoot(), "missing.html").getPath();
        // A body file that does not exist returns false, and the inbox stays at the one earlier
        // message.
        assertFalse(SendMailUtil.sendMessageMailWithAttachment("devuser2", "none", missing, null));
        assertEquals(1, inbox("devuser2").size());
    }

    @Test
    public void sendMessageMailWithTableDropsBreaksAndSendsPlainWithoutPath() throws Exception {
        // A body containing a table gets no added breaks, and even the br already inside the cell
        // is stripped. A null attachment path yields a multipart with just the body part.
        File body = writeFile("table.html", "<table>\n<tr><td>1<br/></td></tr>\n</table>\n");
        assertTrue(SendMailUtil.sendMessageMailWithAttachment("devuser2", "table", body.getPath(), null));
        MimeMessage mail = inbox("devuser2").get(0);
        assertEquals("<table>\n<tr><td>1</td></tr>\n</table>\n", html(mail));
        assertEquals(1, ((Multipart) mail.getContent()).getCount());
    }

    @Test
    public void sendMailWithAttachmentAttachesFile() throws Exception {
        File attachment = writeFile("data.txt", "payload");
        assertTrue(SendMailUtil.sendMailWithAttachment("devuser3", "att", "<p>see file</p>", attachment));
        MimeMessage mail = inbox("devuser3").get(0);
        assertEquals("<p>see file</p>", html(mail));
        assertEquals("data.txt", part(mail, 1).getFileName());
        assertEquals("payload", part(mail, 1).getContent());

        // The invalid address triggers the per-address retry, and devuser2's retried copy still
        // carries the attachment.
        assertTrue(SendMailUtil.sendMailWithAttachment("devuser2,bad name", "att", "<p>again</p>", attachment));
        assertEquals("data.txt", part(inbox("devuser2").get(0), 1).getFileName());
    }

    @Test
    public void sendHtmlMailLogsInWithEachCallersOwnPassword() throws Exception {
        // The arguments are sender name, recipient, password, subject and content. The From
        // address is the sender name plus DOMAIN, so the login is made as that user.
        assertTrue(SendMailUtil.sendHtmlMail("alarm", "devuser1", "alarmpw", "alarm", "<p>a</p>"));
        MimeMessage mail = inbox("devuser1").get(0);
        assertEquals("alarm" + DOMAIN, mail.getFrom()[0].toString());
        assertEquals("<p>a</p>", html(mail));

        // A wrong password returns false and delivers nothing; the single message counted at 137
        // is the s2 one.
        assertFalse(SendMailUtil.sendHtmlMail("alarm", "devuser2", "wrong", "s1", "<p>x</p>"));
        assertTrue(SendMailUtil.sendHtmlMail("messager", "devuser2", "CHANGE_ME", "s2", "<p>y</p>"));
        List<MimeMessage> received = inbox("devuser2");
        assertEquals(1, received.size());
        assertEquals("s2", received.get(0).getSubject());

        // Without the override, the sender requires STARTTLS, which GreenMail does not offer, so
        // the send must fail. The finally block restores the property for the tests that follow.
        System.clearProperty("mail.smtp.starttls.required");
        try {
            assertFalse(SendMailUtil.sendHtmlMail("messager", "devuser3", "CHANGE_ME", "s3", "<p>z</p>"));
        } finally {
            System.setProperty("mail.smtp.starttls.required", "false");
        }
        assertEquals(0, inbox("devuser3").size());
    }

    @Test
    public void sendHtmlMailWithAttachmentEncodesFileName() throws Exception {
        File attachment = writeFile("月报.txt", "month");
        assertTrue(SendMailUtil.sendHtmlMailWithAttachment("alarm", "devuser3", "alarmpw", "monthly",
                "<p>m</p>", attachment));
        MimeMessage mail = inbox("devuser3").get(0);
        assertEquals("alarm" + DOMAIN, mail.getFrom()[0].toString());
        // "=?" starts an RFC 2047 encoded-word, showing the non-ASCII file name was MIME-encoded;
        // decodeText on the next line turns it back into the original name.
        assertTrue(part(mail, 1).getFileName().startsWith("=?"));
        assertEquals("月报.txt", MimeUtility.decodeText(part(mail, 1).getFileName()));
        assertEquals("month", part(mail, 1).getContent());
    }

    /**
     * Reads the user's inbox directly from GreenMail's IMAP store by full address instead of
     * connecting a mail client; a user with no mail yields an empty list.
     */
    private List<MimeMessage> inbox(String user) throws Exception {
        List<MimeMessage> mails = new ArrayList<>();
        for (StoredMessage stored : greenMail.getManagers().getImapHostManager()
                .getInbox(greenMail.getUserManager().getUserByEmail(user + DOMAIN)).getMessages()) {
            mails.add(stored.getMimeMessage());
        }
        return mails;
    }

    /**
     * Assumes the message content is a Multipart; index 0 is the body and index 1 the attachment.
     */
    private static BodyPart part(MimeMessage mail, int index) throws Exception {
        return ((Multipart) mail.getContent()).getBodyPart(index);
    }

    private static String html(MimeMessage mail) throws Exception {
        // CRLF is folded to LF because SMTP transfer turns the LF line endings of the sent text
        // into CRLF.
        return ((String) part(mail, 0).getContent()).replace("\r\n", "\n");
    }

    private File writeFile(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Written as UTF-8 into the temporary folder, so the file is removed after the test.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
