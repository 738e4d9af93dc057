/*
 * Holds the four integers read from the 16-byte header of a .con file.
 */
package qisi.cache;

class ConHeader {
	final static int HEADER_SIZE = 16;
	final ConFile owner;
    int magic;
    int version;
    int entryCount;
    int reserved;
	ConHeader(ConFile o){
		owner = o;
	}
}
