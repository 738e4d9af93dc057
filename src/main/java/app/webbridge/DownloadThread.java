/*
 * Runs FileDownloader.runTasks on its own thread, so startDownload returns at once.
 */
package app.webbridge;

class DownloadThread extends Thread {
    final FileDownloader owner;

    DownloadThread(FileDownloader owner) {
        this.owner = owner;
    }

    public void run() {
        this.owner.runTasks();
    }
}
