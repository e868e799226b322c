package z.veldator.j2me.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reads the resources at the jar's root, keeping preloaded ones in memory.
 */
public final class ResourceLoader {

    private static ResourceLoader instance;

    private final Hashtable loaded = new Hashtable();

    public static synchronized ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public void preload(String[] names) {
        for (int i = 0; i < names.length; i++) {
            byte[] data = read(names[i]);
            if (data != null) {
                loaded.put(names[i], data);
            }
        }
    }

    public void release(String name) {
        loaded.remove(name);
    }

    /**
     * Returns the bytes of a resource, or null when the jar has none of that name.
     */
    public byte[] loadBytes(String name) {
        byte[] data = (byte[]) loaded.get(name);
        return data != null ? data : read(name);
    }

    /**
     * Returns the picture of a resource, or null when the jar has none of that name.
     */
    public Image loadImage(String name) {
        byte[] data = loadBytes(name);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    private byte[] read(String name) {
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
