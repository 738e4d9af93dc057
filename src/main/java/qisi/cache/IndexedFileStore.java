/*
 * Stores variable-length byte records in a pair of files: a ".var" data file with padded record
 * bytes and a ".idx" index file with each record's end offset. Both files start with the same
 * 20-byte StoreHeader. Index entry 0 is HEADER_SIZE, so record n spans from entry n to entry n+1.
 * open must succeed before any other call. append and replaceRecord only set dirty and leave the
 * header rewrite to flush or close, while importFile writes it itself.
 */
package qisi.cache;

import util.BinaryIo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class IndexedFileStore {
	static final int MAGIC = 0x1115, FORMAT_V1 = 1, FORMAT_V2 = 2;
	
	/**
	 * Null until open succeeds; the getters dereference it, so they need an open store.
	 */
	StoreHeader header = null;
	boolean dirty = false;
	RandomAccessFile indexFile = null, dataFile = null;
	
	private void writeHeader(RandomAccessFile rf) throws IOException {
		rf.seek(0);
		rf.writeInt(header.magic);
		rf.writeInt(header.version);
		rf.writeInt(header.generation);
		rf.writeInt(header.count);
		rf.writeInt(header.maxLength);
	}
	
	
	/**
	 * Returns the new record count, or 0 when not open. For example, on a fresh store 5 bytes go
	 * at offset 20 and end at 25. Three zero bytes pad the record to 28, which becomes index entry
	 * 1, so readRecord(0) returns 8 bytes including the padding.
	 */
	public int append(byte[] data, int offset, int length) throws IOException{
		int ret = 0;
		if(header != null){
			long pos = dataFile.length();
			dataFile.seek(pos);
			dataFile.write(data, offset, length);
			pos += length;
			// pad data to 4-byte boundary
			if (length % 4 != 0) {
				byte[] bpad = new byte[8];
				int nPadding = 4 - (length % 4);
				dataFile.write(bpad, 0, nPadding);
				pos += nPadding;
			}
			// maxLength tracks the unpadded length.
			if(length>header.maxLength)header.maxLength=length;
			indexFile.seek(indexFile.length());
			indexFile.writeInt((int)pos); // pointer to position after adding data
			header.count += 1;
			dirty = true;
			ret = header.count;
		}
		return ret;		
	}
	
	boolean close() {
		boolean result = false;
		try {
			if (dirty) {
				dirty = false;
				writeHeader(indexFile);
				writeHeader(dataFile);
			}
			indexFile.close();
			dataFile.close();
			result = true;
		} catch (IOException exc) {
			exc.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Overwrites record num in place only when data fits its current slot, padding included, and
	 * zero-fills the rest. A longer array returns false and leaves the record unchanged. The
	 * count, index and maxLength are never touched.
	 */
	public boolean replaceRecord(int num, byte[] data) {
		boolean result = true;
		try {
			if (header != null) {
				indexFile.seek(4*num + StoreHeader.HEADER_SIZE);
				int pstart = indexFile.readInt();
				int pend = indexFile.readInt();
				int plen = pend - pstart;
				if (data.length <= plen) {
					dataFile.seek(pstart);
					dataFile.write(data);
					// pad with zeros
					if (data.length < plen) {
						byte[] bpad = new byte[plen - data.length];
						dataFile.write(bpad);
					}
					dirty = true;
				} else {
					result = false;	
				}			
	
			} else {
				result = false;
			}
		} catch (IOException exc) {
			exc.printStackTrace();
			result = false;
		}
		return result;
	}


	/**
	 * Expected layout: a 16-byte header (magic, version, count, dataSize), then count ints giving
	 * each record's length, then the records back to back.
	 */
	public boolean importFile(File f) {
		boolean result = false;
		int filelength = (int)f.length();
		
		ImportHeader ih = new ImportHeader(this);
		byte[] b = BinaryIo.readFile(f, filelength);
		
		ih.magic = BinaryIo.readInt(b, 0x0);
		ih.version = BinaryIo.readInt(b, 0x4);
		ih.count = BinaryIo.readInt(b, 0x8);
		ih.dataSize = BinaryIo.readInt(b, 0xC);
		
		// The import is accepted only when its version field equals the store's current record
		// count.
		if (ih.magic != 0x24234 || ih.count <= 0 || ih.version != header.count)
			return result;        		
		
		int[] entries = new int[ih.count];
		int n = ImportHeader.HEADER_SIZE;
		for (int i = 0; i < ih.count; ++i) {
			entries[i] = BinaryIo.readInt(b, n);
			n += 4;
		}				
		
		int pos = ImportHeader.HEADER_SIZE + ih.count*4;
		boolean good = true;
		for (int entry : entries) {
			// Each length must lie between 1 and dataSize, and all are checked before any append.
			// For example, count 2 with lengths 6 and 10 needs a file of at least 16 + 8 + 16 = 40
			// bytes.
			if ((entry > ih.dataSize) || (entry <= 0)) {
				good = false;
				break;
			}
			pos += entry;
		}
		if (pos > filelength)
			good = false;
		
		if (!good)
			return result;
        		
		 
		try {        				
			int bufferLength = b.length;    		
			n = ImportHeader.HEADER_SIZE + ih.count*4;
			for (int i = 0; i < ih.count; ++i){
				if (bufferLength >= n){
					append(b , n , entries[i]);
					n += entries[i];
				}
			}
			// The generation rises once per import that appended records.
			if(dirty){
    			header.generation += 1;  
    			writeHeader(indexFile);
    			writeHeader(dataFile);
    			dirty = false;
    			result = true;
    		}    				
		} catch (IOException exc){
			exc.printStackTrace();
		}    		
		return result;    	
	}
    
	
	boolean open(String filePrefix) {
		boolean result = false;
		File indexFileName = new File(filePrefix + ".idx");
		File dataFileName = new File(filePrefix + ".var");
		if (indexFileName.exists() && dataFileName.exists()) {
			try {
				indexFile = new RandomAccessFile(indexFileName, "rw");
				dataFile = new RandomAccessFile(dataFileName, "rw");				
				header = new StoreHeader(this);				
				// Only the data file's header is read, and only the magic is compared, not the
				// version.
				header.magic = dataFile.readInt();
				header.version = dataFile.readInt();
				header.generation = dataFile.readInt();
				header.count = dataFile.readInt();
				header.maxLength = dataFile.readInt();
				if (header.magic == MAGIC){
					result = true;
				}
			} catch (IOException exc) {	
				exc.printStackTrace();
			}
			if (!result && dataFile != null)
				close();

		} else {
			// A lone leftover file is deleted so the pair is always created together.
			indexFileName.delete();
			dataFileName.delete();
			try {
				dirty = true;
				indexFile = new RandomAccessFile(indexFileName, "rw");
				dataFile = new RandomAccessFile(dataFileName, "rw");
				header = new StoreHeader(this);
				header.magic = MAGIC;
				header.version = FORMAT_V2;
				header.generation = 0;
				header.count = 0;
				header.maxLength = 0;
				writeHeader(indexFile);
				writeHeader(dataFile);
				indexFile.seek(indexFile.length());
				// Seeds index entry 0 with the offset just past the data file's header, where
				// record 0 will start.
				indexFile.writeInt(StoreHeader.HEADER_SIZE);
				result = true;
			} catch (IOException exc) {	
				exc.printStackTrace();
			}
		}
		return result;
	}
	
	
	/**
	 * Returns null when num is outside 0..count-1, or when the read throws before the array is
	 * allocated.
	 */
	public byte[] readRecord(int num){
		byte[] result = null;

		if (num >= 0 && num < header.count) {
			int offset = num*4 + StoreHeader.HEADER_SIZE;
        
			try {
   				// find data position at the offset in index file
   				indexFile.seek(offset);
   				int dataStart = indexFile.readInt();
   				int dataEnd = indexFile.readInt();
   				int len = dataEnd - dataStart;

   				// read data from the extracted position
   				dataFile.seek(dataStart);
   				result = new byte[len];
   				dataFile.read(result);

   			} catch (IOException exc) {
   				exc.printStackTrace();
   			}
		}		
		return result;    	
	}
    
    
	boolean isOpen(){
		return header != null;
	}
    
	public int getGeneration(){
		return header.generation;
	}
    
	public int getMaxLength(){
		return header.maxLength;
	}
    
	public int getCount(){
		return header.count;
	}
    
	public void flush(){
		try {        			
			if (dirty) {
				writeHeader(indexFile);
				writeHeader(dataFile);
				dirty = false;
			}        			
			
		} catch (IOException exc) {
			exc.printStackTrace();
		}        		
	}	
}
