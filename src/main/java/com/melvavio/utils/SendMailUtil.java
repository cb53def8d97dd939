/*
 * Sends HTML mail through an authenticated SMTP session, optionally with one file attachment. The
 * public helpers add the shared mailbox suffix to every short account name, use the fixed report
 * sender account, and route everything into sendHtmlMailWithAttachment, which builds a multipart
 * MIME message and hands it to Transport. When a send fails, the helpers mail a failure notice to
 * the default account and then retry each comma-separated recipient on its own. Server settings
 * come from getProperties, where JVM system properties can override the host, port and STARTTLS
 * requirement.
 */
package com.melvavio.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class SendMailUtil {

    /**
     * Account names here are the part before the at sign; sendHtmlMailWithAttachment appends
     * DEFAULT_MAILBOX to form the full address.
     */
    private static final String DEFAULT_SENDER = "devuser1";
    
    private static final String DEFAULT_REPORT_SENDER = "messager";
    private static final String DEFAULT_ALARM_SENDER = "alarm";
    
    private static final String DEFAULT_PASSWORD = "CHANGE_ME";
    
    /**
     * Appended both to the sender and to every recipient, so callers pass names only.
     */
    private static final String DEFAULT_MAILBOX = "@corp.example";
    
    private static final String DEFAULT_MAIL_SERVER = "smtp.exmail.qq.com";

    /**
     * @Desc：main 函数用于测试发邮件
     */
    public static void main(String[] args) {
        // Sends to three recipients at once, which exercises the comma-split path.
        System.out.println(sendMail("devuser1,devuser2,devuser3", "测试", "<html><body><p>测试</p></body></html>"));
    }


    /**
     * @Desc：用默认的报表发件账号发送邮件：默认负责发送某些查询和报表情况
     * 
     * @params： toAddress 接收人邮箱账号，只写@前面的字符串,如[1,2,3]
     * subject 邮件主题 content 邮件的内容
     * 
     * @return ：boolean 接收人为空时返回false,否则返回true
     */
    public static boolean sendMail(String toAddress, String subject, String content) {
        // Only a null or empty list is rejected, and that is the sole case that returns false.
        if (toAddress == null || "".equals(toAddress))
            return false;
        boolean isSend = sendHtmlMail(DEFAULT_REPORT_SENDER, toAddress,
                DEFAULT_PASSWORD, subject, content);
        if (!isSend) {
            // The failure notice goes to DEFAULT_SENDER, with the failed recipient list as its
            // body.
            sendHtmlMail(DEFAULT_REPORT_SENDER, DEFAULT_SENDER,
                    DEFAULT_PASSWORD, "发送邮件[" + subject + "]时失败", toAddress);
            String[] addresses = toAddress.split(",");
            // A retry happens only for more than one address, which ends the recursion. For
            // example, "a,b" fails, so "a" and "b" are each sent alone. If "a" then fails, its
            // notice is sent, but the split gives one element and nothing further is tried.
            if (addresses.length > 1) {
                for (String address : addresses) {
                    sendMail(address, subject, content); // 递归发送
                }
            }
        }
        // Returned whatever the outcome of the send or the retries.
        return true;
    }

    /**
     * 带附件的消息邮件
     * 
     * @param toAddress
     *            接收人邮箱账号，只写@前面的字符串,如[1,2,3]
     * @param subject
     *            邮件主题
     * @param messageFile
     *            HTML格式的邮件内文件
     * @param attachmentPath
     *            附件路径
     * @return 接收人为空或邮件内容文件读取失败时返回false,否则返回true
     */
    public static boolean sendMessageMailWithAttachment(String toAddress,
            String subject, String messageFile, String attachmentPath) {
        StringBuilder content = new StringBuilder();
        // Reads the file with the platform default charset. Any read failure returns false before
        // anything is sent.
        try (BufferedReader br = new BufferedReader(new FileReader(new File(messageFile)))) {
            String lineStr = br.readLine();
            while (lineStr != null) {
                // Each line gains a break, so lines "x" and "y" become "x<br/>\ny<br/>\n".
                content.append(lineStr).append("<br/>\n");
                lineStr = br.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        String messageContent = content.toString();
        // When the text holds a table, every "<br/>" is stripped, including any that were already
        // in the file. Only the newlines remain.
        if (messageContent.contains("<table")) {
            messageContent = messageContent.replaceAll("<br/>", "");
        }
        // An empty or null path falls back to the plain HTML send.
        if (attachmentPath != null && !attachmentPath.isEmpty()) {
            return sendMailWithAttachment(toAddress, subject, messageContent,
                    new File(attachmentPath));
        } else {
            return sendMail(toAddress, subject, messageContent);
        }
    }
    
    public static boolean sendMailWithAttachment(String toAddress, String subject,
            String content, File attachmentFile) {
        if (toAddress == null || "".equals(toAddress))
            return false;
        boolean isSend = sendHtmlMailWithAttachment(DEFAULT_REPORT_SENDER, toAddress,
                DEFAULT_PASSWORD, subject, content, attachmentFile);
        if (!isSend) {
            // Mirrors sendMail. The notice is sent without the attachment, and the per-address
            // retries resend it with the attachment.
            sendHtmlMail(DEFAULT_REPORT_SENDER, DEFAULT_SENDER,
                    DEFAULT_PASSWORD, "发送邮件[" + subject + "]时失败", toAddress);
            String[] addresses = toAddress.split(",");
            if (addresses.length > 1) {
                for (String address : addresses) {
                    sendMailWithAttachment(address, subject, content, attachmentFile); // 递归发送
                }
            }
        }
        return true;
    }

    
    /**
     * @Desc：用自定义的邮箱发送邮件，密码自定义
     * 
     */
    public static boolean sendHtmlMail(String from, String to,
            String password, String subject, String content) {
        // A null attachment makes the shared method add only the HTML part.
        return sendHtmlMailWithAttachment(from, to, password, subject, content, null);
    }

    /**
     * @Desc：用自定义的邮箱发送邮件，密码自定义
     * @param attachmentFile 附件
     */
    public static boolean sendHtmlMailWithAttachment(String from, String to,
            String password, String subject, String content, File attachmentFile) {
        Properties pro = getProperties();
        // Turns the short sender name into a full address. The same value is the SMTP login user.
        from += DEFAULT_MAILBOX;
        MyAuthenticator myauth = new MyAuthenticator(from, password); // 需要用发邮件的邮箱的账号和密码才行
        // The authenticator supplies these credentials when the transport connects, since
        // mail.smtp.auth is true.
        Session sendMailSession = Session.getInstance(pro, myauth);
        try {
            Message mailMessage = new MimeMessage(sendMailSession);
            Address fromAddress = new InternetAddress(from);
            mailMessage.setFrom(fromAddress);
            // Each comma-separated name becomes its own TO address. Spaces are not trimmed.
            String[] recipients = to.split(",");
            for (String item : recipients) {
                Address toAddress = new InternetAddress(item + DEFAULT_MAILBOX);
                mailMessage.addRecipient(Message.RecipientType.TO, toAddress);
                System.out.println("create receiver: " + item + DEFAULT_MAILBOX);
            }
            mailMessage.setSubject(subject);
            mailMessage.setSentDate(new Date());
            // The HTML body is always the first part. The attachment, if any, follows it.
            Multipart mainPart = new MimeMultipart();
            BodyPart html = new MimeBodyPart();
            html.setContent(content, "text/html; charset=utf-8");
            mainPart.addBodyPart(html);
            if (attachmentFile != null) {
                BodyPart fileAttachmentBodyPart = new MimeBodyPart();
                DataSource source = new FileDataSource(attachmentFile);
                fileAttachmentBodyPart.setDataHandler(new DataHandler(source));
                // Encodes the file name so that non-ASCII names stay valid in the MIME header.
                fileAttachmentBodyPart.setFileName(MimeUtility.encodeWord(attachmentFile.getName()));
                mainPart.addBodyPart(fileAttachmentBodyPart);
            }
            mailMessage.setContent(mainPart);
            // Writes the headers out of the content before sending.
            mailMessage.saveChanges();
            System.out.println("send mail: " + subject);
            Transport.send(mailMessage);
            return true;
        } catch (MessagingException mex) {
            mex.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only after a MessagingException or an encoding failure, which signals the
        // callers to notify and retry.
        return false;
    }

    /**
     * A new Properties object is built on each call, so system-property changes apply to the next
     * send.
     */
    private static Properties getProperties() {
        final Properties p = new Properties();
        p.put("mail.smtp.host", System.getProperty("mail.smtp.host", DEFAULT_MAIL_SERVER));
        // Integer.getInteger reads the mail.smtp.port system property as a number and uses 25 when
        // it is absent or not numeric.
        p.put("mail.smtp.port", Integer.getInteger("mail.smtp.port", 25)); // smtp的端口,
        p.put("mail.smtp.auth", "true"); // "true"--使用SMTP验证机制
        p.put("mail.smtp.starttls.enable", "true"); // 用STARTTLS加密登录和邮件
        // STARTTLS is required unless the system property sets it to something other than "true".
        p.put("mail.smtp.starttls.required", System.getProperty("mail.smtp.starttls.required", "true"));
        return p;
    }

    /**
     * Holds one account's credentials for a single session.
     */
    static class MyAuthenticator extends Authenticator {
        String userName = null;
        String password = null;

        public MyAuthenticator(String username, String password) {
            this.userName = username;
            this.password = password;
        }
        /**
         * Called by JavaMail when the server asks for authentication. It returns the full sender
         * address and the given password.
         */
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(userName, password);
        }
    }

}
