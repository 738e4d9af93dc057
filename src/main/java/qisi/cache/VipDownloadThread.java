/*
 * Downloads url to localPath through the owning CacheFileServer and imports targetFile into
 * varFile only when downloadFile returns true. targetFile must be set before start, because run
 * needs its parent folder.
 */
package qisi.cache;

import java.io.File;

class VipDownloadThread extends Thread {
	
	final CacheFileServer owner;
    String url = null;
    String localPath = null;
    File targetFile = null;
    IndexedFileStore varFile = null;
    
    VipDownloadThread(CacheFileServer o){
    	super();
    	owner = o;
    }
    
    @Override
    public void run() {
        if(owner.downloadFile(url, localPath, targetFile.getParent())) 
        	varFile.importFile(targetFile);
    }
}
