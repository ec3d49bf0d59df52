/*
 * Tests Tyger in two ways: by running real Robocode battles against sample robots and checking the
 * results, and by calling its danger method directly on hand-set positions. A Battle object
 * registers itself as a listener, runs one battle to completion and unregisters, so its fields are
 * final once its constructor returns. A three-round duel is shared by two tests, while the
 * target-order test runs its own battle. The engine is shared by all tests and closed after the
 * last one.
 */
package spinnercat.micro;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Point2D;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import robocode.BattleResults;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.RobotState;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

/**
 * Runs Tyger in Robocode (the build's home folder, the working directory) and
 * checks its danger rules directly.
 */
public class TygerTest {

	/**
	 * The same string picks the robot from the local repository and is compared with snapshot and
	 * result names, so these must match it exactly.
	 */
	static final String TYGER = "spinnercat.micro.Tyger*";
	static final RobocodeEngine engine = new RobocodeEngine(new File("."));

	/** One battle's results, the turn each robot died in the first round and how far Tyger travelled. */
	static class Battle extends BattleAdaptor {
		BattleResults tyger;
		Map<String, Integer> deaths = new HashMap<>();
		double travelled;
		Point2D.Double last;

		/**
		 * Passing true makes runBattle wait until the battle ends, so every callback has run
		 * before the fields are read; null setups let the engine place robots itself.
		 */
		Battle(int rounds, String opponents, RobotSetup... setups) {
			engine.addBattleListener(this);
			engine.runBattle(new BattleSpecification(new BattlefieldSpecification(800, 600), rounds, 450, .1, 50,
					false, engine.getLocalRepository(TYGER + "," + opponents), setups.length > 0 ? setups : null), true);
			// Removing the listener stops later battles on the shared engine from feeding this
			// object.
			engine.removeBattleListener(this);
		}

		public void onTurnEnded(TurnEndedEvent e) {
			for (IRobotSnapshot r : e.getTurnSnapshot().getRobots()) {
				// Dead robots stay in every later snapshot, so putIfAbsent keeps only the turn
				// each was first seen dead.
				if (r.getState() == RobotState.DEAD && e.getTurnSnapshot().getRound() == 0)
					deaths.putIfAbsent(r.getName(), e.getTurnSnapshot().getTurn());
				if (r.getName().equals(TYGER) && r.getState() != RobotState.DEAD) {
					Point2D.Double p = new Point2D.Double(r.getX(), r.getY());
					if (last != null)
						travelled += p.distance(last);
					last = p;
				}
			}
		}

		public void onRoundStarted(RoundStartedEvent e) {
			// Without this reset, the jump from one round's last position to the next round's
			// start would count as travel.
			last = null;
		}

		public void onBattleCompleted(BattleCompletedEvent e) {
			for (BattleResults r : e.getIndexedResults())
				if (r.getTeamLeaderName().equals(TYGER))
					tyger = r;
		}
	}

	/**
	 * Built when the class loads, so the duel runs once for both tests that read it.
	 */
	static final Battle duel = new Battle(3, "sample.SittingDuck");

	@AfterAll
	static void close() {
		engine.close();
	}

	@Test
	void fightsAndWinsEveryRoundAgainstSittingDuck() {
		assertEquals(3, duel.tyger.getFirsts());
		assertTrue(duel.tyger.getBulletDamage() > 0);
	}

	@Test
	void movesAboutTheField() {
		assertTrue(duel.travelled > 1500);
	}

	@Test
	void shootsTheClearlyCloserEnemyFirstThenTheOtherOnceTheFirstIsDead() {
		// The radar turns right from north: it sweeps the far duck (1) before the near one (2).
		Battle b = new Battle(1, "sample.SittingDuck,sample.SittingDuck", new RobotSetup(400., 300., 0.),
				new RobotSetup(525., 516.5, 0.), new RobotSetup(541., 351., 0.));
		// 9999 stands for never dying. For example, if the near duck dies on turn 200, the far one
		// must die between turns 201 and 499.
		int near = b.deaths.getOrDefault("sample.SittingDuck (2)", 9999);
		int far = b.deaths.getOrDefault("sample.SittingDuck (1)", 9999);
		assertTrue(near < far && far < near + 300, near + " " + far);
	}

	@Test
	void dangerKeepsOffWallsAndAwayFromLivingEnemies() {
		Tyger tyger = new Tyger();
		// A stand-in peer whose every answer is 800: an 800x800 field and 800 energy.
		tyger.setPeer((IAdvancedRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IAdvancedRobotPeer.class }, (proxy, method, args) -> 800.));
		// myPos and enemies are static, so they are reset here in case other code already filled
		// them.
		Tyger.myPos = new Point2D.Double(400, 400);
		Tyger.enemies.clear();
		// A point 20 px from the left wall and a point beyond the 800 px field both count as
		// impossible.
		assertEquals(Double.POSITIVE_INFINITY, tyger.danger(new Point2D.Double(20, 400)));
		assertEquals(Double.POSITIVE_INFINITY, tyger.danger(new Point2D.Double(400, 900)));

		Point2D.Double near = new Point2D.Double(550, 400), far = new Point2D.Double(250, 400);
		double alone = tyger.danger(near);
		Tyger.TygerEnemy enemy = tyger.new TygerEnemy();
		enemy.setLocation(600, 400);
		enemy.energy = 100;
		Tyger.enemies.put("enemy", enemy);
		// isAlive is not set yet, so this enemy still counts as dead.
		assertEquals(alone, tyger.danger(near)); // a dead enemy adds nothing
		enemy.isAlive = true;
		assertTrue(tyger.danger(near) > tyger.danger(far));
		// 30 px beside the enemy is riskier than 150 px from ourselves, away from it
		assertTrue(tyger.danger(new Point2D.Double(600, 430)) > tyger.danger(far));
	}
}
