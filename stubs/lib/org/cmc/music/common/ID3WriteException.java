// Stand-in for org.cmc.music.common.ID3WriteException of the MyID3 library.
package org.cmc.music.common;

public class ID3WriteException extends Exception {
}
