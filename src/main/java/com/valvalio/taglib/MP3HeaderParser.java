/*
 * Reads an MP3 from its start to find a bitrate. It steps over leading tag blocks, then takes
 * version, layer and mode from the first frame header. Next it looks for a Xing/Info or VBRI block
 * a fixed distance into that frame. When such a block yields a frame count, it works out an
 * average kbit/s from file size and duration and returns it negated; otherwise it looks up
 * br_table with the header's bitrate field and the column from getIndex.
 */
package com.valvalio.taglib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MP3HeaderParser {
    /**
     * Rows are indexed by the header's four-bit bitrate field minus one, and columns by getIndex.
     * With 14 rows, only field values 1 to 14 land inside.
     */
    static int br_table[][] = {
        {  32,  32,  32,  32,   8 },
        {  64,  48,  40,  48,  16 },
        {  96,  56,  48,  56,  24 },
        { 128,  64,  56,  64,  32 },
        { 160,  80,  64,  80,  40 },
        { 192,  96,  80,  96,  48 },
        { 224, 112,  96, 112,  56 },
        { 256, 128, 112, 128,  64 },
        { 288, 160, 128, 144,  80 },
        { 320, 192, 160, 160,  96 },
        { 352, 224, 192, 176, 112 },
        { 384, 256, 224, 192, 128 },
        { 416, 320, 256, 224, 144 },
        { 448, 384, 320, 256, 160 }};

    /**
     * Columns 0 to 2 serve version 1 layers 1 to 3, column 3 any other version with layer 1, and
     * column 4 the rest. For example, version 2 layer 3 gives 4.
     */
    static int getIndex(int version, int layer) {
        if (version == 1)
            return layer - 1;
        else if (layer == 1)
            return 3;
        else // version 2, layer 2 or 3
            return 4;
    }
    
    /**
     * Returns a negative kbit/s value for a file with a Xing/Info or VBRI header, the table value
     * otherwise, and 9999 on I/O failure, a zero third header byte or a bitrate field of 0 or 15.
     */
    static int getBitrate(String filepath) {
        try {
            FileInputStream fis = new FileInputStream(filepath);
            
            // Check ID3v1.1 tag
            int byte0, byte1, byte2;
            byte0 = fis.read();
            byte1 = fis.read();
            byte2 = fis.read();
            if (byte0 == 'T' && byte1 == 'A' && byte2 == 'G') {    // There is ID3v1.1 tag
                // Together with the three bytes already read, this steps over 128 bytes before
                // reading the next three.
                fis.skip(125);                                // Skip rest information of ID3v1.1
                
                byte0 = fis.read();
                byte1 = fis.read();
                byte2 = fis.read();
            }
            
            // Check ID3v2 tag
            while(byte0 == 'I' && byte1 == 'D' && byte2 == '3') {
                fis.skip(3);                                // Skip version information of ID3v2
                int size = 0;
                // read 4 bytes
                for(int i = 0; i < 4; i++) {
                    // Each size byte adds seven bits, most significant first: bytes 0, 0, 2, 1
                    // give (2 << 7) + 1 = 257.
                    size += fis.read() << (3 - i) * 7;
                }
                // The size leaves out the 10-byte header already consumed, so the next read starts
                // right after the tag. The loop repeats for back-to-back tags.
                fis.skip(size);                                // Skip all of tag V2
                
                byte0 = fis.read();
                byte1 = fis.read();
                byte2 = fis.read();
            }
            
            int version = 1;
            int layer = 3;
            
            // From here byte0 to byte2 are treated as the first frame-header bytes. Bits 0x18 both
            // set mean version 1 and only 0x10 means 2; any other pattern keeps the default of 1.
            if ((byte1 & 0x18) == 0x18) {
                version = 1;
            } else if ((byte1 & 0x18) == 0x10) {
                version = 2;
            }
            
            // A zero layer field keeps the default of 3.
            switch (byte1 & 0x6) {
            case 6:    // 00000110
                layer = 1;
                break;
            case 4:    // 00000100
                layer = 2;
                break;
            case 2:    // 00000010
                layer = 3;
                break;
            default:
                break;
            }
            
            int b3 = fis.read();
            // The top two bits of the fourth header byte give the mode, and mode 3 picks the
            // shorter skip. With the 4 header bytes counted, the marker is then read at offset 36
            // or 21 from the frame start.
            int mode = (b3 & 0xc0) >> 6;
            
            // 根据声道模式, 确定跳过的字节数
            if (mode != 3) { // not single channel
                fis.skip(32);
            } else {//single channel
                fis.skip(17);
            }
            
            int[] chunkHeader = new int[4];
            for(int i = 0; i < 4; i++) {
                chunkHeader[i] = fis.read();
            }
            
            if ((chunkHeader[0] == 88 && chunkHeader[1] == 105 && chunkHeader[2] == 110 && chunkHeader[3] == 103) || (chunkHeader[0] == 73 && chunkHeader[1] == 110 && chunkHeader[2] == 102 && chunkHeader[3] == 111)) {
                // Xing or Info
                for(int i = 0; i < 4; i++) {
                    chunkHeader[i] = fis.read();
                }
                
                // Only the lowest bit of the last flag byte is tested. Without it, the code falls
                // through to the table lookup below.
                if ((chunkHeader[3] & 0x01) == 0x01) {     // Have frame count information
                    // Read frame count, 4 bytes
                    for(int i = 0; i < 4; i++) {
                        chunkHeader[i] = fis.read();
                        if (chunkHeader[i] < 0) {
                            chunkHeader[i] += 0xff;
                        }
                    }
                    
                    int countFrames = 0;
                    for(int i = 0; i < 4; i++) {
                        // The count is big-endian: bytes 0, 0, 39, 16 give 39 * 256 + 16 = 10000
                        // frames.
                        countFrames += (chunkHeader[i] << ((3 - i) * 8));
                    }
                    
                    
                    int duration = 0;
                    if (layer == 1) {
                        // Samples per frame: 384 for layer 1 and 1152 otherwise. The divisions
                        // below turn the sample count into whole seconds; under one second
                        // counts as one.
                        duration = countFrames * 384;
                    } else {
                        duration = countFrames * 1152;
                    }
                    
                    // Bits 0x0c of the third header byte pick the divisor. The value 0x0c leaves
                    // the sample count undivided.
                    switch (byte2 & 0xc) {
                    case 0x0:
                        duration /= 44100;
                        break;
                    case 0x4:
                        duration /= 48000;
                        break;
                    case 0x8:
                        duration /= 32000;
                        break;
                    default:
                        break;
                    }
                    fis.close();
                    // Computes file bits over seconds over 1024. For 10000 layer-3 frames at
                    // 44100, 11,520,000 / 44100 = 261 s; a 4,000,000-byte file then gives
                    // 32,000,000 / 261 / 1024 = 119, returned as -119. Math.max keeps the division
                    // defined when the duration rounds to zero.
                    return -(int) ((new File(filepath).length() * 8) / Math.max(duration, 1) / 1024);
                }
            } else if (chunkHeader[0] == 86 && chunkHeader[1] == 66 && chunkHeader[2] == 82 && chunkHeader[3] == 73){
                // VBRI: version, delay, quality and byte count come before the frame count
                fis.skip(10);
                for(int i = 0; i < 4; i++) {
                    chunkHeader[i] = fis.read();
                    if (chunkHeader[i] < 0) {
                        chunkHeader[i] += 0xff;
                    }
                }
                int countFrames = 0;
                for(int i = 0; i < 4; i++) {
                    countFrames += (chunkHeader[i] << ((3 - i) * 8));
                }
                
                
                int duration = 0;
                if (layer == 1) {
                    duration = countFrames * 384;
                } else {
                    duration = countFrames * 1152;
                }
                
                switch (byte2 & 0xc) {
                case 0x0:
                    duration /= 44100;
                    break;
                case 0x4:
                    duration /= 48000;
                    break;
                case 0x8:
                    duration /= 32000;
                    break;
                default:
                    break;
                }
                fis.close();
                return -(int) ((new File(filepath).length() * 8) / Math.max(duration, 1) / 1024);
            }
            
            fis.close();
            
            if (byte2 == 0) {
                 return 9999;
            }
            try {
                // Example: byte2 0x90 gives field 9 and row 8, and version 1 layer 3 gives column
                // 2, so the result is 128.
                int bitrate = br_table[((byte2 & 0xf0) >> 4) - 1][getIndex(
                        version, layer)];
                return bitrate;
            } catch (NullPointerException | ArrayIndexOutOfBoundsException nullE) {
                return 9999;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 9999;
        } catch (IOException e) {
            e.printStackTrace();
            return 9999;
        }
    }
}
