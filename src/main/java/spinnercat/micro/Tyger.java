package spinnercat.micro;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Hashtable;

import robocode.AdvancedRobot;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class Tyger extends AdvancedRobot {

	static Point2D.Double myPos;
	static Point2D.Double nextPos;
	static TygerEnemy curEnemy;

	public void run() {
		// Flag down everything that we want separately
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		// This placeholder sits at the origin with isAlive false, so distance() works before any
		// scan and the first scan replaces it.
		curEnemy = new TygerEnemy(); // avoid null
		myPos = nextPos = new Point2D.Double(getX(), getY());

		// Each turn: turn radar, fire and aim the gun, then move.
		while (true) {

			setTurnRadarRightRadians(3); // full sweep as much as possible
			myPos = new Point2D.Double(getX(), getY());

			if (getTime() > 9) { // only do after radar probably has 1 scan
				if (curEnemy.isAlive) // Only fire at alive enemies
					setFire(Math.min(getEnergy() / 8, curEnemy.energy / 4));

				// Point the gun straight at the current enemy
				setTurnGunRightRadians(Utils.normalRelativeAngle(
						absoluteBearing(curEnemy, myPos) - getGunHeadingRadians()));

				//best danger stored here - initialized outside the field so its danger is infinite
				Point2D.Double safestPoint = new Point2D.Double(-4, -4);
				//step 0.02 radians in circle
				for (double i = 0; i < Math.PI * 2; i += 0.02) {
					// Random distance between 30 and 180
					Point2D.Double testPoint = project(myPos, 30 + (Math.random() * 150), i);
					
					//If this was safer, update safest point
					if (danger(testPoint) < danger(safestPoint)) {
						// About 315 samples per tick, each recomputing danger, and any in-field
						// point beats the off-field start.
						safestPoint = testPoint;
					}

				}
				// Keep heading to nextPos unless a much safer point was found, we have arrived,
				// or the enemy is too close; in those cases pick the safest point instead
				if (!(danger(safestPoint) < danger(nextPos) * 0.9) && !(myPos.distance(nextPos) < 25) && !(myPos.distance(curEnemy) < 25)) {
					// Minimum risk movement
					double angle = absoluteBearing(nextPos, myPos) - getHeadingRadians();

					// -1 if we're going "backwards" towards the angle
					double direction = 1;

					// When the target lies behind, turning by pi and driving backwards keeps the
					// turn within a quarter circle, e.g. an angle of 2.5 becomes about -0.64 with
					// direction -1.
					if (Math.cos(angle) < 0) {
						angle += Math.PI;
						direction = -1;
					}

					// Each step is at most 25 pixels; a forward step also stops at nextPos.
					setAhead(Math.min(direction * 25, nextPos.distance(myPos)));
					setTurnRightRadians(angle = Utils.normalRelativeAngle(angle));
					// Stopping during turns over 1 radian lets the robot pivot in place before
					// driving toward nextPos.
					setMaxVelocity(Math.abs(angle) > 1 ? 0 : 8);
				} else
					nextPos = safestPoint;

			}

			
			execute();
		}

	}

	/**
	 * Records the scanned robot's position and energy, and switches the target
	 * to it when it is clearly closer than the current one.
	 */
	public void onScannedRobot(ScannedRobotEvent e) {
		// enemies is a dictionary to turn Scan Events -> a location on the field and an
		// energy level

		TygerEnemy enemy = enemies.get(e.getName());
		// Entries are never removed; dead enemies are only flagged.
		if (enemy == null) {
			enemy = new TygerEnemy();
			enemies.put(e.getName(), enemy);
		}

		// Update and add points
		enemy.energy = e.getEnergy();

		// Absolute bearing is our heading plus the relative bearing
		Point2D.Double enemyPos = project(myPos, e.getDistance(), getHeadingRadians() + e.getBearingRadians());

		enemy.x = enemyPos.x;
		enemy.y = enemyPos.y;
		enemy.isAlive = true;

		// I only fight one at a time!
		if (!curEnemy.isAlive || (curEnemy == null || e.getDistance() < curEnemy.distance(myPos) - 15))
			curEnemy = enemy;

	}

	/**
	 * Returns a risk score for a position; the lower the score, the safer the
	 * position. Points near the walls or outside the field are infinitely
	 * dangerous. Each living enemy adds danger weighted by its energy relative
	 * to ours.
	 * 
	 * @param p position on the field
	 * @return the danger of the position
	 */
	public double danger(Point2D.Double p) {
		// Don't allow positions near the walls or outside the battlefield
		if (!new Rectangle2D.Double(25, 25, getBattleFieldWidth() - 50, getBattleFieldHeight() - 50).contains(p))
			return Double.POSITIVE_INFINITY;

		// Being closer (squared) to oneself = higher danger
		double danger = .4/ p.distanceSq(myPos);
		
		Enumeration<TygerEnemy> e = enemies.elements();
		
		// Iterate over all enemies - add danger of their attacks to the overall danger.
		while (e.hasMoreElements()) {

			TygerEnemy en = e.nextElement();
	
			if (en.isAlive) {		
				// Energy ratio (capped at 2) times a term based on the angle between our
				// bearing and p's bearing to the enemy, divided by the squared distance from p
				danger += Math.min(en.energy / getEnergy(), 2)
						* (1 + 2 * Math.abs(Math.cos(absoluteBearing(myPos, en) - absoluteBearing(p, en)))) / p.distanceSq(en);
			}
		}
		return danger;

	}

	/**
	 * Marks the enemy as dead so it is ignored.
	 */
	public void onRobotDeath(RobotDeathEvent e) {
		// A robot that was never scanned has no entry.
		TygerEnemy enemy = enemies.get(e.getName());
		if (enemy != null)
			enemy.isAlive = false;
	}

	/**
	 * An enemy's last known position, its energy and whether it is alive.
	 */
	public class TygerEnemy extends Point2D.Double {
		public double energy;
		public boolean isAlive;
	}

	/**
	 * Projects from a point by a distance along an absolute angle.
	 */
	private static Point2D.Double project(Point2D.Double p, double dist, double ang) {
		// Robocode angles start at north and run clockwise, so sin gives x and cos gives y:
		// projecting 100 at pi/2 from (100,100) gives (200,100).
		return new Point2D.Double(p.x + dist * Math.sin(ang), p.y + dist * Math.cos(ang));
	}

	/**
	 * Absolute bearing from start to target.
	 * 
	 * @param target point bearing is measured to
	 * @param start point bearing is measured from
	 * @return the absolute bearing in radians
	 */
	private static double absoluteBearing(Point2D.Double target, Point2D.Double start) {
		// The atan2(dx, dy) order matches project's convention.
		return Math.atan2(target.x - start.x, target.y - start.y);
	}

	// Start with an empty hash table
	public static Hashtable<String, TygerEnemy> enemies;

	static {
		// Being static, the table is not cleared by run().
		enemies = new Hashtable<String, TygerEnemy>();
	}
}
