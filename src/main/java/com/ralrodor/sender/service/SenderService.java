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
     * @param offerId 需要送的offerId
     */
    Response<SenderOutput.FileNameResp> getSendName(Integer offerId, String time, String fileNoRListStr);

    /**
     * 发送邮件通知
     * @param isMobile 1:离线包; 2:手机号
     */
    Response notice(Long sendId, Long matchCnt, int isMobile, Long runtime, String result);

    Response sendByDate(SenderInputDTO.SendDTO sendDO);

    Response sendByFileNo(String fileNo, Integer sendType);

    Response<List<SenderOutput.FileCntResp>> getFileCnt(SenderInputDTO.FileCntDTO sendDO);
}
