/*
 * Runs the main menu: six labels from the text table, centred on a 240x320 screen inside a brick
 * frame under a ledge image. runLoop polls input each frame and maps pointer rows onto items. On a
 * change in key bits it calls handleKeys, which runs the chosen action: profile slot choice,
 * settings dialog loop, about box or quit confirmation. handleKeys returns whether to leave the
 * loop. runLoop returns the selected item, and chosenSlot carries the chosen profile slot.
 * selectProfile labels the five slots from stored profile records, and drawBricksFrame draws the
 * tiled border.
 */
package App;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ArrayUtil;
import unnamed.BitmapFont;

public final class ProfileMenu 
{
	GameCanvas game;
	Graphics graphics;
	Image ledgeImage, progressImage;
	private int panelX, titleY, itemsY;
	private int progressCellWidth, progressHalfWidth, progressHeight, progressHalfHeight;
	private int lineHeight, halfLineHeight, boxX, boxY, boxWidth, boxHeight;
	/**
	 * Highlighted item, kept in 0..5 by wrapping.
	 */
	private int selected;
	String[] labels;
	int[] labelX;
	/**
	 * Profile slot from selectProfile: 0..4, or -1 when none was chosen.
	 */
	public int chosenSlot = 0;
	private BitmapFont font;


	public ProfileMenu()
	{
		// Init
		game = GameCanvas.instance;
		graphics = game.graphics;
		font = game.smallTextRenderer;
		
		// Line sizes
		lineHeight = font.lineHeight();
		halfLineHeight = lineHeight / 2;
		
		// Progress icons
		progressImage = game.progressImage;
		progressCellWidth = game.progressCellWidth;
		progressHalfWidth = game.progressHalfWidth;
		progressHeight = game.progressHeight;
		progressHalfHeight = game.progressHalfHeight;

		// Ledge position
		ledgeImage = game.ledgeImage;
		// Centres the ledge horizontally.
		panelX = 240 - ledgeImage.getWidth();
		panelX /= 2;
		titleY = 20;
		// Items take two line heights each, so 12 lines are centred in what is left of 280 pixels
		// under the ledge. For example, lineHeight 12 and ledge height 40 give (280-40-144)/2 =
		// 48, so itemsY = 20+40+48 = 108.
		itemsY = titleY + ledgeImage.getHeight() + ((280 - ledgeImage.getHeight() - (lineHeight*6*2)) / 2);
		
		// Load labels
		labels = new String[6];
		labelX = new int[6];
		int line;
		boxWidth = 0;
		for(int i=0; i < 6; ++i)
		{
			labels[i] = game.textTable.getText(500 + i);
			line = font.stringWidth(labels[i], -1, -1);
			labelX[i] = 240 - line;
			labelX[i] /= 2;
			if(boxWidth < line)
				boxWidth = line;
		}		

		// Box size and position
		boxWidth += progressCellWidth*3 + (game.bricksCellWidth << 1);
		if(boxWidth > 240)
			boxWidth = 240;
		boxX = (240 - boxWidth) >> 1;
		boxY = itemsY - game.bricksHeight - lineHeight;
		boxHeight = (game.bricksHeight << 1) + 13*lineHeight;
		// If the box would start above the ledge's bottom edge, it is centred in the space below
		// the ledge and the items move with it.
		if(boxY < titleY + ledgeImage.getHeight())
		{
			boxY = titleY + ledgeImage.getHeight() + (320 - titleY - ledgeImage.getHeight() - boxHeight) / 2;
			itemsY = boxY + game.bricksHeight + lineHeight;
		}
		
		// Select first item
		selected = 0;
	}


	/**
	 * Draws a w by h brick border at x,y from bricksImage: column 4 of the image fills the rows,
	 * and columns 0 to 3 supply the four corners. When h is no more than two brick heights, the
	 * loop does not run and only the corners are drawn.
	 */
	public static final void drawBricksFrame(int x, int y, int w, int h)
	{
		final GameCanvas game = GameCanvas.instance;
		final Graphics graphics = game.graphics;
		// Shifts the image left by four cells so the clip shows column 4.
		final int offset = game.bricksCellWidth << 2;
		final Image image = game.bricksImage;
		int i, j, height, width;
		boolean top = false;

		// Inner rows, top row and bottom row
		for(i = game.bricksHeight; i < h - game.bricksHeight; i += game.bricksHeight)
		{
			// Clip down to the bottom border; later rows draw over the rest
			height = h - game.bricksHeight - i;
			for(j = game.bricksCellWidth; j < w - game.bricksCellWidth; j += game.bricksCellWidth)
			{
				width = game.bricksCellWidth;
				// Trims the last cell so it stops at the right border column.
				if(j + width > w - game.bricksCellWidth)
					width = w - game.bricksCellWidth - j;
				graphics.setClip(x + j, y + i, width, height);
				graphics.drawImage(image, x + j - offset, y + i, 0);
				// Top row
				if(!top)
				{
					graphics.setClip(x + j, y, width, game.bricksHeight);
					graphics.drawImage(image, x + j - offset, y, 0);
					// Bottom row
					graphics.setClip(x + j, y + h - game.bricksHeight, width, game.bricksHeight);
					graphics.drawImage(image, x + j - offset, y + h - game.bricksHeight, 0);
				}
			}
			if(!top)
				top = true;
			
			// Left column, Right column
			graphics.setClip(x, y + i, game.bricksCellWidth, height);
			graphics.drawImage(image, x - offset, y + i, 0);
			graphics.setClip(x + w - game.bricksCellWidth, y + i, game.bricksCellWidth, height);
			graphics.drawImage(image, x + w - game.bricksCellWidth - offset, y + i, 0);
		}

		// Corners
		graphics.setClip(x, y, game.bricksCellWidth, game.bricksHeight);
		graphics.drawImage(image, x, y, 0);
		graphics.setClip(x + w - game.bricksCellWidth, y, game.bricksCellWidth, game.bricksHeight);
		graphics.drawImage(image, x + w - game.bricksCellWidth - game.bricksCellWidth, y, 0);
		graphics.setClip(x, y + h - game.bricksHeight, game.bricksCellWidth, game.bricksHeight);
		graphics.drawImage(image, x - (game.bricksCellWidth << 1), y + h - game.bricksHeight, 0);
		graphics.setClip(x + w - game.bricksCellWidth, y + h - game.bricksHeight, game.bricksCellWidth, game.bricksHeight);
		graphics.drawImage(image, x + w - (game.bricksCellWidth << 2), y + h - game.bricksHeight, 0);
		
		// Now call flushGraphics() to update
	}


	/**
	 * Shows a slot chooser and returns 0..4, or -1 for the cancel entry or a negative dialog
	 * result.
	 */
	private int selectProfile()
	{
		// Generate texts
		String labels[] = new String[6];
		for(int index=0; index<5; ++index)
			if(GameCanvas.gameMode == 0 && RecordStoreUtil.exists("T2059.PROFILE." + index))
				try
				{
					byte[] record = RecordStoreUtil.readBytes("T2059.PROFILE." + index);
					ArrayUtil.scramble(record, 4);
					DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
					// The record begins with four bytes, an unsigned short and an int before the
					// profile name, which is read as UTF.
					input.skip(4);
					input.readUnsignedShort();
					input.readInt();
					labels[index] = input.readUTF();
					System.gc();
				}
				catch(Exception e)
				{
				}
			else
				labels[index] = game.textTable.getText(21); // empty slot
		labels[5] = game.textTable.getText(22); // cancel button
		
		// Create selection menu
		ChoiceDialog menu = new ChoiceDialog(game.textTable.getText(20), labels, 0, true, -1, -1, -1, true);
		ResumeAction callback = null;
		// In modes above 0, the dialog background is painted through ResumeAction.
		if(GameCanvas.gameMode > 0)
			callback = new ResumeAction(this);
		int index = menu.show(null, callback);
		if(index >= 5 || index < 0)
			index = -1;
		
		menu.close();
		System.gc();
		return index;
	}


	private boolean handleKeys(int keys)
	{
		// Previous item
		if(game.isKeyPressed(2))
		{
			--selected;
			if(selected < 0)
				selected += 6;
		}
		else
		// Next item
		if(game.isKeyPressed(64))
		{
			++selected;
			if(selected >= 6)
				selected -= 6;
		}
		else
		// Activate selected item
		if(game.isKeyPressed(8448) || (keys & 0x100) != 0)
		{
			if(selected == 0) // select profile
			{
				GameCanvas.gameMode = 0;
				chosenSlot = selectProfile();
				// Ask for overwriting of an existing profile
				if(chosenSlot >= 0 && RecordStoreUtil.exists("T2059.PROFILE." + chosenSlot))
				{
					final String[] labels = { game.textTable.getText(31), game.textTable.getText(32), game.textTable.getText(22) };
					ChoiceDialog menu = new ChoiceDialog(game.textTable.getText(30), labels, 1,
							true, -1, -1, -1, true);
					int index = menu.show(null, null);
					if(index == 2) // cancel
						chosenSlot = -1;
					else
					if(index == 0) // delete
						RecordStoreUtil.delete("T2059.PROFILE." + chosenSlot);
				}
				if(chosenSlot >= 0)
					return true;
				game.resetKeys();
			} 
			else
			if(selected == 1)
			{
				game.showMessage(1);
				game.setScrollText(2);
				GameCanvas.gameMode = 3;
				chosenSlot = selectProfile();
				if(chosenSlot >= 0)
					return true;
				game.resetKeys();
				GameCanvas.gameMode = 0;
			}
			else
			if(selected == 2) // settings
			{
				// User options menu (not stored in profile)
				final int options = game.hasPointerEvents() ? 4 : 3;
				int index = 0;
				do
				{
					String[] strings = new String[options];
					strings[0] = game.textTable.getText(530) 
						+ ": " + game.textTable.getText(MainApp.sound == 0 ? 214 : 61);
					strings[1] = game.textTable.getText(531) 
						+ ": " + game.textTable.getText(MainApp.vibro == 0 ? 214 : 61);
					if(game.hasPointerEvents())
						strings[2] = game.textTable.getText(534)
							+ ": " + (MainApp.touch < 0 ? game.textTable.getText(214) 
							: "" + (MainApp.touch + 1));
					strings[options-1] = game.textTable.getText(100);
	
					ChoiceDialog menu = new ChoiceDialog(game.textTable.getText(532), strings, index,
							true, options, -1, options - 1, false); 
					index = menu.show(null, new TouchPainter(this));
					menu.close();
					System.gc();
	
					if(index == 0) // sound on/off
					{
						MainApp.sound = (byte) (1 - MainApp.sound);
						strings[0] = game.textTable.getText(530)
							+ ": " + game.textTable.getText(MainApp.sound == 0 ? 214 : 61);
					} 
					else
					if(index == 1) // vibro on/off
					{
						MainApp.vibro = (byte) (1 - MainApp.vibro);
						strings[1] = game.textTable.getText(531)
							 + ": " + game.textTable.getText(MainApp.vibro == 0 ? 214 : 61);
					}
					else
					if(game.hasPointerEvents() && index == 2) // swap touch layout
					{
						// Cycles -1 (off), 0, 1, 2, 3, then back to -1.
						MainApp.touch++;
						if(MainApp.touch > 3)
							MainApp.touch = -1; // off
					}
				} while(index < options - 1);
	
				// Not stored in profile
				RecordStoreUtil.write("T2059.CRUISER", new byte[] { MainApp.vibro, MainApp.touch });	
			}
			else if(selected == 3) // about
			{
				// Puts the application version, or "unknown", into the about text.
				String version = MainApp.midlet.getAppProperty("MIDlet-Version");
				if(version == null)
					version = "unknown";
				String message = game.textTable.getText(game.hasPointerEvents() && MainApp.touch >= 0 ? 521 : 520);
				message = GameCanvas.replace(message, "(midlet-version)", version);
				AlertDialog dialog = new AlertDialog(game.textTable.getText(503), message,
						game.textTable.getText(100), null);
				dialog.prepare();
				dialog.show();
				game.resetKeys();
			}
			else 
			if(selected == 4)
			{
				return true;
			}
			else
			if(selected == 5)
			{
				// Quit confirmation; result 0 leaves the loop.
				ChoiceDialog dialog = new ChoiceDialog(game.textTable.getText(511), new String[] {
					game.textTable.getText(12), game.textTable.getText(13) }, 
					1, true, -1, 0, 1, true);
				int result = dialog.show(null, null);
				dialog.close();
				System.gc();
				game.resetKeys();				
				if(result == 0)
					return true;
			}
		}
		else
		// Any other key
		if(game.debugLevel > 0)
			--game.debugLevel;
		
		return false;
	}


	/**
	 * Blocks until handleKeys reports done and returns the selected item. When a previous screen
	 * is given, its demo map is loaded and it keeps running behind the menu.
	 */
	public final int runLoop(GameWorld previousScreen)
	{
		// Exit current game screen
		if(previousScreen != null)
			previousScreen.loadDemoMap();
		game.setBusy(false);
		game.resetKeys();
		int keys2 = 0;
		
		// Main menu: idle logic
		selected = 0;
		game.resetKeys();
		boolean done = false;
		while(!done)
		{
			game.beginFrame();

			// Pointer move
			int keys = game.getKeyStates();
			// Set to 256 when the pointer is held over a row, which handleKeys treats as
			// activation.
			int mask = 0;
			if(game.isPointerHeld())
			{
				int select = game.pointerY;
				int y = itemsY;
				for(int i=0; i<6; ++i)
				{
					if(select >= y && select < y + lineHeight)
					{
						selected = i;
						mask = 256; // convert to any key press					
						break;
					}
					// Rows are two line heights apart, matching the drawing loop below.
					y += lineHeight + lineHeight;
				}
			}

			// Key states
			int keys1 = game.getKeyBits()|mask;
			// handleKeys runs only when the key bits differ from the last frame's, so a held key
			// acts once.
			if(keys1 != keys2)
			{
				done = handleKeys(mask);
				keys2 = keys1|mask;
				// Repeat last input
				if(keys == 0)
					game.resetKeys();
			}
			// User didn't selected profile slot
			if(done && selected == 0 && chosenSlot < 0)
				done = false;

			// Background anim
			if(previousScreen != null)
				previousScreen.handleInput(0);

			// Nothing is drawn on the frame that ends the loop.
			if(game.needsRedraw() && !done)
			{
				// Menu background
				if(previousScreen == null)
				{
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					ChoiceDialog.drawFrame(game, graphics, 5, 5, 230, 310);
				}
				else
					previousScreen.render(false);

				// Ledge
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(ledgeImage, panelX, titleY, 0);
				drawBricksFrame(boxX, boxY, boxWidth, boxHeight);

				// Local variables
				int y = itemsY;
				final int[] labelX = this.labelX;
				
				// Main menu items
				for(int index = 0; index < 6; ++index)
				{
					font.drawString(graphics, labelX[index], y, labels[index], -1, -1);
					// Selected item
					if(index == selected)
					{
						// The left icon uses progress image column 6 and sits half a cell left of
						// the label. The right icon uses column 2 and mirrors its position around
						// the screen centre.
						int x2 = labelX[index] - progressCellWidth - progressHalfWidth;
						y += halfLineHeight - progressHalfHeight;
						// Left icon
						graphics.setClip(x2, y, progressCellWidth, progressHeight);
						graphics.drawImage(progressImage, 
								x2 - progressCellWidth * 6, y, 0);
						// Right icon
						x2 = 240 - labelX[index] + progressHalfWidth;
						graphics.setClip(x2, y, progressCellWidth, progressHeight);
						graphics.drawImage(progressImage, 
								x2 - progressCellWidth - progressCellWidth, y, 0);
						y -= halfLineHeight - progressHalfHeight;
					}
					y += lineHeight + lineHeight;
				}
				// Debug
				game.drawMemoryDebug(graphics);
				// Update
				game.flushGraphics();
			}
			game.endFrame();
		}
		
		
		// Switched out of main menu
		game.setBusy(false);
		return selected;
	}
}
