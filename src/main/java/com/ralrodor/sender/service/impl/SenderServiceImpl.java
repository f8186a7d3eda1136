/*
 * Moves HDFS data batches to a remote upload service. Each batch is downloaded to a local
 * directory and merged by shell scripts. Each merged file is then renamed to a name issued by an
 * HTTP API, line-counted, encrypted, tarred, uploaded over SFTP and reported back through a status
 * API. Every API call carries a token that is fetched with configured credentials and kept in the
 * cache under one key; send drops it and fetches a new one when the name API answers with code 2.
 * sendByDate handles one HDFS path and sendByFileNo loops over the paths an HDFS listing returns,
 * both funnelling into send.
 */
package com.ralrodor.sender.service.impl;

import com.ralrodor.sender.constant.CodeConstant;
import com.ralrodor.sender.constant.DataType;
import com.ralrodor.sender.dto.input.SenderInputDTO.FileCntDTO;
import com.ralrodor.sender.dto.input.SenderInputDTO.SendDTO;
import com.ralrodor.sender.dto.output.EmailDTO;
import com.ralrodor.sender.dto.output.Response;
import com.ralrodor.sender.dto.output.SenderOutput.FileCntResp;
import com.ralrodor.sender.dto.output.SenderOutput.FileNameResp;
import com.ralrodor.sender.dto.output.SenderOutput.TokenResp;
import com.ralrodor.sender.service.CacheService;
import com.ralrodor.sender.service.HdfsService;
import com.ralrodor.sender.service.HttpService;
import com.ralrodor.sender.service.MailService;
import com.ralrodor.sender.service.SFTPService;
import com.ralrodor.sender.service.SenderService;
import com.ralrodor.sender.util.CommandUtil;
import com.ralrodor.sender.util.FileUtil;
import com.ralrodor.sender.util.JsonUtil;
import com.ralrodor.sender.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SenderServiceImpl implements SenderService {

    private static final Logger log = LoggerFactory.getLogger(SenderServiceImpl.class);
    /**
     * Attempt limit shared by the SFTP upload loop (three attempts in all) and the notice retry
     * loop (up to three further calls after the first).
     */
    private int retryCnt = 3;

    @Autowired
    private HttpService httpService;

    @Autowired
    private HdfsService hdfsService;

    @Autowired
    private SFTPService sftpService;

    @Autowired
    private CacheService cacheService;

    @Autowired
    private MailService mailService;

    /**
     * Credentials sent as query parameters to the token API in getToken.
     */
    @Value("${api.username}")
    private String name;

    @Value("${api.userpwd}")
    private String pwd;

    /**
     * Base URL that each API path is appended to directly, so it must end with a slash for paths
     * such as v1/token to form a valid URL.
     */
    @Value("${api.host}")
    private String host;

    /**
     * Remote SFTP directories, one per data type, chosen by getSftpServerPath.
     */
    @Value("${sftp.mlDataPath}")
    private String sftpMlDataPath;

    @Value("${sftp.gdMlDataPath}")
    private String sftpGdMlDataPath;

    @Value("${sftp.bankMlDataPath}")
    private String sftpBankMlDataPath;

    @Value("${sftp.operatorMlDataPath}")
    private String sftpOperMlDataPath;

    /**
     * Prefix for per-batch working directories; send appends the batch name and a separator
     * directly, so the prefix must itself end with a separator.
     */
    @Value("${local.mlDataPath}")
    private String localMlDataPath;

    /**
     * Script paths passed to FileUtil.mergeAndAddTittle; send uses the operator title script only
     * for DataType.OPERATOR and the general one otherwise.
     */
    @Value("${sh.mergeShPath}")
    private String mergeShPath;

    @Value("${sh.addTitlePath}")
    private String addTitlePath;

    @Value("${sh.addOperTitlePath}")
    private String addOperTitlePath;


    /**
     * Cache key holding the current API token; getToken writes it, getTokenFromCache reads it, and
     * send deletes it to force a refetch.
     */
    private String TOKEN = "upload.token";

    @Override
    public Response<TokenResp> getToken() {
        log.info("============getToken==============");
        String url = host + "v1/token?";
        Map<String,String> params = new HashMap<>();
        params.put("username",name);
        params.put("password",pwd);
        String res = httpService.doGet(url,params);
        log.info("getTokenAPI url is {} ,name {}.Result is {}",url,name,res);
        Response httpResp = JsonUtil.toBean(res,Response.class);
        // On success the generic result's string form is parsed again as TokenResp, and the token
        // is cached so later calls skip this request.
        if(CodeConstant.SUCCESS == httpResp.getCode()){
            TokenResp tokenResp = JsonUtil.toBean(httpResp.getResult().toString(),TokenResp.class);
            httpResp.setResult(tokenResp);
            cacheService.put(TOKEN,tokenResp.getToken());
            return httpResp;
        }else {
            // Failure: the fields are copied into a typed response and the error is mailed; the
            // token cache is left untouched.
            Response<TokenResp> resp = new Response<>();
            BeanUtils.copyProperties(httpResp,resp);
            mailService.sendSimpleMail(new EmailDTO(resp.toString()));
            return resp;
        }
    }

    @Override
    public Response<FileNameResp> getSendName(Integer dataType, String theDate, String token) {
        // thedate and category go into the query string as given; the token travels as a header
        // built by buildHeader.
        String url = host + "v2/path?thedate=" + theDate;
        url += "&category=" + dataType;
        String res = httpService.doGet(url,null,buildHeader(token));
        log.info("getPathAPI url is {} theDate {}.Result is {}",url,theDate,res);
        Response response = JsonUtil.toBean(res,Response.class);
        if(CodeConstant.SUCCESS.equals(response.getCode())){
            FileNameResp pathResp = JsonUtil.toBean(response.getResult().toString(),FileNameResp.class);
            response.setResult(pathResp);
            return response;
        }
        // The failure is returned to the caller to interpret; send treats code 2 as a rejected
        // token.
        Response<FileNameResp> resp = new Response<>();
        BeanUtils.copyProperties(response,resp);
        mailService.sendSimpleMail(new EmailDTO(resp.toString()));
        return resp;
    }

    /**
     * Header map carrying the token under the key "token", used by every API call except getToken.
     */
    private Map<String,String> buildHeader(String token){
        Map<String,String> headers = new HashMap<>();
        headers.put("token",token);
        return headers;
    }

    /**
     * Reports a finished upload with a PUT of a JSON body. downloadCost is whole seconds since
     * downLoadTime, truncated by integer division: a start 2,500 ms ago gives 2.
     */
    @Override
    public Response notice(Long id,Long size,int lineCount,Long downLoadTime, String token) {
        String url = host + "v3/archivestatus";
        Map<String,Object> map = new HashMap<>();
        map.put("id",id);
        map.put("size",size);
        map.put("lineCount",(long) lineCount);
        map.put("downloadCost",(System.currentTimeMillis() - downLoadTime)/1000);
        String body = JsonUtil.mapToJson(map);
        String res = httpService.doPut(HttpServiceImpl.JSON,body,url,buildHeader(token));
        log.info("noticeAPI url is {} ,body {}.Result is {}",url,body,res);
        Response response = JsonUtil.toBean(res,Response.class);
        if (response.getCode().equals(CodeConstant.SUCCESS)){
            return response;
        }else {
            Response resp = new Response<>();
            BeanUtils.copyProperties(response,resp);
            mailService.sendSimpleMail(new EmailDTO(resp.toString()));
            return resp;
        }
    }

    /**
     * Uploads the single HDFS path in the DTO; a failed token lookup is returned unchanged before
     * any download starts.
     */
    @Override
    public Response sendByDate(SendDTO dto) {
        Response tokenResp = getTokenFromCache();
        if (tokenResp.getCode() != CodeConstant.SUCCESS) {
            return tokenResp;
        }
        String token = tokenResp.getResult().toString();
        return send(token,dto);
    }

    /**
     * Resolves fileNoPath to a list of HDFS paths and sends them in order, stopping at the first
     * failure, whose response is copied into the returned one. After each success a local File
     * with the same path string is deleted. An empty list yields success; any exception, including
     * from the listing, yields upLoadFail with the exception message.
     */
    @Override
    public Response sendByFileNo(String fileNoPath,Integer dataType) {
        Response tokenResp = getTokenFromCache();
        if (tokenResp.getCode() != CodeConstant.SUCCESS) {
            return tokenResp;
        }
        String token = tokenResp.getResult().toString();
        Response<FileNameResp> targetNameRes = null;
        try {
            List<String> paths = hdfsService.getPathAndDate(fileNoPath);
            for (String path : paths){
                Response<FileNameResp> sendResp = send(token,new SendDTO(path,dataType));
                if (sendResp.getCode() != CodeConstant.SUCCESS) {
                    targetNameRes = new Response<>();
                    BeanUtils.copyProperties(sendResp,targetNameRes);
                    return targetNameRes;
                }
                new File(path).delete();
            }
            targetNameRes = new Response<>(null,CodeConstant.SUCCESS,"success");
        } catch (Exception e) {
            e.printStackTrace();
            return new Response<>(null,CodeConstant.upLoadFail,e.getMessage());
        }
        return targetNameRes;
    }

    /**
     * Returns the token in result, fetching one through getToken when the cache entry is blank.
     * After a successful fetch the token is read back from the cache, where getToken stored it; a
     * failed fetch's code and message are copied through.
     */
    private Response getTokenFromCache(){
        Response resp = new Response<>();
        //1 get token from local
        String token = cacheService.get(TOKEN);
        //1.1 if token is blank, fetch a new one
        if(StringUtil.isBlank(token)){
            Response<TokenResp> tokenResp = this.getToken();
            if(!tokenResp.getCode().equals(CodeConstant.SUCCESS)){
                BeanUtils.copyProperties(tokenResp,resp);
            } else {
                resp.setCode(CodeConstant.SUCCESS);
                resp.setResult(cacheService.get(TOKEN));
            }
        } else {
            resp.setCode(CodeConstant.SUCCESS);
            resp.setResult(token);
        }
        return resp;
    }

    /**
     * Resolves both paths canonically and requires the target to lie strictly below the folder.
     * Example: folder /w/a_b_c/ and name f.tar resolve to /w/a_b_c/f.tar, which passes; "../x"
     * resolves outside and fails, and "." resolves to the folder itself and fails because of the
     * appended separator.
     */
    private boolean isInsideFolder(String folder, String name) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(folder, name).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * Maps a data type to its SFTP directory; unknown types get an empty path, and a null dataType
     * throws when the switch unboxes it.
     */
    private String getSftpServerPath(Integer dataType){
        String path ;
        switch (dataType){
            case DataType.PO_JS: path = sftpMlDataPath;break;
            case DataType.GAODA: path = sftpGdMlDataPath;break;
            case DataType.BANK: path = sftpBankMlDataPath;break;
            case DataType.OPERATOR: path = sftpOperMlDataPath;break;
            default: path = "";
        }
        return path;
    }

    //send data of one hdfs path to target
    private Response<FileNameResp> send(String token,SendDTO dto){
        // Starts as success so that a batch whose merge yields no files still reports success
        // after cleanup.
        Response<FileNameResp> sendNameRes = new Response<>(null,CodeConstant.SUCCESS,"success");
        String hdfsDatePath = dto.getHdfsFilePath();
        Integer dataType = dto.getDataType();
        String localPath = null;
        try {
            String thedate = StringUtil.getDateStr(hdfsDatePath);
            String[] ss = hdfsDatePath.split("/");
            // Batch name joins the last three path segments: /x/a/b/c gives a_b_c. A path with
            // fewer than three segments throws here and ends in the catch as upLoadFail.
            String batchNo = ss[ss.length - 3] + "_" + ss[ss.length - 2] + "_" + ss[ss.length - 1];
            localPath = localMlDataPath + batchNo + File.separator;
            //1 download and merge
            long downloadTime = System.currentTimeMillis();
            // The timestamp above is taken before the download, so the downloadCost later reported
            // by notice covers download, merge, encryption, tar and upload.
            hdfsService.download(hdfsDatePath,localPath);
            String titleShPath = dto.getDataType() == DataType.OPERATOR ? addOperTitlePath : addTitlePath;
            // Each returned name is one merged file inside localPath; each gets its own send name,
            // upload and notice.
            List<String> mergedNames = FileUtil.mergeAndAddTittle(mergeShPath,localPath,titleShPath);
            int uploadSucCnt = 0;
            for (String mergeName : mergedNames){
                //2 get send name
                sendNameRes = this.getSendName(dataType,thedate,token);
                // Code 2 from the path API is treated as a rejected token: the cached one is
                // dropped, a new one fetched, and the request retried once. The new token is also
                // used for later files and notices.
                if(2 == sendNameRes.getCode()){
                    cacheService.delete(TOKEN);
                    Response tokenResp = getTokenFromCache();
                    if (tokenResp.getCode() != CodeConstant.SUCCESS) {
                        return tokenResp;
                    }
                    token = tokenResp.getResult().toString();
                    sendNameRes = this.getSendName(dataType,thedate,token);
                }
                if(sendNameRes.getCode().equals(CodeConstant.SUCCESS)){
                    // The issued name comes from the remote API, so it is checked to stay inside
                    // localPath before it is used to build file paths.
                    String sendName = sendNameRes.getResult().getPath();
                    if (!isInsideFolder(localPath, sendName)) {
                        log.error("send name {} is outside of {}", sendName, localPath);
                        sendNameRes.setCode(CodeConstant.upLoadFail);
                        sendNameRes.setMsg("invalid send name");
                        return sendNameRes;
                    }
                    //2.1 rename merged file to send name
                    String sendFile = localPath + sendName;
                    String mergerFile = localPath + mergeName;
                    new File(mergerFile).renameTo(new File(sendFile));
                    //2.2 get num of line
                    int rows = CommandUtil.getFileRows(sendFile);
                    //3 encrypt send file
                    CommandUtil.encrypt(sendFile);
                    //4 tar send file
                    String tarName = CommandUtil.tar(localPath,sendName);
                    //5 upload to target
                    if(tarName != null){
                        // The do-while makes up to retryCnt attempts in total: with 3, failures on
                        // the first two and success on the third leave retryUpload at 3 and
                        // isUploadSuc true. A null tarName skips upload and leaves the file
                        // uncounted, which the check after the loop reports as failure.
                        int retryUpload = 0;
                        String sftpPath = getSftpServerPath(dataType);
                        log.info("sftp server path is======{}",sftpPath);
                        boolean isUploadSuc;
                        do {
                            isUploadSuc = sftpService.upload(localPath + tarName,sftpPath,tarName);
                            retryUpload ++ ;
                        }while ((!isUploadSuc) && (retryUpload<retryCnt));
                        if(isUploadSuc){
                            uploadSucCnt++;
                            File tar = new File(localPath + tarName);
                            // Size is read before the tar is deleted, since notice reports it.
                            Long size = tar.length();
                            log.info("Upload suc,ori={} tar={} size={} rows={}",mergeName,tarName,size,rows);
                            tar.delete();
                            //6 notice after uploaded
                            Long id = sendNameRes.getResult().getId();
                            // The notice uses the id issued with this file's send name and the
                            // current, possibly refreshed, token.
                            Response noticeResp = notice(id,size,rows,downloadTime,token);
                            if(!noticeResp.getCode().equals(CodeConstant.SUCCESS)){
                                int i = 0;
                                // Up to retryCnt further calls follow the first failed one, four
                                // calls in all. If all fail, the response is marked failed and the
                                // break skips every remaining merged file.
                                while (!noticeResp.getCode().equals(CodeConstant.SUCCESS) && i<retryCnt){
                                    noticeResp = this.notice(id,size,rows,downloadTime,token);
                                    i++;
                                }
                                if(!noticeResp.getCode().equals(CodeConstant.SUCCESS)){
                                    sendNameRes.setCode(CodeConstant.upLoadFail);
                                    sendNameRes.setMsg("upLoadFail!!!");
                                    break;
                                }
                            } else {
                                // Only a first-try notice success copies the notice response's
                                // properties over sendNameRes; a success after retries keeps the
                                // send-name response.
                                BeanUtils.copyProperties(noticeResp,sendNameRes);
                            }
                        }
                    }
                } else {
                    // A failed send-name call ends the whole batch and returns its response.
                    return sendNameRes;
                }
            }
            // tar或上传失败的文件也算发送失败
            if (uploadSucCnt < mergedNames.size()) {
                // Example: three merged files with two uploaded gives upLoadFail even if every
                // notice succeeded, and the mail reads "Expect to send 3, actually send 2".
                sendNameRes.setCode(CodeConstant.upLoadFail);
                sendNameRes.setMsg("upLoadFail!!!");
            }
            // The local batch directory is removed after the loop, including when a notice failure
            // broke out of it early.
            FileUtil.deleteDirectory(new File(localPath));
            String text = "the fileDatePath===" + hdfsDatePath + " send over."+
                    "Expect to send "+mergedNames.size()+", actually send "+uploadSucCnt;
            log.info(text);
            mailService.sendSimpleMail(new EmailDTO(text));
            return sendNameRes;
        } catch (Exception e) {
            e.printStackTrace();
            // 删掉本次的本地目录, 重发时重新下载
            if (localPath != null) {
                FileUtil.deleteDirectory(new File(localPath));
            }
            sendNameRes = new Response<>(null,CodeConstant.upLoadFail,e.getMessage());
        }
        return sendNameRes;
    }

    /**
     * Fetches per-date file statistics with the caller's token; unlike the other API calls, a
     * failure is returned without a mail.
     */
    @Override
    public Response<List<FileCntResp>> getFileCnt(FileCntDTO dto){
        String url = host + "statistics?";
        Map<String,String> params = new HashMap<>();
        params.put("thedate",dto.getThedate());
        String httpRes = httpService.doGet(url,params,buildHeader(dto.getToken()));
        log.info("getFileCnt API url is {} ,FileCntDTO {}.Result is {}",url,dto,httpRes);
        Response response = JsonUtil.toBean(httpRes,Response.class);
        if(CodeConstant.SUCCESS == response.getCode()){
            // The result string is parsed as a list of FileCntResp, one entry per element.
            List<FileCntResp> result = JsonUtil.toList(response.getResult().toString(),FileCntResp.class);
            response.setResult(result);
            return response;
        }else {
            Response<List<FileCntResp>> resp = new Response<>();
            BeanUtils.copyProperties(response,resp);
            return resp;
        }
    }
}
