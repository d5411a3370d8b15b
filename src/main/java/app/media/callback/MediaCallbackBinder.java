/*
 * Receives media controller callbacks across a Binder under the IMediaControllerCallback
 * descriptor. CallbackStub.onTransact unpacks each transaction code from the incoming Parcel. It
 * either calls one of the interface's own methods or hands the data straight to the
 * MediaControllerCallback held by a ForwardingCallbackStub, as an onEvent call. Transaction codes
 * and event types differ for several callbacks: transaction 3 carries playback state but arrives
 * as event 2, and transaction 8 carries volume info that ends as event 4.
 */
package app.media.callback;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.ParcelableVolumeInfo;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import java.util.List;

public interface MediaCallbackBinder extends IInterface {
    void onExtrasChanged(Bundle extras);
    void onMetadataChanged(MediaMetadataCompat metadata);
    void onQueueChanged(List<MediaSessionCompat.QueueItem> queue);
    void onQueueTitleChanged(CharSequence title);
    void onSessionDestroyed();
    void onVolumeInfoChanged(ParcelableVolumeInfo info);



    abstract class CallbackStub extends Binder implements MediaCallbackBinder {

        /**
         * Registers this object as the local implementation of the descriptor, so
         * queryLocalInterface in the same process returns it instead of a proxy.
         */
        public CallbackStub() { this.attachInterface(this, "android.support.v4.media.session.IMediaControllerCallback");
        }

        @Override
        public IBinder asBinder() { return this;
        }

        /**
         * Every handled code first checks the descriptor with enforceInterface, which throws
         * SecurityException on a mismatch. Nullable values follow the AIDL layout: a nonzero int
         * flag comes before a present object, and zero means null. Codes 1, 3, 9, 11, 12 and 13
         * cast this to ForwardingCallbackStub, so only that subclass can handle them without a
         * ClassCastException.
         */
        @Override
        public boolean onTransact(int i, Parcel from, Parcel to, int flag) throws RemoteException {
            switch(i) {
                // Answers the interface query by writing the descriptor string.
                case IBinder.INTERFACE_TRANSACTION:
                    to.writeString("android.support.v4.media.session.IMediaControllerCallback");
                    return true;
                // An event with an action string and an optional Bundle, forwarded as event type
                // 1.
                case 1:
                    from.enforceInterface("android.support.v4.media.session.IMediaControllerCallback");
                    String action = from.readString();
                    Bundle args;
                    if (from.readInt() != 0) {
                        args = Bundle.CREATOR.createFromParcel(from);
                    } else {
                        args = null;
                    }
                    MediaControllerCallback impl =((MediaControllerCallback.ForwardingCallbackStub)this).callbackRef.get();
                    if (impl != null) {
                        impl.onEvent(1, action, args);
                    }
                    return true;
                // Session destroyed carries no payload and goes through onSessionDestroyed, which
                // ForwardingCallbackStub reports as event 8.
                case 2:
                    from.enforceInterface("android.support.v4.media.session.IMediaControllerCallback");
                    this.onSessionDestroyed();
                    return true;
                // Playback state, forwarded directly as event 2 with no extras.
                case 3:
                    from.enforceInterface("android.support.v4.media.session.IMediaControllerCallback");
                    PlaybackStateCompat state;
                    if (from.readInt() != 0) {
                        state = PlaybackStateCompat.CREATOR.createFromParcel(from);
                    } else {
                        state = null;
                    }
                    MediaControllerCallback impl1 = ((MediaControllerCallback.ForwardingCallbackStub) this).callbackRef.get();
                    if (impl1 != null) {
                        impl1.onEvent(2, state, (Bundle) null);
                    }
                    return true;
                // Metadata goes through onMetadataChanged, which the forwarding stub reports as
                // event 3.
                case 4:
                    from.enforceInterface("android.support.v4.media.session.IMediaControllerCallback");
                    MediaMetadataCompat metadata;
                    if (from.readInt() != 0) {
                        metadata = MediaMetadataCompat.CREATOR.createFromParcel(from);
                    } else {
                        metadata = null;
                    }
                    this.onMetadataChanged(metadata);
                    return true;
                // createTypedArrayList reads a count first and returns null when that count is -1.
                case 5:
                    from.enforceInterface("android.support.v4.media.session.IMediaControllerCallback");
                    this.onQueueChanged(from.createTypedArrayList(MediaSessionCompat.QueueItem.CREATOR));
                    return true;
                // The queue title is read through TextUtils' CharSequence creator, which keeps any
                // text styling spans.
                case 6:
                    from.enforceInterface("android.support.v4.media.session.IMediaControllerCallback");
                    CharSequence title;
                    if (from.readInt() != 0) {
                        title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(from);
                    } else {
                        title = null;
                    }
                    this.onQueueTitleChanged(title);
                    return true;
                // Extras use the same presence flag, written inline as a conditional.
                case 7:
                    from.enforceInterface("android.support.v4.media.session.IMediaControllerCallback");
                    this.onExtrasChanged(from.readInt() != 0 ? Bundle.CREATOR.createFromParcel(from) : null);
                    return true;
                // Volume info goes through onVolumeInfoChanged, where the forwarding stub copies
                // it into a VolumeInfo for event 4.
                case 8:
                    from.enforceInterface("android.support.v4.media.session.IMediaControllerCallback");
                    ParcelableVolumeInfo info;
                    if (from.readInt() != 0) {
                        info = ParcelableVolumeInfo.CREATOR.createFromParcel(from);
                    } else {
                        info = null;
                    }
                    this.onVolumeInfoChanged(info);
                    return true;
                // An int, boxed as an Integer and forwarded as event 9.
                case 9:
                    from.enforceInterface("android.support.v4.media.session.IMediaControllerCallback");
                    int repeatMode = from.readInt();
                    MediaControllerCallback impl2 = ((MediaControllerCallback.ForwardingCallbackStub) this).callbackRef.get();
                    if (impl2 != null) {
                        impl2.onEvent(9, Integer.valueOf(repeatMode), null);
                    }
                    return true;
                case 10:
                    from.enforceInterface("android.support.v4.media.session.IMediaControllerCallback");
                    int shuffleModeEnabled = from.readInt();
                    MediaControllerCallback.ForwardingCallbackStub stub = (MediaControllerCallback.ForwardingCallbackStub) this;
                    return true;
                // The int is read as a boolean, nonzero meaning true, and forwarded boxed as event
                // 11.
                case 11:
                    from.enforceInterface("android.support.v4.media.session.IMediaControllerCallback");
                    boolean enabled = from.readInt() != 0;
                    MediaControllerCallback impl3 = ((MediaControllerCallback.ForwardingCallbackStub) this).callbackRef.get();
                    if (impl3 != null) {
                        impl3.onEvent(11, Boolean.valueOf(enabled), null);
                    }
                    return true;
                // The int is autoboxed to an Integer for event 12.
                case 12:
                    from.enforceInterface("android.support.v4.media.session.IMediaControllerCallback");
                    int shuffleMode = from.readInt();
                    MediaControllerCallback impl4 = ((MediaControllerCallback.ForwardingCallbackStub) this).callbackRef.get();
                    if (impl4 != null) {
                        impl4.onEvent(12, shuffleMode, null);
                    }
                    return true;
                // No payload; event 13 carries null data and null extras.
                case 13:
                    from.enforceInterface("android.support.v4.media.session.IMediaControllerCallback");
                    MediaControllerCallback impl5 = ((MediaControllerCallback.ForwardingCallbackStub) this).callbackRef.get();
                    if (impl5 != null) {
                        impl5.onEvent(13, null, null);
                    }
                    return true;
                // Unknown codes fall to Binder's default handling, which serves the platform's
                // reserved codes and returns false for the rest.
                default:
                    return super.onTransact(i, from, to, flag);
            }
        }
    }
}
