/*
 * Connects to a high-availability HDFS nameservice and moves or transforms files there: download
 * copies non-empty .csv files from a directory into a new local folder, getPathAndDate lists
 * subdirectories, and the tar and untar methods compress or decompress through Hadoop codecs. init
 * must run before any other method, because each one reads the static Configuration it builds from
 * the two injected namenode addresses. Paths that are returned or logged have the DEFFS prefix
 * stripped, while autoUnTarHdfs adds it back, so callers work with paths like "/dir/file".
 */
package com.ralrodor.sender.service.impl;

import com.ralrodor.sender.service.HdfsService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.apache.hadoop.util.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class HdfsServiceImpl implements HdfsService {
    private static final Logger log = LoggerFactory.getLogger(HdfsServiceImpl.class);
    /**
     * Scheme and authority of the default filesystem; it is stripped from returned and logged
     * paths and prepended in autoUnTarHdfs.
     */
    private static String DEFFS = "hdfs://nameservice2";
    /**
     * Codec class used by the one-argument tarHdfs and unTarHdfs; it is kept as a class name so it
     * can be loaded through Class.forName.
     */
    private static String DEF_CODE = "org.apache.hadoop.io.compress.GzipCodec";

    /**
     * Static, so it is shared by every instance and replaced whenever init runs again.
     */
    private static Configuration conf;

    @Value("${hdfs.namenode140}")
    private String namenode140;

    @Value("${hdfs.namenode167}")
    private String namenode167;

    /**
     * Describes one nameservice backed by two namenodes with a failover proxy provider, so the
     * client can switch between them while the code only ever addresses DEFFS.
     */
    @PostConstruct
    public void init() {
        conf = new Configuration();
        conf.set("fs.defaultFS", DEFFS);
        conf.set("dfs.nameservices", "nameservice2");
        conf.set("dfs.ha.namenodes.nameservice2", "namenode140,namenode167");
        conf.set("dfs.namenode.rpc-address.nameservice2.namenode167", namenode167);
        conf.set("dfs.namenode.rpc-address.nameservice2.namenode140", namenode140);
        conf.set("dfs.client.failover.proxy.provider.nameservice2", "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider");
        conf.set("fs.hdfs.impl","org.apache.hadoop.hdfs.DistributedFileSystem");
    }

    /**
     * 从HDFS上下载文件到本地
     * @throws IOException
     */
    @Override
    public void download(String hdfsPath, String localPath) throws IOException {
        // 获取本地文件路径
        File local = new File(localPath);
        // When the local path already exists nothing is downloaded, so a repeat call for the same
        // target does no work; mkdir creates a single level only, and if it fails the copy is
        // skipped.
        if (!local.exists()) {
            // 本地文件目录不存在, 则创建文件夹
            if (local.mkdir()) {
                //初始化hdfs源文件路径
                Path srcPath = new Path(hdfsPath);
                //初始化本地的待下载的文件路径
                Path descPath = new Path(localPath);
                FileSystem hdfs = FileSystem.get(conf);
                // 遍历路径下的各个文件
                for (FileStatus fs: hdfs.listStatus(srcPath)) {
                    // The crc delete at the end of the loop runs for every listed entry, copied or
                    // not; File.delete just returns false when no such file exists.
                    Path s = fs.getPath();
                    String name = s.getName();
                    // 只取有数据文件
                    if (fs.getLen() > 0 && name.endsWith(".csv")) {
                        // Copying into a directory keeps the source name, so descPath receives for
                        // example part-0.csv; the local filesystem also writes .part-0.csv.crc
                        // next to it, which the delete below removes.
                        downLoadFromHdfs(hdfs, s, descPath);
                        log.info("HDFS download suc,oriFile is {}", s.toString().replace(DEFFS, ""));
                    }
                    // 删除不需要的crc文件
                    new File(localPath, "." + name + ".crc").delete();
                }
            }
            log.info("hdfsPath==={} is all download over ~~~", hdfsPath);
        }
    }

    /**
     * 执行从服务器拷贝下来的方法
     */
    private void downLoadFromHdfs(FileSystem hdfs, Path source, Path desc) throws IOException {
        // Rethrows after printing, so the first failed copy ends download and later files in the
        // directory are not fetched.
        try {
            hdfs.copyToLocalFile(source, desc);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 获取指定目录下的所有子目录路径
     */
    @Override
    public List<String> getPathAndDate(String fileNoPath) throws Exception {
        FileSystem hdfs = FileSystem.get(conf);
        Path path = new Path(fileNoPath);
        // 筛选出文件夹
        Predicate<FileStatus> dirFilter = FileStatus::isDirectory;
        Function<FileStatus, String> map = fs -> fs.getPath().toString().replace(DEFFS, "");
        return Arrays.stream(hdfs.listStatus(path)).filter(dirFilter).map(map).collect(Collectors.toList());
    }


    @Override
    public void tarHdfs(String className, String hdfsFile) throws IOException {
        // A class name that cannot be loaded is only printed here, leaving clz null for the codec
        // instantiation below.
        Class<?> clz = null;
        try {
            clz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        CompressionCodec codec = (CompressionCodec)ReflectionUtils.newInstance(clz, conf);
        FileSystem hdfs = FileSystem.get(conf);
        // The output name always gets ".gz" appended whatever codec is given; create overwrites an
        // existing file of that name, and the source file is kept.
        FSDataOutputStream outputStream=hdfs.create(new Path(hdfsFile + ".gz"));
        FSDataInputStream in=hdfs.open(new Path(hdfsFile));

        CompressionOutputStream out=codec.createOutputStream(outputStream);
        // This copyBytes overload takes its buffer size from io.file.buffer.size and closes both
        // streams when done.
        IOUtils.copyBytes(in, out, conf);
        IOUtils.closeStream(in);
        IOUtils.closeStream(out);
    }

    @Override
    public void tarHdfs(String hdfsFile) throws IOException {
        tarHdfs(DEF_CODE, hdfsFile);
    }

    @Override
    public void unTarHdfs (String className, String tarHdfsFile) throws Exception {
        // Unlike tarHdfs, a codec class that cannot be loaded propagates as
        // ClassNotFoundException.
        Class<?> clz = Class.forName(className);

        FileSystem hdfs = FileSystem.get(conf);
        CompressionCodec codec = (CompressionCodec)ReflectionUtils.newInstance(clz, conf);
        FSDataInputStream inputStream = hdfs.open(new Path(tarHdfsFile));
        InputStream in = codec.createInputStream(inputStream);
        //用于标准输出
        IOUtils.copyBytes(in, System.out, conf, false);
        // copyBytes above was told not to close its streams, so System.out stays usable; closing
        // the codec stream here also closes the HDFS input beneath it.
        IOUtils.closeStream(in);
    }

    @Override
    public void unTarHdfs(String tarHdfsFile) throws Exception {
        unTarHdfs(DEF_CODE, tarHdfsFile);
    }

    @Override
    public void autoUnTarHdfs (String tarHdfsFile) throws Exception {
        // tarHdfsFile must begin with '/' because it is appended directly to DEFFS.
        String uri = DEFFS + tarHdfsFile;
        FileSystem hdfs = FileSystem.get(URI.create(uri), conf);
        Path inputPath = new Path(uri);
        CompressionCodecFactory factory = new CompressionCodecFactory(conf);
        // The codec is chosen by file suffix, for example .gz selects GzipCodec and .bz2
        // BZip2Codec; an unrecognised suffix gives null.
        CompressionCodec codec = factory.getCodec(inputPath);
        if (codec == null) {
            log.debug("no CompressionCodec found for " + uri);
            throw new IOException("no CompressionCodec found for " + uri);
        }
        String outputUri =
                CompressionCodecFactory.removeSuffix(uri, codec.getDefaultExtension());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = codec.createInputStream(hdfs.open(inputPath));
            out = hdfs.create(new Path(outputUri));
            IOUtils.copyBytes(in, out, conf);
        } finally {
            IOUtils.closeStream(out);
            IOUtils.closeStream(in);
        }
    }
}
