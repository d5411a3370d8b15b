/*
 * Holds the arguments of a remote procedure call.
 */
package de.garvatia.cui.bean;

import androidx.annotation.Keep;

@Keep
public class RemoteProcedureCallParams {

    public String userId;

    public String vehicleModel;

    public String videoUrl;

    /**
     * Boxed so that null marks the option as absent. Check hasAutoPlayVideoOption before unboxing
     * what isAutoPlayVideo returns.
     */
    public Boolean autoPlayVideo;

    public String getVehicleModel() {
        return vehicleModel;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public Boolean isAutoPlayVideo() {
        return autoPlayVideo;
    }

    public boolean hasAutoPlayVideoOption() {
        return autoPlayVideo != null;
    }
}
