/*
 * Receives every state change of a download task, keyed by its task id.
 */
package download;

// 下载状态回调：2 接收中，3 收到内容，6 失败，7 写入文件中，8 文件已保存
public interface DownloadCallback {
	void onProgress(int taskId, int state, int value, byte[] data);
}
