/*
 * Exercises the keyed object pool. Returned objects are handed out in the order they came back
 * before new ones are made, and shell keys can make new objects on demand. A key with no known
 * kind fails at once when it has no partition. Once its stored objects are used up, it fails with
 * a message saying the partition exists.
 */
package com.callalix.zeppAssault.miscellaneous.pools;

import com.callalix.zeppAssault.sprites.Shell;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ObjectPoolTest {
    @Test
    void returnedObjectsComeBackOldestFirstThenNewOnesAreMade() {
        PoolableObject<Shell> first = ObjectPool.getValue("ostwind", 0);
        PoolableObject<Shell> second = ObjectPool.getValue("ostwind", 0);
        ObjectPool.addObject(first);
        ObjectPool.addObject(second);

        assertSame(first, ObjectPool.getValue("ostwind", 0));
        assertSame(second, ObjectPool.getValue("ostwind", 0));
        // With both returned shells taken, this call makes a new one tagged with the same key.
        PoolableObject<Shell> fresh = ObjectPool.getValue("ostwind", 0);
        assertNotSame(first, fresh);
        assertNotSame(second, fresh);
        assertEquals("ostwind", fresh.key);
    }

    @Test
    void aKeyThatIsNeitherAnEffectNorAShellIsRefused() {
        // Here no partition exists for the key, so the first message is used.
        assertEquals("Required Key not available",
                assertThrows(RuntimeException.class, () -> ObjectPool.getValue("cannon", 0)).getMessage());

        // An unknown key still works as storage. The added object comes back once; after that the
        // partition is empty and the second message is used.
        PoolableObject<String> own = new PoolableObject<>("flag", "value");
        ObjectPool.addObject(own);
        assertSame(own, ObjectPool.getValue("flag", 0));
        assertEquals("Required Key not available, but partition exists",
                assertThrows(RuntimeException.class, () -> ObjectPool.getValue("flag", 0)).getMessage());
    }
}
