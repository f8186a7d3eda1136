/*
 * Exposes the sender's HTTP endpoints under /sender and hands each request to the injected
 * SenderService. Most endpoints unpack fields from a JSON request body and return the service's
 * Response unchanged. The send-by-file endpoint can run either synchronously or in the background.
 * In background mode the caller gets an immediate reply and never learns the outcome of the send.
 */
package com.ralrodor.sender.controller;

import com.ralrodor.sender.constant.CodeConstant;
import com.ralrodor.sender.dto.input.SenderInputDTO.DateDTO;
import com.ralrodor.sender.dto.input.SenderInputDTO.FileCntDTO;
import com.ralrodor.sender.dto.input.SenderInputDTO.FileNoDTO;
import com.ralrodor.sender.dto.input.SenderInputDTO.IdDTO;
import com.ralrodor.sender.dto.input.SenderInputDTO.SendDTO;
import com.ralrodor.sender.dto.output.Response;
import com.ralrodor.sender.service.SenderService;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sender")
public class SenderController {

    @Autowired
    private SenderService senderService;

    @GetMapping("/getToken")
    public Response getToken() {
        return senderService.getToken();
    }

    @PostMapping("/getSendName")
    public Response getSendName(@RequestBody DateDTO dto) {
        // Passes the DTO's fields one by one rather than the DTO itself, so a new field needs a
        // change here too.
        return senderService.getSendName(dto.getDataType(), dto.getThedate(), dto.getToken());
    }

    @PostMapping("/notice")
    public Response notice(@RequestBody IdDTO dto) {
        return senderService.notice(dto.getId(), dto.getSize(), dto.getLineCount(), dto.getDownLoadTime(), dto.getToken());
    }

    @PostMapping("/sendByDate")
    public Response sendByDate(@RequestBody SendDTO dto) {
        return senderService.sendByDate(dto);
    }

    @PostMapping("/sendByFileNo")
    public Response sendByFileNo(@RequestBody FileNoDTO dto) {
        // Only the exact string "true" selects synchronous mode; null, "TRUE" or any other value
        // falls through to the background path.
        if ("true".equals(dto.getIsSyn())) {
            return senderService.sendByFileNo(dto.getHdfsFilePath(), dto.getDataType());
        }
        // 异步: 后台发送, 直接返回
        CompletableFuture.runAsync(() -> senderService.sendByFileNo(dto.getHdfsFilePath(), dto.getDataType()));
        // Reports success before the send has started, so this code means accepted, not delivered.
        return new Response<>(null, CodeConstant.SUCCESS, "sending in background");
    }

    @PostMapping("/getFileCnt")
    public Response getFileCnt(@RequestBody FileCntDTO dto) {
        return senderService.getFileCnt(dto);
    }
}
