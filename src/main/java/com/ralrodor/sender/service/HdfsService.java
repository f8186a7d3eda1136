/*
 * Declares HDFS operations: downloading to local disk, listing subdirectories, and compressing or
 * decompressing files with a named or default codec.
 */
package com.ralrodor.sender.service;

import java.io.IOException;
import java.util.List;

public interface HdfsService {
    /**
     * 从HDFS上下载文件到本地
     */
    void download(String hdfsPath, String localPath) throws Exception;

    List<String> getPathAndDate(String fileNoPath) throws Exception;

    void tarHdfs (String className, String hdfsFile) throws IOException;

    void tarHdfs (String hdfsFile) throws IOException;

    void unTarHdfs (String className, String tarHdfsFile) throws Exception;

    void unTarHdfs (String tarHdfsFile) throws Exception;

    /**
     * Takes no codec name; the codec is picked from the file's extension.
     */
    void autoUnTarHdfs (String tarHdfsFile) throws Exception;
}
