/*
 * Starts every stand-in of this folder on localhost (HDFS, the upload API, SFTP, SMTP) with the ports and
 * credentials of src/main/resources/application.properties, then prints each mail that arrives.
 * Arguments: the local folder copied into HDFS, the stand-ins' work folder (the SFTP root is its sftp/).
 */
package stubs;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.sshd.server.SshServer;
import org.slf4j.LoggerFactory;

public class Stubs {

    public final MiniDFSCluster hdfs;
    public final ApiStub api;
    public final File sftpRoot;
    public final SshServer sftp;
    public final GreenMail smtp;

    public Stubs(Properties settings, File input, File work) throws Exception {
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        hdfs = HdfsStub.start(URI.create(settings.getProperty("hdfs.namenode140")).getPort(), new File(work, "hdfs"), input);
        api = new ApiStub(URI.create(settings.getProperty("api.host")).getPort(),
                settings.getProperty("api.username"), settings.getProperty("api.userpwd"));
        sftpRoot = new File(work, "sftp");
        // the data types' folders, as on the real server
        for (String key : new String[]{"sftp.mlDataPath", "sftp.gdMlDataPath", "sftp.bankMlDataPath", "sftp.operatorMlDataPath"}) {
            new File(sftpRoot, settings.getProperty(key)).mkdirs();
        }
        sftp = SftpStub.start(Integer.parseInt(settings.getProperty("sftp.port")), sftpRoot,
                settings.getProperty("sftp.username"), settings.getProperty("sftp.password"), new File(settings.getProperty("sftp.knownHosts")));
        smtp = SmtpStub.start(Integer.parseInt(settings.getProperty("spring.mail.port")));
    }

    public static Properties settings() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("src/main/resources/application.properties")) {
            settings.load(in);
        }
        return settings;
    }

    public static void main(String[] args) throws Exception {
        Stubs stubs = new Stubs(settings(), new File(args[0]), new File(args[1]));
        System.out.println("== stand-ins are up");
        SmtpStub.printMails(stubs.smtp);
    }
}
