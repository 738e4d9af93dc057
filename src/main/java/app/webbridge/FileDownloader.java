/*
 * Syncs a list of files from a base URL into a local directory on a background thread, and also
 * hands single-file requests to a DownloadDispatcher. startDownload stores the URL, the directory,
 * the entry list and the task id, then DownloadThread calls runTasks. runTasks reports TASK_BEGIN,
 * then PROG_START for each entry, then TASK_END. Progress from the dispatcher comes back through
 * onProgress and goes to the same listener.
 */
package app.webbridge;

import download.DownloadCallback;
import download.DownloadDispatcher;
import util.BinaryIo;
import util.FileDigest;
import util.ZipExtractor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 文件下载器
public class FileDownloader implements DownloadCallback {

	/**
	 * Written by startDownload just before the worker starts, and read by runTasks on that worker
	 * thread.
	 */
	private String baseUrl;
	private String saveDir;
	private int taskId;
	private String[] entries;
	/**
	 * May be null; every report checks it first.
	 */
	ProgressListener listener = null;
	/**
	 * Created by the first submit call and reused after that.
	 */
	DownloadDispatcher loader = null;

	final void runTasks() {
		if (listener != null)
			listener.onProgress(this.taskId, TASK_BEGIN, entries.length);

		for (int i = 0; i < entries.length; i++) {
			BinaryIo.logInfo("DownloadsProc", entries[i]);
			// Entries are tab-separated: "name, hash, command" to fetch a file, or "delete, path"
			// to remove one.
			String[] fields = entries[i].split("\t");
			if (fields.length <= 0)
				continue;

			if (fields[0].equalsIgnoreCase("delete")) {
				// With no second field, saveDir itself is passed to delete.
				String name = saveDir;
				if (fields.length > 1)
					name += fields[1];
				BinaryIo.delete(new File(name));

			} else {
				// Plain concatenation, so saveDir must end with a separator.
				String localFile = saveDir + fields[0];
				File dn = new File(localFile);
				// download unless the local file exists and its hash matches the listed one
				boolean flag = true;
				// The download is skipped only when the file exists and its hash matches. Entries
				// without a hash are always downloaded again.
				if (dn.exists() && fields.length > 1) {
					String remoteHash = fields[1];
					String localHash = FileDigest.hashOf(localFile);
					if (localHash.equalsIgnoreCase(remoteHash))
						flag = false;
				}

				// Reported with the entry index even when the download is skipped.
				if (listener != null)
					listener.onProgress(this.taskId, PROG_START, i);

				if (flag == true) {
					// If the parent directory can't be created, the entry is skipped without a
					// report.
					if (BinaryIo.ensureParentDir(localFile)) {
						BinaryIo.logWarn("DownloadsProc", entries[i]);
						if (downloadFile(baseUrl + fields[0], localFile) == true) {
							if (fields.length > 2) {
								String command = fields[2];
								// A "zip" command extracts into the file's own directory, for
								// example "/x/course/a.zip" into "/x/course". This happens only
								// after a fresh download succeeds.
								if (command.equalsIgnoreCase("zip")) {
									ZipExtractor.extract(
											localFile,
											localFile.substring(
													0,
													localFile
															.lastIndexOf('/')));
								}
							}
						}
					}
				}
			}
		}
		// The end report always carries 0 as its value.
		if (listener != null)
			listener.onProgress(this.taskId, TASK_END, 0);
	}

	// 单文件下载
	private boolean downloadFile(String uri, String toFile) {
		try {
			BinaryIo.logDebug("DownFileProc", "Url:" + uri + " File:" + toFile);
			URL url = new URL(uri);
			HttpURLConnection s_con = (HttpURLConnection) url.openConnection();
			s_con.setUseCaches(false);
			s_con.setRequestMethod("GET");
			s_con.setRequestProperty("Connection", "Keep-Alive");
			s_con.setRequestProperty("Charset", "UTF-8");
			s_con.setRequestProperty("Content-Type", "multipart/form-data");
			// Only a 60-second read timeout is set; no connect timeout is set here.
			s_con.setReadTimeout(60000);
			s_con.setDoOutput(false);

			s_con.connect();
			int resp_code = s_con.getResponseCode();
			// 200 and 206 count as success; any other code is logged and the method returns false.
			if (resp_code == HttpURLConnection.HTTP_OK || resp_code == HttpURLConnection.HTTP_PARTIAL) {
				File outfile = new File(toFile);
				outfile.createNewFile();
				try (FileOutputStream outs = new FileOutputStream(outfile);
						InputStream in = s_con.getInputStream()) {
					// Copies the body in 1024-byte chunks until read returns -1.
					byte[] buf = new byte[1024];
					int count = 0;
					while ((count = in.read(buf)) != -1) {
						outs.write(buf, 0, count);
					}
				}
				return true;
			} else {
				BinaryIo.logWarn("Downloader",
						"DownFileProc: error response code=" + resp_code);
			}

		} catch (Exception e) {
			// Any failure (bad URL, I/O error) is printed and the method returns false.
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Always returns 0; the actual work and its results go through the dispatcher and onProgress.
	 */
	public int submitPath(String fileUrl, int index) {
		if (loader == null)
			loader = new DownloadDispatcher(this);
		loader.dispatch(fileUrl, index);
		return 0;
	}

	public int submitFile(String baseUrl, String fileName, int index) {
		if (loader == null)
			loader = new DownloadDispatcher(this);
		loader.dispatch(baseUrl, fileName, index);
		return 0;
	}

	public int submitFileTo(String baseUrl, String saveDir, String fileName,
			int index) {
		if (loader == null)
			loader = new DownloadDispatcher(this);
		BinaryIo.logInfo("downloader", "down to file: " + saveDir);
		loader.dispatch(baseUrl, saveDir, fileName, index);
		return 0;
	}

	public int startDownload(String baseUrl, String saveDir, String[] entries,
			int id) {
		this.taskId = id;
		this.baseUrl = baseUrl;
		this.saveDir = saveDir;
		this.entries = entries;
		new DownloadThread(this).start();

		return 0;
	}

	public static final int TASK_BEGIN = 1;
	public static final int PROG_START = 2;
	public static final int TASK_END = 3;

	@Override
	public void onProgress(int taskId, int state, int value, byte[] data) {
		if (listener != null) {
			// A buffer is forwarded only when it is non-null and value is positive. Otherwise a
			// plain update is sent with value 0, for example a null buffer with value 512.
			if (data != null && value > 0)
				listener.onProgress(taskId, state, value, data);
			else
				listener.onProgress(taskId, state, 0);
		}
		// The state codes here come from the dispatcher; only 2, 3, 7 and 8 are logged.
		switch (state) {
		case 2:
			BinaryIo.logInfo("downloader", "receiving....");
			break;
		case 3:
			BinaryIo.logInfo("downloader", "received");
			break;
		case 7:
			BinaryIo.logInfo("downloader", "receiving_file");
			break;
		case 8:
			BinaryIo.logInfo("downloader", "received_file");
			break;
		default:
			break;
		}
	}

	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}


}
