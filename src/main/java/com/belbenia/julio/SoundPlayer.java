/*
 * Plays up to three independent looping tracks (ambience, music and a fire sound) with
 * MediaPlayer, one field per slot. Each asset is copied to the cache directory first, because the
 * player is given a file path. Starting a slot again reuses its player, except that the ambience
 * player is rebuilt when the key or rain variant changes. Volumes are clamped to 0..1, any player
 * error is swallowed, and a slot whose player failed to open is skipped as null.
 */
package com.belbenia.julio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Lightweight ambience + music + firepit loops from assets/sound, played via MediaPlayer. */
public class SoundPlayer {
    private MediaPlayer amb, music, fire;
    private String ambKey = null; private int rainIdx = -1;
    private float ambVol = 0.65f, musicVol = 0.7f, fireVol = 0.55f;
    private final Context ctx;

    public SoundPlayer(Context c) { ctx = c.getApplicationContext(); }

    /**
     * Any key other than sea, forest or music chooses a rain file; the index is clamped to 0..2
     * and becomes 1..3, so rain 5 gives rain-3 and -1 gives rain-1.
     */
    private String assetFor(String key, int rain) {
        if ("sea".equals(key)) return "sound/sea-1.ogg";
        if ("forest".equals(key)) return "sound/forest-1.ogg";
        if ("music".equals(key)) return "sound/music-1.ogg";
        int r = Math.max(0, Math.min(2, rain)) + 1;
        return "sound/rain-" + r + ".ogg";
    }

    private String toFile(String asset) {
        // A path like sound/sea-1.ogg is flattened to the cache file sound_sea-1.ogg.
        File out = new File(ctx.getCacheDir(), asset.replace('/', '_'));
        // A cached copy over 1024 bytes is reused; anything smaller is taken as incomplete and
        // copied again, and a copy that fails is deleted.
        if (out.exists() && out.length() > 1024) return out.getPath();
        InputStream in = null; FileOutputStream fo = null;
        try {
            in = ctx.getAssets().open(asset); fo = new FileOutputStream(out);
            byte[] b = new byte[16384]; int n;
            while ((n = in.read(b)) > 0) fo.write(b, 0, n);
            fo.flush(); return out.getPath();
        } catch (Throwable t) { out.delete(); return null; }
        finally { try { if (in != null) in.close(); } catch (Throwable e) {} try { if (fo != null) fo.close(); } catch (Throwable e) {} }
    }

    /**
     * prepare runs synchronously, so the player can start at once; on failure it is released and
     * null is returned.
     */
    private MediaPlayer open(String asset) {
        String path = toFile(asset); if (path == null) return null;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(path); mp.setLooping(true); mp.prepare(); return mp;
        } catch (Throwable t) { try { mp.release(); } catch (Throwable e) {} return null; }
    }

    private void level(MediaPlayer mp, float v) {
        // The level is clamped to 0..1, so 1.4 becomes 1.
        if (mp == null) return; float x = Math.max(0f, Math.min(1f, v));
        try { mp.setVolume(x, x); } catch (Throwable t) {}
    }
    private void start(MediaPlayer mp) {
        if (mp == null) return;
        // Calls while the player is already playing are ignored, so repeated play calls do not
        // restart it.
        try { if (!mp.isPlaying()) mp.start(); } catch (Throwable t) {}
    }
    private void kill(MediaPlayer mp) {
        if (mp == null) return;
        try { mp.stop(); } catch (Throwable t) {}
        try { mp.release(); } catch (Throwable t) {}
    }

    public void playAmb(String key, int rainIdx, float vol) {
        this.ambVol = vol;
        // For keys other than rain the index is ignored, so forest with any rainIdx counts as the
        // same track.
        boolean same = (amb != null && key.equals(ambKey) && (!"rain".equals(key) || rainIdx == this.rainIdx));
        // The key is recorded even when open fails; because amb is then null, the next call does
        // not match and tries to open it again.
        if (!same) { kill(amb); amb = open(assetFor(key, rainIdx)); this.ambKey = key; this.rainIdx = rainIdx; }
        level(amb, this.ambVol); start(amb);
    }
    public void setAmbVolume(float v) { this.ambVol = v; level(amb, v); }
    public void stopAmb() { kill(amb); amb = null; ambKey = null; rainIdx = -1; }

    public void playMusic(float vol) {
        // The music player is created only once and reused until stopMusic releases it.
        this.musicVol = vol; if (music == null) music = open("sound/music-1.ogg");
        level(music, musicVol); start(music);
    }
    public void stopMusic() { kill(music); music = null; }

    public void playFire(float vol) {
        this.fireVol = vol; if (fire == null) fire = open("sound/fire-1.ogg");
        level(fire, fireVol); start(fire);
    }
    public void setFireVolume(float v) { this.fireVol = v; level(fire, v); }
    public void stopFire() { kill(fire); fire = null; }

    /**
     * Stops and releases all three players; any play call afterwards opens fresh ones.
     */
    public void release() { stopAmb(); stopMusic(); stopFire(); }
}
