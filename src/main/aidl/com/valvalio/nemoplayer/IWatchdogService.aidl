package com.valvalio.nemoplayer;

interface IWatchdogService {
    int getValue();
    void setValue(int value);
    void loadFiles();
    void loadPlaylists();
    void parsePlaylist(String filepath);
    boolean isLoading();
    boolean isMediaScannerScanning();
}
