/*
 * Turns parsed MP4 stream details into a playability label and maps labels to display colors.
 * judgeMP4 checks the video codec first: mp4v is judged by bitrate, avc1 by frame size, and no
 * video with mp4a or samr audio counts as audio only. Anything else stays "Unknown".
 */
package com.valvalio.nemoplayer.mediainfo;

import android.graphics.Color;

import com.valvalio.lp4parser.MP4Information;

import java.util.HashMap;

public class PlayableJudge {

    public static String judgeMP4(String filepath, MP4Information mp4info) {
        String ret = "Unknown";
        
        if(mp4info.codec_v.equals("mp4v")){
            // A bitrate of 700 is still Playable; 701 and above is Danger.
            if(mp4info.bitrate > 700)
            {
                ret = "Danger - Too high bitrate";
            } else {
                ret = "Playable";
            }
        } else if (mp4info.codec_v.equals("avc1")) {
            // Both limits are inclusive, so 480x352 is Playable and 480x360 is not.
            if (mp4info.width <= 480 && mp4info.height <= 352)
                ret = "Playable";
            else
                ret = "Unplayable - Too big screen size";
            		
        } else if( mp4info.codec_v.equals("") && (mp4info.codec_a.equals("mp4a") || mp4info.codec_a.equals("samr")) ) {
            ret = "Audio Only";
        }
        
        return ret;
    }
    
    public static int getColor(String playableString) {
        HashMap<String,Integer> hash = new HashMap<String,Integer>();
        hash.put("Playable", Color.GREEN);
        hash.put("Unplayable", Color.RED);
        hash.put("Unplayable - Too big screen size", Color.RED);
        hash.put("Unplayable - Unsupported format", Color.RED);
        hash.put("Danger", Color.YELLOW);
        hash.put("Danger - WMV is not fully supported", Color.YELLOW);
        hash.put("Danger - WMA is not fully supported", Color.YELLOW);
        hash.put("Danger - Too high bitrate", Color.YELLOW);
        hash.put("Unknown", Color.MAGENTA);
        hash.put("Audio Only", Color.CYAN);
        hash.put("Video Only", Color.CYAN);
        hash.put("Deleted",  Color.MAGENTA);
        
        // Matching is exact, so an album string left in the playable column by setMP3 gets white.
        return  (hash.get(playableString) == null) ? Color.WHITE : hash.get(playableString);
    }
}
