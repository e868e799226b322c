/*
 * Checks ResourceLoader's memory cache. After preload, loadBytes returns the same array; after
 * release it returns a new array with equal contents. Missing names give null from both loadBytes
 * and loadImage.
 */
package z.veldator.j2me.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ResourceLoaderTest {

    @Test
    public void preloadedReleasedAndMissingResources() {
        ResourceLoader loader = ResourceLoader.getInstance();
        // A missing name in the preload list must neither throw nor stop level0.dat from being
        // kept.
        loader.preload(new String[] {"level0.dat", "missing.dat"});
        byte[] kept = loader.loadBytes("level0.dat");
        assertSame("served from memory", kept, loader.loadBytes("level0.dat"));
        loader.release("level0.dat");
        byte[] read = loader.loadBytes("level0.dat");
        assertNotSame("read again from the jar", kept, read);
        assertArrayEquals(kept, read);
        assertNull(loader.loadBytes("missing.dat"));
        assertNull(loader.loadImage("missing.png"));
    }
}
