/*
 * Keeps a static, key-indexed store of reusable PoolableObject wrappers so particle effects and
 * shells can be recycled instead of rebuilt. Callers take an object with getValue and hand it back
 * with addObject, which files it under the object's own key. When a key has nothing stored, a new
 * value is made: keys starting with "effects/" copy a particle effect from the shared
 * AssetManager, so init must run first, and keys equal to a Shell.ShellType name get an empty
 * shell. dispose releases every stored object and empties the store.
 */
package com.callalix.zeppAssault.miscellaneous.pools;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.badlogic.gdx.graphics.g3d.particles.emitters.Emitter;
import com.callalix.zeppAssault.sprites.Shell;

import java.util.HashMap;
import java.util.LinkedList;

public class ObjectPool {
    /**
     * Set by init and read by getParticleEffect, so it must be assigned before any effect key is
     * requested.
     */
    public static AssetManager assetManager;
    private static final String effects = "effects/";
    /**
     * One list per key; lists stay in the map after being emptied, which is the "partition exists"
     * case in getValue.
     */
    private static HashMap<String, LinkedList<PoolableObject>> pool = new HashMap<>();

    public static void init(AssetManager aManager) {
        assetManager = aManager;
    }

    public static <T> void addObject(PoolableObject<T> object) {
        // A returned object goes to the end of its key's list, and getValue takes from the front,
        // so stored objects are reused oldest first.
        if (pool.containsKey(object.key)) {
            pool.get(object.key).add(object);
        } else {
            LinkedList<PoolableObject> list = new LinkedList<>();
            list.add(object);

            pool.put(object.key, list);
        }
    }

    private static ParticleEffect getParticleEffect(String key) {
        // The asset must already be loaded under this key; copy gives each pooled wrapper its own
        // effect rather than the asset manager's shared instance.
        ParticleEffect particleEffect = assetManager.get(key, ParticleEffect.class).copy();
        particleEffect.init();
        return particleEffect;
    }

    /**
     * Removes the first object of the pool, which matches the given key
     * if no object is available a new one will be created
     * @return object from the pool
     */
    public static <T> PoolableObject<T> getValue(String key, float dt) {
        if (pool.containsKey(key)) {
            if (pool.get(key).isEmpty()) {
                if (key.startsWith(effects)) {
                    PoolableObject<ParticleEffect> poolableObject = new PoolableObject<>(key, getParticleEffect(key));

                    // Above 0.02 s per frame (under 50 fps), each emitter's particle cap is cut to
                    // 80 percent, truncated to an int: a cap of 101 becomes 80. This happens only
                    // when a key's list exists but is empty.
                    if (dt > 0.02F) {
                        poolableObject.value.getControllers().forEach(controller -> {
                            Emitter emitter = controller.emitter;
                            emitter.maxParticleCount *= 0.8F;
                        });
                    }

                    return (PoolableObject<T>) poolableObject;
                } else if (isValidShellKey(key)) {
                    return (PoolableObject<T>) new PoolableObject<>(key, getShell(key));
                } else {
                    throw new RuntimeException("Required Key not available, but partition exists");
                }
            } else {
                // The object leaves the list; it is back in the pool only when the caller passes
                // it to addObject.
                return pool.get(key).removeFirst();
            }
        } else {
            if (key.startsWith(effects)) {
                return (PoolableObject<T>) new PoolableObject<>(key, getParticleEffect(key));
            } else if (isValidShellKey(key)) {
                return (PoolableObject<T>) new PoolableObject<>(key, getShell(key));
            } else {
                throw new RuntimeException("Required Key not available");
            }
        }
    }

    private static boolean isValidShellKey(String key) {
        Shell.ShellType[] shellTypes = Shell.ShellType.values();

        // Linear match against each shell type's name; any other key is not a shell key.
        for (int i = 0; i < shellTypes.length; i++) {
            if (key.equals(shellTypes[i].name))
                return true;
        }

        return false;
    }

    private static Shell getShell(String key) {
        return Shell.getEmptyShell();
    }

    public static void dispose() {
        // Each stored object is disposed before its list is cleared, and the map itself is emptied
        // last, so later getValue calls build fresh objects.
        pool.forEach((s, objectLinkedList) -> {
            objectLinkedList.forEach(PoolableObject::dispose);
            objectLinkedList.clear();
        });

        pool.clear();
    }
}
