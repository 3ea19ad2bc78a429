import javax.microedition.lcdui.Graphics;

/**
 * The player. States are even numbers and pick the animation row state >> 1 in the "/b" data;
 * the sheet is "/b" + carryState.
 */
public class PlayerSprite extends Sprite {

    /**
     * Whole hearts, and the state of the next one in heartPieces (2 full, 1 half, 0 empty).
     */
    public byte health;

    public byte heartPieces;

    /**
     * Hearts shown are maxHealth + 1.
     */
    public byte maxHealth;

    public byte lives;

    /**
     * Saved with the game, not used in play.
     */
    public byte energy;

    /**
     * Form from eating meat: 1 knocks enemies out by touch and draws from "/b1".
     */
    public byte carryState;

    /**
     * Ticks left in the meat form.
     */
    public short carryTimer;

    /**
     * Ticks of invulnerability after a hit, drawn blinking.
     */
    public int blinkTimer;

    /**
     * Counts down each tick; time-trial level 4 waits for it after its tenth death.
     */
    public int finishTimer;

    /**
     * Rise per tick while jumping, falling by gravity.
     */
    public int jumpSpeed;

    /**
     * What a key release leaves of jumpSpeed: 2 px.
     */
    public int jumpCutSpeed = 131072;

    /**
     * Held by a grabbing enemy, until BonkCanvas.hintCountdown key presses free it.
     */
    public boolean held;

    /**
     * Facing of the wall the player clings to or climbs.
     */
    private byte wallSide;

    /**
     * Where the player last stood on ground, for reviving.
     */
    private int safeX;

    private int safeY;

    /**
     * Ticks since an exit was reached.
     */
    private int endTimer;

    public PlayerSprite(BonkCanvas canvas) {
        super(canvas);
        this.frameWidth = 16;
        this.frameHeight = 24;
    }

    protected int dataIndex() {
        return 1;
    }

    protected int animationRow() {
        return this.state >> 1;
    }

    protected String sheetName() {
        return "/b" + this.carryState;
    }

    /**
     * Enters the state and restarts its animation; a state already set is kept. A jump (10) from
     * a wall becomes the jump away from it (18). Jumps take their speed from speedY.
     */
    public void setAction(byte action) {
        if (action == 10 && (this.state == 34 || this.state == 46)) {
            action = 18;
            this.facing = (byte) (1 - this.wallSide);
        }

        if (action != this.state) {
            this.state = action;
            this.animation = null;
            this.actionTimer = 0;
            if (action == 10 || action == 12 || action == 18) {
                this.jumpSpeed = this.speedY;
            }

            if (action == 10) {
                this.canvas.playSound((byte) 7);
            }
        }
    }

    /**
     * Clears what belongs to one level: the form, timers, hold and fall.
     */
    public void resetState() {
        this.setForm((byte) 0);
        this.held = false;
        this.floating = false;
        this.blinkTimer = 0;
        this.finishTimer = 0;
        this.velocityY = 0;
        this.jumpSpeed = 0;
        this.endTimer = 0;
        this.safeX = this.posX;
        this.safeY = this.posY;
    }

    public void setForm(byte form) {
        this.carryState = form;
        this.carryTimer = (short) (form == 1 ? 300 : 0);
    }

    /**
     * Sets health from a count of half hearts, at most maxHealth + 1 hearts. Example: 5 halves
     * give 2 hearts and a half one.
     */
    public void setHalves(int halves) {
        if (halves > (this.maxHealth + 1) * 2) {
            halves = (this.maxHealth + 1) * 2;
        }

        this.health = (byte) (halves <= 0 ? 0 : (halves - 1) / 2);
        this.heartPieces = (byte) (halves - this.health * 2);
    }

    /**
     * Costs half a heart and knocks the player away from x, unless blinking. None left is death.
     */
    public void hurt(int fromX) {
        if (this.blinkTimer > 0 || this.state == 32) {
            return;
        }

        this.setHalves(this.health * 2 + this.heartPieces - 1);
        this.canvas.playSound((byte) 6);
        if (this.health == 0 && this.heartPieces == 0) {
            this.die();
            return;
        }

        this.held = false;
        this.blinkTimer = 30;
        this.facing = fromX > this.posX ? (byte) 1 : (byte) 0;
        this.setAction((byte) 6);
        this.velocityY = -262144;
    }

    /**
     * In time-trial level 4 a death only counts and the player is put back at once. Elsewhere the
     * game waits in state 32 for a key, a life fewer outside world 9. Either way the player is put
     * where it last stood safely.
     */
    public void die() {
        ++BonkCanvas.deathCount;
        this.posX = this.safeX;
        this.posY = this.safeY;
        this.velocityY = 0;
        this.held = false;
        BonkCanvas.hintCountdown = 0;
        BonkCanvas.cameraDirty = true;
        if (this.canvas.bonusSprite != null) {
            this.canvas.bonusSprite.recover();
        }

        if (BonkCanvas.worldId == 9 && BonkCanvas.levelId == 4) {
            this.setHalves(this.maxHealth * 2 + 2);
            this.setAction((byte) 2);
            return;
        }

        if (BonkCanvas.worldId != 9) {
            --this.lives;
        }

        this.setForm((byte) 0);
        this.setAction((byte) 32);
        BonkCanvas.suspended = true;
        this.canvas.playSound((byte) 2);
    }

    public void step() {
        int oldX = this.posX;
        int oldY = this.posY;
        ++this.actionTimer;
        if (this.blinkTimer > 0) {
            --this.blinkTimer;
        }

        if (this.finishTimer > 0) {
            --this.finishTimer;
        }

        if (this.carryTimer > 0 && --this.carryTimer == 0) {
            this.setForm((byte) 0);
        }

        if (this.state == 32) {
            // With no lives left the game-over screen follows a short pause.
            if (this.lives == 0 && this.actionTimer == 30) {
                BonkCanvas.nextScreen = 8;
            }
        } else if (BonkCanvas.pickupActive) {
            this.finishLevel();
        } else if (!BonkCanvas.suspended && !this.held) {
            this.move();
        }

        this.moveDirection = -1;
        // A move or a shake updates the camera.
        if (this.posX != oldX || this.posY != oldY || BonkCanvas.shakeCount != 0) {
            BonkCanvas.cameraDirty = true;
        }
    }

    /**
     * After an exit is reached the player stands a while, then the next stage, the next world's
     * cards, the ending or the time-trial result follows.
     */
    private void finishLevel() {
        this.setAction((byte) 2);
        this.fall();
        if (++this.endTimer != 20) {
            return;
        }

        byte kind = BonkCanvas.pickupType;
        if ((kind == 0 || kind == 1) && BonkCanvas.stageVariant > 1) {
            --BonkCanvas.stageVariant;
        }

        if (BonkCanvas.worldId == 9) {
            BonkCanvas.nextScreen = 17;
        } else if (kind == 5) {
            this.canvas.layoutIndex = 6;
            BonkCanvas.nextScreen = 27;
        } else if (kind == 1) {
            this.canvas.layoutIndex = BonkCanvas.worldId;
            BonkCanvas.nextScreen = 27;
        } else {
            BonkCanvas.currentScreen = 6;
            BonkCanvas.nextScreen = 7;
        }
    }

    private void move() {
        int direction = this.moveDirection == -1 ? 0 : this.moveDirection == 1 ? this.speedX : -this.speedX;
        switch (this.state) {
            case 2:
            case 4:
                if (this.state == 4 && direction == 0) {
                    this.setAction((byte) 2);
                }

                this.moveX(direction);
                if (!this.onGround()) {
                    this.setAction((byte) 14);
                } else {
                    this.safeX = this.posX;
                    this.safeY = this.posY;
                }
                break;
            case 6:
            case 8:
            case 40:
                // Hurt, headbutt and eating last a few ticks; only the hurt one moves, knocked back.
                if (this.state == 6) {
                    this.moveX(this.facing == 1 ? -this.speedX : this.speedX);
                }

                this.fall();
                if (this.actionTimer > 6) {
                    this.setAction(this.onGround() ? (byte) 2 : (byte) 14);
                }
                break;
            case 48:
                if (this.actionTimer >= 2) {
                    this.setAction((byte) 10);
                }
                break;
            case 10:
            case 12:
            case 18:
                if (this.state == 18) {
                    direction = this.facing == 1 ? this.speedX : -this.speedX;
                }

                if (this.moveX(direction) && this.state == 10 && direction != 0) {
                    this.cling();
                    break;
                }

                if (this.moveY(-this.jumpSpeed)) {
                    this.jumpSpeed = 0;
                }

                this.jumpSpeed -= GRAVITY;
                if (this.jumpSpeed <= 0) {
                    this.velocityY = 0;
                    this.setAction((byte) 14);
                }
                break;
            case 14:
                if (this.moveX(direction) && direction != 0) {
                    this.cling();
                    break;
                }

                if (this.fall()) {
                    this.setAction((byte) 2);
                }
                break;
            case 16:
                // The dive falls at full speed and shakes the screen where it lands.
                this.velocityY = MAX_FALL;
                if (this.fall()) {
                    BonkCanvas.shakeCount = 6;
                    this.canvas.playSound((byte) 5);
                    this.setAction((byte) 2);
                }
                break;
            case 34:
            case 46:
                this.climb();
                break;
            default:
                break;
        }

        if (this.belowMap()) {
            this.die();
        }
    }

    private void cling() {
        this.wallSide = this.facing;
        this.velocityY = 0;
        this.setAction((byte) 34);
    }

    /**
     * Clinging slides down 1 px a tick; pushing into the wall climbs 2 px a tick, and at the top
     * the player steps onto the ledge.
     */
    private void climb() {
        int wallX = this.wallSide == 1 ? (this.posX >> 16) + this.frameWidth : (this.posX >> 16) - 1;
        int top = this.posY >> 16;
        if (this.onGround()) {
            this.setAction((byte) 2);
        } else if (!this.isSolid(wallX, top + this.frameHeight - 1) && !this.isSolid(wallX, top)) {
            this.setAction((byte) 14);
        } else if (this.moveDirection == this.wallSide) {
            this.setAction((byte) 46);
            this.moveY(-131072);
            if (!this.isSolid(wallX, (this.posY >> 16) + this.frameHeight - 1)) {
                // Over the top: onto the ledge.
                this.moveX(this.wallSide == 1 ? 524288 : -524288);
                this.setAction((byte) 14);
            }
        } else {
            this.setAction((byte) 34);
            this.moveY(65536);
        }
    }

    /**
     * Blinks while invulnerable.
     */
    public void draw(Graphics graphics) {
        if ((this.blinkTimer & 2) == 0) {
            super.draw(graphics);
        }
    }
}
