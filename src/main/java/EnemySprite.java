/**
 * An enemy. It walks at speedX in moveDirection and turns at walls and ledges; with speedY above
 * 0 it hops on landing. Type 9 grabs the player, type 13 is a falling rock, and floating ones
 * drift. Its row in the "/e" data and its sheet are picked by frameSet.
 */
public class EnemySprite extends Sprite {

    /**
     * Knocked out: it flies up and falls off the map.
     */
    public boolean hit;

    public EnemySprite(BonkCanvas canvas) {
        super(canvas);
    }

    protected int dataIndex() {
        return 2;
    }

    protected int animationRow() {
        return this.frameSet;
    }

    protected String sheetName() {
        return "/e" + this.frameSet;
    }

    public void step() {
        ++this.actionTimer;
        if (this.hit) {
            this.posY += this.velocityY;
            this.velocityY += GRAVITY;
            if (this.belowMap()) {
                this.state = 99;
            }
            return;
        }

        if (this.type == 13) {
            // A rock hangs still for ten ticks, counted in velocityY, which spawnEnemy zeroes for
            // each rock, then falls through everything.
            if (++this.velocityY > 10) {
                this.posY += this.speedY;
            }
        } else if (this.floating) {
            this.posX += this.facing == 1 ? this.speedX : -this.speedX;
            this.posY += this.velocityY;
            int screenX = this.posX - BonkCanvas.scrollPlatform.scrollX >> 16;
            if (screenX < -BonkCanvas.screenWidth || screenX > BonkCanvas.screenWidth * 2 || (this.posY >> 16) < -BonkCanvas.screenHeight) {
                this.state = 99;
            }
        } else {
            this.walk();
        }

        if (this.belowMap()) {
            this.state = 99;
            return;
        }

        this.touch(this.canvas.player);
    }

    /**
     * Walks and turns; a type-7 helper hops only once, out of the boss.
     */
    protected void walk() {
        if (this.fall()) {
            if (this.type == 7) {
                this.speedY = 0;
            }

            if (this.speedY > 0) {
                this.velocityY = -this.speedY;
            }
        }

        if (this.moveDirection == -1 || this.type == 9) {
            return;
        }

        int edge = this.moveDirection == 1 ? (this.posX >> 16) + this.frameWidth : (this.posX >> 16) - 1;
        boolean ledge = this.onGround() && !this.isSolid(edge, (this.posY >> 16) + this.frameHeight);
        if (this.moveX(this.moveDirection == 1 ? this.speedX : -this.speedX) || ledge) {
            this.moveDirection = (byte) (1 - this.moveDirection);
            this.facing = this.moveDirection;
        }
    }

    /**
     * Touching the player: a headbutt in front, a dive from above or the meat form knock it out;
     * otherwise it hurts, and the grabber holds on.
     */
    protected void touch(PlayerSprite player) {
        if (player.state == 32 || !this.overlaps(player)) {
            return;
        }

        boolean inFront = player.facing == 1 ? this.posX >= player.posX : this.posX <= player.posX;
        boolean fromAbove = player.state == 16 && player.posY < this.posY;
        if (this.type != 13 && (player.carryState == 1 || player.state == 8 && inFront || fromAbove)) {
            if (fromAbove) {
                player.setAction((byte) 12);
            }

            this.beaten();
        } else if (this.type == 9 && !player.held && player.blinkTimer == 0) {
            player.hurt(this.posX);
            if (player.state != 32) {
                player.held = true;
                player.state = 42;
                BonkCanvas.hintCountdown = 5;
                this.canvas.playSound((byte) 8);
            }
        } else if (!player.held) {
            player.hurt(this.posX);
        }
    }

    protected void beaten() {
        this.knockOut(100);
    }

    /**
     * Flies up and off the map, with points, sound 9 and a puff.
     */
    protected void knockOut(int points) {
        this.hit = true;
        this.velocityY = -393216;
        BonkCanvas.addScore(points);
        this.canvas.playSound((byte) 9);
        this.puff();
    }
}
