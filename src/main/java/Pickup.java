/**
 * A level exit: a 16x16 tile that leads to the target world and level. Not drawn; the level marks
 * it with a decoration.
 */
public class Pickup {

    /**
     * Top-left of the tile, 16.16.
     */
    public int x;

    public int y;

    /**
     * 0 next stage, 1 next world, 5 the ending; any other value loads the target like 0.
     */
    public byte kind;

    public byte targetWorld;

    public byte targetLevel;

    private PlayerSprite player;

    public Pickup(PlayerSprite player) {
        this.player = player;
    }

    /**
     * The player's box overlaps the tile and no boss is left standing.
     */
    public boolean isReached() {
        BonusSprite boss = this.player.canvas.bonusSprite;
        int px = this.player.posX >> 16;
        int py = this.player.posY >> 16;
        int tx = this.x >> 16;
        int ty = this.y >> 16;
        return (boss == null || boss.hit || !boss.isActive()) && px < tx + 16 && tx < px + this.player.frameWidth && py < ty + 16 && ty < py + this.player.frameHeight;
    }

    public void dispose() {
        this.player = null;
    }
}
