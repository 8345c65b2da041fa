/*
 * Moves a glide bomb along a fixed unit direction, keeping its velocity parallel to that direction
 * while drag and gravity change its speed.
 */
package com.callalix.zeppAssault.sprites;

import com.badlogic.gdx.math.Vector3;
import com.callalix.zeppAssault.miscellaneous.Effects.AnimationProvider;

public class HS293 extends Bomb {

	private final Vector3 dirToTarget;

	public HS293(AnimationProvider anim, Vector3 position, Vector3 speed, Vector3 dirToTarget) {
		super(BombType.HS293, anim, position, speed);
		this.dirToTarget = dirToTarget.cpy().nor();

		this.speed = this.dirToTarget.cpy().scl(speed.len());
	}

	@Override
	protected void move(float delta) {

		float speedLen = speed.len();
		if(speedLen==0) speedLen = 0.0001f;

		// drag loss plus gravity component along the glide direction, both per second
		float length = speedLen + (-speedLen*speedLen*cw
				- 9.80665f*dirToTarget.y) * delta;
		// Rescaling keeps the direction; for example, speed 10, cw 0.01, direction y −0.5 and
		// delta 0.1 give 10 + (−1 + 4.903)·0.1 ≈ 10.39.
		speed.scl(length/speedLen);
		position.add(	speed.x*delta,
				speed.y*delta,
				speed.z*delta);
		model.transform.setToTranslation(position);
		model.transform.rotate(Vector3.Z, 180f);
		model.transform.rotateRad(Vector3.X, (float)Math.atan2(speed.y, speed.z));
	}

}
