package app.webbridge;

public interface ProgressListener
{
	void onStatus(int resultCode, int status, int total);

	void onNotify(int resultCode, int status, int length, byte[] data);
}
