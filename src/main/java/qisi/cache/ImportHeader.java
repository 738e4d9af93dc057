/*
 * Holds the 16-byte header fields that importFile reads from an import file.
 */
package qisi.cache;

final class ImportHeader {
	static final int HEADER_SIZE = 16;
	int magic, version, count, dataSize;
	final IndexedFileStore owner;
	
	ImportHeader(IndexedFileStore o) {
		owner = o;
	}
}
