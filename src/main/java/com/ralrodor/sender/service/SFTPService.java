package com.ralrodor.sender.service;

/**
 * Uploads local files to the emv side. upload reports success as a boolean.
 */
public interface SFTPService {
    void close();

    /**
     * 上传文件到emv端
     * @param upload: 需要上传的文件
     * @param emvPath: 上传的emv目标路径
     * @param fileName: 上传后的文件名
     */
    boolean upload(String upload, String emvPath, String fileName);
}
