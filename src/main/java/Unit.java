import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Implements an animated game unit.
 */
public final class Unit {
	public int unitId;
	public String name = "";
		
	// Class and rank
	/** The class of this unit. The class affects the hit and damage 
	 * calculations of this unit.
	 */
	public byte unitClass;
	
	/**
	 * The level growToLevel() raises this unit to.
	 */
	public byte maxLevel;
	
	/** The rank of this unit. The rank affects the critical and hit probability
	 * of this unit.
	 */
	public byte rank;

	// Animation
	/** The sprite animation for this unit. 
	 */
	public Animation sprite;
	/** The index of the sprite this unit uses in its SpriteSet.
	 */
	public byte spriteIndex;
	public byte attackAnim;
	
	// Modifiers
	/**
	 * The maximum HP.
	 */
	public short maxHp;
	/**
	 * The attack power.
	 */
	public short attack;
	/**
	 * The defense statistic for this unit. Units with higher defense take 
	 * less damage, all else being equal.
	 */
	public short defense;
	/**
	 * The accuracy modifier for this unit. 
	 */
	public short accuracy;
	/**
	 * The movement points this unit has for each move. Larger values mean 
	 * greater distances.
	 */
	public byte moveRange;

	public int maxActionPoints = 1;
	public int actionPoints = 1;
	
	/**
	 * Whether this unit moves at a cost of one per tile, ignoring terrain.
	 */
	public boolean ignoresTerrain;
	
	public byte nameId;
	/** The side this unit belongs to. Units of the same side can pass 
	 * through each other's tiles.
	 */
	public byte side;
	/** The maximum distance, in tiles, an attack reaches.
	 */
	public byte attackRange;
	public byte unitType;
	
	// Modifier growth
	/**
	 * The amount the unit's attack power grows by each level gained.
	 */
	public byte attackGrowth;
	public byte accuracyGrowth;
	public byte hpGrowth;
	public byte defenseGrowth;
	
	/**
	 * The chance, in tens of percent, that the attack statistic grows by one 
	 * more on level-up.
	 */
	public byte attackChance;
	public byte accuracyChance;
	public byte hpChance;
	public byte defenseChance;
	
	/**
	 * Scales the experience needed for each level, in percent.
	 */
	public short experienceRate;
	
	// Statistics
	/** The current HP of this unit.
	 */
	public short currentHp;
	/**
	 * The total experience accumulated by this unit.
	 */
	public short experience;
	public short impactDelay;
	
	/** The terrain mode used when computing this unit's move area; starts
	 * as ignoresTerrain.
	 */
	public boolean moveIgnoresTerrain;
	/**
	 * The level of this unit.
	 */
	public byte level;
	
	/** Pixel x offset from the tile the unit is on. */
	public byte offsetX;
	/** Pixel y offset from the tile the unit is on. */
	public byte offsetY;
	/** Amount to move in x dir on movement queue, in tiles. */
	public byte queuedMovementDist_x;
	/** Amount to move in y dir on movement queue, in tiles. */
	public byte queuedMovementDist_y;
	/** The path this unit will traverse.
	 */
	public Vector path;
	
	/** Experience required to level-up. 
	 */
	public int experienceToNext;

	/** The tilemap associated with this unit. The tilemap must be set before
	 * this unit can do anything.
	 */
	public static TileMap gameMap;
	
	/** The column of the tile the unit is on. */
	public byte tileX;
	/** The row of the tile the unit is on. */
	public byte tileY;
	/** Remembered column of the tile the unit is on. */
	public byte prevTileX;
	/** Remembered row of the tile the unit is on. */
	public byte prevTileY;

	/** Number of pixels the unit moves each step. */
	public static int stepSpeed;
	/** Distance in tiles from the edge of the view at which the view 
	 * scrolls along with a moving unit.
	 */
	public static int scrollMargin = 4;
	
	/**
	 * Maps which places a unit can go to. This is a dynamically determined 
	 * value at runtime. It is used as a lookup table during pathfinding.
	 */
	private static short[][] costMap;
	
	/**
	 * Performs initialization of static members. This must be called before
	 * creating Unit instances.
	 */
	public static void initialize(TileMap map, int scrollMargin, int stepSpeed) {
		gameMap = map;
		Unit.scrollMargin = scrollMargin;
		Unit.stepSpeed = stepSpeed;
		
		costMap = new short[map.width][];

		for (int i = 0; i < map.width; i++) {
			costMap[i] = new short[map.height];
		}

		resetCostMap();
	}

	/**
	 * Creates a game unit with the specified parameters.
	 * 
	 */
	public Unit(int unitId, int nameId, String name, int unitClass, int rank, int sprite,
		int attackAnim, int unitType, int maxLevel, int side, SpriteSet ss, 
		int ignoreTerrain, int moveRange, int attack, int accuracy, int maxHp, 
		int defense, int attackGrowth, int accuracyGrowth, int hpGrowth, 
		int defenseGrowth, int attackChance, int accuracyChance, int hpChance, 
		int defenseChance, int expRate, int attackRange, int tileX, 
		int tileY, int impactDelay, boolean bringToMaxLevel)
	{
		this.unitId = unitId;
		this.nameId = (byte) nameId;
		this.name		= name;
		this.unitClass	= (byte) unitClass;
		this.rank		= (byte) rank;
		this.spriteIndex = (byte) sprite;
		this.sprite 	= new Animation(sprite, ss);
		this.attackAnim = (byte) attackAnim;
		this.unitType	= (byte) unitType;
		this.maxLevel	= (byte) maxLevel;
		this.level		= 1;
		this.side = (byte) side;
		this.impactDelay = (short) impactDelay;
		
		// Values other than 0 and 1 leave ignoresTerrain at its default of false.
		if (ignoreTerrain == 1) {
			ignoresTerrain = true;
		} else if (ignoreTerrain == 0) {
			ignoresTerrain = false;
		}

		this.moveIgnoresTerrain = ignoresTerrain;
		this.moveRange	= (byte) moveRange;
		this.attack 		= (short) attack;
		this.accuracy 		= (short) accuracy;
		this.maxHp			= (short) maxHp;
		this.currentHp = this.maxHp;
		this.defense		= (short) defense;
		this.attackGrowth	= (byte) attackGrowth;
		this.accuracyGrowth	= (byte) accuracyGrowth;
		this.hpGrowth		= (byte) hpGrowth;
		this.defenseGrowth	= (byte) defenseGrowth;
		this.attackChance	= (byte) attackChance;
		this.accuracyChance	= (byte) accuracyChance;
		this.hpChance		= (byte) hpChance;
		this.defenseChance	= (byte) defenseChance;
		this.experienceRate		= (short) expRate;

		this.attackRange = (byte) attackRange;

		this.tileX = (byte) tileX;
		this.tileY = (byte) tileY;
		prevTileX = this.tileX;
		prevTileY = this.tileY;
		
		this.side = (byte) side;
		// Must run after experienceRate is set and before growToLevel, which adds to this value.
		experienceToNext = nextExpCost(); 
		
		// Grow immediately after unit creation if the constructor call says so
		if (bringToMaxLevel) {
			growToLevel(true);
		}
	}

	/**
	 * Units are equal when their unitId matches, whatever their other fields.
	 */
	public final boolean equals (Object o) {
		if (!(o instanceof Unit)) {
			return false;
		}

		Unit other = (Unit) o;
		if (other.unitId == this.unitId) {
			return true;
		}
		
		return false;
	}

	/**
	 * Advances the sprite animation of the unit and moves the unit along
	 * its path.
	 */
	public final void updateMovement(Viewport v) {
		sprite.advance();
		stepAlongPath(v, gameMap);
	}

	/**
	 * Paints this unit, at its position on the map, and its sprite animation.
	 * This method also draws an icon when the unit has no actions left.
	 */
	public final void draw(Graphics g, SpriteSet ss, Viewport v) {
		if (v.isTileVisible(tileX, tileY)) {
			sprite.paint(ss, g, v.colToScreenX(tileX) + 
				offsetX, v.rowToScreenY(tileY) + offsetY);

			// Draw an icon to show the unit has no actions left
			if (isExhausted()) {
				ss.drawFrame(1, 10, g, v.colToScreenX(tileX) + 
					offsetX + 17, v.rowToScreenY(tileY) + offsetY + 17);
			}
		}
	}
	
	public final void registerOnMap() {
		prevTileX = tileX;
		prevTileY = tileY;
		gameMap.setEntity(tileX, tileY, this);
	}
	
	/** Queues the specified movement on the movement queue. The amounts are 
	 * in tile units.
	 */
	private void queueStep(int stepX, int stepY) {
		// Don't queue movement if the unit is already moving
		if (moving) { return; }

		// Nothing to queue for a zero step
		if (stepX == 0 && stepY == 0) {
			return;
		}

		moving = true;

		queuedMovementDist_x = (byte) stepX; 
		queuedMovementDist_y = (byte) stepY; 
	}

	/**
	 * Queues movement to *tilePos*.
	 */
	private void queueMoveTo(int tilePosX, int tilePosY) {
		queueStep(tilePosX - tileX, tilePosY - tileY);
	}

	public final void setPath(int x, int y) {
		Vector p = buildPathTo(x, y);
		if (p == null) {
			return;
		}
		path = p;
	}

	/**
	 * Flood fill over remaining movement points, starting from this unit's tile with *range*
	 * points. Each step costs one when *ignoreTerrain* is set, otherwise the entered tile's move
	 * cost. A tile keeps the largest remainder any route gives it. The fill stops when a whole
	 * round improves no tile. The result is the starting tile first, then every reached tile no
	 * unit stands on. Tiles of same-side units can be crossed, but they are not returned.
	 */
	public final Vector computeMoveArea(int range, boolean ignoreTerrain) {
		resetCostMap(); 

		byte[][] status = new byte[gameMap.width][gameMap.height];

		int x = 0;
		int y = 0;
		// Nothing has been visited yet
		for (int i = 0; i < status.length; i++) {
			for (int j = 0; j < status[i].length; j++) {
				status[i][j] = 0;
			}
		}

		Vector tiles = new Vector();
		Vector visited = new Vector();
		Vector todo = new Vector();
		int[] entry = new int[] { tileX, tileY }; 

		tiles.addElement(entry);
		todo.addElement(entry);
		// The start holds the full range, so cost values fall with distance. With range 3 and one
		// point per tile, neighbours get 2, then 1, then 0. A further step would give -1, which is
		// not larger than the -1 mark, so the fill ends there.
		costMap[tileX][tileY] = (short) range;
		
		int stepCost = 0;
		
		// Visit all surrounding tiles using a flood fill; when ignoreTerrain is set
		// each tile costs one, otherwise its terrain cost
		int i = 0;
		while (tiles.size() != 0) {
			for (Enumeration e = tiles.elements(); e.hasMoreElements(); ) {
				entry = (int[]) e.nextElement();

				// Deal with the top neighbor if possible
				if (entry[1] > 0) {
					Unit other = gameMap.getEntity(entry[0], entry[1] - 1);
					boolean empty = false;

					if (other == null) {
						empty = true;
					} else {
						if (other.side == side) {
							empty = true;
						}
					}
					
					if (empty) {
						if (!ignoreTerrain) {
							stepCost = (short) (costMap[entry[0]][entry[1]] - gameMap.getMoveCost(entry[0], entry[1] - 1));
						} else {
							stepCost = (short) (costMap[entry[0]][entry[1]] - 1);
						}

						if (stepCost > costMap[entry[0]][entry[1] - 1]) {
							costMap[entry[0]][entry[1] - 1] = (short) stepCost;
							
							// Keeps a tile from being queued twice in one round, even if several
							// neighbours improve it.
							if (status[entry[0]][entry[1] - 1] == 0) {
								visited.addElement(new int[] { entry[0], entry[1] - 1 });
								status[entry[0]][entry[1] - 1] = 1;
							}
						}
					} 
				}

				// Deal with the bottom neighbor if possible
				if (entry[1] < gameMap.height - 1) {
					Unit other = gameMap.getEntity(entry[0], entry[1] + 1);
					boolean empty = false;

					if (other == null) {
						empty = true;
					} else {
						if (other.side == side) {
							empty = true;
						}
					}

					if (empty) {
						if (!ignoreTerrain) {
							stepCost = (short) (costMap[entry[0]][entry[1]] - gameMap.getMoveCost(entry[0], entry[1] + 1));
						} else {
							stepCost = (short) (costMap[entry[0]][entry[1]] - 1);
						}

						if (stepCost > costMap[entry[0]][entry[1] + 1]) {
							costMap[entry[0]][entry[1] + 1] = (short) stepCost;

							if (status[entry[0]][entry[1] + 1] == 0) {
								visited.addElement(new int[] { entry[0], entry[1] + 1 });
								status[entry[0]][entry[1] + 1] = 1;
							}
						}
					} 
				}

				// Deal with the left neighbor if possible
				if (entry[0] > 0) {
					Unit other = gameMap.getEntity(entry[0] - 1, entry[1]);
					boolean empty = false;

					if (other == null) {
						empty = true;
					} else {
						if (other.side == side) {
							empty = true;
						}
					}

					if (empty) {
						if (!ignoreTerrain) {
							stepCost = (short) (costMap[entry[0]][entry[1]] - gameMap.getMoveCost(entry[0] - 1, entry[1]));
						} else {
							stepCost = (short) (costMap[entry[0]][entry[1]] - 1);
						}

						if (stepCost > costMap[entry[0] - 1][entry[1]]) {
							costMap[entry[0] - 1][entry[1]] = (short) stepCost;
							
							if (status[entry[0] - 1][entry[1]] == 0) {
								visited.addElement(new int[] { entry[0] - 1, entry[1] });
								status[entry[0] - 1][entry[1]] = 1;
							}
						}
					} 
				}

				// Deal with the right neighbor if possible
				if (entry[0] < gameMap.width - 1) {
					Unit other = gameMap.getEntity(entry[0] + 1, entry[1]);
					boolean empty = false;

					if (other == null) {
						empty = true;
					} else {
						if (other.side == side) {
							empty = true;
						}
					}

					if (empty) {
						if (!ignoreTerrain) {
							stepCost = (short) (costMap[entry[0]][entry[1]] - gameMap.getMoveCost(entry[0] + 1, entry[1]));
						} else {
							stepCost = (short) (costMap[entry[0]][entry[1]] - 1);
						}

						if (stepCost > costMap[entry[0] + 1][entry[1]]) {
							costMap[entry[0] + 1][entry[1]] = (short) stepCost;

							if (status[entry[0] + 1][entry[1]] == 0) {
								visited.addElement(new int[] { entry[0] + 1, entry[1] });
								status[entry[0] + 1][entry[1]] = 1;
							}
						}
					} 
				}
			}

			// Clear the queued marks for the next round
			for (i = 0; i < visited.size(); i++) {
				entry = (int[]) visited.elementAt(i);
				status[entry[0]][entry[1]] = 0; 
			}
			
			// Swap

			Vector temp = tiles;
			tiles = visited;
			visited = temp;

			temp.removeAllElements();
		}

		// Collect every reached tile that no unit stands on; untouched
		// tiles still hold the -1 canary.
		for (x = 0; x < costMap.length; x++) {
			for (y = 0; y < costMap[x].length; y++) {
				if (costMap[x][y] != -1) {
					boolean addTile = false;
					
					// Check if there is a unit in this tile
					// If not, add it to the vector
					if (gameMap.getEntity(x, y) == null) {
						addTile = true;
					} 
					
					if (addTile) { 
						todo.addElement(new int[] { x, y });
					}
				} 
			}
		}

		return todo; 
	}

	public final Vector getMoveRange() {
		return computeMoveArea(moveRange, moveIgnoresTerrain);
	}

	/** Builds the list of tiles from this unit's tile to the given target, 
	 * following the cost map. 
	 */
	private Vector buildPathTo(int pathTargetX, int pathTargetY) {
		// If the destination is outside the move range, 
		// or if there's a unit there, return null.
		if (costMap[pathTargetX][pathTargetY] == -1 || (gameMap.getEntity(pathTargetX, pathTargetY) != null)) {
			return null;
		}

		// Two-element int array
		int[] ptr = new int[] { pathTargetX, pathTargetY }; 
		int[] goalTile = new int[] { tileX, tileY };
		int[] top = new int[] { ptr[0], ptr[1] };
		Vector path = new Vector();
		Vector pathElements = new Vector();
		
		// 0 - up
		// 1 - down
		// 2 - left
		// 3 - right
		int prevMoveDir = 0;

		pathElements.addElement(top);
		short largest = -1;

		// Repeat until we reach the goal
		while (true) {
			if (ptr[0] == goalTile[0]) {
				if (ptr[1] == goalTile[1]) {
					break;
				}
			}
			
			// Go up
			largest = -1;
			if (ptr[1] > 0) {
				largest = costMap[ptr[0]][ptr[1] - 1]; 
				prevMoveDir = 0; // up
			}

			// Go down
			if (ptr[1] < gameMap.height - 1) {
				if (costMap[ptr[0]][ptr[1] + 1] > largest) {
					largest = costMap[ptr[0]][ptr[1] + 1]; 
					prevMoveDir = 1; // down
				}
			}

			// Go left
			if (ptr[0] > 0) {
				if (costMap[ptr[0] - 1][ptr[1]] > largest) {
					largest = costMap[ptr[0] - 1][ptr[1]];
					prevMoveDir = 2;
				}
			}

			// Go right
			if (ptr[0] < gameMap.width - 1) {
				if (costMap[ptr[0] + 1][ptr[1]] > largest) {
					prevMoveDir = 3;
				}
			}

			switch (prevMoveDir) {
				case 0: ptr[1]--; top = new int[] { ptr[0], ptr[1] }; break;
				case 1: ptr[1]++; top = new int[] { ptr[0], ptr[1] }; break;
				case 2: ptr[0]--; top = new int[] { ptr[0], ptr[1] }; break;
				case 3: ptr[0]++; top = new int[] { ptr[0], ptr[1] }; break;
				default: break;
			}
			pathElements.addElement(top);
		}

		while (!pathElements.isEmpty()) {
			top = (int[]) pathElements.lastElement();
			path.addElement(top);
			pathElements.removeElementAt(pathElements.size() - 1);
		}

		return path;
	}

	private static void resetCostMap() {
		// Reset cost map
		for (int i = 0; i < costMap.length; i++) {
			for (int j = 0; j < costMap[i].length; j++) {
				costMap[i][j] = -1;
			}
		}
	}
	
	public boolean moving;

	/**
	 * Takes the next tile from the path when the unit is idle and moves the 
	 * sprite toward its queued tile.
	 */
	private void stepAlongPath(Viewport v, TileMap map) {
		// A new path step is taken only when the previous one has finished. The first path element
		// is the current tile, so queueStep ignores it, and the real move starts on the next
		// frame.
		if (!moving) {
			if (path == null) {
				return;
			}
			
			if (path.isEmpty()) {
				return;
			} 

			int[] tilePos = (int[]) path.firstElement();
			queueMoveTo(tilePos[0], tilePos[1]);
			path.removeElementAt(0);

			// Move the viewport if this unit is causing it to scroll
			// If the unit is x,ySteps is away from the proper margin offset 
			// in the x,y direction, scroll the view. If x,y is zero, don't
			// scroll!
			int xMovement = 0;
			int yMovement = 0;
			
			// The view scrolls only when the unit moves toward a view edge and its target tile is
			// inside the view but closer than scrollMargin to that edge.
			if (tilePos[0] < tileX) {
				if (tilePos[0] > v.firstCol) {
					if ((tilePos[0] - v.firstCol) < scrollMargin) {
						xMovement = -1;
					}
				}
			} else if (tilePos[0] > tileX) {
				if (tilePos[0] < v.lastCol) {
					if ((v.lastCol - tilePos[0]) < scrollMargin) {
						xMovement = 1;
					}
				}
			}

			if (tilePos[1] < tileY) {
				if (tilePos[1] > v.firstRow) {
					if ((tilePos[1] - v.firstRow) < scrollMargin) {
						yMovement = -1;
					}
				}
			} else if (tilePos[1] > tileY) {
				if (tilePos[1] < v.lastRow) {
					if ((v.lastRow - tilePos[1]) < scrollMargin) {
						yMovement = 1;
					}
				}
			}
	
			v.startMove(xMovement, yMovement);
		}
		
		/**************** MOVE SPRITE ******************/

		// Fit sprite to tiles
		if (queuedMovementDist_x < 0) {
			offsetX -= stepSpeed;

			// The offset is a byte, so tileWidth times the queued distance must stay within the
			// byte range. Example: tileWidth 16 and stepSpeed 4 take 4 frames per tile. Overshoot
			// is snapped back to 0. A stepSpeed of 0 never finishes the move.
			if (offsetX <= (map.tileWidth * queuedMovementDist_x)) {
				offsetX = 0;
				tileX += queuedMovementDist_x;
				queuedMovementDist_x = 0;
			}
		} else if (queuedMovementDist_x > 0) {
			offsetX += stepSpeed;

			if (offsetX >= (map.tileWidth * queuedMovementDist_x)) {
				offsetX = 0;
				tileX += queuedMovementDist_x;
				queuedMovementDist_x = 0;
			}
		}

		if (queuedMovementDist_y < 0) {
			offsetY -= stepSpeed;

			if (offsetY <= (map.tileHeight * queuedMovementDist_y)) {
				offsetY = 0;
				tileY += queuedMovementDist_y;
				queuedMovementDist_y = 0;
			}
		} else if (queuedMovementDist_y > 0) {
			offsetY += stepSpeed;

			if (offsetY >= (map.tileHeight * queuedMovementDist_y)) {
				offsetY = 0;
				tileY += queuedMovementDist_y;
				queuedMovementDist_y = 0;
			}
		}
		
		// Done moving when no queued movement is left
		if (queuedMovementDist_x == 0 && queuedMovementDist_y == 0) {
			moving = false;
		}
	}

	/**
	 * Counts steps only, ignoring terrain and units. Returns the tiles from 1 to *searchLength*
	 * steps away, without the start tile. A length of 0 gives an empty vector.
	 */
	private static Vector floodFill(int startx, int starty, int searchLength) {
		byte[][] status = new byte[gameMap.width][gameMap.height];

		// Nothing has been visited yet
		for (int i = 0; i < status.length; i++) {
			for (int j = 0; j < status[i].length; j++) {
				status[i][j] = 0;
			}
		}
		
		boolean neighborVisible;
		Vector tiles = new Vector();
		Vector visited = new Vector();
		Vector todo = new Vector();
		int i;
		int[] temp = new int[] { startx, starty }; 

		status[temp[0]][temp[1]] = 1;
		todo.addElement(temp);

		for (i = searchLength; i > 0; i--) {
			for (Enumeration e = todo.elements(); e.hasMoreElements(); ) {
				temp = (int[]) e.nextElement();
				// Top
				if (temp[1] > 0) {
					neighborVisible = false;

					if (status[temp[0]][temp[1] - 1] == 0) {
						neighborVisible = true;
					}

					if (neighborVisible) {
						visited.addElement(new int[] { temp[0], temp[1] - 1 });
						status[temp[0]][temp[1] - 1] = 1;
						tiles.addElement(new int[] { temp[0], temp[1] - 1 });
					}
				}

				// Bottom
				if (temp[1] < gameMap.height - 1) {
					neighborVisible = false;
					if (status[temp[0]][temp[1] + 1] == 0) {
						neighborVisible = true;
					}

					if (neighborVisible) {
						visited.addElement(new int[] { temp[0], temp[1] + 1});
						status[temp[0]][temp[1] + 1] = 1;
						tiles.addElement(new int[] { temp[0], temp[1] + 1 });
					}
				}

				// Left
				if (temp[0] > 0) {
					neighborVisible = false;
					if (status[temp[0] - 1][temp[1]] == 0) {
						neighborVisible = true;
					}

					if (neighborVisible) {
						visited.addElement(new int[] { temp[0] - 1, temp[1] });
						status[temp[0] - 1][temp[1]] = 1;
						tiles.addElement(new int[] { temp[0] - 1, temp[1] });
					}
				}

				// Right
				if (temp[0] < gameMap.width - 1) {
					neighborVisible = false;

					if (status[temp[0] + 1][temp[1]] == 0) {
						neighborVisible = true;
					}

					if (neighborVisible) {
						visited.addElement(new int[] { temp[0] + 1, temp[1] });
						status[temp[0] + 1][temp[1]] = 1;
						tiles.addElement(new int[] { temp[0] + 1, temp[1] });
					}
				}
			}
		
			// Swap
			Vector t = todo;
			todo = visited;
			visited = t;

			t.removeAllElements();
		}

		return tiles;
	}

	public final Vector getAttackArea() {
		return floodFill(tileX, tileY, attackRange);
	}

	/**
	 * Cuts the vector at the position where the movement cost exceeds 
	 * *movementSteps*, then drops trailing tiles occupied by a unit.
	 */
	private Vector trimPath(Vector unit, int movementSteps) {
		int[] entry;
		int i = 0;
		Vector m;

		if (unit == null) {
			return null;
		}

		Vector temp = unit;

		int totalCost = -1; 
		int count = 0;
		int endStep = 0;

		for (i = 0; i < temp.size(); i++) {
			entry = (int[]) temp.elementAt(i);
			totalCost = costMap[tileX][tileY] - costMap[entry[0]][entry[1]];
			if (movementSteps < totalCost) {
				break;
			}
			count++;
		}

		m = new Vector();

		for (i = 0; i < count; i++) {
			// endStep stays 0 when no tile fits, so the trailing-tile loop never calls lastElement
			// on an empty vector.
			endStep = count; 
			m.addElement(temp.elementAt(i));
		}

		// A same-side unit's tile can be crossed but not ended on, so occupied tiles are dropped
		// from the end.
		for (i = 0; i < endStep; i++) {
			entry = (int[]) m.lastElement();
			if (gameMap.getEntity(entry[0], entry[1]) == null) {
				break;
			}
			m.removeElementAt(m.size() - 1);
		}

		return m;
	}

	public final boolean isExhausted() { 
		// True when no action points are left; draw uses it to show the spent icon.
		if (actionPoints <= 0) {
			return true;
		}

		return false;
	}

	public final boolean isDead() {
		if (currentHp <= 0) {
			return true;
		}

		return false;
	}

	public final boolean canLevelUp() {
		if (experience >= experienceToNext) {
			return true;
		}

		return false;
	}

	/** Checks if the unit needs to level up, and continues to do so if the
	 * unit has enough experience.
	 */
	public final int[] checkLevelUp() {
		int[] info = null;

		if (canLevelUp()) {
			// Only the growth info of the first level-up is returned
			info = rollLevelUp(false);
			checkLevelUp();
		}

		return info;
	}

	public final void growToLevel(boolean countExpEarned) {
		// levelDiff is taken once. A unit already at or above maxLevel does not grow.
		for (int i = 0, levelDiff = maxLevel - level;
			i < levelDiff;
			i++)
		{
			rollLevelUp(countExpEarned);
		}
	}

	/**
	 * Levels this unit up. A growth is computed for each statistic. This 
	 * method can be used to grow the unit as many times as needed.
	 */
	private int[] rollLevelUp(boolean countExpEarned) {
		if (countExpEarned) {
			// Adds the cost of the current level before level is raised, so experience keeps pace
			// with experienceToNext.
			this.experience += nextExpCost();
		}
		int[] info = new int[4];

		level++;
		// experienceToNext is cumulative, compared against total experience.
		experienceToNext += nextExpCost();

		/* Increase modifiers */
		attack += attackGrowth;
		accuracy += accuracyGrowth;
		maxHp += hpGrowth;
		defense += defenseGrowth;

		info[0] = attackGrowth;
		info[1] = accuracyGrowth;
		info[2] = hpGrowth;
		info[3] = defenseGrowth;

		// One roll is shared by all four statistics. A roll from 0 to 100 passes when it is at
		// most chance*10. A chance of 5 passes on 51 of 101 values, and even a chance of 0 passes
		// on a roll of 0. Any statistic whose chance is at least as high as one that grew also
		// grows.
		int roll = Math.abs(BattleCanvas.random.nextInt()) % 101; 

		if (roll >= 0 && roll <= (attackChance * 10)) {
			attack++;
			info[0]++;
		}
		if (roll >= 0 && roll <= (accuracyChance * 10)) {
			accuracy++;
			info[1]++;
		}
		if (roll >= 0 && roll <= (hpChance * 10)) {
			maxHp++;
			info[2]++;
		}
		if (roll >= 0 && roll <= (defenseChance * 10)) {
			defense++;
			info[3]++;
		}

		// Side 1 units are fully healed on level-up.
		if (side == 1) {
			currentHp = maxHp;
		}

		return info;
	}

	/**
	 * Returns the experience required to get to *level*.
	 */
	private int expRequired(int level) {
		return ((50 + (level * 10)) * experienceRate) / 100;
	}

	private int nextExpCost() {
		return expRequired(level);
	}

	public final void recalcExperience() {
		this.experienceToNext = 0;
		// Rebuilds the same cumulative sum that the constructor and rollLevelUp produce, covering
		// levels 1 to level.
		for (int i = 1; i <= level; i++) {
			experienceToNext += expRequired(i);
		}
	}

	/**
	 * Computes the experience gained for dealing *damage* to *other*. A kill 
	 * and a higher level of *other* give more experience.
	 */
	private int expGain(int damage, Unit other) {
		int killBonus = 0;
		// The kill check subtracts *damage* from other's current HP. It reflects the kill only
		// when called before strike applies that damage.
		if (isKilled(other, damage)) {
			killBonus = 1;
		}

		int expRequired = other.nextExpCost();
		int modifier = 100;

		int diffLevel = other.level - this.level;
		
		if (diffLevel <= 0) {
			modifier = 100;
		} else if (diffLevel == 1) {
			modifier = 130;
		} else if (diffLevel == 2) {
			modifier = 160;
		} else if (diffLevel == 3) {
			modifier = 190;
		} else if (diffLevel == 4) {
			modifier = 220;
		} else if (diffLevel >= 5) {
			modifier = 250;
		}

		// Example: other's next cost 60, damage 10, modifier 100, maxHp 20, no kill: 60000 / 4001
		// = 14. A kill adds 120000, giving 180000 / 4001 = 44. The +1 keeps a maxHp of 0 from
		// dividing by zero.
		int amount = ((expRequired * damage * modifier) + (expRequired * killBonus * other.maxHp * modifier)) 
			/ (200 * other.maxHp + 1);

		// Always gain some experience
		if (amount <= 0) {
			amount = 1;
		}

		return amount; 
	}

	public final void gainExperience(int damage, Unit other) {
		this.experience += expGain(damage, other);
	}

	/**
	 * Attacks another unit if *hit* is set. This method returns the damage 
	 * dealt to *other*.
	 */
	public final int strike(Unit other, boolean hit, boolean critical) {
		int dmg = 0;

		if (hit) {
			dmg = computeDamage(other, critical);
			other.currentHp -= dmg;
		}
		
		return dmg;
	}

	/**
	 * Tells whether *damage* would kill *other*.
	 */
	private static boolean isKilled(Unit other, int damage) {
		if ((other.currentHp - damage) <= 0) {
			return true;
		}
		
		return false;
	}

	/**
	 * Computes damage. Attack strength and defense, along with health,
	 * determine the amount of damage one unit does to the other. This 
	 * method returns the amount of damage.
	 */
	public final int computeDamage(Unit other, boolean critical) {
		int min = 0;
		int max = 0;
		int dmgRoll = 0;
		int multiplier = 1;
		if (critical) {
			multiplier = 3;
		}

		int stat = 0;

		// Pick the correct stat
		if (unitClass == 3) {
			// Class 3 uses defense against the other's defense
			stat = this.defense * other.maxHp * multiplier / ((other.defense + other.level) * 5 + 1);
		} else {
			// Everybody else uses attack against the other's attack
			stat = this.attack * other.maxHp * multiplier / ((other.attack + other.level) * 5 + 1);
		}

		min = ((stat * 90) / 100);
		max = ((stat * 110) / 100);
	
		// Return a random number in the range of min to max, inclusive
		dmgRoll = Math.abs(BattleCanvas.random.nextInt()) % (max - min + 1);
		return min + dmgRoll;
	}

	private int hitChance(Unit other) {
		// Class 3 hits by rank difference
		if (unitClass == 3) {
			return 80 - (5 * (other.rank - this.rank));
		}
		// A weighted average between 100 and 80. Example: both accuracies 10 gives 1800 / 21 = 85.
		return (100 * this.accuracy + 80 * other.accuracy) / 
			(this.accuracy + other.accuracy + 1);
	}

	/**
	 * Rolls for a hit.
	 */
	public final boolean rollHit(Unit other) {
		boolean outcome = false;
		int roll = Math.abs(BattleCanvas.random.nextInt()) % 101;

		// The roll spans 0 to 100, so a chance of c hits on c of 101 values.
		if (roll >= 0 && roll < hitChance(other)) {
			outcome = true;
		}

		return outcome;
	}

	public final boolean rollCritical() {
		// A critical strike, which triples damage, is possible only below a quarter of max HP.
		// With maxHp 20, an HP of 4 qualifies and 5 does not.
		if (this.currentHp * 4 < this.maxHp) {
			int roll = Math.abs(BattleCanvas.random.nextInt()) % 101;
			int successChance = 40 + (5 * this.rank);
			if (roll >= 0 && roll < successChance) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Sets a path toward the specified location, or toward its best free 
	 * neighbor, cut to *maxSteps* movement points.
	 */
	private void moveToward(int goalTilePosX, int goalTilePosY, int maxSteps) {
		// Puts a *canary* value on all tiles (i.e. a value easy to check for).
		// This tells us whether a space *is reachable*.
		// Also makes sure all tiles are visited.
		computeMoveArea(1000, moveIgnoresTerrain);
		Vector moveVector = null;
		short largest = -1;
		int x = -1;
		int y = -1;
        
		// Check the neighbors for the tile with the highest cost, and use it
		// building the list using the move vector
		if (costMap[goalTilePosX][goalTilePosY] != -1 && gameMap.getEntity(goalTilePosX, goalTilePosY) == null) {
			x = goalTilePosX;
			y = goalTilePosY;
		} else {
			// Top
			if (goalTilePosY > 0 && costMap[goalTilePosX][goalTilePosY - 1] > -1 &&
				gameMap.getEntity(goalTilePosX, goalTilePosY - 1) == null)
			{
				largest = costMap[goalTilePosX][goalTilePosY - 1];
				x = goalTilePosX;
				y = goalTilePosY - 1;
			}

			// Bottom
			if (goalTilePosY < gameMap.height - 1 &&  
				costMap[goalTilePosX][goalTilePosY + 1] > largest &&
				gameMap.getEntity(goalTilePosX, goalTilePosY + 1) == null)
			{
				largest = costMap[goalTilePosX][goalTilePosY + 1];
				x = goalTilePosX;
				y = goalTilePosY + 1;
			}

			// Left
			if (goalTilePosX > 0 &&  
				costMap[goalTilePosX - 1][goalTilePosY] > largest && 
				gameMap.getEntity(goalTilePosX - 1, goalTilePosY) == null)
			{
				largest = costMap[goalTilePosX - 1][goalTilePosY];
				x = goalTilePosX - 1;
				y = goalTilePosY;
			}

			// Right
			if (goalTilePosX < gameMap.width - 1 && 
			costMap[goalTilePosX + 1][goalTilePosY] > largest &&
			gameMap.getEntity(goalTilePosX + 1, goalTilePosY) == null)
			{
				x = goalTilePosX + 1;
				y = goalTilePosY;
			}
		}

		if (x != -1) {
			if (y != -1) {
				moveVector = buildPathTo(x, y);
				moveVector = trimPath(moveVector, maxSteps);
				if (moveVector == null) {
					return;
				}
				path = moveVector;
			}
		}
	}

	public final void moveTo(int goalTilePosX, int goalTilePosY) {
		moveToward(goalTilePosX, goalTilePosY, moveRange);
	}

	public final int[] getPathEnd() {
		if (path == null) {
			return null;
		}

		if (path.isEmpty()) {
			return null;
		}

		return (int[]) path.lastElement();
	}

	public final void consumeAction() {
		actionPoints--;
	}

	public final void resetActions() {
		actionPoints = maxActionPoints;
	}

	/**
	 * Manhattan distance in tiles.
	 */
	public final int distanceTo(Unit other) {
		return Math.abs(tileX - other.tileX) + Math.abs(tileY - other.tileY);
	}

	/**
	 * Heals this unit by *percentage* of its max HP, up to the max HP.
	 */
	public final void heal(int percentage) {
		// The product is taken before dividing. Example: 50 percent of 25 adds 12.
		this.currentHp += this.maxHp * percentage / 100;	
		if (this.currentHp > this.maxHp) {
			this.currentHp = this.maxHp;
		}
	}
}
