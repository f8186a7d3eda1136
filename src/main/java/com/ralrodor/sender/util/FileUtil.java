/*
 * Runs shell scripts that merge the data files in a directory and then add a title line to each
 * merged file, and deletes directory trees.
 */
package com.ralrodor.sender.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.util.FileSystemUtils;

public class FileUtil {

    /**
     * 用合并脚本合并目录dir下的数据文件, 再用加标题脚本给每个合并后的文件加标题行
     * @return 合并后的文件名
     */
    public static List<String> mergeAndAddTittle(String mergeShPath, String dir, String titleShPath) throws IOException, InterruptedException {
        // The merge script must print each merged file's name, one per line, on stdout; those
        // names are taken as relative to dir.
        List<String> mergedNames = CommandUtil.exec("sh", mergeShPath, dir);
        for (String name : mergedNames) {
            // dir + name requires dir to end with a separator. A failing script stops the loop
            // with an exception, and files already titled stay changed.
            CommandUtil.exec("sh", titleShPath, dir + name);
        }
        return mergedNames;
    }

    public static void deleteDirectory(File dir) {
        FileSystemUtils.deleteRecursively(dir);
    }
}
