/*
 * Holds one public mutable field for a format's DRM data.
 */
package media;

public class Format {
    /** The DRM data of protected content, null for clear content. */
    public Object drmInitData;
}
