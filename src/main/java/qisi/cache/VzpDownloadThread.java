/*
 * Runs one .vzp download and extraction on its own thread, advancing the owner's vzpIndex only
 * when downloadFile succeeds.
 */
package qisi.cache;

class VzpDownloadThread extends Thread {
	
	final CacheFileServer owner;
    String url = null;
    String localPath = null;
    String dirPath = null;
    
    VzpDownloadThread(CacheFileServer o){
    	super();
    	owner = o;
    }
    
    @Override
    public void run() {
        if(owner.downloadFile(url, localPath, dirPath)) {
        	++owner.vzpIndex; 
        }
    }
}
