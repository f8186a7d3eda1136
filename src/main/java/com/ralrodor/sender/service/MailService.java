package com.ralrodor.sender.service;

import com.ralrodor.sender.dto.output.EmailDTO;

/**
 * Sends notification mail described by an EmailDTO, as plain text or as HTML.
 */
public interface MailService {

    /**
     * 发送文本邮件
     * @param email 邮件传输对象
     */
    void sendSimpleMail(EmailDTO email);

    /**
     * 发送html邮件
     * @param email 邮件传输对象
     */
    void sendHtmlMail(EmailDTO email);
}
