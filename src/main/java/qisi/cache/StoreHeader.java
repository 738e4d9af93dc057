/*
 * Holds the five-int, 20-byte header written at the start of both store files.
 */
package qisi.cache;

class StoreHeader {
	static final int HEADER_SIZE = 20;
	int magic, version, generation, count, maxLength;
	final IndexedFileStore owner;
	
	StoreHeader(IndexedFileStore o) {
		owner = o;
	}
}
