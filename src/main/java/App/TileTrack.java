/*
 * Each entry is a cell position plus a five-byte trigger block read by load. handleEvent tests
 * every entry still in state 1 against an event and activates the ones that match, which sets the
 * sprite state of three map tiles in a row. Only entries whose state is 2 are drawn by render or
 * report a position through getPixelX and getPixelY. The per-entry arrays are the same objects as
 * the base class's xs, ys, status and triggers, so a change made through either name is seen by
 * both.
 */
package App;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Tracks placed on the tile map, drawn with the power or the bonus sprite.
 * Each claimed track marks three consecutive tiles.
 */
public final class TileTrack extends Actor {

    private int[] cellX;
    private int[] cellY;
    private byte[] states;
    private boolean vertical;
    private Image sprite;
    private int spriteWidth;
    private int spriteHeight;
    private int offsetX;
    private int offsetY;

    public TileTrack(GameWorld arena, boolean vertical) {
        super(arena);
        this.priorityA = 0;
        this.vertical = vertical;
        // The flag picks the type id, the sprite, and the sprite's offset inside its cell: the
        // power sprite shifted 11 right and 2 up, or the bonus sprite shifted 11 down.
        if (vertical) {
            this.typeId = 2;
            this.sprite = arena.game.powerImage;
            this.spriteWidth = arena.game.powerWidth;
            this.spriteHeight = arena.game.powerHeight;
            this.offsetX = 11;
            this.offsetY = -2;
        } else {
            this.typeId = 8;
            this.sprite = arena.game.bonusImage;
            this.spriteWidth = arena.game.bonusWidth;
            this.spriteHeight = arena.game.bonusHeight;
            this.offsetX = 0;
            this.offsetY = 11;
        }
        this.width = this.spriteWidth;
        this.height = this.spriteHeight;
    }

    @Override
    public final void unload() {
        super.unload();
        this.sprite = null;
    }

    @Override
    public final boolean load(DataInputStream stream) {
        boolean ok;
        if ((ok = super.load(stream)) && this.count > 0) {
            // Each entry reads two unsigned bytes for its cell, then five trigger bytes, and
            // starts in state 1. A read error returns false and leaves later entries at zero.
            this.xs = this.cellX = new int[this.count];
            this.ys = this.cellY = new int[this.count];
            this.status = this.states = new byte[this.count];
            this.triggers = new byte[this.count * 5];
            int dataIdx = 0;
            int i = 0;
            try {
                while (i < this.count) {
                    this.cellX[i] = stream.readUnsignedByte();
                    this.cellY[i] = stream.readUnsignedByte();
                    this.states[i] = 1;
                    for (int k = 0; k < 5; ++k) {
                        this.triggers[dataIdx++] = stream.readByte();
                    }
                    ++i;
                }
            }
            catch (Exception e) {
                ok = false;
            }
        }
        return ok;
    }

    @Override
    public final void handleEvent(byte[] event) {
        int dataIdx = 0;
        for (int i = 0; i < this.count; ++i) {
            if (this.states[i] == 1 && this.isTriggered(event, dataIdx)) {
                this.activate(i);
            }
            // Trigger blocks are five bytes per entry, so entry i starts at i * 5 whether or not
            // it was tested.
            dataIdx += 5;
        }
    }

    @Override
    public final void activate(int index) {
        super.activate(index);
        int tileX = this.cellX[index];
        int newY = this.cellY[index];
        // With vertical set, the three tiles run along x, otherwise along y. Tiles for which
        // tileIndex returns a negative value are skipped.
        for (int i = 0; i < 3; ++i) {
            int mapIdx;
            if ((mapIdx = this.world.tileIndex(tileX, newY, -1)) >= 0) {
                GameCanvas.spriteState[mapIdx] = 1;
            }
            if (this.vertical) {
                ++tileX;
                continue;
            }
            ++newY;
        }
    }

    @Override
    public final int getPixelX(int offset) {
        if (offset >= 0 && offset < this.count && this.states[offset] == 2) {
            // Returns the sprite centre in map pixels, with cell coordinates scaled by 24. Cell 5,
            // offset 11 and width 20 give 120 + 11 + 10 = 141, kept to the low 16 bits. An entry
            // out of range or not in state 2 gives -1.
            return this.cellX[offset] * 24 + this.offsetX + (this.width >> 1) & 0xffff;
        }
        return -1;
    }

    @Override
    public final int getPixelY(int offset) {
        if (offset >= 0 && offset < this.count && this.states[offset] == 2) {
            return this.cellY[offset] * 24 + this.offsetY + (this.height >> 1) & 0xffff;
        }
        return -1;
    }

    @Override
    public final void render() {
        for (int i = 0; i < this.count; ++i) {
            int screenX = this.cellX[i] * 24 + this.offsetX;
            int screenY = this.cellY[i] * 24 + this.offsetY;
            // Skips entries not in state 2 and sprites wholly outside the camera view, then clips
            // to the sprite and draws it at its position relative to the camera.
            if (this.states[i] != 2 || this.world.cameraX + this.world.viewWidth <= screenX || screenX + this.spriteWidth <= this.world.cameraX || this.world.cameraY + this.world.viewHeight <= screenY || screenY + this.spriteHeight <= this.world.cameraY) continue;
            this.world.graphics.setClip(screenX - this.world.cameraX, screenY - this.world.cameraY, this.spriteWidth, this.spriteHeight);
            this.world.graphics.drawImage(this.sprite, screenX - this.world.cameraX, screenY - this.world.cameraY, 0);
        }
    }
}
