/*
 * Gives media session callbacks one entry point, onEvent, which subclasses override; the default
 * does nothing. ForwardingCallbackStub turns the binder's interface calls into onEvent calls with
 * numeric types, and binderDied reports the same type 8 as a destroyed session. The stub and
 * CallbackHolder keep only weak references, so a callback no longer referenced elsewhere can be
 * collected, and its events are then dropped.
 */
package app.media.callback;

import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.ParcelableVolumeInfo;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Callback from controller
 *
 */

public abstract class MediaControllerCallback implements IBinder.DeathRecipient {

    public MediaCallbackBinder binder;



    /**
     * Forwards binder callback events to the referenced
     * {@link MediaControllerCallback}.
     */
    public static class ForwardingCallbackStub extends MediaCallbackBinder.CallbackStub {
        /**
         * Cleared once the callback is garbage-collected; every forwarding method checks for null
         * before calling onEvent.
         */
        public final WeakReference<MediaControllerCallback> callbackRef;
        public ForwardingCallbackStub(MediaControllerCallback impl) {
            super();
            callbackRef = new WeakReference<>(impl);
        }

        @Override
        public void onExtrasChanged(Bundle extras) {
            MediaControllerCallback impl = callbackRef.get();
            if (impl != null) {
                impl.onEvent(7, extras, null);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            MediaControllerCallback impl = callbackRef.get();
            if (impl != null) {
                impl.onEvent(3, metadata, null);
            }
        }

        @Override
        public void onVolumeInfoChanged(ParcelableVolumeInfo info) {
            MediaControllerCallback impl = callbackRef.get();
            if (impl != null) {
                // Copies the parcelable volume info field by field into a VolumeInfo; a null info
                // is forwarded as null.
                impl.onEvent(4, info != null ? new VolumeInfo(info.volumeType, info.audioStream, info.controlType, info.maxVolume, info.currentVolume) : null, null);
            }
        }

        @Override
        public void onQueueTitleChanged(CharSequence title) {
            MediaControllerCallback impl = callbackRef.get();
            if (impl != null) {
                impl.onEvent(6, title, null);
            }
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            MediaControllerCallback impl = callbackRef.get();
            if (impl != null) {
                impl.onEvent(5, queue, null);
            }
        }

        @Override
        public void onSessionDestroyed() {
            MediaControllerCallback impl = callbackRef.get();
            if (impl != null) {
                impl.onEvent(8, null, null);
            }
        }

    }




    public static class CallbackHolder implements CallbackRef {
        public final WeakReference<MediaControllerCallback> callbackRef;
        public CallbackHolder(MediaControllerCallback impl) {
            callbackRef = new WeakReference<>(impl);
        }
    }

    /**
     * Types sent by the stubs: 1 action with a Bundle, 2 playback state, 3 metadata, 4 volume
     * info, 5 queue, 6 queue title, 7 extras, 8 session destroyed or binder death, 9 and 12 an
     * Integer, 11 a Boolean, 13 no data.
     */
    public void onEvent(int type, Object data, Bundle extra) {
    }

    public void onSessionDestroyed() {
    }

    public void onPlaybackStateChanged() {
    }

    public void onQueueChanged() {
    }

    public void onQueueTitleChanged() {
    }

    public void onShuffleModeChanged()  {
    }

    public void onRepeatModeChanged() {
    }

    public void onAudioInfoChanged() {

    }

    public void onCaptioningEnabledChanged() {
    }

    /**
     * Reports death of the remote process the same way as a destroyed session, so a subclass
     * handles both in one place.
     */
    @Override
    public void binderDied() {
        onEvent(8, null, null);
    }

    /**
     * Wraps this callback in a CallbackHolder, which keeps only a weak reference, and hands that
     * holder to a new CallbackWrapper.
     */
    public MediaControllerCallback() {
        int sdkInt = Build.VERSION.SDK_INT;
        CallbackHolder callbackRef = new CallbackHolder(this);
        CallbackWrapper<CallbackHolder> control = new CallbackWrapper<>(callbackRef);
    }
}
