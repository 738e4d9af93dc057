/*
 * Answers text commands from a client with JSON replies about course files kept under a fixed root
 * on external storage, and fetches missing content over HTTP. handleCommand splits a query such as
 * "cmd=Op|file=x|..." and chooses a handler by the number of parts, then by the operation name.
 * The handlers check files, read and write indexed text through ConFile and IndexedFileStore, or
 * download and unzip archives. Opened stores stay in two maps keyed by the relative name until
 * reset closes them. openQuery and openRemote write their output into files under the cache root
 * and return read-only descriptors, so a reader receives a file rather than a string.
 */
package qisi.cache;

import android.os.ParcelFileDescriptor;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.BinaryIo;
import util.ZipExtractor;

public class CacheFileServer {

	/**
	 * Every relative path from a query is appended to this root and then checked with isUnder, so
	 * ".." segments cannot climb out of it.
	 */
	public static final String ROOT_PATH = "/sdcard/QisiBDC/";
	public static final String COURSE_PATH = ROOT_PATH+"course/";
	public static final String CACHE_PATH = ROOT_PATH+"cache/";
	public static final String V3_API_URL = "http://mb.vendor.example/v3/";
	public static final String LIJU_URL = "http://mb.vendor.example/com/Liju.php?z=";
	public static final String VX_API_URL = "http://mb.vendor.example/vx/";
	public static final String FILE_URL = "http://mb.vendor.example/v3/";
	public static final String RT_CACHE_PATH = CACHE_PATH+"rt/";
	public static final String VF_CACHE_PATH = CACHE_PATH+"vf/";
	/**
	 * Open handles keyed by the relative name exactly as given in the query; an entry stays open
	 * until reset closes it and clears the map.
	 */
	HashMap<String, ConFile> conCache = new HashMap<String, ConFile>();
    HashMap<String, IndexedFileStore> varCache = new HashMap<String, IndexedFileStore>();
    int rtIndex = 0;
    /**
     * Cycles through 17 reply files: the counter runs 1 to 16 and then wraps to 0, so after 16 the
     * next call yields "0.cache". A slot is reused after 17 further calls.
     */
    public String nextRtCachePath(){
        rtIndex++;
        if(rtIndex>0x10) rtIndex = 0;
    	return RT_CACHE_PATH+rtIndex+".cache";
    }
    /**
     * Accepts only "key=value" with exactly one '=': "file=a=b" splits into three parts and gives
     * null. A null name accepts any key, which lets positional parameters carry any label.
     */
    private String parseParam(String line, String name){
    	String[] parts = line.split("=");
    	if(parts.length!=2) return null;
    	if(name==null || parts[0].compareToIgnoreCase(name)==0) return parts[1];
    	return null;
    } 

    /**
     * Compares canonical forms, which resolve ".." and symbolic links. The added separator stops a
     * sibling such as "/sdcard/QisiBDCx" from passing as a prefix match. An IOException while
     * resolving counts as outside.
     */
    private static boolean isUnder(String base, String fullPath){
    	try {
    		String basePath = new File(base).getCanonicalPath();
    		String target = new File(fullPath).getCanonicalPath();
    		return target.equals(basePath) || target.startsWith(basePath + File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }

    /**
     * Adds the bytes up to the first zero byte as a string in the platform default charset, so a
     * record 'a','b',0,0 yields "ab". A null record adds an empty string, which keeps result
     * positions aligned with the requested indexes.
     */
    private void appendBytes(JSONArray jArr, byte[] bytes){
    	if(bytes!=null) {
    		int i = 0;
    		while(i<bytes.length) {
    			if(bytes[i]==0) break;
    			++i;
    		}
    		jArr.put(new String(bytes, 0, i));
    	}
		else jArr.put("");
    }

    /**
     * Reports existence only; a directory at the path also counts as existing.
     */
    public String ensureFile(String path){
    	if(!isUnder(ROOT_PATH, ROOT_PATH+path)) return errorMessage("invalid file path");
    	File f = new File(ROOT_PATH+path);
    	if(f.exists()) return okMessage("exists");
    	return errorMessage("not found "+f.getPath());
    }
    
    public String removeFile(String path){
    	if(!isUnder(ROOT_PATH, ROOT_PATH+path)) return errorMessage("invalid file path");
    	File f = new File(ROOT_PATH+path);
    	if(f.exists()) {
    		f.delete();
    		return okMessage("delete");
    	}
    	return errorMessage("not found");
    }

    /**
     * With org.json, putting a null value removes the key, so the built reply has no res member
     * while the fallback string writes res as null; clients should treat both the same way.
     */
    private String okMessage(String msg){
        try {
            JSONObject ret = new JSONObject();
            ret.put("error", 0);
            ret.put("msg", msg);
            ret.put("res", null);
            return ret.toString();
        } catch (JSONException e) {
        	return "{\"error\":0,\"msg\":\""+msg+"\",\"res\":null}";
        }
    }
    private String buildResponse(String msg, int res) {
        try {	// {"error":0,"msg":"year","res":2014}
            JSONObject ret = new JSONObject();
            ret.put("error", 0);
            ret.put("msg", msg);
            ret.put("res", res);
            return ret.toString();
        } catch (JSONException e) {
        	return "{\"error\":0,\"msg\":\""+msg+"\",\"res\":null}";
        }
    }
    /**
     * Same envelope as okMessage but with error -1. Failures in this class are reported through it
     * rather than thrown, except number parsing in handleCommand.
     */
    private String errorMessage(String msg){
        try {	// {"error":-1,"msg":"invalid query string","res":null}
            JSONObject ret = new JSONObject();
            ret.put("error", -1);
            ret.put("msg", msg);
            ret.put("res", null);
            return ret.toString();
        } catch (JSONException e) {
        	return "{\"error\":-1,\"msg\":\""+msg+"\",\"res\":null}";
        }
    }
    /**
     * The archive is kept at the same relative path under the cache root and extracted beside
     * ROOT_PATH+path. For "course/a.zip" it is stored at cache/course/a.zip and unpacked into the
     * root's course directory.
     */
    public String downRemote(String path, int unzip){
    	String lcPath = CACHE_PATH+path;
    	if(!isUnder(CACHE_PATH, lcPath) || !isUnder(ROOT_PATH, ROOT_PATH+path)) {
    		return errorMessage("invalid directory");
    	}
    	File lcFile = new File(lcPath);
    	// A cached archive with unzip of zero or more is only extracted again. A negative unzip
    	// deletes it and forces a fresh download, and a fresh download is always extracted because
    	// a non-null directory is passed to downloadFile.
    	if(lcFile.exists()) {
    		if(unzip>=0) {
    	    	String tgPath = ROOT_PATH+path;
    			BinaryIo.ensureParentDir(tgPath);
    			if(ZipExtractor.extract(lcPath, new File(tgPath).getParent()))
    				return okMessage("extract");
    			return errorMessage("Unzip failed");
    		}
    		else lcFile.delete();
    	}
    	if(!BinaryIo.ensureParentDir(lcPath)){
    		return errorMessage("invalid directory");
    	}
    	String urlPath = V3_API_URL+path;
    	String tgPath = ROOT_PATH+path;
		if(downloadFile(urlPath, lcPath, new File(tgPath).getParent()))
			return okMessage("download");
		return errorMessage("download failed");
    	
    } 
    /**
     * Plain concatenation, with no isUnder check and no existence test.
     */
    public String localPath(String path){
    	return ROOT_PATH+path;
    }
    /**
     * Reads the file line by line, so line breaks are dropped and the text becomes one line. It is
     * then spliced unquoted in as the res value, so the file must already hold valid JSON, or be
     * an .xdc file starting with "<?" that InfoXmlParser turns into an object.
     */
    public String loadFile(String path, boolean isOpenFile){
        if(!isUnder(ROOT_PATH, ROOT_PATH+path)) return errorMessage("invalid file: "+path);
        try {
            File f = new File(ROOT_PATH+path);
            if(f.exists()) {
                FileInputStream inputStream = new FileInputStream(f);
                InputStreamReader reader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(reader);
                StringBuilder sb = new StringBuilder();
                String readString = bufferedReader.readLine ();
                while(readString != null) {
                	sb.append(readString);
    				readString = bufferedReader.readLine ();
                }
                String body = sb.toString();
                
                StringBuilder result = new StringBuilder();
                result.append("{\"error\":0,");
                result.append("\"msg\":\"JsonFile\",");
                result.append("\"res\":");
                if(path.endsWith(".xdc")){
                	if(body.startsWith("<?")) {
                		result.append(InfoXmlParser.parseInfo(body).toString());
                	}
                	else result.append(body);
                }
                else
                    result.append(body);
                bufferedReader.close();
    			reader.close(); 
    			inputStream.close();
                result.append("}");
                return result.toString();
            }
            else if(isOpenFile){
            	return okMessage("JsonFile");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return errorMessage("invalid file: "+path);
    }

    public String getConCount(String fName){    
        ConFile cf = getCon(fName);
        if(cf!=null) {
        	return buildResponse("GetConCount", cf.getTotal());
        }
        return errorMessage("getCon return null");
    }

    public String getVarCount(String fName){
        IndexedFileStore vf = getVar(fName);
        if(vf!=null){
        	return buildResponse("GetVarCount", vf.getCount());
        }
        return errorMessage("getVar return null");
    }

    /**
     * With packFlag above zero and exactly two indexes, the pair is a half-open range: "3,6" with
     * pack 1 returns entries 3, 4 and 5, and returns an empty array if the end is not above the
     * start. Otherwise each listed index is read, so "3,6" with pack 0 returns entries 3 and 6. An
     * index that readEntry rejects becomes an empty string in its place.
     */
    public String getConText(String fName, int[] idxArr, int packFlag){
        ConFile cf = getCon(fName);
        if(cf!=null) {
        	try {
                JSONObject ret = new JSONObject();
                ret.put("error", 0);
                ret.put("msg", "GetConText");
                JSONArray jArr = new JSONArray();
                byte[] bytes;
                if(packFlag>0 && idxArr.length==2) {
                	for(int i=idxArr[0];i<idxArr[1];++i){
                		bytes = cf.readEntry(i);
                		appendBytes(jArr, bytes);
                	}
                }
                else{
                    for(int i=0;i<idxArr.length;++i){
                    	bytes = cf.readEntry(idxArr[i]);
                    	appendBytes(jArr, bytes);
                    }
                }
				ret.put("res", jArr);
	            return ret.toString();
			} catch (JSONException e) {
				return errorMessage(e.getMessage());
			}
        }
        return errorMessage("getCon return null");
    }

    /**
     * Same index rules as getConText, applied to records of the IndexedFileStore.
     */
    public String getVarText(String fName, int[] idxArr, int packFlag){
        IndexedFileStore vf = getVar(fName);
        if(vf!=null) {
        	try {
                JSONObject ret = new JSONObject();
                ret.put("error", 0);
                ret.put("msg", "GetVarText");
                JSONArray jArr = new JSONArray();
                byte[] bytes;
                if(packFlag>0 && idxArr.length==2) {
                	for(int i=idxArr[0];i<idxArr[1];++i){
                		bytes = vf.readRecord(i);
                		appendBytes(jArr, bytes);
                	}
                }
                else{
                    for(int i=0;i<idxArr.length;++i){
                    	bytes = vf.readRecord(idxArr[i]);
                    	appendBytes(jArr, bytes);
                    }
                }
				ret.put("res", jArr);
	            return ret.toString();
			} catch (JSONException e) {
				return errorMessage(e.getMessage());
			}
        }
        return errorMessage("getVar return null");
    }
    
    /**
     * Writes one record to its own file, named by appending the index to the store name, and
     * returns that path in msg. For example, "words.var" and 7 give cache/vf/words.var7. An
     * existing file is returned as it is, without reading the record again, until reset deletes
     * the directory.
     */
    public String getVarFile(String fName, int idx){
        IndexedFileStore vf = getVar(fName);
        if(vf!=null) {
        	String lcPath = VF_CACHE_PATH + fName+idx;
        	if(!isUnder(VF_CACHE_PATH, lcPath)) return errorMessage("invalid file path");
        	File lcFile = new File(lcPath);
        	if(lcFile.exists()) return okMessage(lcPath);
	    	if(!BinaryIo.ensureParentDir(lcPath)){
	    		return errorMessage("invalid file path");
	    	}
        	byte[] bytes;
        	bytes = vf.readRecord(idx);
        	if(bytes != null) {
				try {
					lcFile.createNewFile();
		            try (FileOutputStream outputStream = new FileOutputStream(lcFile)) {
		                outputStream.write(bytes);
		            }

	            	return okMessage(lcPath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return errorMessage("io exception");
        	}
        	else return errorMessage("GetContent return null");
        }
        else return errorMessage("getVar return null");
    }

    /**
     * Closes every open store before clearing the maps so no file handle is dropped while still
     * open, then removes the extracted-record cache. The next request reopens stores from disk.
     */
    public String reset(){
    	for(ConFile cf:conCache.values()) {
			cf.close();
    	}
    	for(IndexedFileStore vf:varCache.values()) {
    		vf.close();
    	}
    	conCache.clear();
    	varCache.clear();
		File vfPathFile = new File(VF_CACHE_PATH);
		BinaryIo.deleteDir(vfPathFile);
    	return okMessage("reset");
    }
    /**
     * The store files are ROOT_PATH+fName with ".con" and ".idx" appended by ConFile.open. A
     * failed open is not cached, so each later request tries again.
     */
    private ConFile getCon(String fName){
        if(!isUnder(ROOT_PATH, ROOT_PATH+fName)) return null;
        ConFile cFile = conCache.get(fName);
        if(cFile!=null) return cFile;
        ConFile cf = new ConFile();
        if(cf.open(ROOT_PATH+fName)) {
        	conCache.put(fName, cf);
        	return cf;
        }
        return null;
    }

    /**
     * Same caching rule as getCon, for IndexedFileStore.
     */
    private IndexedFileStore getVar(String fName){
    	if(!isUnder(ROOT_PATH, ROOT_PATH+fName)) return null;
    	IndexedFileStore vFile = varCache.get(fName);
        if(vFile!=null) return vFile;
        IndexedFileStore vf = new IndexedFileStore();
        if(vf.open(ROOT_PATH+fName)) {
        	varCache.put(fName, vf);
        	return vf;
        }
        return null;
    }
    /**
     * Writes the same bytes, in the platform default charset, to every listed index and keeps
     * going after a failure. So the reply "2 failed" means two indexes were not replaced while the
     * others were.
     */
    public String setVarText(String fName, int[] idxArr, String content){
        IndexedFileStore vf = getVar(fName);
        if(vf!=null) {
        	int err = 0, i;
        	byte[] bytes = content.getBytes();
            for(i=0;i<idxArr.length;++i){
            	if(!vf.replaceRecord(idxArr[i], bytes)) ++err;
            }
            if(err==0) return okMessage("done");
        	return errorMessage(err+" failed");
        }
        return errorMessage("getVar return null");
    }
    /**
     * Two parts take a file name; three take a file and an integer; four or more take a file, an
     * index list and a last value. Only a single part reaches Reset, so "cmd=Reset|file=x" is an
     * undefined command. Operation names match by prefix, and Integer.parseInt throws
     * NumberFormatException out of this method on a non-numeric value.
     */
    public String handleCommand(String query) {
        if(!query.startsWith("cmd=")) return errorMessage("invalid query string");
        String[] parts = query.split("\\|");
        String op = parts[0].substring(4);
		if(parts.length==2){
			String fName = parseParam(parts[1], "file"); 
			if(fName==null) return errorMessage("invalid query file");
			if(op.startsWith("EnsureFile")) return ensureFile(fName);
			if(op.startsWith("RemoveFile")) return removeFile(fName);
			if(op.startsWith("GetVarCount")) return getVarCount(fName);
			if(op.startsWith("GetConCount")) return getConCount(fName);
			if(op.startsWith("LoadFile")) return loadFile(fName, false);
			if(op.startsWith("OpenFile")) return loadFile(fName, true);
			return errorMessage("undefined command");
		}
        else if(parts.length>3){ // "cmd=GetConText|file=Vocabulary.con|iArray=0,1,2,3|pack=1"
			String fName = parseParam(parts[1], "file"); 
			String iArray = parseParam(parts[2], "iArray"); 
			// The last value is taken whatever its key. It is the pack flag for the reads and the
			// text to write for SetVarText, which therefore cannot contain '|' or '='. Parts after
			// the fourth are ignored.
			String pack = parseParam(parts[3], null);
			if(fName==null || iArray==null || pack==null) return errorMessage("invalid query file iArray value");
    		String[] iArr = iArray.split(",");
    		int[] idxArr = new int[iArr.length];
    		for(int i=0;i<iArr.length;++i){
    			idxArr[i] = Integer.parseInt(iArr[i]);
    		}
			if(op.startsWith("GetConText")) return getConText(fName, idxArr, Integer.parseInt(pack));
			if(op.startsWith("GetVarText")) return getVarText(fName, idxArr, Integer.parseInt(pack));
			if(op.startsWith("SetVarText")) return setVarText(fName, idxArr, pack);
			return errorMessage("undefined command");
        }
        else if(parts.length==3){
			String fName = parseParam(parts[1], "file"); 
			// As with the fourth part, the key here is not checked. Its value becomes the index,
			// unzip flag, sub-version or folder count, depending on the operation.
			String value = parseParam(parts[2], null);
			if(fName==null || value==null) return errorMessage("invalid query file value");
			int nValue = Integer.parseInt(value);
			if(op.startsWith("GetVarFile")) return getVarFile(fName, nValue);
			if(op.startsWith("DownRemote")) return downRemote(fName, nValue);
			if(op.startsWith("PumpVarFile")) return pumpVarFile(fName, nValue);
			if(op.startsWith("PumpVzpFile")) return pumpVzpFile(fName, nValue);
			return errorMessage("undefined command");
        }
        if(op.startsWith("Reset")) return reset();
        return errorMessage("undefined command");
    }
	/**
	 * Writes the reply into the next reply file and returns a read-only descriptor to it. Any
	 * IOException is rethrown as FileNotFoundException, the only checked exception this method
	 * declares.
	 */
	public ParcelFileDescriptor openQuery(String query) throws FileNotFoundException {
		String path = nextRtCachePath();
		File f = new File(path);
	        try {
                f.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(f);
                if(query.startsWith("cmd=HttpGet")) { // cmd=HttpGet|rest|1=2&3=4&5=x6
                	// Skips the 12 characters of "cmd=HttpGet|". With two parts, pairs not of the
                	// form key=value are dropped and only the values are URL-encoded; otherwise
                	// the remainder is used unchanged as the URL.
                	String temp = query.substring(12);
            		String[] pts = temp.split("\\|");
                	if(pts.length==2) { // ["rest", "1=2&3=4&5=x6"]
                		String[] ops = pts[1].split("&");
                		// VX_API_URL+"rest?1=2&3=4&5=x6"
                		StringBuilder url = new StringBuilder();
                		url.append(VX_API_URL);
                		url.append(pts[0]);
                		url.append("?");
                		for(int i=0;i<ops.length;++i){
                        	String[] kv = ops[i].split("=");
                        	if(kv.length==2) {
                        		if(i>0) url.append("&");
                        		url.append(kv[0]); // key
                        		url.append("=");
                        		url.append(URLEncoder.encode(kv[1], "utf-8")); //value
                        	}
                		}
                		temp = url.toString();
                	}
                	// On a failed request nothing more is written, so the reader receives an empty
                	// or partial file.
                	httpGetToStream(temp, outputStream);
                }
                else
                {
	                BufferedOutputStream bufOut=new BufferedOutputStream(outputStream);
	                bufOut.write(handleCommand(query).getBytes());
	                bufOut.flush();
	                bufOut.close();
                }
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw new FileNotFoundException(e.getMessage());
            }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
	}
	/**
	 * Fetches the remote file into its copy under the cache root on every call, replacing any
	 * earlier copy. On another HTTP status the text "file not found" is written instead of
	 * content. An IOException is only logged, and opening the descriptor then fails only if the
	 * file was never created.
	 */
	public ParcelFileDescriptor openRemote(String path) throws FileNotFoundException {
		String localPath = CACHE_PATH+path;
		if(!isUnder(CACHE_PATH, localPath)) throw new FileNotFoundException(path);
    	BinaryIo.ensureParentDir(localPath);
		File cacheFile = new File(localPath);
      try {
          cacheFile.createNewFile();
          FileOutputStream outputStream = new FileOutputStream(cacheFile);
          if(!httpGetToStream(V3_API_URL+path, outputStream)){
        	  outputStream.write("file not found".getBytes());
          }
          outputStream.close();
      } catch (IOException e) {
          e.printStackTrace();
      }
      return ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
	}
	/**
	 * Sends a GET with a 60-second read timeout and copies the body in 1 KB chunks into outStream,
	 * which the caller owns and must close. Only 200 and 206 count as success. Any other status or
	 * any exception returns false, possibly after part of the body was written.
	 */
	public boolean httpGetToStream(String strUrl, FileOutputStream outStream) {
	    try {
	    	BinaryIo.logInfo("RequestGet", "Url:"+strUrl);
	        URL url = new URL(strUrl);
	        HttpURLConnection conn = (HttpURLConnection) url
	                .openConnection();
	        conn.setUseCaches(false);
	        conn.setRequestMethod("GET");
	 
	        /* setRequestProperty */
	        conn.setRequestProperty("Connection", "Keep-Alive");
	        conn.setRequestProperty("Charset", "UTF-8");
	        conn.setRequestProperty("Content-Type", "multipart/form-data");
	 
	        conn.setReadTimeout(60000);
	        conn.setDoOutput(false);
	        conn.connect();
	        int res = conn.getResponseCode();
	        if (res == HttpURLConnection.HTTP_OK || res==HttpURLConnection.HTTP_PARTIAL) {
		        try (InputStream inStream = conn.getInputStream()) {
			        byte[] buffer = new byte[1024];
			        int len = 0;
			        while ((len = inStream.read(buffer)) != -1) {
			        	outStream.write(buffer, 0, len);
			        }
		        }
	        } else {
	        	BinaryIo.logError("RequestGet", "error: response code="+res);
	        	return false;
	        }
        } catch (Exception e) {
            e.printStackTrace();
    		return false;
        }
        return true;
	}
	
    // 下载文件
    public boolean downloadFile(String strUrl, String filePath, String dirPath) {
        try {
        	BinaryIo.logInfo("DownloadFile", "Url:"+strUrl+" File:"+filePath);
            URL url = new URL(strUrl);
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            /* setRequestProperty */
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data");
            conn.setReadTimeout(60000);
            conn.setDoOutput(false);
            conn.connect();
            int res = conn.getResponseCode();
            if (res == HttpURLConnection.HTTP_OK || res==HttpURLConnection.HTTP_PARTIAL) {
            	File file = new File(filePath); 
            	file.createNewFile();
            	try (FileOutputStream outStream = new FileOutputStream(file);
                        InputStream inStream = conn.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = inStream.read(buffer)) != -1) {
                    	outStream.write(buffer, 0, len);
                    }
                }

            	if(dirPath!=null)
            		return ZipExtractor.extract(filePath, dirPath);
            	else return true;
            } else {
            	BinaryIo.logError("DownloadFile", "error: response code="+res);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Names the archive from the store's generation: "words.var" at generation 3 becomes
     * "words.var3.vip". It tries, in order, an already extracted file under the root, then an
     * archive in the cache root that is extracted beside the target, then a background download.
     * In the first two cases the import runs synchronously; a PumpDownload reply only means the
     * thread was started.
     */
    public String pumpVarFile(String fName, int subVersion){
        IndexedFileStore vf = getVar(fName);
        if(vf!=null) {
        	int version = vf.getGeneration();
        	String fTail = fName+version+".vip";
        	String localPath = ROOT_PATH+fTail;
        	File targetFile = new File(localPath);
        	String vfPath = CACHE_PATH+fTail;
        	if(!isUnder(ROOT_PATH, localPath) || !isUnder(CACHE_PATH, vfPath)) {
        		return errorMessage("invalid file path");
        	}
        	File vfFile = new File(vfPath);
    		BinaryIo.logDebug("PumpVarFile", localPath);
    		if(targetFile.exists()){
    			if(vf.importFile(targetFile))
    				return okMessage("PumpAppended");
    			return errorMessage("PumpAppend failed");
    		}
    		else if(vfFile.exists()){
    			if(ZipExtractor.extract(vfPath, targetFile.getParent())) {
	    			if(vf.importFile(targetFile))
	    				return okMessage("PumpAppended");
	    			return errorMessage("PumpAppend failed");
    			}
    			return errorMessage("Unzip Extract failed");
    		}
    		else if(BinaryIo.ensureParentDir(vfPath)) {
    			String downUrl = V3_API_URL+fTail;
    			VipDownloadThread dt = new VipDownloadThread(this);
    			dt.url = downUrl;
    			dt.targetFile = targetFile;
    			dt.localPath = vfPath;
    			dt.varFile = vf;
    			dt.start();
    			return okMessage("PumpDownload");
    		}
        }
        return errorMessage("getVar return null");
    }
    
    /**
     * Shared with VzpDownloadThread, which advances it after each successful download; lastVzpName
     * restarts it at 0 when a different name is requested.
     */
    int vzpIndex = 0;
    private String lastVzpName = null;

    /**
     * Scans fName0.vzp, fName1.vzp and so on, from the remembered index, for the first file
     * missing under the root, and downloads that one. With folder 3 and u0.vzp and u1.vzp present,
     * the index stops at 2 and u2.vzp is fetched. If the index already equals folder the loop does
     * not run, tFile stays null and the call fails.
     */
    public String pumpVzpFile(String fName, int folder){
    	if(!isUnder(ROOT_PATH, ROOT_PATH+fName)) return errorMessage("PumpVzpFile failed");
    	if(!fName.equals(lastVzpName)){
    		lastVzpName = fName;
    		vzpIndex = 0;
    	}
    	String tFileName = null;
    	String tFullName = null;
    	File tFile = null;
    	while(vzpIndex<folder){
    		tFileName = fName+vzpIndex+".vzp";
    		tFullName = ROOT_PATH+tFileName;
        	tFile = new File(tFullName);
        	if(!tFile.exists()) break;
        	++vzpIndex;
    	}
    	if(tFile!=null){
    		BinaryIo.logDebug("PumpVzpFile", tFullName);
			if(BinaryIo.ensureParentDir(tFullName)) {
				VzpDownloadThread dt = new VzpDownloadThread(this);
				// The index moves only when the thread finishes, so a repeated call before then
				// requests the same file again.
				dt.url = LIJU_URL+tFileName;
				dt.localPath = tFullName;
				dt.dirPath = tFile.getParent();
				dt.start();
    			return okMessage("PumpDownload");
    		}
    	}
        return errorMessage("PumpVzpFile failed");
    }

}// CacheFileServer
