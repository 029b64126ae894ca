package ixralix;

import app.engine.core.Animation;

/**
 * Moves a sprite on a 16-pixel grid, either by direct steps or along a route of (direction, tile
 * count) pairs.
 */
public class TileWalker
		extends Animation
{
	public boolean wrapAround;
	
	
	/**
	 * Idle frame is the state and walking frame is state + 4. State 0 moves toward smaller y, 1
	 * smaller x, 2 larger y and 3 larger x.
	 */
	public static final int STATE_MOVE_UP = 0;
	public static final int STATE_MOVE_RIGHT = 3;
	public static final int STATE_MOVE_LEFT = 1;
	public static final int STATE_MOVE_DOWN = 2;
	public static final int STATE_NONE = -1;
	/**
	 * These are static, so all walkers share one state and prevState.
	 */
	public static int state;
	public static int prevState;
	
	public int speedX = 4; 
	public int speedY = 4;

	public TileWalker()
	{
		wrapAround = true;
	}

	// speed becomes 2 to the power of power
	public void setSpeedPower(int power){
		// 0 or a negative power gives 1, and the default 4 matches power = 2.
		int speed = 1;
		for(int i = 0; i < power; i++)
			speed *= 2;

		this.speedY = speed;
		this.speedX = speed;
		
	}
	
	/**
	 * legs needs an even length of at least 2. A null legs only changes routeMode.
	 */
	public void setRoute(int[] legs, int mode)
	{
		routeMode = mode;
		 
		this.route = legs;
		if (this.route != null)
		{
			// Tile counts are rewritten in place as tiles * 16 / speed + 1 steps, so 3 tiles at
			// speed 4 give 13. The extra step is the stop that ends each leg.
			for (int i = 0; i < this.route.length; i += 2)
				if (this.route[i] != 1 && this.route[i] != 3)
				{
					if (this.route[i] != 0 && this.route[i] != 2)
						this.route[i + 1] = ((this.route[i + 1] * 16) / speedX) + 1;
					else
						this.route[i + 1] = ((this.route[i + 1] * 16) / speedY) + 1;
				} else{
					this.route[i + 1] = ((this.route[i + 1] * 16) / speedX) + 1;
				}
			routeLength = this.route.length / 2;
			routeIndex = 0;
			stepsLeft = this.route[1];
		}
	}
	public void setTilePosition(int x, int y){
		// This uses the same +2 and -4 that getOffsetX and getOffsetY remove, so tile (x, y) has
		// offset (16x, 16y).
		setPosition(x * 16 + 2, y * 16 - 4);
	}
	
	/**
	 * Byte 0 is the first frame id, byte 1 the animation to start, and each later byte one
	 * animation's frame count. Frame ids run on across animations.
	 */
	public void loadAnimations(byte layout[])
	{
		int animationCount = layout.length - 2;
		int index = 0;
		
		 final byte NO_STEP = 0;
		 final byte DURATION = 2;
		
		int frameId = layout[index++];
		byte startAnimation = layout[index++];
		int animations[][] = new int[animationCount][];
		int lastAnimation[] = null;
		for (int i = 0; i < animationCount; i++)
		{
			byte frameCount = layout[i + 2];
			animations[i] = new int[1 + 2 * frameCount];
			animations[i][0] = NO_STEP;
			for (int j = 0; j < frameCount * 2; j += 2)
			{
				animations[i][1 + j] = DURATION | (frameId << 20);
				animations[i][2 + j] = 0;
				frameId++;
			}

			// lastAnimation ends as the last non-empty animation in the list, so bytes
			// {5,0,2,0,1} give [5,6], [7], [7]. If every count is 0, all entries are null.
			if (frameCount > 0)
				lastAnimation = animations[i];
		}
		// empty animations reuse the last non-empty one
		for (int i = 0; i < animationCount; i++)
			if (layout[i + 2] == 0)
				animations[i] = lastAnimation;

		setFrames(animations);
		playFrame(startAnimation, true);
	}
	
	
	/**
	 * Only route mode 1 advances the route. Any other mode sets the shared state to -1, which is
	 * STATE_NONE.
	 */
	public void followRoute(TileWalker other, int loop)
	{
		final int MODE_FOLLOW = 1;
		switch (routeMode)
		{
		case MODE_FOLLOW:
			advanceRoute(loop);
			break;

		default:
			state = STATE_NONE;
			break;
		}
	}
	
	
	public void advanceRoute(int loop)
	{
		if (routeLength != 0)
		{
			 
			if (stepsLeft > 1)
			{
				state = route[2 * routeIndex];
			} else{
				state = STATE_NONE;
			}
			stepsLeft--;
			// With loop 0 the route is dropped after its last leg. Otherwise it wraps to the
			// first leg.
			if (stepsLeft == 0)
				if (loop == 0 && (routeIndex + 1) == routeLength)
				{
					setRoute((int[])null, 0);
				} else{
					routeIndex = (routeIndex + 1) % routeLength;
					stepsLeft = route[1 + 2 * routeIndex];
					// This makes walk align to the grid before the next leg starts.
					prevState = STATE_NONE;
				}
		}
	}
	
	public void walk(long dt)
	{
		// A walker off the grid keeps moving to a tile edge rather than turning or stopping
		// mid-tile.
		if (!isAligned() && (prevState != state || prevState == STATE_NONE))
		{
			alignToTile(dt);
		} else
		{
			switch (state)
			{
			case STATE_MOVE_UP:
				stepUp(dt);
				break;

			case STATE_MOVE_LEFT:
				stepLeft(dt);
				break;

			case STATE_MOVE_DOWN:
				stepDown(dt);
				break;

			case STATE_MOVE_RIGHT:
				stepRight(dt);
				break;

			case STATE_NONE:
				stopMoving();
				break;
			}

		}
	}
	
	public boolean isAligned()
	{
		return getOffsetX() % 16 == 0 && getOffsetY() % 16 == 0;
	}
	
	/**
	 * Runs one update and snaps back onto any tile boundary it crossed. Going from offset 20 to 12
	 * passes from tile 1 to tile 0, so y is set to offset 16. Division truncates toward zero, so
	 * the % checks put negative offsets at 0.
	 */
	public void alignToTile(long dt)
	{
		if (stepY > 0)
		{
			int before = getOffsetY() / 16;
			update(dt);
			int after = getOffsetY() / 16;
			if (after > before)
				setPosition(getX(), getY() - (getOffsetY() % 16));
		} else
			if (stepY < 0)
			{
				int before = getOffsetY() / 16;
				update(dt);
				int after = getOffsetY() / 16;
				if (after < before)
					setPosition(getX(), getY() + 16 - (getOffsetY() % 16));
				if (getOffsetY() % 16 < 0)
					setPosition(getX(), getY() - (getOffsetY() % 16));
			}
		if (stepX < 0)
		{
			int before = getOffsetX() / 16;
			update(dt);
			int after = getOffsetX() / 16;
			if (after < before)
				setPosition(getX() + 16 - (getOffsetX() % 16), getY());
			if (getOffsetX() % 16 < 0)
				setPosition(getX() - (getOffsetX() % 16), getY());
		} else
			if (stepX > 0)
			{
				int before = getOffsetX() / 16;
				update(dt);
				int after = getOffsetX() / 16;
				if (after > before)
					setPosition(getX() - (getOffsetX() % 16), getY());
			}
	}
	
	public void stepUp(long dt)
	{
		// Velocity and animation are set only on a change of direction. Past the map edge the
		// walker is clamped and shown idle.
		if (stepY >= 0)
		{
			playFrame(4, true);
			stepX = 0;
			stepY = -speedY;
		}
		update(dt);
		if (getOffsetY() < 0)
		{
			if (!wrapAround)
			{
				setPosition(getX(), -4);
			} else
			{
				setPosition(getX(), -4);
			}
			playFrame(0, true);
		}
	}
	
	public void stepLeft(long dt)
	{
		if (stepX >= 0)
		{
			playFrame(5, true);
			stepX = -speedX;
			stepY = 0;
		}
		update(dt);
		if (getOffsetX() < 0)
		{
			if (!wrapAround)
			{
				setPosition(2, getY());
			} else
			{
				setPosition(2, getY());
			}

			playFrame(1, true);
		}
	}
	
	public void stepDown(long dt)
	{
		if (stepY <= 0)
		{
			playFrame(6, true);
			stepX = 0;
			stepY = speedY;
		}
		update(dt);
		if (getOffsetY() > MapEngine.mapPixelHeight - 16)
		{
			if (!wrapAround)
			{
				setPosition(getX(), MapEngine.mapPixelHeight - 16 - 4);
			} else
			{
				setPosition(getX(), MapEngine.mapPixelHeight - 16 - 4);
			}
			playFrame(2, true);

		}
	}
	
	public void stepRight(long dt)
	{
		if (stepX <= 0)
		{
			playFrame(7, true);
			stepX = speedX;
			stepY = 0;

		}
		update(dt);
		if (getOffsetX() > MapEngine.mapPixelWidth - 16)
		{
			if (!wrapAround)
			{
				setPosition(MapEngine.mapPixelWidth - 16 + 2, getY());
			} else
			{
				setPosition(MapEngine.mapPixelWidth - 16 + 2, getY());
			}
			playFrame(3, true);

		}
	}
	
	public void stopMoving()
	{
		if (stepY > 0)
			playFrame(2, true);
		else
			if (stepY < 0)
			playFrame(0, true);
		if (stepX > 0)
			playFrame(3, true);
		else
			if (stepX < 0)
			playFrame(1, true);
		stepX = 0;
		stepY = 0;
	}
	
	// tile index of the neighbour in direction (or the current frame's direction when it is -1), -1 if outside the map
	public int neighbourIndex(int direction, int mapCols, int mapRows)
	{
		int d;
		if (direction == -1)
			d = frameIndex;
		else
			d = direction;
		// d & 1 picks the axis (odd is x) and (d & 2) - 1 the sign, so 3 gives (+1, 0). Frames 4
		// to 7 map like 0 to 3.
		int col = (getOffsetX() / 16) + ((d & 2) - 1) * (d & 1);
		int row = (getOffsetY() / 16) + ((d & 2) - 1) * (1 - (d & 1));
		if (col < 0 || col >= mapCols || row < 0 || row >= mapRows)
			return -1;
		else
			return col + row * mapCols;
	}
	
	public int getOffsetX()
	{
		return getX() - 2;
	}
	
	public int getOffsetY()
	{
		return getY() + 4;
	}
	
	public int routeMode;
	public int[] route;
	public int routeLength;
	public int routeIndex;
	public int stepsLeft;
	
	public int pauseTimer;
	public byte eventIndex;
	public byte cellFlags;
	public int lastX;
	public int lastY;

	/** Steps counted toward the next random battle, and the cell counted last. */
	public int stepCount;
	public int lastCell;

	/** Nonzero while a script's camera pan (opcode 29) moves the camera. */
	public int moveState;

	/** True while the walker follows a route. */
	public boolean isBusy()
	{
		return routeMode != 0;
	}
	
}
