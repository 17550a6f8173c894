// What the loadout screen chose; Player.load takes it while pending.
public final class Loadout {

	/**
	 * Player.load takes the choices and the flag is false afterwards, as the tests assert.
	 */
	static boolean pending;
	static int weapon;
	static int perk1;
	static int perk2;
}
