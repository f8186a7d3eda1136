/*
 * Declares the sending workflow: fetching a token, resolving send file names for a data type and
 * date, mailing a notice with size and line counts, sending by date or by path, and counting
 * files.
 */
package com.ralrodor.sender.service;

import com.ralrodor.sender.dto.input.SenderInputDTO;
import com.ralrodor.sender.dto.output.Response;
import com.ralrodor.sender.dto.output.SenderOutput;

import java.util.List;

public interface SenderService {
    /**
     * 请求oid token
     */
    Response getToken();

    /**
     * 获取prd_proto中的条件对应的数据量
     * @param dataType 数据类型
     */
    Response<SenderOutput.FileNameResp> getSendName(Integer dataType, String theDate, String token);

    /**
     * 发送邮件通知
     * @param lineCount 文件行数
     */
    Response notice(Long id, Long size, int lineCount, Long downLoadTime, String token);

    Response sendByDate(SenderInputDTO.SendDTO dto);

    Response sendByFileNo(String fileNoPath, Integer dataType);

    Response<List<SenderOutput.FileCntResp>> getFileCnt(SenderInputDTO.FileCntDTO dto);
}
