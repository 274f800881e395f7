// Stand-in for ftp4j's FTPDataTransferListener (ftp4j is not served by the registries here):
// progress callbacks of one data transfer.
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {
    void started();

    void transferred(int length);

    void completed();

    void aborted();

    void failed();
}
