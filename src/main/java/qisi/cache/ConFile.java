/*
 * Reads variable-length entries from two files that share a prefix: a .con data file that starts
 * with a 16-byte header, and a .idx file of offsets into that data. open checks the magic value
 * and that the index size fits the header's entry count, then loads the whole index into memory.
 * readEntry seeks to one entry and reads it, and close releases the file and clears the state.
 */
package qisi.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import util.BinaryIo;

public class ConFile {
	
	static final int MAGIC = 0x1115;
	static final int FLAG_ONE = 1;

	static final int FLAG_TWO = 2;

	RandomAccessFile dataFile = null;
	ConHeader header = null;
	byte[] index = null;
	
	/**
	 * Can be called more than once; it always returns true and leaves the object as it was before
	 * open.
	 */
	boolean close() {
		if(dataFile!=null) {
			try {
				dataFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		dataFile = null;
		header = null;
		index = null;
		return true;
	}
	

	/**
	 * The header holds four integers at offsets 0, 4, 8 and 12. The index length must match the
	 * count exactly: 10 entries need 16 + 4 × 11 = 60 bytes, and (60 − 16) / 4 − 1 gives 10. Any
	 * mismatch or IOException closes the object and returns false.
	 */
	boolean open(String filePrefix){
			try {
				dataFile = new RandomAccessFile(filePrefix+".con", "r");
				header = new ConHeader(this);
		        byte[] headerBin = new byte[ConHeader.HEADER_SIZE];
		        dataFile.read(headerBin);
		        header.magic = BinaryIo.readInt(headerBin, 0);
		        header.version = BinaryIo.readInt(headerBin, 4);
		        header.entryCount = BinaryIo.readInt(headerBin, 8);
		        header.reserved = BinaryIo.readInt(headerBin, 0x0C);
		        if(header.magic == ConFile.MAGIC) {
		        	// the index file holds a header followed by entryCount+1 offsets
			        File idxFile = new File(filePrefix+".idx");
			        int indexLength = (int)idxFile.length();
			        if(header.entryCount == (indexLength-ConHeader.HEADER_SIZE)/4-1) {
				        FileInputStream fis = new FileInputStream(idxFile);
				        index = new byte[indexLength];
				        fis.read(index);
				        fis.close();
				        return true;
			        }
		        }
			} catch (IOException e) {
				e.printStackTrace();
			}
			close();
			return false;
	}
	/**
	 * Entry i runs from the offset stored at 16 + 4i to the next stored offset. With 10 entries,
	 * entry 9 uses the offsets at 52 and 56, the last marking the end of the data. Requires a
	 * successful open, since the header is read first.
	 */
	public byte[] readEntry(int entryIndex) {
	    if(entryIndex<0 || entryIndex>= header.entryCount) return null;
	        int indexPos = ConHeader.HEADER_SIZE+4*entryIndex;
	        int dataPos = BinaryIo.readInt(index, indexPos);
	        int length = BinaryIo.readInt(index, indexPos+4) - dataPos;
            try {
				dataFile.seek(dataPos);
		        byte[] byteArr = new byte[length];
		        dataFile.read(byteArr);
		        return byteArr;
			} catch (IOException e) {
				e.printStackTrace();
			}
	        return null;
	}
	boolean isOpen(){ return header!=null; }

	public int getCount() {
		return header.entryCount;
	}

	public int getReserved() {
		return header.reserved;
	}

	public int getTotal() {
		return header.entryCount;
	}

}
