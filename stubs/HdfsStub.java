/*
 * Stand-in for HDFS (nameservice2): Hadoop's MiniDFSCluster on this machine, with one data node.
 * At start it copies the content of a local folder into the root of HDFS, so a run has input.
 */
package stubs;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;

public class HdfsStub {

    public static MiniDFSCluster start(int port, File baseDir, File input) throws IOException {
        Configuration conf = new Configuration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, baseDir.getAbsolutePath());
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).nameNodePort(port).numDataNodes(1).build();
        FileSystem fs = cluster.getFileSystem();
        for (File file : input.listFiles()) {
            fs.copyFromLocalFile(new Path(file.getAbsolutePath()), new Path("/"));
        }
        return cluster;
    }
}
