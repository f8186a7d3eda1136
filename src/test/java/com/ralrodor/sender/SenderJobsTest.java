package com.ralrodor.sender;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralrodor.sender.dto.output.EmailDTO;
import com.ralrodor.sender.service.CacheService;
import com.ralrodor.sender.service.HdfsService;
import com.ralrodor.sender.service.HttpService;
import com.ralrodor.sender.service.MailService;
import com.ralrodor.sender.service.SenderService;
import com.ralrodor.sender.util.CommandUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.StreamUtils;
import stubs.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Every job through the REST surface and the services, with the stand-ins of stubs/ in place of the hosts.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class SenderJobsTest {

    private static final String BATCHES = "/data/2019-01-24/1";

    /**
     * As a class rule it is created before startStubs runs and removed after the last test. For
     * the whole class it holds the HDFS data, the SFTP root, known_hosts and the local folders.
     */
    @ClassRule
    public static TemporaryFolder work = new TemporaryFolder();

    /**
     * Static because startStubs fills it once for every test. Its received mails, archives and
     * files pile up across tests.
     */
    private static Stubs stubs;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private SenderService senderService;

    @Autowired
    private CacheService cacheService;

    @Autowired
    private HdfsService hdfsService;

    @Autowired
    private MailService mailService;

    /**
     * Wraps the real HttpService bean, so a test can script doPut for one call while every other
     * call runs the real code.
     */
    @SpyBean
    private HttpService httpService;

    @BeforeClass
    public static void startStubs() throws Exception {
        Properties settings = Stubs.settings();
        set(settings, "api.host", "http://localhost:" + freePort() + "/");
        String namenode = "hdfs://localhost:" + freePort();
        set(settings, "hdfs.namenode140", namenode);
        set(settings, "hdfs.namenode167", namenode);
        set(settings, "sftp.port", String.valueOf(freePort()));
        set(settings, "sftp.knownHosts", new File(work.getRoot(), "known_hosts").getPath());
        set(settings, "spring.mail.port", String.valueOf(freePort()));
        set(settings, "local.mlDataPath", work.newFolder("local").getPath() + File.separator);
        // stubs/input is resolved against the working directory, so the tests must run from the
        // project root.
        stubs = new Stubs(settings, new File("stubs/input"), work.getRoot());
    }

    private static void set(Properties settings, String key, String value) {
        settings.setProperty(key, value);
        System.setProperty(key, value);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private JSONObject post(String job, JSONObject body) {
        // rest is bound to the random server port, so "/sender/" + job reaches the application.
        // For example, job "notice" posts the JSON body to /sender/notice, and the reply is parsed
        // as JSON.
        return JSON.parseObject(rest.postForObject("/sender/" + job, body, String.class));
    }

    private JSONObject getToken() {
        return JSON.parseObject(rest.getForObject("/sender/getToken", String.class));
    }

    private int mails(String text) throws Exception {
        // Counts every mail received since the class started, so callers compare against a count
        // taken before they act.
        int cnt = 0;
        for (MimeMessage message : stubs.smtp.getReceivedMessages()) {
            cnt += message.getContent().toString().contains(text) ? 1 : 0;
        }
        return cnt;
    }

    private void waitMails(String text, int cnt) throws Exception {
        // Polls up to 600 times at 100 ms, about 60 seconds, for mails sent from background
        // threads. It then asserts an exact count, so a duplicate mail fails the test as well as a
        // missing one. text doubles as the assertion message.
        for (int i = 0; i < 600 && mails(text) < cnt; i++) {
            Thread.sleep(100);
        }
        assertEquals(text, cnt, mails(text));
    }

    private File[] tars(String sftpFolder) {
        // Gives null when the folder doesn't exist, and gives the files in no set order.
        return new File(stubs.sftpRoot, sftpFolder).listFiles();
    }

    private static List<String> decrypt(File tar) throws Exception {
        // tar -O writes the archive's member to standard output, and openssl decrypts it with the
        // passphrase read from the environment variable named by CommandUtil.PASS_ENV. The result
        // is compared as a list of lines.
        return CommandUtil.exec("sh", "-c", "tar -xzOf '" + tar + "' | openssl enc -d -aes-256-cbc -pbkdf2 -pass env:" + CommandUtil.PASS_ENV);
    }

    @Test
    public void getTokenCachesItAndMailsWrongCredentials() throws Exception {
        JSONObject resp = getToken();
        assertEquals(0, resp.getIntValue("code"));
        // The token the endpoint returns must also be the one cached under upload.token.
        assertEquals(resp.getJSONObject("result").getString("token"), cacheService.get("upload.token"));

        Object pwd = ReflectionTestUtils.getField(senderService, "pwd");
        ReflectionTestUtils.setField(senderService, "pwd", "wrong");
        try {
            // Counted before the call because earlier tests may already have produced the same
            // mail.
            int mails = mails("wrong username or password");
            assertEquals(1, getToken().getIntValue("code"));
            waitMails("wrong username or password", mails + 1);
        } finally {
            ReflectionTestUtils.setField(senderService, "pwd", pwd);
        }
    }

    @Test
    public void getSendNameAndUnknownToken() throws Exception {
        String token = getToken().getJSONObject("result").getString("token");
        JSONObject resp = post("getSendName", new JSONObject().fluentPut("thedate", "2019-01-25").fluentPut("dataType", 2).fluentPut("token", token));
        assertEquals(0, resp.getIntValue("code"));
        JSONObject result = resp.getJSONObject("result");
        assertEquals(stubs.api.path(result.getLongValue("id")).getString("path"), result.getString("path"));

        int mails = mails("invalid token");
        resp = post("getSendName", new JSONObject().fluentPut("thedate", "2019-01-25").fluentPut("dataType", 2).fluentPut("token", "unknown"));
        assertEquals(2, resp.getIntValue("code"));
        waitMails("invalid token", mails + 1);
    }

    @Test
    public void noticeIsCountedByGetFileCnt() throws Exception {
        String token = getToken().getJSONObject("result").getString("token");
        long id = 0;
        // Categories 2, 3 and 2 allocate three ids and report one archive for each, so getFileCnt
        // below must count two for category 2 and one for category 3. id keeps the last one, a
        // category 2 id.
        for (int category : new int[]{2, 3, 2}) {
            id = senderService.getSendName(category, "2019-02-01", token).getResult().getId();
            JSONObject resp = post("notice", new JSONObject().fluentPut("id", id).fluentPut("size", 10).fluentPut("lineCount", 3)
                    .fluentPut("downLoadTime", System.currentTimeMillis()).fluentPut("token", token));
            assertEquals(0, resp.getIntValue("code"));
        }
        assertEquals(3, stubs.api.archives.get(id).getIntValue("lineCount"));
        JSONObject resp = post("notice", new JSONObject().fluentPut("id", 99999).fluentPut("size", 10).fluentPut("lineCount", 3)
                .fluentPut("downLoadTime", System.currentTimeMillis()).fluentPut("token", token));
        assertEquals(3, resp.getIntValue("code"));
        waitMails("unknown id 99999", 1);

        resp = post("getFileCnt", new JSONObject().fluentPut("thedate", "2019-02-01").fluentPut("token", token));
        assertEquals(0, resp.getIntValue("code"));
        List<String> counts = resp.getJSONArray("result").stream()
                .map(o -> ((JSONObject) o).getString("category") + ":" + ((JSONObject) o).getString("fileCnt")).collect(Collectors.toList());
        assertEquals(Arrays.asList("2:2", "3:1"), counts);
    }

    @Test
    public void sendByDateUploadsEncryptedTarAndNotices() throws Exception {
        // a cached token that the API doesn't know is fetched anew
        cacheService.put("upload.token", "stale");
        // the first notice fails, its retry is taken
        Mockito.doReturn("{\"code\":1,\"msg\":\"busy\"}").doCallRealMethod()
                .when(httpService).doPut(Mockito.anyInt(), Mockito.anyString(), Mockito.anyString(), Mockito.anyMap());
        // The summary for batch b1: one file expected and one sent. It is counted first, so the
        // wait below needs exactly one more.
        int summaries = mails(BATCHES + "/b1 send over.Expect to send 1, actually send 1");
        JSONObject resp = post("sendByDate", new JSONObject().fluentPut("hdfsFilePath", BATCHES + "/b1").fluentPut("dataType", 1));
        assertEquals(0, resp.getIntValue("code"));

        // Only this test uploads dataType 1, so ml/gaoda holds exactly its one tar.
        File[] tars = tars("ml/gaoda");
        assertEquals(1, tars.length);
        // The tar is named after the send name; for example, a tar "d_1_7.csv.tar.gz" gives
        // "d_1_7.csv". Its only entry must carry that same name.
        String sendName = tars[0].getName().replace(".tar.gz", "");
        assertEquals(Collections.singletonList(sendName), CommandUtil.exec("tar", "-tzf", tars[0].getPath()));
        // The decrypted content is a header line plus the three data rows of b1.
        assertEquals(Arrays.asList("uid,feature,label", "1001,0.12,1", "1002,0.56,0", "1003,0.91,1"), decrypt(tars[0]));
        // Finds the archive reported for the id whose allocated path equals the send name. get()
        // fails the test if none was reported.
        JSONObject archive = stubs.api.archives.values().stream()
                .filter(a -> sendName.equals(stubs.api.path(a.getLongValue("id")).getString("path"))).findFirst().get();
        // Four lines, because the header counts along with the three rows. The reported size must
        // equal the tar's size on the SFTP server.
        assertEquals(4, archive.getIntValue("lineCount"));
        assertEquals(tars[0].length(), archive.getLongValue("size"));
        waitMails(BATCHES + "/b1 send over.Expect to send 1, actually send 1", summaries + 1);
    }

    @Test
    public void sendByDateFailuresAreReportedAndResent() throws Exception {
        JSONObject batch = new JSONObject().fluentPut("hdfsFilePath", "/data/2019-01-26/1/b1").fluentPut("dataType", 2);
        // The batch is not in HDFS yet, so the job fails with 5500.
        assertEquals(5500, post("sendByDate", batch).getIntValue("code"));
        // the batch arrives, but the data type's folder is missing on the SFTP server
        stubs.hdfs.getFileSystem().copyFromLocalFile(new Path(new File("stubs/input" + BATCHES + "/b1").getAbsolutePath()), new Path("/data/2019-01-26/1/b1"));
        // Deleting ml/bank makes the upload fail with 5500 even though the batch now exists.
        // mkdirs in finally recreates the folder even if the assertion fails, ready for the next
        // call.
        File bank = new File(stubs.sftpRoot, "ml/bank");
        FileSystemUtils.deleteRecursively(bank);
        try {
            assertEquals(5500, post("sendByDate", batch).getIntValue("code"));
        } finally {
            bank.mkdirs();
        }
        // With the folder back, the same batch goes through. The recreated folder holds only this
        // tar, so index 0 is that tar.
        assertEquals(0, post("sendByDate", batch).getIntValue("code"));
        assertEquals(Arrays.asList("uid,feature,label", "1001,0.12,1", "1002,0.56,0", "1003,0.91,1"), decrypt(tars("ml/bank")[0]));
    }

    @Test
    public void sendByFileNoWaitsAndAddsOperatorTitle() throws Exception {
        // isSyn "true" makes the reply wait for the whole job, so the tars of both b1 and b2 are
        // on the SFTP server as soon as it returns.
        JSONObject resp = post("sendByFileNo", new JSONObject().fluentPut("hdfsFilePath", BATCHES).fluentPut("dataType", 3).fluentPut("isSyn", "true"));
        assertEquals(0, resp.getIntValue("code"));
        File[] tars = tars("ml/operator");
        assertEquals(2, tars.length);
        for (File tar : tars) {
            // For dataType 3, each file's first line is this title, not the uid header of the
            // input.
            assertEquals("mobile,feature,label", decrypt(tar).get(0));
        }
        // a batch without data doesn't stop the next one
        FileSystem fs = stubs.hdfs.getFileSystem();
        // b0 gets a single empty part file. The expected count of 3 means b0 adds no tar while b2
        // still adds one.
        fs.create(new Path("/data/2019-01-27/1/b0/part-00000.csv")).close();
        fs.copyFromLocalFile(new Path(new File("stubs/input" + BATCHES + "/b2").getAbsolutePath()), new Path("/data/2019-01-27/1/b2"));
        resp = post("sendByFileNo", new JSONObject().fluentPut("hdfsFilePath", "/data/2019-01-27/1").fluentPut("dataType", 3).fluentPut("isSyn", "true"));
        assertEquals(0, resp.getIntValue("code"));
        assertEquals(3, tars("ml/operator").length);
    }

    @Test
    public void sendByFileNoInBackground() throws Exception {
        int summaries = mails("send over");
        // With isSyn "false" the reply may come before any upload. The test therefore waits for
        // two summary mails, one per batch, before counting tars.
        JSONObject resp = post("sendByFileNo", new JSONObject().fluentPut("hdfsFilePath", BATCHES).fluentPut("dataType", 0).fluentPut("isSyn", "false"));
        assertEquals(0, resp.getIntValue("code"));
        waitMails("send over", summaries + 2);
        assertEquals(2, tars("ml/p0").length);
    }

    @Test
    public void sendHtmlMail() throws Exception {
        mailService.sendHtmlMail(new EmailDTO("<b>html mail</b>"));
        waitMails("<b>html mail</b>", 1);
        for (MimeMessage message : stubs.smtp.getReceivedMessages()) {
            if (message.getContent().toString().contains("<b>html mail</b>")) {
                assertTrue(message.getContentType().startsWith("text/html"));
            }
        }
    }

    @Test
    public void hdfsListsDownloadsAndCompresses() throws Exception {
        // Batch folders come back in no set order, hence the sort.
        List<String> batches = hdfsService.getPathAndDate(BATCHES);
        Collections.sort(batches);
        assertEquals(Arrays.asList(BATCHES + "/b1", BATCHES + "/b2"), batches);
        // only the non-empty .csv parts
        File local = new File(work.getRoot(), "download");
        hdfsService.download(BATCHES + "/b1", local.getPath());
        String[] names = local.list();
        Arrays.sort(names);
        assertEquals(Arrays.asList("part-00000.csv", "part-00001.csv"), Arrays.asList(names));

        FileSystem fs = stubs.hdfs.getFileSystem();
        fs.copyFromLocalFile(new Path(new File("stubs/input" + BATCHES + "/b1/part-00000.csv").getAbsolutePath()), new Path("/gz/part.csv"));
        // tarHdfs is expected to write part.csv.gz beside the file. Deleting the original leaves
        // only the .gz, so autoUnTarHdfs below must recreate part.csv.
        hdfsService.tarHdfs("/gz/part.csv");
        fs.delete(new Path("/gz/part.csv"), false);
        // unTarHdfs prints the decompressed data to standard output, so System.out is swapped for
        // a capture and restored in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(printed);
        System.setOut(capture);
        try {
            hdfsService.unTarHdfs("/gz/part.csv.gz");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("1001,0.12,1\n1002,0.56,0\n"));
        // the standard output stays open
        capture.print("");
        // A PrintStream sets its error flag when written to after it is closed, so false here
        // shows that unTarHdfs left System.out open.
        assertFalse(capture.checkError());
        hdfsService.autoUnTarHdfs("/gz/part.csv.gz");
        // The codec is picked from the .gz suffix, and the output goes to the name without that
        // suffix.
        assertEquals("1001,0.12,1\n1002,0.56,0\n", StreamUtils.copyToString(fs.open(new Path("/gz/part.csv")), StandardCharsets.UTF_8));
        try {
            // .csv matches no codec, so an IOException mentioning no CompressionCodec is expected.
            hdfsService.autoUnTarHdfs("/gz/part.csv");
            fail("no codec for .csv");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("no CompressionCodec"));
        }
    }

    @Test
    public void cachePutUpdateDelete() {
        cacheService.put("test.key", "a");
        assertEquals("a", cacheService.get("test.key"));
        cacheService.update("test.key", "b");
        assertEquals("b", cacheService.get("test.key"));
        cacheService.delete("test.key");
        // A deleted key must read back as null.
        assertNull(cacheService.get("test.key"));
    }
}
