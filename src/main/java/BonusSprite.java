import javax.microedition.lcdui.Graphics;

/**
 * The boss at the end of a world: three hits for type 15, five from 16 up. Once on screen it
 * walks, hops now and then, shakes the screen and drops a rock over the player where it lands, and
 * sends out helpers. Its row in the "/bo" data and its sheet are picked by frameSet.
 */
public class BonusSprite extends EnemySprite {

    /**
     * Facing from the level file, taken again when the player dies.
     */
    public byte startFacing;

    /**
     * Hits still to take.
     */
    private int hits;

    /**
     * Hits it takes in all.
     */
    private int maxHits;

    /**
     * Ticks of blinking after a hit, when it cannot be hit again.
     */
    private int blinkTimer;

    /**
     * Set once its box has come into the camera's view; until then it does nothing.
     */
    private boolean awake;

    public BonusSprite(int type, BonkCanvas canvas) {
        super(canvas);
        this.maxHits = type == 15 ? 3 : 5;
        this.hits = this.maxHits;
    }

    protected int dataIndex() {
        return 3;
    }

    protected String sheetName() {
        return "/bo" + this.frameSet;
    }

    protected void walk() {
        int screenX = this.posX - BonkCanvas.scrollPlatform.scrollX >> 16;
        if (!this.awake && (screenX + this.frameWidth <= 0 || screenX >= BonkCanvas.screenWidth)) {
            return;
        }

        this.awake = true;
        if (this.blinkTimer > 0) {
            --this.blinkTimer;
        }

        // It walks the way it faces, and hops on its own timer instead of on every landing.
        this.moveDirection = this.facing;
        boolean airborne = !this.onGround();
        int hop = this.speedY;
        this.speedY = 0;
        super.walk();
        this.speedY = hop;
        if (airborne && this.onGround()) {
            BonkCanvas.shakeCount = 6;
            PlayerSprite player = this.canvas.player;
            this.canvas.spawnEnemy(player.posX, player.posY - (64 << 16), (byte) 13);
        }

        if (this.actionTimer % 60 == 0 && !airborne) {
            this.velocityY = -hop;
        }

        // Every 90 ticks a helper, or a floater every other time.
        if (this.actionTimer % 90 == 45) {
            this.canvas.spawnEnemy(this.posX, this.posY, this.actionTimer % 180 == 45 ? (byte) 7 : (byte) 2);
        }
    }

    /**
     * While it blinks it neither hurts nor takes hits; a dive still bounces off it.
     */
    protected void touch(PlayerSprite player) {
        if (this.blinkTimer == 0) {
            super.touch(player);
        } else if (player.state == 16 && this.overlaps(player)) {
            player.setAction((byte) 12);
        }
    }

    /**
     * Each hit scores and blinks; the last one knocks it out.
     */
    protected void beaten() {
        if (--this.hits == 0) {
            this.knockOut(1000);
            return;
        }

        BonkCanvas.addScore(200);
        this.canvas.playSound((byte) 5);
        this.blinkTimer = 30;
    }

    /**
     * After the player's death: every hit back, and facing as at the start.
     */
    public void recover() {
        if (!this.hit) {
            this.hits = this.maxHits;
            this.blinkTimer = 0;
            this.facing = this.startFacing;
        }
    }

    public void draw(Graphics graphics) {
        if ((this.blinkTimer & 2) == 0) {
            super.draw(graphics);
        }
    }

    /**
     * Its remaining hits as red squares at the top of the screen.
     */
    public void drawOverlay(Graphics graphics) {
        if (this.isActive() && !this.hit) {
            graphics.setClip(0, 0, BonkCanvas.screenWidth, BonkCanvas.screenHeight);
            graphics.setColor(0xd02020);
            for (int i = 0; i < this.hits; ++i) {
                graphics.fillRect((BonkCanvas.screenWidth >> 1) - this.maxHits * 4 + i * 8, 4, 6, 6);
            }
        }
    }
}
