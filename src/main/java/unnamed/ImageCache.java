/*
 * One shared table of server-sent images, looked up by the image id written as a string.
 */
package unnamed;

import java.util.Hashtable;

/** The images the server sends, keyed by their id as a string. */
public class ImageCache {
    public static Hashtable images = new Hashtable();
}
