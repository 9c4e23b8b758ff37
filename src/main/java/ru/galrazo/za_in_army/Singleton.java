package ru.galrazo.za_in_army;

import android.media.MediaPlayer;

// Holds the background music player shared by all screens.
public class Singleton {
    private static Singleton instance;
    public MediaPlayer mp;
    public static Singleton getInstance() {
        if (instance == null)
            instance = new Singleton();
        return instance;
    }
}
