/*
 * A Robocode robot that orbits its one scanned enemy and fires at it using learned statistics. On
 * each scan it steers to a point beside the enemy, precomputes 780 candidate gun angles into a
 * Wave, and picks a bullet power and aim from the statistics arrays for the current distance and
 * enemy speed. Each Wave it fires is kept and re-checked on later scans, and it updates the shared
 * statistics once each simulated bullet power reaches the enemy. The statistics arrays are static
 * and loaded once in run, so they persist across rounds.
 */
package rsim;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipInputStream;

import robocode.AdvancedRobot;
import robocode.HitByBulletEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public final class ThunderPussy extends AdvancedRobot {
    /**
     * Sign of the enemy's sideways motion relative to our bearing; it mirrors the wave-riding
     * offsets and is kept unchanged while the enemy stands still.
     */
    private static double direction = 1;
    private static Point2D.Double[][] sampleStats;
    /**
     * Angle added to the reverse bearing when choosing a destination around the enemy; flipping
     * its sign reverses the orbit.
     */
    private static double orbitOffset = 0.4;
    private static double lastBulletPower;
    private static double lastHeading;
    private final ArrayList waves = new ArrayList();
    private static boolean usingDirectAim;
    private static Point2D.Double[][][][] segmentStats;
    private static int hitCount;
    private static double searchSteps;
    static Point2D.Double enemyPos;

    static double angleTo(Point2D.Double A, Point2D.Double B) {
        return Math.atan2(B.x-A.x, B.y-A.y);
    }
    static Point2D.Double project(Point2D.Double A, double angle, double distance) {
        return new Point2D.Double(A.x + Math.sin(angle)*distance, A.y + Math.cos(angle)*distance);
    }

    public final void onHitByBullet(HitByBulletEvent e) {
        // A hit counts toward direction switching only if the last destination search needed fewer
        // than 30 shrinking steps.
        if (searchSteps < 30) {
            hitCount++;
        }
        lastBulletPower = e.getPower();
    }

    public final void onScannedRobot(ScannedRobotEvent e) {
        double enemyDirection = e.getHeadingRadians();
        double absBearing = e.getBearingRadians() + getHeadingRadians();
        Wave w = new Wave(this); // Start creating a wave!
        // Highest power index we are allowed to pick
        int dtIndex = (int)(10.0*Math.min(2.999, e.getEnergy()));
        double vel = e.getVelocity();
        if (vel != 0)
            direction = Math.signum(Math.sin(enemyDirection-absBearing)*vel);

        // Peek a bit ahead
        setTurnRadarRightRadians(2*Utils.normalRelativeAngle(
                absBearing - getRadarHeadingRadians()));

        // Keep an up-to-date enemyPos variable
        double dist = e.getDistance();
        // Also stores our position as the wave origin; checkHit on each wave reads enemyPos, so it
        // must be set first.
        enemyPos = project(w.origin = new Point2D.Double(getX(), getY()), absBearing, dist);

        // Let every wave check whether it has reached the enemy
        for (Iterator i = waves.iterator(); i.hasNext();)
            ((Wave)i.next()).checkHit();

        // Pick a spot near the enemy
        searchSteps = 0; 
        Point2D.Double destination;
        // Shrinks the orbit distance one percent of dist per step, from 1.2×dist toward -0.05×dist
        // at step 125, until the point lies inside the margin box.
        while(isOutside(destination = project(enemyPos, absBearing + Math.PI + orbitOffset, dist*(1.2 - searchSteps/100.0)))
                 && (searchSteps < 125)) {
            searchSteps++;
        }

        // Switch direction sometimes, once we've been hit a few times
        if ((hitCount > 2) && ((Math.random()
                                < Rules.getBulletSpeed(lastBulletPower) / 0.421075 / dist)
                               || (searchSteps > (dist/Rules.getBulletSpeed(lastBulletPower))))) {
            // Only after more than two counted hits: flips at random with a chance rising with
            // bullet speed over distance, or whenever the search shrank more steps than the
            // bullet's flight time in ticks.
            orbitOffset = -orbitOffset;
        }

        // Calculate where to move, set up turn, and move
        double angle = angleTo(w.origin, destination)-getHeadingRadians();
        // Past ±90° the cosine goes negative, so the robot backs up and the tangent turns its rear
        // toward the destination.
        setAhead(Math.cos(angle)*100);
        setTurnRightRadians(Math.tan(angle));

        // Slow down for sharp turns
        setMaxVelocity(Math.abs((400.0 - 50.0)/getTurnRemaining()));

        // Distance bucket: 100 pixels per bucket, so 350 gives 3.
        int segment = (int)(.01*dist);
        Point2D.Double[] singleStatSet = sampleStats[segment];

        // Track how fast the enemy is turning
        double headingChange = e.getHeadingRadians() - lastHeading;
        lastHeading = e.getHeadingRadians();

        double predictedHeading = e.getHeadingRadians();
        double[] directAimAngles = new double[30];

        // Wave statistics for this distance bucket and truncated absolute enemy speed (0 to 8),
        // indexed [offset][power].
        Point2D.Double[][] pointsInfo = segmentStats[segment][(int)Math.abs(vel)];

        w.stats = pointsInfo;
        w.nearStats = singleStatSet;
        // 30 direct-aim angles, then 25 offsets for each of the 30 power indexes
        for (int i = 0; i < 780; i++) {
            if (i < 30) { // Assume directional targeting
                // Where will the enemy be when the bullet reaches it?
                Point2D.Double whereThen = (Point2D.Double)enemyPos.clone();
                // Steps the enemy forward one tick at a time at constant speed and turn rate until
                // a bullet of this power would have covered the distance to it.
                for (double elapsed = 0; (++elapsed)*Rules.getBulletSpeed(powerForIndex(i)) < w.origin.distance(whereThen);) {
                    whereThen.x += Math.sin(predictedHeading)*vel;
                    whereThen.y += Math.cos(predictedHeading)*vel;
                    predictedHeading += headingChange;
                    if (isOutside(whereThen)) break;
                }
                predictedHeading = lastHeading; // Reset the simulated heading for the next power
                w.angles[i] = directAimAngles[i] = Utils.normalAbsoluteAngle(angleTo(w.origin, whereThen));
            } else { // Assume wave riding
                // Power index (i-30)/25; offset (i-30)%25 maps 0, 12, 24 to -1, 0, +1 times the
                // escape angle.
                w.angles[i] = Utils.normalAbsoluteAngle(absBearing + direction*(((i-30)%25)/12. - 1)*escapeAngleFor((i-30)/25));
            }
        }
        // Ties go to the later candidate because of >=; if nothing reaches -0.1, index 0 and
        // offset 15 stay.
        double bestStat = -0.1;
        int bestIndex = 0;
        int bestAng = 15;

        for (int power = 0; power <= dtIndex; power++) {
            for (int ang = 0; ang < 25; ang++) {
                if (pointsInfo[ang][power].x >= bestStat) {
                    bestStat = pointsInfo[ang][power].x;
                    bestIndex = power;
                    usingDirectAim = false;
                    bestAng = ang;
                }
                if (singleStatSet[power].x >= bestStat) {
                    bestStat = singleStatSet[power].x;
                    bestIndex = power;
                    usingDirectAim = true;
                }
            }
        }
        // Use direct targeting when close or when the enemy is out of energy
        if ((e.getEnergy() == 0)
            || (dist < 62.)) {
            bestIndex = dtIndex;
            usingDirectAim = true;
        }
        setTurnGunRightRadians(Utils.normalRelativeAngle(
                ((usingDirectAim)
                        ? directAimAngles[bestIndex]
                        : absBearing + direction*(bestAng/12.
                                                  -1)*escapeAngleFor(bestIndex))
                    - getGunHeadingRadians()));
        // Stopping when a shot leaves the gun is what sends fired waves into the list; unfired
        // waves are dropped.
        if (setFireBullet(powerForIndex(bestIndex)) != null) { // Did we fire?
            setAhead(0);
            waves.add(w);
        }
    }

    private static boolean isOutside(Point2D.Double p) {
        // Box from 36 to 764 in x and 36 to 564 in y; Rectangle2D.contains excludes the far edges.
        if (new Rectangle2D.Double(18 * 2, 18 * 2,
                                728,
                                528).contains(p)) return false;
        return true;
    }

    // Bullet power for a power index
    public static double powerForIndex(int i) {
        return 0.1 * (i+1);
    }

    // Maximum escape angle for a power index
    private static double escapeAngleFor(int i) {
        // Widest bearing change a robot at top speed can make during the flight: power 3 (speed
        // 11) gives asin(8/11) ≈ 0.81 rad.
        return Math.asin(Rules.MAX_VELOCITY / Rules.getBulletSpeed(powerForIndex(i)));
    }

    public final void run() {
        if (segmentStats == null) {
            // Reads two serialized arrays from the first zip entry of data file "o"; any failure
            // is swallowed and the arrays stay null.
            try {
                ZipInputStream store = new ZipInputStream(
                      new FileInputStream(getDataFile("o")));
                store.getNextEntry();
                ObjectInputStream in = new ObjectInputStream(store);
                segmentStats =
                    (Point2D.Double[][][][])in.readObject();
                sampleStats = 
                    (Point2D.Double[][])in.readObject();
                in.close();
            } catch (Exception e) {}
        }
        setAdjustRadarForGunTurn(true);
        setAdjustGunForRobotTurn(true);
        // Keeps the radar spinning; onScannedRobot then swings it back past the enemy each scan.
        for (;;) {
            turnRadarRightRadians(Double.POSITIVE_INFINITY);
        }
    }
}
