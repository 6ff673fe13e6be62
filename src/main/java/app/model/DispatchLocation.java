/*
 * Holds the address and coordinates that DispatchRequestUpload sends.
 */
package app.model;

/**
 * Plain holder. It is not a ContentItem, so it has no content URI or column mapping.
 */
public class DispatchLocation {
    public String address;
    public double latitude;
    public double longitude;

    public DispatchLocation() {
        
    }
}
