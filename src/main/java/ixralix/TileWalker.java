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
	public static final int STATE_MOVE_LEFT = 0;
	public static final int STATE_MOVE_DOWN = 3;
	public static final int STATE_MOVE_UP = 1;
	public static final int STATE_MOVE_RIGHT = 2;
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

	// speed becomes 2 to the power of i
	public void setTileSize(int i){
		// 0 or a negative i gives 1, and the default 4 matches i = 2.
		int speed = 1;
		for(int speed1 = 0; speed1 < i; speed1++)
			speed *= 2;

		this.speedX = speed;
		this.speedY = speed;
		
	}
	
	/**
	 * args needs an even length of at least 2. A null args only changes routeMode.
	 */
	public void setRoute(int[] args, int route)
	{
		routeMode = route;
		 
		this.route = args;
		if (this.route != null)
		{
			// Tile counts are rewritten in place as tiles * 16 / speed + 1 steps, so 3 tiles at
			// speed 4 give 13. The extra step is the stop that ends each leg.
			for (int i = 0; i < this.route.length; i += 2)
				if (this.route[i] != 1 && this.route[i] != 3)
				{
					if (this.route[i] != 0 && this.route[i] != 2)
						this.route[i + 1] = ((this.route[i + 1] * 16) / speedY) + 1;
					else
						this.route[i + 1] = ((this.route[i + 1] * 16) / speedX) + 1;
				} else{
					this.route[i + 1] = ((this.route[i + 1] * 16) / speedY) + 1;
				}
			routeLength = this.route.length / 2;
			routeIndex = 0;
			stepsLeft = this.route[1];
		}
	}
	public void setTilePosition(int x, int y){
		// This uses the same +2 and -4 that getOffsetX and getOffsetY remove, so tile (x, y) has
		// offset (16x, 16y).
		setPosition((x * 16) - -2 , (y * 16) - 4);
	}
	
	/**
	 * Byte 0 is the first frame id, byte 1 the animation to start, and each later byte one
	 * animation's frame count. Frame ids run on across animations.
	 */
	public void loadRouteFromBytes(byte abyte[])
	{
		int totalRoutes = abyte.length - 2;
		int stateIndex = 0;
		
		 final byte MODE_NEXT = 0;
		 final byte DIRECTION_RIGHT = 2;
		
		int startingState = abyte[stateIndex++];
		byte byte1 = abyte[stateIndex++];
		int flippedRoutes[][] = new int[totalRoutes][];
		int arr[] = null;
		for (int i = 0; i < totalRoutes; i++)
		{
			byte state = abyte[i + 2];
			flippedRoutes[i] = new int[1 + 2 * state];
			flippedRoutes[i][0] = MODE_NEXT;
			for (int j = 0; j < state * 2; j += 2)
			{
				flippedRoutes[i][1 + j] = DIRECTION_RIGHT | (startingState << 20);
				flippedRoutes[i][2 + j] = 0;
				startingState++;
			}

			// arr ends as the last non-empty animation in the list, so bytes {5,0,2,0,1} give
			// [5,6], [7], [7]. If every count is 0, all entries are null.
			if (state > 0)
				arr = flippedRoutes[i];
		}
		// empty routes reuse the last non-empty one
		for (int i = 0; i < totalRoutes; i++)
			if (abyte[i + 2] == 0)
				flippedRoutes[i] = arr;

		setFrames(flippedRoutes);
		playFrame(byte1, true);
	}
	
	
	/**
	 * Only route mode 1 advances the route. Any other mode sets the shared state to -1, which is
	 * STATE_NONE.
	 */
	public void handleEvent2(TileWalker event, int specialflag)
	{
		final int MODE_REVERSE = 1;
		final int MODE_STOP = -1;
		switch (routeMode)
		{
		case MODE_REVERSE:
			advanceRoute(specialflag);
			break;

		default:
			state = MODE_STOP;
			break;
		}
	}
	
	
	public void advanceRoute(int specialflag)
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
			// With specialflag 0 the route is dropped after its last leg. Otherwise it wraps to
			// the first leg.
			if (stepsLeft == 0)
				if (specialflag == 0 && (routeIndex + 1) == routeLength)
				{
					setRoute((int[])null, 0);
				} else{
					routeIndex = (routeIndex + 1) % routeLength;
					stepsLeft = route[1 + 2 * routeIndex];
					// This makes update2 align to the grid before the next leg starts.
					prevState = STATE_NONE;
				}
		}
	}
	
	public void update2(long l)
	{
		// A walker off the grid keeps moving to a tile edge rather than turning or stopping
		// mid-tile.
		if (!isAligned() && (prevState != state || prevState == STATE_NONE))
		{
			alignToTile(l);
		} else
		{
			switch (state)
			{
			case STATE_MOVE_LEFT:
				stepLeft(l);
				break;

			case STATE_MOVE_UP:
				stepUp(l);
				break;

			case STATE_MOVE_RIGHT:
				stepRight(l);
				break;

			case STATE_MOVE_DOWN:
				stepDown(l);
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
	public void alignToTile(long l)
	{
		if (stepY > 0)
		{
			int i = getOffsetY() / 16;
			update(l);
			int j = getOffsetY() / 16;
			if (j > i)
				setPosition(getX(), getY() - (getOffsetY() % 16));
		} else
			if (stepY < 0)
			{
				int k = getOffsetY() / 16;
				update(l);
				int l1 = getOffsetY() / 16;
				if (l1 < k)
					setPosition(getX(), getY() + 16 - (getOffsetY() % 16));
				if (getOffsetY() % 16 < 0)
					setPosition(getX(), getY() - (getOffsetY() % 16));
			}
		if (stepX < 0)
		{
			int i1 = getOffsetX() / 16;
			update(l);
			int k1 = getOffsetX() / 16;
			if (k1 < i1)
				setPosition(getX() + 16 - (getOffsetX() % 16), getY());
			if (getOffsetX() % 16 < 0)
				setPosition(getX() - (getOffsetX() % 16), getY());
		} else
			if (stepX > 0)
			{
				int j1 = getOffsetX() / 16;
				update(l);
				int l1 = getOffsetX() / 16;
				if (l1 > j1)
					setPosition(getX() - (getOffsetX() % 16), getY());
			}
	}
	
	public void stepLeft(long l)
	{
		// Velocity and animation are set only on a change of direction. Past the map edge the
		// walker is clamped and shown idle.
		if (stepY >= 0)
		{
			playFrame(4, true);
			stepX = 0;
			stepY = -speedX;
		}
		update(l);
		if (getOffsetY() < 0)
		{
			if (!wrapAround)
			{
				setPosition(getX(), 0 -4);
			} else
			{
				setPosition(getX(), 0 -4);
			}
			playFrame(0, true);
		}
	}
	
	public void stepUp(long l)
	{
		if (stepX >= 0)
		{
			playFrame(5, true);
			stepX = -speedY;
			stepY = 0;
		}
		update(l);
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
	
	public void stepRight(long l)
	{
		if (stepY <= 0)
		{
			playFrame(6, true);
			stepX = 0;
			stepY = speedX;
		}
		update(l);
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
	
	public void stepDown(long l)
	{
		if (stepX <= 0)
		{
			playFrame(7, true);
			stepX = speedY;
			stepY = 0;

		}
		update(l);
		if (getOffsetX() > MapEngine.mapPixelWidth - 16)
		{
			if (!wrapAround)
			{
				setPosition(MapEngine.mapPixelWidth - 16 - -2, getY());
			} else
			{
				setPosition(MapEngine.mapPixelWidth - 16 - -2, getY());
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
	
	// tile index of the neighbour in direction i (or the current frame's direction when i is -1), -1 if outside the map
	public int neighbourIndex(int i, int mapwidthintiles, int mapwidthintilesrev)
	{
		int j = 0;
		int k = 0;
		int l;
		if (i == -1)
			l = frameIndex;
		else
			l = i;
		// l & 1 picks the axis (odd is x) and (l & 2) - 1 the sign, so 3 gives (+1, 0). Frames 4
		// to 7 map like 0 to 3.
		j = j + (getOffsetX() / 16) + ((l & 2) - 1) * (l & 1);
		k = k + (getOffsetY() / 16) + ((l & 2) - 1) * (1 - (l & 1));
		if (j < 0 || j >= mapwidthintiles || k < 0 || k >= mapwidthintilesrev)
			return -1;
		else
			return j + k * mapwidthintiles;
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
	public byte lastFrame;
	public byte lastDirection;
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
