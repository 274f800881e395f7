// Stand-in for ftp4j's FTPIllegalReplyException (ftp4j is not served by the registries here):
// the server sent something that is not an FTP reply.
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {
    public FTPIllegalReplyException(String message) {
        super(message);
    }
}
