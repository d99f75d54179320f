/* Stand-in for ftp4j's FTPClient (not served by a registry): the calls RecordPCM makes, handed on to Apache commons-net. */
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FTPClient {
    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();

    /** host, or host:port for a server off port 21 (ftp4j itself takes the port as a second argument). */
    public void connect(String host) throws IOException {
        int c = host.indexOf(':');
        if (c < 0)
            ftp.connect(host);
        else
            ftp.connect(host.substring(0, c), Integer.parseInt(host.substring(c + 1)));
    }

    public void login(String user, String password) throws IOException {
        if (!ftp.login(user, password))
            throw new IOException("login refused: " + ftp.getReplyString());
        ftp.enterLocalPassiveMode();
        ftp.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
    }

    public void upload(File file, FTPDataTransferListener listener) throws IOException {
        listener.started();
        boolean ok;
        try (InputStream in = new FileInputStream(file)) {
            ok = ftp.storeFile(file.getName(), in);
        } catch (IOException e) {
            listener.failed();
            throw e;
        }
        if (!ok) {
            listener.failed();
            throw new IOException("upload refused: " + ftp.getReplyString());
        }
        listener.transferred((int) file.length());
        listener.completed();
    }

    public void disconnect(boolean sendQuitCommand) throws IOException {
        if (sendQuitCommand)
            ftp.logout();
        ftp.disconnect();
    }
}
