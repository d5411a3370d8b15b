package app.core.carmodel.model;

import java.io.Serializable;

/**
 * One dealer as DealerLocator reads it from the dealer services; Serializable, as the details
 * fragment gets it in its arguments.
 */
public class Dealer implements Serializable {
    public String name;
    public String address;
    public String zip;
    public String city;
    public String phone;
    public String email;
    public String website;
    public double latitude;
    public double longitude;

    /**
     * The one-line address that the map search takes.
     */
    public String getAddress() {
        return address + ", " + zip + " " + city;
    }
}
