package com.ralrodor.sender.dto.output;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 邮件传输对象
 */
@Data
@AllArgsConstructor
public class EmailDTO {

    // 邮件正文
    private String content;
}
