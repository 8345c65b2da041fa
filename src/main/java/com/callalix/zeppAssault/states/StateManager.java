/*
 * Keeps a stack of game states and at most one queued replacement. The set*State methods build the
 * new state at once under nextLock, but update only swaps it in on its next call: it pops and
 * disposes the top state, pushes the new one and updates neither on that frame. Locks are always
 * taken nextLock first, then states. render reads the top without locking. Resize, pause and
 * resume go to the bottom state, and the game-result methods hand off to ZeppAssault and show a
 * toast.
 */
package com.callalix.zeppAssault.states;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;

import java.util.Stack;

public class StateManager
{

	private final Object nextLock = new Object();
	
	public AssetManager assetManager;
	
	/**
	 * A second request made before update runs overwrites the first.
	 */
	private State next;
	
	private final Stack<State> states = new Stack<State>();
	public boolean isPaused;

	public static boolean isAssetsLoaded = false;

	public StateManager()
	{
		this.assetManager = new AssetManager(new InternalFileHandleResolver());
	}

	public void push(State state)
	{
		synchronized (states)
		{
			states.push(state);
		}
	}

	public void pop()
	{
		synchronized (states)
		{
			// Stack.pop throws EmptyStackException when the stack is empty.
			states.pop().dispose();
		}
	}
	
	public void setMenuState()
	{
		synchronized (nextLock)
		{
			this.next = new MenuState(this);
		}
	}
	
	public void setPlayState()
	{
		synchronized (nextLock)
		{
			this.next = new PlayState(this);
		}
	}

	public void update(float dt)
	{
		synchronized (nextLock)
		{
			if (next != null)
			{
				synchronized (states)
				{
					// The swap replaces the top state and so needs at least one state on the
					// stack.
					states.pop().dispose();
					states.push(next);
				}
				next = null;
				return;
			}
		}

		synchronized (states)
		{
			states.peek().update(dt);
		}
	}

	public void render(SpriteBatch sb)
	{
		states.peek().render(sb);
	}

	public void setScreenDimensions(int width, int height)
	{
		try {
			synchronized (states)
			{
				// firstElement is the bottom of the stack. Any exception here, including an empty
				// stack, is printed and swallowed.
				states.firstElement().setScreenDimensions(width, height);
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void resume()
	{
		this.isPaused = false;
		synchronized (states)
		{
			// Goes to the bottom state, and unlike setScreenDimensions an empty stack throws.
			states.firstElement().resume();
		}
	}

	public void pause()
	{
		this.isPaused = true;
		synchronized (states)
		{
			states.firstElement().pause();
		}
	}

	public void setUpgradeEightyEightState()
	{
		synchronized (nextLock)
		{
			this.next = new UpgradeState(this);
		}
	}

	public void gameWon(int points)
	{
		ZeppAssault.gameWon(points);
		// Shows a toast with a string that ZeppAssault looks up by index.
		ZeppAssault.android.showToast(ZeppAssault.getString(19), 1);
	}

	public void gameLost()
	{
		ZeppAssault.gameLost();
		ZeppAssault.android.showToast(ZeppAssault.getString(18), 1);
	}

	/**
	 * Only shows the given text and does not call ZeppAssault.gameLost.
	 */
	public void gameLost(String s)
	{
		ZeppAssault.android.showToast(s, 1);
	}

	public boolean hasStates() {
		synchronized(states)
		{
			return states.empty() == false;
		}
	}

	public State peek()
	{
		synchronized (states)
		{
			return states.peek();
		}
	}
}
