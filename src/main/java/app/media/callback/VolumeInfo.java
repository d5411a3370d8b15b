package app.media.callback;

/**
 * The volume state of a media session, copied from a ParcelableVolumeInfo.
 */
public class VolumeInfo {
    public final int volumeType;
    public final int audioStream;
    public final int controlType;
    public final int maxVolume;
    public final int currentVolume;

    public VolumeInfo(int volumeType, int audioStream, int controlType, int maxVolume, int currentVolume) {
        this.volumeType = volumeType;
        this.audioStream = audioStream;
        this.controlType = controlType;
        this.maxVolume = maxVolume;
        this.currentVolume = currentVolume;
    }
}
