// Stand-in for ftp4j's FTPClient (ftp4j is not served by the registries here): the members the
// VOD viewer calls, doing the FTP work through Apache commons-net.
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {
    private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
    private volatile boolean aborted = false;
    private volatile InputStream transferIn = null;

    public boolean isConnected() {
        return client.isConnected();
    }

    public String[] connect(String host, int port) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        if (client.isConnected()) {
            throw new IllegalStateException("Client already connected to " + client.getRemoteAddress());
        }
        try {
            client.connect(host, port);
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e.getMessage());
        }
        check();
        return client.getReplyStrings();
    }

    public void login(String user, String password) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        client.login(user, password);
        check();
        client.enterLocalPassiveMode();
        // Every transfer is binary in this stub, whereas ftp4j by default picks text or binary
        // mode from the file's extension.
        client.setFileType(FTP.BINARY_FILE_TYPE);
        check();
    }

    public void changeDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        client.changeWorkingDirectory(path);
        check();
    }

    public long fileSize(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        String size = client.getSize(path);
        check();
        try {
            return Long.parseLong(size.trim());
        } catch (RuntimeException e) {
            throw new FTPIllegalReplyException("bad SIZE reply: " + client.getReplyString());
        }
    }

    public void download(String remote, File local, FTPDataTransferListener listener) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        aborted = false;
        InputStream in = client.retrieveFileStream(remote);
        if (in == null) {
            check();
            throw new FTPException(client.getReplyCode(), client.getReplyString());
        }
        transferIn = in;
        if (listener != null) listener.started();
        try (OutputStream out = new FileOutputStream(local)) {
            byte[] buf = new byte[8192];
            int n;
            while (!aborted && (n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                if (listener != null) listener.transferred(n);
            }
        } catch (IOException e) {
            if (!aborted) {
                if (listener != null) listener.failed();
                // A broken transfer rethrows the IOException as it is, whereas ftp4j wraps it in
                // FTPDataTransferException.
                throw e;
            }
        } finally {
            transferIn = null;
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        if (aborted) {
            try {
                client.completePendingCommand();
            } catch (IOException ignored) {
            }
            if (listener != null) listener.aborted();
            // An aborted download ends in an FTPException with code 426, whereas ftp4j throws
            // FTPAbortedException.
            throw new FTPException(426, "Data transfer aborted");
        }
        client.completePendingCommand();
        check();
        if (listener != null) listener.completed();
    }

    /**
     * Closing the data connection ends the transfer; the downloading thread then reads the
     * server's reply, so no ABOR is sent from this thread.
     */
    public void abortCurrentDataTransfer(boolean sendAbortCommand) throws IOException, FTPIllegalReplyException {
        // The sendAbortCommand argument is ignored, whereas ftp4j sends ABOR when it is true.
        aborted = true;
        InputStream in = transferIn;
        if (in != null) {
            in.close();
        }
    }

    public void disconnect(boolean sendQuitCommand) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        if (!client.isConnected()) {
            throw new IllegalStateException("Client not connected");
        }
        try {
            if (sendQuitCommand) {
                client.logout();
            }
        } finally {
            client.disconnect();
        }
    }

    private void check() throws FTPException {
        int code = client.getReplyCode();
        if (!FTPReply.isPositiveCompletion(code)) {
            throw new FTPException(code, client.getReplyString().trim());
        }
    }
}
