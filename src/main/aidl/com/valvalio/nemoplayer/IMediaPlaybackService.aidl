package com.valvalio.nemoplayer;

interface IMediaPlaybackService {
    boolean isPlaying();
    String getPath();
    String[] getPlaylist();
    void setPlaylist(String name, in String[] paths);
    void openfile(String path);
    void play();
    void pause();
    void stop();
    void prev();
    void next();
    long position();
    long duration();
    void seek(long pos);
    int getShuffleMode();
    void setShuffleMode(int mode);
    int getRepeatMode();
    void setRepeatMode(int mode);
    String getAlbumName();
    String getTrackName();
    int getAlbumId();
    long getAudioId();
    String getRecentlyPlayedPath();
}
