package App;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import unnamed.ChunkArchive;

/** Every level block of the archive loads through GameWorld.loadLevel and is read to its last byte. */
public class LevelLoadTest {

	private GameWorld world;
	private Method load;
	private int[] index;
	private final Set<Integer> types = new HashSet<Integer>();

	@Test
	public void everyLevelLoadsExactly() throws Exception {
		new Emu().startToMenu(Emu.SOFT2);
		world = new GameWorld();
		load = GameWorld.class.getDeclaredMethod("loadLevel", int.class);
		load.setAccessible(true);
		Field f = ChunkArchive.class.getDeclaredField("chunkIndices");
		f.setAccessible(true);
		// This is the archive's own index array, so editing it in place changes what loadLevel
		// reads.
		index = (int[]) f.get(GameCanvas.imageBank);
		// Level 1000 has its own block; its next level is not used.
		load(1000);
		// Level 124 leads to 127, the end of the campaign, and 123 leads to 124.
		assertEquals(127, load(124));
		assertEquals(124, load(123));
		int campaign = 0;
		// Follows each level's next level from 1 until 127, counting the levels on the way.
		for (int level = 1; level != 127; campaign++)
			level = load(level);
		assertTrue(campaign >= 6);
		// every actor kind with a level record (all but the Soldier, which the seals fill) had members
		int[] kinds = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17, 19, 20, 21, 22 };
		for (int i = 0; i < kinds.length; i++)
			assertTrue("actor " + kinds[i], types.contains(kinds[i]));
	}

	/**
	 * Loads the level, first with its block one byte short, and returns its next level. Every block
	 * ends with the player start, which loadLevel reads itself, so the short block must fail.
	 */
	private int load(int level) throws Exception {
		// Block id of a level: 1000 is 184, 123 is 185, 124 is 186, and any other level is its
		// number plus 186, so level 1 is block 187.
		int id = level == 1000 ? 184 : level == 123 ? 185 : level == 124 ? 186 : level + 186;
		// Each block takes three ints in the index, and the third is its length, cut here by one
		// byte.
		index[id * 3 + 2]--;
		assertFalse("level " + level + " short", (Boolean) load.invoke(world, level));
		index[id * 3 + 2]++;
		assertTrue("level " + level, (Boolean) load.invoke(world, level));
		Field f = GameWorld.class.getDeclaredField("actors");
		f.setAccessible(true);
		Actor[] actors = (Actor[]) f.get(world);
		// Records every actor kind that this level filled.
		for (int i = 0; i < actors.length; i++)
			if (actors[i].count > 0)
				types.add(actors[i].typeId);
		// Stat 2 holds the next level that loadLevel just set.
		return GameCanvas.instance.gameRenderer.stats.getStat(2);
	}
}
