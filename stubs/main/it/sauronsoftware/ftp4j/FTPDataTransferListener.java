/* Stand-in for ftp4j's transfer listener (not served by a registry): the callbacks that RecordPCM implements. */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {
    void started();

    void transferred(int length);

    void completed();

    void aborted();

    void failed();
}
