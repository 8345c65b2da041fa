/*
 * Declares the calls an effect user makes to reach shared assets, fetch a particle effect by name
 * and register a pooled effect as active.
 */
package com.callalix.zeppAssault.miscellaneous.Effects;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.callalix.zeppAssault.miscellaneous.pools.PoolableObject;

public interface AnimationProvider {
    AssetManager getAssetManager();

    ParticleEffect getParticleEffect(String name);

    void addActiveParticleEffect(PoolableObject<ParticleEffect> effect);
}
