/*
 * Uploads a local file to a folder on an SFTP server with JSch and checks the upload by comparing
 * sizes. One session and one sftp channel are kept between calls: upload opens them through
 * connect when they are missing or dropped, and close, or any failed upload, tears them down so
 * that the next upload reconnects. upload and close are synchronized on the bean, which guards
 * that shared pair, and connect is called only from upload.
 */
package com.ralrodor.sender.service.impl;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.ralrodor.sender.service.SFTPService;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SFTPServiceImpl implements SFTPService {
    private static final Logger log = LoggerFactory.getLogger(SFTPServiceImpl.class);

    @Value("${sftp.host}")
    private String host;

    @Value("${sftp.port}")
    private int port;

    @Value("${sftp.username}")
    private String username;

    @Value("${sftp.password}")
    private String password;

    // 已知主机公钥文件, 连接时校验服务器的主机公钥
    @Value("${sftp.knownHosts}")
    private String knownHosts;

    private Session session;

    private ChannelSftp channel;

    /**
     * Reuses the channel while it is connected; otherwise it builds a new session from the
     * configured host, port and credentials and opens an sftp channel on it.
     */
    private ChannelSftp connect() throws JSchException {
        if (channel == null || !channel.isConnected()) {
            JSch jsch = new JSch();
            jsch.setKnownHosts(knownHosts);
            session = jsch.getSession(username, host, port);
            session.setPassword(password);
            // With "yes", JSch rejects a host whose key is not in the knownHosts file instead of
            // adding it.
            session.setConfig("StrictHostKeyChecking", "yes");
            session.connect();
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
        }
        return channel;
    }

    @Override
    public synchronized void close() {
        if (channel != null) {
            channel.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
        channel = null;
        session = null;
    }

    @Override
    public synchronized boolean upload(String upload, String emvPath, String fileName) {
        String target = emvPath + "/" + fileName;
        try {
            ChannelSftp sftp = connect();
            sftp.put(upload, target);
            // 上传后的文件大小与本地一致才算成功
            return sftp.lstat(target).getSize() == new File(upload).length();
        } catch (JSchException | SftpException e) {
            // A failure in connect, put or lstat ends up here. Closing drops a channel that may be
            // broken, and false is returned instead of an exception.
            log.error("upload {} to {} fail: {}", upload, target, e.getMessage());
            close();
            return false;
        }
    }
}
