/*
 * Groups response payload shapes as static nested Lombok data classes: a token, a send record with
 * its file path, and a per-category file count.
 */
package com.ralrodor.sender.dto.output;

import lombok.Data;

public class SenderOutput {

    @Data
    public static class TokenResp {
        private String token;
    }

    @Data
    public static class FileNameResp {
        // 发送记录id
        private Long id;
        // 发送文件名
        private String path;
    }

    @Data
    public static class FileCntResp {
        // 数据类型
        private Integer category;
        // 文件数
        private Integer fileCnt;
    }
}
