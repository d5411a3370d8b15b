/*
 * Groups the parts of a response: speech output, a selection array, a picture, a video and an
 * optional remote procedure call. Any of these can be null.
 */
package de.garvatia.cui.bean;

import androidx.annotation.Keep;

@Keep
public class ResponseHolder {

    public ResponseHolderOutputSpeech outputSpeech;

    public ResponseHolderSelection[] selection;

    public ResponseHolderImage picture;

    public ResponseHolderVideo video;

    public RemoteProcedureCall rpc;

    public ResponseHolderOutputSpeech getOutputSpeech() {
        return outputSpeech;
    }

    public ResponseHolderSelection[] getSelection() {
        return selection;
    }

    public ResponseHolderImage getPicture() {
        return picture;
    }

    public ResponseHolderVideo getVideo() {
        return video;
    }

    /**
     * Tests for an rpc before getRemoteProcedureCall is called, since that method returns null
     * when none was set.
     */
    public boolean hasRemoteProcedureCall() {
        return rpc != null;
    }

    public RemoteProcedureCall getRemoteProcedureCall() {
        return rpc;
    }
}
