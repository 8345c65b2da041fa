/*
 * Base class for game states. It owns a perspective camera with a 67-degree field of view sized to
 * the window, plus an environment, and leaves the lifecycle methods abstract. Two presets place
 * the camera for play or for the menu. The transition methods record a start position, a look-at
 * point 100 units along the current direction and the targets. Each updateCam call then moves the
 * camera in a straight line toward the targets over 0.5 seconds, snaps it into place on arrival,
 * clears the move and fires any pending callback. Subclasses have to call updateCam every frame
 * for moves to advance.
 */
package com.callalix.zeppAssault.states;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.math.Vector3;
import com.callalix.zeppAssault.miscellaneous.Constants;
import com.callalix.zeppAssault.miscellaneous.pools.ObjectPool;

public abstract class State
{
	public PerspectiveCamera cam;
	public Environment environment;

	public boolean isPaused = false;
	public boolean isRendering = false;

	/**
	 * Each transition method sets this to false, and updateCam sets it back to true on arrival.
	 */
	protected boolean isCameraFinishedMoving = true;

	/**
	 * Seconds since the last transition started. It grows on every updateCam call, even with no
	 * move running.
	 */
	private double timeSinceCamMove = 0;

	private Vector3 camMoveStart, camMoveTarget, camLookAtStart, camLookAtTarget;
	/**
	 * Straight-line distance from start to target, used for the arrival threshold.
	 */
	private float totalDistance;
	private CamTransitionCallback callback;

	protected StateManager stateManager;

	public State(StateManager stateManager)
	{
		this.stateManager = stateManager;
		
		// Camera
		cam = new PerspectiveCamera(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		
		// Runs for every state that is built, not just the first one.
		ObjectPool.init(stateManager.assetManager);
	}

	public void setCamToGaming()
	{
		cam.position.set(Constants.Camera.GAME_CAMERA_SPAWN);
		cam.lookAt(Constants.Camera.GAME_CAMERA_LOOK_AT);
		cam.up.set(Constants.Camera.CAM_UP_VECTOR);

		// What's visible by the camera?
		cam.near = 44.5f;
		cam.far = 2000f;
		cam.near = 0.5f;

		// Recomputes the matrices and frustum after position, direction and clip planes change.
		cam.update();
	}
	
	public void pause()
	{
		isPaused = true;
	}
	
	public void resume()
	{
		isPaused = false;
	}

	public void setCamToMenu()
	{
		cam.position.set(Constants.Camera.MENU_CAMERA_SPAWN);
		cam.lookAt(Constants.Camera.MENU_CAMERA_LOOK_AT);
		cam.up.set(Constants.Camera.CAM_UP_VECTOR);

		// What's visible by the camera?
		cam.near = 0.5f;
		cam.far = 1500f;

		cam.update();
	}

	public interface CamTransitionCallback {
		void finished();
	}
	
	/**
	 * Sets no callback, so a callback still pending from transitionCamToMenu fires when this move
	 * finishes.
	 */
	public void transitionCamToUpgradeEightyEight()
	{
		isCameraFinishedMoving = false;
		timeSinceCamMove = 0;

		camMoveStart = cam.position.cpy();
		// The current view becomes a point 100 units ahead so that it can be interpolated like a
		// position.
		camLookAtStart = camMoveStart.cpy().add(cam.direction.cpy().scl(100));
		camLookAtTarget = Constants.Camera.UPGRADE_EIGHTYEIGHT_CAMERA_LOOK_AT.cpy();
		camMoveTarget = Constants.Camera.UPGRADE_EIGHTYEIGHT_CAMERA_SPAWN.cpy();

		totalDistance = camMoveStart.dst(camMoveTarget);
	}
	
	public void transitionCamToMenu(CamTransitionCallback callback)
	{
		this.callback = callback;
		isCameraFinishedMoving = false;
		timeSinceCamMove = 0;

		camMoveStart = cam.position.cpy();
		camLookAtStart = camMoveStart.cpy().add(cam.direction.cpy().scl(100));
		camLookAtTarget = Constants.Camera.MENU_CAMERA_LOOK_AT.cpy();
		camMoveTarget = Constants.Camera.MENU_CAMERA_SPAWN.cpy();

		totalDistance = camMoveStart.dst(camMoveTarget);
	}
	
	protected void updateCam(float dt)
	{
		timeSinceCamMove += dt;
		if (!isCameraFinishedMoving && camMoveTarget != null && camLookAtTarget != null && camMoveStart != null && camLookAtStart != null)
		{
			// Interpolate position and look-at over 0.5 seconds
			cam.position.set(camMoveStart.cpy().add(camMoveTarget.cpy().sub(camMoveStart).scl((float)timeSinceCamMove/0.5f)));
			cam.lookAt(camLookAtStart.cpy().add(camLookAtTarget.cpy().sub(camLookAtStart).scl((float)timeSinceCamMove/0.5f)));
			cam.up.set(Constants.Camera.CAM_UP_VECTOR);
			
			// Ends once the camera is within one frame's step, so a move of zero distance ends at
			// once. For example, totalDistance 100 and dt 0.016 give a step of 3.2 units.
			if (cam.position.dst(camMoveTarget) <= (dt * totalDistance)/0.5f)
			{
				cam.position.set(camMoveTarget);
				cam.lookAt(camLookAtTarget);
				isCameraFinishedMoving = true;
				camMoveStart = null;
				camLookAtStart = null;
				camLookAtTarget = null;
				camMoveTarget = null;
				
				if (callback != null)
				{
					// Cleared first, so it fires once and a later move does not call it again.
					CamTransitionCallback finished = callback;
					callback = null;
					finished.finished();
				}
			}
		}
	}
	
	/**
	 * Leaves the callback unchanged, so one set by transitionCamToMenu whose move has not finished
	 * yet fires when this move finishes.
	 */
	public void transitionCam(Vector3 camPosition, Vector3 originalLookAt)
	{
		timeSinceCamMove = 0;
		
		camMoveStart = cam.position.cpy();
		camLookAtStart = camMoveStart.cpy().add(cam.direction.cpy().scl(100));
		camLookAtTarget = originalLookAt.cpy();
		camMoveTarget = camPosition.cpy();
		isCameraFinishedMoving = false;
		
		totalDistance = camMoveStart.dst(camMoveTarget);
	}

	public abstract void setScreenDimensions(int w, int h);

	protected abstract void handleInput();

	public abstract void update(float dt);

	public abstract void render(SpriteBatch sb);

	public abstract void dispose();

}
