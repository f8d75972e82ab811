package sftp;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for the number-portability SFTP server that source/SFTP reads. It hands on to Apache
 * SSHD: one user and password, a host key made at start, and the SFTP subsystem over a folder that
 * appears as the root, so /numlex/... is the file numlex/... under that folder.
 */
public class SftpStandIn {

    /** Starts the server; port 0 takes a free port, which getPort() then tells. */
    public static SshServer start(int port, String username, String password, Path root) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, pass, session) -> username.equals(user) && password.equals(pass));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
        server.start();
        return server;
    }

    /** Arguments: port, username, password, folder. */
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
        Thread.currentThread().join();
    }
}
