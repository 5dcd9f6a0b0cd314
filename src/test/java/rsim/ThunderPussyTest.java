/*
 * Tests ThunderPussy without the Robocode engine, through a dynamic proxy peer whose clock is the
 * shared time field. One test runs the robot until its first radar turn throws, then feeds it
 * scans of a still enemy and reads the private static sampleStats by reflection. The other builds
 * Wave objects directly and checks how checkHit scores each aimed angle against the expected value
 * from score.
 */
package rsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;

import robocode.Bullet;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

public class ThunderPussyTest {
    private long time;

    // Stand-in peer: the robot stands at (400, 300) facing north, and every shot leaves the gun.
    private ThunderPussy robot() {
        ThunderPussy robot = new ThunderPussy();
        robot.setPeer((IAdvancedRobotPeer)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {IAdvancedRobotPeer.class}, (proxy, method, args) -> {
            switch (method.getName()) {
            case "getTime": return time;
            case "getX": return 400.0;
            case "getY": return 300.0;
            case "getDataFile": return new File(getClass().getResource("/rsim/ThunderPussy.data/o").toURI());
            case "setFire": return new Bullet(0, 400, 300, (Double)args[0], "rsim.ThunderPussy", null, true, 0);
            case "turnRadar": throw new IllegalStateException("round over");
            }
            return method.getReturnType() == double.class ? (Object)0.0 : null;
        }));
        return robot;
    }

    private static double score(int power, boolean hit) {
        double bulletPower = ThunderPussy.powerForIndex(power);
        // A hit earns the bullet damage plus twice the power, and a miss loses the power, divided
        // by the gun heat times ten rounded up; for power 3, (12 + 4 + 6) / ceil(16) = 22/16 =
        // 1.375.
        return (hit ? Rules.getBulletDamage(bulletPower) + bulletPower*2 : -bulletPower)/Math.ceil(Rules.getGunHeat(bulletPower)*10);
    }

    @Test
    public void directAimLearnsHitsOnStillEnemy() throws Exception {
        ThunderPussy robot = robot();
        try {
            // Lets run() do its setup and leave at the first turnRadar, through the caught
            // exception.
            robot.run();
        } catch (IllegalStateException roundOver) {
        }
        // An enemy standing still 300 pixels east: every direct-aim shot hits.
        for (time = 0; time < 40; time++) {
            // Energy 100, bearing PI/2, distance 300, heading and velocity 0; with the robot's
            // heading read as 0.0, this bearing puts the enemy due east.
            robot.onScannedRobot(new ScannedRobotEvent("sample.SittingDuck", 100, Math.PI/2, 300, 0, 0, false));
        }
        Field field = ThunderPussy.class.getDeclaredField("sampleStats");
        field.setAccessible(true);
        // A power index counts as sampled once its y is positive, and its x must then equal the
        // score of one hit.
        Point2D.Double[] nearStats = ((Point2D.Double[][])field.get(null))[3];
        int sampled = 0;
        for (int power = 0; power < 30; power++) {
            if (nearStats[power].y > 0) {
                assertEquals(score(power, true), nearStats[power].x, 1e-9);
                sampled++;
            }
        }
        assertTrue(sampled > 0);
    }

    // A wave fired from (400, 300) at an enemy at (x, y), checked once every bullet has arrived.
    private Wave wave(double x, double y) {
        time = 0;
        Wave w = new Wave(robot());
        w.origin = new Point2D.Double(400, 300);
        ThunderPussy.enemyPos = new Point2D.Double(x, y);
        w.nearStats = new Point2D.Double[30];
        w.stats = new Point2D.Double[25][30];
        for (int i = 0; i < 30; i++) {
            w.nearStats[i] = new Point2D.Double();
            for (int ang = 0; ang < 25; ang++) {
                w.stats[ang][i] = new Point2D.Double();
            }
        }
        // Moving the clock to 100 after the Wave is built gives every bullet enough ticks to cover
        // the 300 pixels.
        time = 100;
        return w;
    }

    @Test
    public void waveHitsOnlyWithinTheEnemysWidth() {
        Wave w = wave(700, 300);
        w.angles[0] = Math.PI/2; // at the enemy's centre
        w.angles[1] = Math.PI/2 + 0.05; // 15 pixels off, within its 18-pixel half-width
        w.angles[2] = Math.PI/2 + 0.1; // 30 pixels off
        w.angles[30 + 12] = Math.PI/2; // wave riding, angle slot 12 of power index 0
        w.checkHit();
        assertEquals(score(0, true), w.nearStats[0].x, 1e-9);
        assertEquals(score(1, true), w.nearStats[1].x, 1e-9);
        assertEquals(score(2, false), w.nearStats[2].x, 1e-9);
        assertEquals(score(0, true), w.stats[12][0].x, 1e-9);
        assertEquals(score(0, false), w.stats[11][0].x, 1e-9);
        // Slot 12 of power index 1 keeps the default angle 0.0, which points north and misses, yet
        // it still records one sample.
        assertEquals(1, w.stats[12][1].y, 0);
        // Due north the window spans the wrap from 2*PI to 0; both sides of it hit.
        Wave north = wave(400, 600);
        // The enemy is 300 pixels due north, so an absolute angle of 0 is its centre.
        north.angles[0] = 0.05;
        north.angles[1] = 2*Math.PI - 0.05;
        north.checkHit();
        assertEquals(score(0, true), north.nearStats[0].x, 1e-9);
        assertEquals(score(1, true), north.nearStats[1].x, 1e-9);
    }
}
