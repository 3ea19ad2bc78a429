/*
 * Plays one continuous game in test-name order, from a new game in the main menu through stages
 * 1-1 to 5-5 and the ending. Each test begins with the player, stage and score the previous one
 * left. Hidden fields are reached by name through Phone.hidden, and positions are set directly in
 * units shifted left by 16. Inputs are sent as touches or key presses, then the test waits, with a
 * time limit, for the state they should cause. waitForStage hands off from one stage to the next,
 * and the last test works on the extra-enemy array alone once the ending screen shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Enemies, items, exits and bosses from stage 1-1 to the ending, with the cheat keys to skip.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagesTest {

    @BeforeClass
    public static void start() {
        Phone.boot();
        Phone.toMainMenu();
        BonkCanvas.sfxEnabled = false;
        Phone.newGameFromMenu();
    }

    private static PlayerSprite player() {
        return Phone.player();
    }

    private static int score() {
        return (Integer) Phone.hidden("score");
    }

    private static EnemySprite[] enemies() {
        return (EnemySprite[]) Phone.hidden("enemies");
    }

    private static void waitForStage(int world, int level) {
        // A stage counts as loaded only when both ids match, no pickup is in progress, screen 7 is
        // current and screenTransition is set; up to 12 s are allowed, and the 200 ms after that
        // let the first frames run.
        Phone.waitFor("stage " + world + "-" + level, 12000, () -> BonkCanvas.worldId == world && BonkCanvas.levelId == level && !BonkCanvas.pickupActive && BonkCanvas.currentScreen == 7 && BonkCanvas.screenTransition);
        Phone.sleep(200);
    }

    @Test
    public void a_aHeadbuttKnocksAnEnemyOutAndItsTouchHurts() {
        EnemySprite enemy = enemies()[0];
        int points = score();
        // Touches the first enemy, then stands the player 10 << 16 to the side the enemy faces,
        // with the opposite facing, so the FIRE press below is a headbutt at it.
        Phone.touch(enemy, 60);
        player().facing = enemy.facing == 1 ? (byte) 0 : (byte) 1;
        player().posX = enemy.posX + (enemy.facing == 1 ? 10 << 16 : -10 << 16);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the knock-out", 1000, () -> enemy.hit);
        // The knock-out alone adds 100 points.
        assertEquals(points + 100, score());
        Phone.waitFor("the enemy to fall off", 3000, () -> !enemy.isActive());
        EnemySprite walker = enemies()[1];
        Phone.waitFor("the player to stand", 2000, () -> player().state == 2);
        // Touching the second enemy while standing in state 2 must hurt the player, leaving 2
        // health and 1 heart piece, without knocking that enemy out.
        Phone.touch(walker, 0);
        Phone.waitFor("the hurt", 1000, () -> player().state == 6);
        assertEquals(2, player().health);
        assertEquals(1, player().heartPieces);
        assertFalse(walker.hit);
    }

    @Test
    public void b_eachItemDoesWhatItIs() {
        Sprite[] sprites = (Sprite[]) Phone.hidden("sprites");
        Sprite item = sprites[0];
        // Takes the last sprite of type 1; the loop below rewrites its type and resets its state
        // to 0 before each touch, so one sprite is picked up five times.
        for (Sprite sprite : sprites) {
            if (sprite.type == 1) {
                item = sprite;
            }
        }
        Sprite taken = item;
        PlayerSprite player = player();
        player.setHalves(3);
        int points = score();
        byte lives = player.lives;
        // After the five pickups the asserts add up their effects: 100 points, one more life,
        // maximum health 3, health 3 with 2 pieces, and carryState 1 with a running carryTimer.
        int[] types = {1, 2, 4, 5, 3};
        for (int type : types) {
            item.type = type;
            item.state = 0;
            Phone.touch(item, 100);
            // taken is an effectively final copy for the lambda, since item is reassigned in the
            // loop above.
            Phone.waitFor("item " + type, 1000, () -> !taken.isActive());
            Phone.sleep(100);
        }
        assertEquals(points + 100, score());
        assertEquals(lives + 1, player.lives);
        assertEquals(3, player.maxHealth);
        assertEquals(3, player.health);
        assertEquals(2, player.heartPieces);
        assertEquals(1, player.carryState);
        assertTrue(player.carryTimer > 0);
        // In the meat form a touch knocks an enemy out.
        EnemySprite enemy = enemies()[1];
        Phone.touch(enemy, 0);
        Phone.waitFor("the knock-out", 1000, () -> enemy.hit);
        // Form 0 is set back so the grabber and boss tests run with the normal form.
        player.setForm((byte) 0);
    }

    @Test
    public void c_reachingTheExitLoadsTheNextStageAndSavesIt() {
        // Pickup 0 is the E exit; MakeData gives kind 0 to the exit of a stage that is not the
        // last of its world.
        Pickup exit = ((Pickup[]) Phone.hidden("pickups"))[0];
        assertEquals(0, exit.kind);
        player().posX = exit.x;
        player().posY = exit.y - (8 << 16);
        waitForStage(1, 2);
        // Stage 1-2 loads with variant 18, and save record 4 then holds world 1 at byte 0, level 2
        // at byte 1 and the variant at byte 9.
        assertEquals(18, BonkCanvas.stageVariant);
        byte[] saved = new SaveStore().readRecord(4);
        assertEquals(1, saved[0]);
        assertEquals(2, saved[1]);
        assertEquals(18, saved[9]);
    }

    @Test
    public void d_theGrabberHoldsUntilFiveKeyPresses() {
        // grabber stays null if no enemy has type 9, and the last one found is used.
        EnemySprite grabber = null;
        for (EnemySprite enemy : enemies()) {
            if (((Sprite) enemy).type == 9) {
                grabber = enemy;
            }
        }
        Phone.touch(grabber, 0);
        Phone.waitFor("the grab", 1000, () -> player().held);
        // Held, the player is in state 42 and hintCountdown is 5; four presses of 7 and 9 keep the
        // hold, and the fifth ends it with the countdown at 0 and a blink.
        assertEquals(42, player().state);
        assertEquals(5, BonkCanvas.hintCountdown);
        Phone.type("7979");
        assertTrue(player().held);
        Phone.type("7");
        assertFalse(player().held);
        assertEquals(0, BonkCanvas.hintCountdown);
        assertTrue(player().blinkTimer > 0);
        Phone.putPlayerAt(1);
    }

    @Test
    public void e_theCheatTogglesAndSkipsThroughTheSecondExit() {
        int lives = player().lives;
        // #00* turns the cheat on; afterwards * adds lives and each 0 skips to the next stage.
        Phone.type("#00*");
        assertTrue(BonkCanvas.cheatActive);
        Phone.press('*');
        assertTrue(player().lives > lives);
        // Exactly 11 lives at an exit would lead to 5-5.
        player().lives = 3;
        Phone.press('0');
        waitForStage(1, 3);
        Phone.press('0');
        waitForStage(1, 4);
        assertEquals(16, BonkCanvas.stageVariant);
    }

    @Test
    public void f_theBossTakesItsHitsAndLocksTheExitUntilThen() throws Exception {
        BonusSprite boss = Phone.canvas.bonusSprite;
        assertNotNull(boss);
        assertEquals(15, ((Sprite) boss).type);
        // Its record came last, so every other record is an enemy.
        assertEquals(enemies().length - 1, (byte) (Byte) Phone.hidden("enemyCount"));
        // The boss is loaded as bonusSprite, so the enemies slot its record would fill stays null.
        assertNull(enemies()[enemies().length - 1]);
        // Off screen, screens away from the start, it sends no rock or helper and costs no health
        // (the walker by the start is taken away).
        enemies()[0].state = 99;
        // Health counted in halves: each point is two halves plus the loose pieces, e.g. 2 health
        // and 1 piece give 5.
        int halves = player().health * 2 + player().heartPieces;
        Phone.sleep(3000);
        for (EnemySprite extra : extras()) {
            assertTrue(extra == null || !extra.isActive());
        }
        assertEquals(halves, player().health * 2 + player().heartPieces);
        // Walked up to, it comes on screen and wakes.
        player().posX = boss.posX - (64 << 16);
        BonkCanvas.cameraDirty = true;
        Phone.waitFor("the camera on the boss", 1000, () -> BonkCanvas.scrollPlatform.scrollX > 0);
        Pickup exit = ((Pickup[]) Phone.hidden("pickups"))[0];
        player().posX = exit.x;
        player().posY = exit.y - (8 << 16);
        // The same blinkTimer of 100 is set before each headbutt below; while the boss is up,
        // standing on the exit must not count as reached.
        player().blinkTimer = 100;
        Phone.sleep(200);
        assertFalse(exit.isReached());
        Phone.waitFor("the boss on the ground", 3000, boss::onGround);
        int points = score();
        // Three headbutts: each waits until the boss has stopped blinking and actionTimer is in
        // the first 10 ticks of its 90-tick cycle, clears the helpers, and places the player 12 <<
        // 16 left of the boss, facing 1, before firing.
        for (int hit = 0; hit < 3; ++hit) {
            Phone.waitFor("the boss to stop blinking", 3000, () -> !boss.hit && blink(boss) == 0);
            // Only the boss is in front: its helpers are taken away, and none comes out (at 45 of
            // each 90 ticks) before the headbutt.
            Phone.waitFor("a quiet moment", 3000, () -> boss.actionTimer % 90 < 10);
            for (EnemySprite extra : extras()) {
                if (extra != null) {
                    extra.state = 99;
                }
            }
            player().blinkTimer = 100;
            player().facing = 1;
            player().posX = boss.posX - (12 << 16);
            player().posY = boss.posY + (8 << 16);
            Phone.waitFor("the player to stand", 1000, () -> player().state == 2);
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the knock-out", 2000, () -> boss.hit);
        // The three hits add 200 + 200 + 1000 = 1400 points.
        assertEquals(points + 200 + 200 + 1000, score());
        player().posX = exit.x;
        player().posY = exit.y - (8 << 16);
        // Screen 27 shows layout 2 with variant 15; four FIRE presses, one per card, lead on to
        // 2-1.
        Phone.waitForScreen(27);
        assertEquals(2, Phone.canvas.layoutIndex);
        assertEquals(15, BonkCanvas.stageVariant);
        for (int card = 0; card < 4; ++card) {
            Phone.press(Phone.FIRE);
        }
        waitForStage(2, 1);
    }

    private static EnemySprite[] extras() {
        return (EnemySprite[]) Phone.hidden("extraEnemies");
    }

    private static int blink(BonusSprite boss) {
        try {
            // Reads the private blinkTimer by reflection; any reflective failure becomes an
            // AssertionError, so the lambda that calls this needs no checked exception.
            Field field = BonusSprite.class.getDeclaredField("blinkTimer");
            field.setAccessible(true);
            return field.getInt(boss);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void g_elevenLivesAtAnExitLeadToTheLastStageAndItsExitToTheEnding() {
        // Eleven lives on reaching the first exit send the game to 5-5 instead of 2-2.
        player().lives = 11;
        Pickup next = ((Pickup[]) Phone.hidden("pickups"))[0];
        player().posX = next.x;
        player().posY = next.y - (8 << 16);
        waitForStage(5, 5);
        assertEquals(1, BonkCanvas.stageVariant);
        Pickup exit = ((Pickup[]) Phone.hidden("pickups"))[0];
        // 5-5's exit has kind 5, which MakeData gives only to the last stage; the boss is set to
        // state 99 first, which takes it away, and then the exit leads to screen 27.
        assertEquals(5, exit.kind);
        ((Sprite) Phone.canvas.bonusSprite).state = 99;
        player().posX = exit.x;
        player().posY = exit.y - (8 << 16);
        Phone.waitForScreen(27);
        // The ending uses layout 6 and eight FIRE presses, then screen 11 shows the score in
        // strings[25] and save record 4 is gone.
        assertEquals(6, Phone.canvas.layoutIndex);
        for (int card = 0; card < 8; ++card) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitForScreen(11);
        assertEquals("" + score(), BonkCanvas.strings[25]);
        assertNull(new SaveStore().readRecord(4));
    }

    @Test
    public void h_spawnedEnemiesReuseFinishedSlots() {
        EnemySprite[] extra = extras();
        // 11 is the ending screen: spawning works on the arrays alone.
        for (EnemySprite enemy : extra) {
            if (enemy != null) {
                enemy.state = 99;
            }
        }
        // Six spawns must fill every extra slot, each with type 13 and state 0; then slot 3 is
        // marked finished, and the next spawn reuses exactly that slot and leaves slot 4 as it
        // was.
        for (int i = 0; i < 6; ++i) {
            Phone.canvas.spawnEnemy(0, 0, (byte) 13);
        }
        for (EnemySprite enemy : extra) {
            assertEquals(13, ((Sprite) enemy).type);
            assertEquals(0, enemy.state);
        }
        extra[3].state = 99;
        Phone.canvas.spawnEnemy(0, 0, (byte) 7);
        assertEquals(7, ((Sprite) extra[3]).type);
        assertEquals(13, ((Sprite) extra[4]).type);
    }
}
