/*
 * A virtual-bullet record created each time ThunderPussy fires, holding the origin, fire time and
 * 780 candidate aim angles from that scan. On each later scan checkHit tests, per bullet power,
 * whether a bullet of that power would by now have reached the enemy; when it has, every candidate
 * angle for that power is scored as hit or miss against the enemy's width and folded into the
 * shared statistics arrays the robot aims from.
 */
package rsim;

import java.awt.geom.Point2D;

import robocode.Rules;
import robocode.util.Utils;

public final class Wave {
    private ThunderPussy owner;
    private long startTime;
    private boolean[] hitFlags;
    public Point2D.Double[][] stats;
    public Point2D.Double[] nearStats;
    public double[] angles;
    public Point2D.Double origin;

    public Wave(ThunderPussy owner) {
        this.owner = owner;
        startTime = owner.getTime();
        // One flag per power index, so each power is scored only once per wave.
        hitFlags = new boolean[30];
        angles = new double[780];
    }

    private double angleFromOrigin(Point2D.Double location) {
        return Utils.normalAbsoluteAngle(ThunderPussy.angleTo(origin, location));
    }

    private static void updateStat(Point2D.Double[] statsForWave, int power, boolean hit, int statCount, double learnRate) {
        double bulletPower = ThunderPussy.powerForIndex(power);
        // Hit scores damage plus twice the power, miss loses the power, both divided by the tenths
        // of gun heat the shot costs; a power-3 hit is 16+6 = 22 before division.
        double val = (hit ? Rules.getBulletDamage(bulletPower) + bulletPower*2 : -bulletPower)/Math.ceil(Rules.getGunHeat(bulletPower)*(1/.1));
        // The y field counts samples: a plain running mean until statCount, then an exponential
        // average with learnRate.
        if (statsForWave[power].y < statCount) {
            statsForWave[power].x = (statsForWave[power].x*statsForWave[power].y + val)/(++statsForWave[power].y);
        } else {
            statsForWave[power].x += learnRate*(val - statsForWave[power].x);
        }
    }

    public final void checkHit() {
        for (int i = 0; i < 30; i++) {
            if ((!hitFlags[i])
                && (origin.distance(ThunderPussy.enemyPos) - 18.0
                    <= (owner.getTime() - startTime)
                        * Rules.getBulletSpeed(ThunderPussy.powerForIndex(i)))) {
                // The bullet for this power has reached the enemy.
                hitFlags[i] = true;
                double angle = angleFromOrigin(ThunderPussy.enemyPos);
                double ref = angleFromOrigin(ThunderPussy.project(ThunderPussy.enemyPos, angle-Math.PI/2, 18.0));
                // ref is the bearing to a point 18 pixels beside the enemy; mirroring it across
                // the bearing gives a hit window as wide as the robot, compared across due north.
                double maxAngle = 2*(angle + (ref < angle ? 0 : Math.PI)) - ref;
                // Scan out the wave!
                for (int p = 0; p < 780; p++) {
                    boolean hit = Utils.normalRelativeAngle(angles[p] - ref) > 0 && Utils.normalRelativeAngle(angles[p] - maxAngle) < 0;
                    if (p < 30) { // Assume directional targeting
                        // Each power has one direct-aim angle, at index p = i.
                        if (i == p) {
                            updateStat(nearStats, i, hit, 99, 0.02);
                        }
                    } else { // Assume wave targeting
                        // Only the 25 offset angles of this wave's power are scored, each into its
                        // own offset row.
                        if ((p - 30)/25 == i) {
                            updateStat(stats[(p - 30)%25], i, hit, 3000, 0.666);
                        }
                    }
                }
            }
        }
    }
}
