/*
 * Wraps external commands (openssl, tar) run as child processes, plus a line counter. exec is the
 * shared primitive: it captures stdout as lines and turns a nonzero exit status into an
 * IOException. encrypt and tar build their argument lists on top of it. encrypt propagates failure
 * to the caller, while tar logs the failure and returns null.
 */
package com.ralrodor.sender.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandUtil {
    private static final Logger log = LoggerFactory.getLogger(CommandUtil.class);

    // 加密口令所在的环境变量, 口令不写在代码或配置里
    public static final String PASS_ENV = "SENDER_ENC_PASS";

    /**
     * 执行命令, 返回标准输出的各行; 退出码非0时抛出异常
     */
    public static List<String> exec(String... cmd) throws IOException, InterruptedException {
        // Stderr is inherited by this JVM's stderr rather than piped, so an unread stderr pipe
        // cannot fill up and stall the child.
        Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        List<String> lines;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            // Stdout is drained fully before waitFor; waiting first could block forever if the
            // output exceeds the pipe buffer.
            lines = reader.lines().collect(Collectors.toList());
        }
        // For example, a failing tar call produces the message "tar -czf ... exit with 2", with
        // the arguments joined by spaces.
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", cmd) + " exit with " + process.exitValue());
        }
        return lines;
    }

    /**
     * 文件行数
     */
    public static int getFileRows(String file) throws IOException {
        // ISO_8859_1 maps every byte to a character, so files that are not valid UTF-8 are counted
        // instead of throwing a decoding error.
        try (Stream<String> lines = Files.lines(Paths.get(file), StandardCharsets.ISO_8859_1)) {
            return (int) lines.count();
        }
    }

    /**
     * 用openssl加密文件, 加密后文件名不变; 没有口令则失败, 不发送明文
     */
    public static void encrypt(String file) throws IOException, InterruptedException {
        // Checks for the passphrase up front, so that no output file is produced without one.
        if (StringUtil.isBlank(System.getenv(PASS_ENV))) {
            throw new IllegalStateException("environment variable " + PASS_ENV + " is not set, " + file + " is not encrypted");
        }
        String encFile = file + ".enc";
        // The env: form makes openssl read the passphrase from the environment, keeping it out of
        // the process argument list.
        exec("openssl", "enc", "-aes-256-cbc", "-pbkdf2", "-salt", "-in", file, "-out", encFile, "-pass", "env:" + PASS_ENV);
        // Overwrites the plaintext with the ciphertext under the original name; this step is
        // reached only when openssl exits with status 0.
        Files.move(Paths.get(encFile), Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * 把目录dir下的文件name打成 name.tar.gz, 返回压缩包名, 失败返回null
     */
    public static String tar(String dir, String name) {
        String tarName = name + ".tar.gz";
        try {
            // dir is concatenated directly, so it must end with a separator. For dir "/data/out/"
            // and name "a.csv", the archive is "/data/out/a.csv.tar.gz". Because of -C, the
            // archive stores just "a.csv" without the directory path.
            exec("tar", "-czf", dir + tarName, "-C", dir, name);
            return tarName;
        } catch (IOException | InterruptedException e) {
            log.error("tar {} in {} fail: {}", name, dir, e.getMessage());
            return null;
        }
    }
}
