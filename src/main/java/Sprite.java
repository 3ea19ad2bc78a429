import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every sprite, and itself the items, decorations and effects of a level. Positions and
 * speeds are 16.16 world pixels, and one tick is 50 ms.
 */
public class Sprite {

    /**
     * Gravity added to the fall speed each tick: 1 px.
     */
    public static final int GRAVITY = 65536;

    /**
     * Fastest fall, 8 px a tick, so nothing passes through a 16-px tile.
     */
    public static final int MAX_FALL = 524288;

    /**
     * 99 is finished, and the slot is free.
     */
    public byte state = 0;

    /**
     * Items 1 fruit, 2 heart, 3 meat, 4 one-up, 5 big heart; 0 decoration; 6 puff effect.
     */
    public int type;

    public int subtype;

    /**
     * World top-left, 16.16.
     */
    public int posX;

    public int posY;

    public int speedX;

    public int speedY;

    /**
     * 1 right, 0 left.
     */
    public byte facing = 1;

    /**
     * 1 right, 0 left, -1 none.
     */
    public byte moveDirection = -1;

    public byte frameSet;

    /**
     * No gravity.
     */
    public boolean floating;

    public int velocityY;

    /**
     * Frame numbers of the current animation. Null makes animate pick it again.
     */
    public int[] animation;

    public int frameWidth;

    public int frameHeight;

    /**
     * Ticks in the current state.
     */
    public int actionTimer;

    protected BonkCanvas canvas;

    /**
     * Position in animation.
     */
    private int frameIndex;

    /**
     * Sheet position (x << 16 | y) and size (w << 16 | h) of the current frame.
     */
    private long frameBox;

    public Sprite(BonkCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Index into BonkCanvas.dataPrefixes: 0 objects.
     */
    protected int dataIndex() {
        return 0;
    }

    /**
     * Animation row: the type for items and effects, 16 + subtype for decorations.
     */
    protected int animationRow() {
        return this.type == 0 ? 16 + this.subtype : this.type;
    }

    protected String sheetName() {
        return "/o1";
    }

    /**
     * Advances the frame of the current animation, or starts the animation of the current row when
     * it has changed.
     */
    public void animate() {
        int index = this.dataIndex();
        this.canvas.loadFrameData(index);
        int[] row = this.canvas.animationRows[index][this.animationRow()];
        if (row != this.animation) {
            this.animation = row;
            this.frameIndex = 0;
        } else if (++this.frameIndex >= row.length) {
            this.frameIndex = 0;
        }

        this.frameBox = this.canvas.frameBoxes[index][row[this.frameIndex]];
        this.frameWidth = (int) this.frameBox >>> 16;
        this.frameHeight = (int) this.frameBox & 65535;
    }

    /**
     * Items are taken on touch; puffs end by themselves; decorations only stand.
     */
    public void step() {
        ++this.actionTimer;
        if (this.type == 6) {
            if (this.actionTimer > 6) {
                this.state = 99;
            }
            return;
        }

        PlayerSprite player = this.canvas.player;
        if (this.type == 0 || player.state == 32 || !this.overlaps(player)) {
            return;
        }

        switch (this.type) {
            case 1:
                BonkCanvas.addScore(100);
                this.canvas.playSound((byte) 4);
                break;
            case 2:
                player.setHalves(player.health * 2 + player.heartPieces + 2);
                this.canvas.playSound((byte) 4);
                break;
            case 3:
                player.setForm((byte) 1);
                player.setAction((byte) 40);
                this.canvas.playSound((byte) 4);
                break;
            case 4:
                ++player.lives;
                this.canvas.playSound((byte) 3);
                break;
            case 5:
                if (player.maxHealth < 5) {
                    ++player.maxHealth;
                }

                player.health = player.maxHealth;
                player.heartPieces = 2;
                this.canvas.playSound((byte) 3);
        }

        this.state = 99;
        this.puff();
    }

    /**
     * Starts a puff effect where this sprite stands, when an effect slot is free.
     */
    public void puff() {
        int slot = this.canvas.findFreeSpriteSlot();
        if (slot != -1) {
            Sprite effect = this.canvas.effects[slot];
            effect.type = 6;
            effect.state = 0;
            effect.actionTimer = 0;
            effect.animation = null;
            effect.posX = this.posX;
            effect.posY = this.posY;
        }
    }

    /**
     * Whether the two frame boxes overlap.
     */
    public boolean overlaps(Sprite other) {
        int x = this.posX >> 16;
        int y = this.posY >> 16;
        int otherX = other.posX >> 16;
        int otherY = other.posY >> 16;
        return x < otherX + other.frameWidth && otherX < x + this.frameWidth && y < otherY + other.frameHeight && otherY < y + this.frameHeight;
    }

    protected boolean isSolid(int x, int y) {
        return BonkCanvas.scrollPlatform.isSolid(x, y);
    }

    /**
     * Whether any pixel of the box's edge is solid, checked every 15 px: the column x from y down
     * to end, or the row y from x across to end.
     */
    private boolean solidEdge(int x, int y, int end, boolean column) {
        for (int at = column ? y : x; ; at += 15) {
            if (at > end) {
                at = end;
            }

            if (column ? this.isSolid(x, at) : this.isSolid(at, y)) {
                return true;
            }

            if (at == end) {
                return false;
            }
        }
    }

    /**
     * Moves by dx unless a solid tile is in the way, in which case the box is put against it.
     * Returns whether it was stopped.
     */
    protected boolean moveX(int dx) {
        int x = this.posX + dx;
        int edge = dx > 0 ? (x >> 16) + this.frameWidth - 1 : x >> 16;
        int top = this.posY >> 16;
        if (dx != 0 && this.solidEdge(edge, top, top + this.frameHeight - 1, true)) {
            this.posX = (dx > 0 ? (edge >> 4 << 4) - this.frameWidth : (edge >> 4) + 1 << 4) << 16;
            return true;
        }

        this.posX = x;
        return false;
    }

    /**
     * Like moveX, down for positive dy.
     */
    protected boolean moveY(int dy) {
        int y = this.posY + dy;
        int edge = dy > 0 ? (y >> 16) + this.frameHeight - 1 : y >> 16;
        int left = this.posX >> 16;
        if (dy != 0 && this.solidEdge(left, edge, left + this.frameWidth - 1, false)) {
            this.posY = (dy > 0 ? (edge >> 4 << 4) - this.frameHeight : (edge >> 4) + 1 << 4) << 16;
            return true;
        }

        this.posY = y;
        return false;
    }

    public boolean onGround() {
        int left = this.posX >> 16;
        return this.solidEdge(left, (this.posY >> 16) + this.frameHeight, left + this.frameWidth - 1, false);
    }

    /**
     * Adds gravity to velocityY and falls by it. Returns whether it landed.
     */
    protected boolean fall() {
        this.velocityY += GRAVITY;
        if (this.velocityY > MAX_FALL) {
            this.velocityY = MAX_FALL;
        }

        if (this.moveY(this.velocityY)) {
            boolean landed = this.velocityY > 0;
            this.velocityY = 0;
            return landed;
        }

        return false;
    }

    /**
     * Whether the box is below the bottom of the map.
     */
    protected boolean belowMap() {
        return (this.posY >> 16) > BonkCanvas.scrollPlatform.heightTiles * 16;
    }

    /**
     * Draws at the camera position. Finished sprites draw nothing.
     */
    public void draw(Graphics graphics) {
        if (this.state != 99 && this.animation != null) {
            this.drawAt(graphics, this.posX - BonkCanvas.scrollPlatform.scrollX >> 16, (this.posY >> 16) + BonkCanvas.scrollPlatform.offsetY);
        }
    }

    /**
     * Draws the current frame with its top-left at the screen pixel, mirrored when facing left.
     */
    public void drawAt(Graphics graphics, int x, int y) {
        Image sheet = this.canvas.images[this.canvas.cacheImage(this.sheetName())];
        graphics.setClip(0, 0, BonkCanvas.screenWidth, BonkCanvas.screenHeight);
        graphics.drawRegion(sheet, (int) (this.frameBox >>> 48), (int) (this.frameBox >>> 32) & 65535, this.frameWidth, this.frameHeight, this.facing == 0 ? 2 : 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public boolean isActive() {
        return this.state != 99;
    }

    public void dispose() {
        this.animation = null;
    }
}
