/*
 * Progress callbacks keyed by request code; the second also delivers response bytes.
 */
package app.webbridge;

public interface ProgressListener
{
	void onProgress(int resultCode, int status, int total);

	void onProgress(int resultCode, int status, int length, byte[] data);
}
