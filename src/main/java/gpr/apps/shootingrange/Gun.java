package gpr.apps.shootingrange;

public class Gun {

	private final String name, sound, rSound;
	private final int bullets, unlockScore;
	private final float time, minShootTime, reloadTime;

	/**
	 * @param time         interval of automatic fire in s; 0 fires once per press
	 * @param minShootTime least time between shots in s; 0 where the fire interval serves
	 * @param reloadTime   the whole reload in s; per shell for pump shotguns
	 * @param unlockScore  total score of the gun's category that unlocks it
	 */
	public Gun(String name, String sound, String rSound, int bullets, float time, float minShootTime, float reloadTime, int unlockScore) {
		this.name = name;
		this.sound = sound;
		this.rSound = rSound;
		this.bullets = bullets;
		this.time = time;
		this.minShootTime = minShootTime;
		this.reloadTime = reloadTime;
		this.unlockScore = unlockScore;
	}

	public String getName() { return name; }
	public String getSound() { return sound; }
	public String getRSound() { return rSound; }
	public int getBullets() { return bullets; }
	public float getTime() { return time; }
	public float getMinShootTime() { return minShootTime; }
	public float getReloadTime() { return reloadTime; }
	public int getUnlockScore() { return unlockScore; }
}
