/*
 * Runs a set of conveyor strips read from a level stream and carries the player along them. Each
 * strip is a run of 24-pixel tiles: kinds 14 and 16 run vertically and every other kind runs
 * horizontally. load reads each strip's position, extent and five trigger bytes, and marks the
 * covered map tiles in GameCanvas.spriteState with 11. handleEvent re-marks those tiles and calls
 * activate for strips in state 1 whose trigger bytes match the event. update, render and the pixel
 * getters act only on strips in state 2: update shifts the shared Player offsets, tile position
 * and riding flag, and render draws animated cells.
 */
package App;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ConveyorTiles extends Actor 
{
	private GameWorld screen;
	private int kind;
	/**
	 * Tile coordinates of each strip's first tile; load shares these arrays with the inherited xs
	 * and ys.
	 */
	private int[] startX, startY;
	/**
	 * Per-strip state, shared with the inherited status array; load sets 1, and the methods below
	 * treat 2 as running.
	 */
	private byte[] states;
	/**
	 * Pixel row of the spark image used by this kind, set in the constructor.
	 */
	private int scrollOffset;

	/**
	 * Exclusive end tile along the strip's axis: a Y tile for vertical kinds, an X tile for the
	 * rest.
	 */
	private int[] ends;
	private int[] widths, heights;
	/**
	 * speeds is the number of pixels the player moves per frame; frames is the animation cell,
	 * kept in 0..3 by update.
	 */
	private byte[] speeds, frames;
	/**
	 * True while the player is riding that strip.
	 */
	private boolean[] active;



	public ConveyorTiles(GameWorld gameScreen, int type) 
	{
		super(gameScreen);
		screen = gameScreen;
		
		kind = type;
		typeId = kind;
		// Kinds 14 to 17 pick consecutive rows of the spark image: kind 14 uses row 0 and kind 17
		// uses row 3 (3 * sparkCellHeight).
		scrollOffset = gameScreen.game.sparkCellHeight * (type - 14);
		priorityA = 0;
	}


	public final boolean load(DataInputStream input) 
	{
		boolean loaded = super.load(input);
		// With no items nothing else is read, and the result of super.load is returned unchanged.
		if(loaded && count > 0) 
		{
			xs = startX = new int[count];
			ys = startY = new int[count];
			ends = new int[count];
			widths = new int[count];
			heights = new int[count];
			speeds = new byte[count];
			frames = new byte[count];
			active = new boolean[count];
			status = states = new byte[count];
			// Five trigger bytes per strip, stored back to back; handleEvent reads them at the
			// same stride of 5.
			triggers = new byte[count * 5];
	
			int pathId = 0;
			try 
			{	
				for(int i=0; i < count; ++i)
				{
					startX[i] = input.readUnsignedByte();
					startY[i] = input.readUnsignedByte();
	
					// Detect horizontal or vertical
					if(kind == 14 || kind == 16) 
					{
						// The first byte moves the start back and the second extends past the read
						// tile. For example, read Y 10 with bytes 2 and 3 gives startY 8, offset
						// 2+3+1 = 6, ends 14 and a height of 144 pixels, so tiles 8 to 13 are
						// marked.
						int offset = input.readUnsignedByte();
						startY[i] -= offset;
						offset += input.readUnsignedByte() + 1;
						ends[i] = startY[i] + offset;
	
						// Occupied map
						for(int k = startY[i]; k < ends[i]; k++) 
						{
							int tile = screen.tileIndex(startX[i], k, -1);
							if(tile >= 0)
								GameCanvas.spriteState[tile] = 11;
						}
						widths[i] = 24;
						heights[i] = offset * 24;
					} 
					else 
					{
						int offset = input.readUnsignedByte();
						startX[i] -= offset;
						offset += input.readUnsignedByte() + 1;
						ends[i] = startX[i] + offset;
	
						// Occupied map
						for(int k = startX[i]; k < ends[i]; k++) 
						{
							int tile = screen.tileIndex(k, startY[i], -1);
							if(tile >= 0)
								GameCanvas.spriteState[tile] = 11;
						}
						widths[i] = offset * 24;
						heights[i] = 24;
					}
	
					// State 1 means loaded but not yet triggered.
					states[i] = 1;
	
					// Five path bytes per item
					for(int k = 0; k < 5; ++k)
						triggers[pathId++] = input.readByte();
					speeds[i] = 3;
					frames[i] = 0;
					active[i] = false;
				}
			} 
			catch(Exception e)
			{
				// Any read failure rejects the whole load, and the arrays stay allocated but only
				// partly filled.
				return false;
			}
		} 
		
		return loaded;
	}



	public final void reset() 
	{
		super.reset();
		// Clears the arrays this class allocates; the arrays shared with Actor are left to
		// super.reset.
		ends = null;
		widths = null;
		heights = null;
		speeds = null;
		frames = null;
		active = null;
	}



	public final void handleEvent(byte[] event) 
	{
		// Offset of the item's path bytes
		int keyBits = 0;
		for(int i = 0; i < count; ++i)
		{
			if(states[i] == 1 && isTriggered(event, keyBits)) 
			{
				// Mark covered tiles
				if(kind != 14 && kind != 16) 
				{
					for(int k = startX[i]; k < ends[i]; ++k)
					{
						int tile = screen.tileIndex(k, startY[i], -1);
						if(tile >= 0)
							GameCanvas.spriteState[tile] = 11;
					}
				}
				else 
				{
					for(int k = startY[i]; k < ends[i]; ++k)
					{
						int tile = screen.tileIndex(startX[i], k, -1);
						if(tile >= 0)
							GameCanvas.spriteState[tile] = 11;
					}
				}
				
				activate(i);
			}
			// Advances for every strip, including skipped ones, so the offset stays aligned with
			// the layout written by load.
			keyBits += 5;
		}
	}



	/**
	 * Returns the strip's centre pixel X masked to 16 bits, or -1 for a bad index or a strip not
	 * in state 2. For example, startX 5 and width 72 gives 120+36 = 156.
	 */
	public final int getPixelX(int index)
	{
		if(index < 0 || index >= count || states[index] != 2)
			return -1;
		return ((startX[index] * 24 + (widths[index] >> 1)) & 0xffff);
	}


	public final int getPixelY(int index)
	{
		if(index < 0 || index >= count || states[index] != 2)
			return -1;
		return ((startY[index] * 24 + (heights[index] >> 1)) & 0xffff);
	}



	/**
	 * True only when the strip is in state 2 and the tile lies on its axis line, from its start up
	 * to but not including ends.
	 */
	private boolean isOccupied(int index, int tileX, int tileY)
	{
		if(states[index] != 2)
			return false;
		if(kind != 14 && kind != 16) 
		{
			if(tileY != startY[index] || tileX < startX[index] || ends[index] <= tileX)
				return false;
		} 
		else
		{	
			if(tileX != startX[index] || tileY < startY[index] || ends[index] <= tileY)
				return false;
		}
		
		// Occupied (tile of conveyor == target tile)
		return true;
	}



	/**
	 * Applies a hit to whatever unit is recorded on the tile the player has just entered. The
	 * player's own code is ignored, and any exception is swallowed.
	 */
	private void triggerTile(int tileX, int tileY)
	{
		try
		{
			int tile = screen.tileIndex(tileX, tileY, -1);
			if(tile >= 0 && GameCanvas.spriteType[tile] > 0) 
			{
				short type = GameCanvas.spriteType[tile];
				if(type == screen.player.tileCode)
					return;
				// Codes of 0x100 and above hold a unit type in the high byte and an index in the
				// low byte; findUnitType resolves the type.
				if(type >= 0x100)
				{
					Actor parent = screen.findUnitType(type >> 8 & 0xff);
					if(parent != null)
					{
						byte state = (byte) parent.applyHit(type & 0xff, 1, 9001, 0);
						int direction = state;						
						// A result of -1 spawns nothing; any other result is used as the index
						// into the bullet size tables.
						if(direction == -1)
							return;
						// Centres the effect in the 24-pixel tile using the indexed bullet cell
						// size.
						screen.spawnEffect(-1, state, 
								tileX * 24 + (24 - screen.game.bulletCellWidths[direction]) / 2, 
								tileY * 24 + (24 - screen.game.bulletHeights[direction]) / 2);
					}
				}
			}
		}
		catch(Exception e)
		{ }
	}



	public final void update() 
	{
		// Move loop
		int count = this.count;
		Player player = screen.player;
		for(int index = 0; index < count; ++index)
		{
			// Sparks movement
			if(states[index] != 2)
				continue;

			// Cycles 0,1,2,3,0, selecting the column drawn by render.
			frames[index]++;
			if(frames[index] >= 4)
				frames[index] -= 4;
			
			// Pass through
			if(active[index]) 
			{
				// Kind 14 moves the player down, 16 up, 17 right and 15 left. At speed 3 the
				// offset reaches 24 after 8 frames; the tile then steps by one and the offset
				// wraps back, and loot and hits are applied on each new tile.
				if(kind == 14) 
				{
					player.offsetY += speeds[index];
					if(player.offsetY >= 24) 
					{
						player.tileY++;
						player.offsetY -= 24;
						screen.pickUpLoot(player.tileX, player.tileY);
						triggerTile(player.tileX, player.tileY);
					}
				} 
				else
				if(kind == 16) 
				{
					player.offsetY -= speeds[index];
					if(player.offsetY <= -24) 
					{
						player.tileY--;
						player.offsetY += 24;
						screen.pickUpLoot(player.tileX, player.tileY);
						triggerTile(player.tileX, player.tileY);
					}
				} 
				else
				if(kind == 17) 
				{
					player.offsetX += speeds[index];
					if(player.offsetX >= 24) 
					{
						player.tileX++;
						player.offsetX -= 24;
						screen.pickUpLoot(player.tileX, player.tileY);
						triggerTile(player.tileX, player.tileY);
					}
				} 
				else
				if(kind == 15) 
				{
					player.offsetX -= speeds[index];
					if(player.offsetX <= -24) 
					{
						player.tileX--;
						player.offsetX += 24;
						screen.pickUpLoot(player.tileX, player.tileY);
						triggerTile(player.tileX, player.tileY);
					}
				}
				
				// Reached end of path
				if(!isOccupied(index, player.tileX, player.tileY)) 
				{
					player.riding = false;
					player.offsetY = 0;
					player.offsetX = 0;
					active[index] = false;

					screen.pickUpLoot(player.tileX, player.tileY);
					triggerTile(player.tileX, player.tileY);

					// Records the player's code in the tile it stopped on.
					int tile = screen.tileIndex(player.tileX, player.tileY, -1);
					if(tile >= 0)
						GameCanvas.spriteType[tile] = player.tileCode;
				}			
			} 
			else
			{
				// Start move
				if(isOccupied(index, player.tileX, player.tileY)) 
				{
					active[index] = true;
					player.riding = true;
					player.offsetY = 0;
					player.offsetX = 0;
					player.stepsLeft = 0;
				}
			}
		}
	}



	public final void render() 
	{
		int count = this.count;
		final GameCanvas game = screen.game;
		final Image image = game.sparkImage;
		final Graphics graphics = screen.graphics;
		final int cellWidth = game.sparkCellWidth;
		final int cellHeight = game.sparkCellHeight;
		int x, y;
		
		// Draw conveyor sparks
		if(kind != 14 && kind != 16) 
		{
			for(int i=0; i < count; ++i)
			{
				if(states[i] != 2) continue;
				x = startX[i] * 24 - screen.cameraX;
				y = startY[i] * 24 - screen.cameraY;
				// Skips a strip whose whole box lies outside the view; the inner test culls single
				// tiles.
				if(x + widths[i] <= 0 || screen.viewWidth <= x || y + heights[i] <= 0 || screen.viewHeight <= y)
					continue;
				// Draw all tiles
				for(int j = startX[i]; j < ends[i]; j++) 
				{
					if(x + 24 > 0 && screen.viewWidth > x && y + 24 > 0 && screen.viewHeight > y)
					{
						graphics.setClip(x, y, cellWidth, cellHeight);
						// The clip shows one cell; shifting left by frames * cellWidth picks the
						// animation column, and shifting up by scrollOffset picks this kind's row.
						graphics.drawImage(image,
								x - frames[i] * cellWidth, 
								y - scrollOffset, 0);
					}
					// Next element
					x += 24;
				}
			}
		} 
		else 
		{
			for(int i=0; i < count; ++i)
			{
				if(states[i] != 2) continue;
				x = startX[i] * 24 - screen.cameraX;
				y = startY[i] * 24 - screen.cameraY;
				if(x + widths[i] <= 0 || screen.viewWidth <= x || y + heights[i] <= 0 || screen.viewHeight <= y)
					continue;
				// Draw all tiles
				for(int j = startY[i]; j < ends[i]; j++) 
				{
					if(x + 24 > 0 && screen.viewWidth > x && y + 24 > 0 && screen.viewHeight > y)
					{
						graphics.setClip(x, y, cellWidth, cellHeight);
						graphics.drawImage(image,
								x - frames[i] * cellWidth, 
								y - scrollOffset, 0);
					}
					// Next element
					y += 24;					
				}
			}
		}
	}
}
