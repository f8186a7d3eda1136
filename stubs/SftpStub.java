/*
 * Stand-in for the SFTP server: Apache MINA SSHD serving a local folder as its root, password login.
 * Its host key is new at each start and is written to the known_hosts file that the service reads.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Collections;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SftpStub {

    public static SshServer start(int port, File root, String username, String password, File knownHosts)
            throws IOException, GeneralSecurityException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("localhost");
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, pwd, session) -> username.equals(user) && password.equals(pwd));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath().toAbsolutePath()));
        sshd.start();
        StringBuilder hosts = new StringBuilder();
        for (KeyPair key : sshd.getKeyPairProvider().loadKeys(null)) {
            hosts.append("[localhost]:").append(port).append(' ').append(PublicKeyEntry.toString(key.getPublic())).append('\n');
        }
        knownHosts.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(knownHosts.toPath(), hosts.toString().getBytes(StandardCharsets.UTF_8));
        return sshd;
    }
}
