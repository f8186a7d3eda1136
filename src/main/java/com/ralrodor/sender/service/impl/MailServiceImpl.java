/*
 * Sends notification mail with a fixed sender, recipient list and subject taken from
 * configuration. Only the body comes from the caller's EmailDTO, either as plain text or as HTML.
 * Neither method reports failure to its caller: errors are logged and then dropped.
 */
package com.ralrodor.sender.service.impl;

import com.ralrodor.sender.dto.output.EmailDTO;
import com.ralrodor.sender.service.MailService;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.MailException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

@Service
public class MailServiceImpl implements MailService {
    private static final Logger log = LoggerFactory.getLogger(MailServiceImpl.class);

    @Autowired
    private JavaMailSender mailSender;

    @Value("${mail.from}")
    private String from;

    /**
     * Spring converts a comma-separated property value into separate array elements, so one
     * property can list several recipients.
     */
    @Value("${mail.to}")
    private String[] to;

    @Value("${mail.subject}")
    private String subject;

    @Override
    public void sendSimpleMail(EmailDTO email) {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom(from);
        message.setTo(to);
        message.setSubject(subject);
        message.setText(email.getContent());
        try {
            // A MailException is caught and logged here, so callers cannot tell whether the
            // message was sent.
            mailSender.send(message);
        } catch (MailException e) {
            log.error("send mail fail: {}", e.getMessage());
        }
    }

    @Override
    public void sendHtmlMail(EmailDTO email) {
        try {
            MimeMessage message = mailSender.createMimeMessage();
            // The second argument sets the character encoding; without a multipart flag, the
            // message holds only the body and no attachments.
            MimeMessageHelper helper = new MimeMessageHelper(message, "UTF-8");
            helper.setFrom(from);
            helper.setTo(to);
            helper.setSubject(subject);
            // The true flag marks the content as HTML rather than plain text.
            helper.setText(email.getContent(), true);
            mailSender.send(message);
        } catch (MessagingException | MailException e) {
            log.error("send html mail fail: {}", e.getMessage());
        }
    }
}
