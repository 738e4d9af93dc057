/*
 * Fetches URLs over HTTP on one background thread, in the order they were submitted, and reports
 * progress through the DownloadCallback. Without a workPath a task collects the body in memory and
 * hands it over with state 3. With one, it streams the body to a file and reports 8. Any
 * IOException ends the task with state 6. Callbacks run on the worker thread, not on the caller's.
 */
package download;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.BinaryIo;

// 下载调度：任务在后台线程中按提交顺序逐个执行
public class DownloadDispatcher {

	private final DownloadCallback callback;
	/**
	 * One worker thread, so tasks never overlap, and a later task's callbacks always follow an
	 * earlier task's.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public DownloadDispatcher(DownloadCallback callback) {
		this.callback = callback;
	}

	public void dispatch(String url, int taskId) {
		dispatch(url, null, null, taskId);
	}

	public void dispatch(String baseUrl, String fileName, int taskId) {
		dispatch(baseUrl + fileName, taskId);
	}

	// with a workPath the body is saved there (+ fileName), else reported with state 3
	public void dispatch(final String baseUrl, final String workPath,
			final String fileName, final int taskId) {
		worker.execute(new Runnable() {
			public void run() {
				String url = fileName == null ? baseUrl : baseUrl + fileName;
				try {
					if (workPath == null) {
						callback.onProgress(taskId, 2, 0, null);
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						get(url, body);
						byte[] data = body.toByteArray();
						callback.onProgress(taskId, 3, data.length, data);
					} else {
						callback.onProgress(taskId, 7, 0, null);
						String path = fileName == null ? workPath : workPath + fileName;
						OutputStream out = new FileOutputStream(path);
						try {
							get(url, out);
						} catch (IOException e) {
							// A failed transfer deletes the partial file before rethrowing, so no
							// half-written file stays. The outer catch then reports state 6.
							new File(path).delete();
							throw e;
						} finally {
							out.close();
						}
						callback.onProgress(taskId, 8, 0, null);
					}
				} catch (IOException e) {
					BinaryIo.logWarn("DownloadDispatcher", url + ": " + e);
					callback.onProgress(taskId, 6, 0, null);
				}
			}
		});
	}

	private static void get(String url, OutputStream out) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setUseCaches(false);
		// The read timeout is 60 s. No connect timeout is set here.
		con.setReadTimeout(60000);
		try {
			int code = con.getResponseCode();
			// Only 200 and 206 count as success. Every other code becomes an IOException, which
			// the task reports as state 6.
			if (code != 200 && code != 206)
				throw new IOException("response code " + code);
			InputStream in = con.getInputStream();
			BinaryIo.copy(in, out);
			in.close();
		} finally {
			con.disconnect();
		}
	}
}
