// Stand-in for org.cmc.music.common.ID3ReadException of the MyID3 library.
package org.cmc.music.common;

public class ID3ReadException extends Exception {
}
