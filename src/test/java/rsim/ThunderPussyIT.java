/*
 * Runs a real ten-round battle on an 800 by 600 field between rsim.ThunderPussy and sample.Walls,
 * using the engine rooted at the WORKINGDIRECTORY system property. It asserts that ThunderPussy
 * ranks first and deals some bullet damage, reading the sorted results that the completed-battle
 * listener stores in a field.
 */
package rsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;

/**
 * A real battle in Robocode, with the robot loaded from the built jar in Robocode's robots folder.
 */
public class ThunderPussyIT {
    private BattleResults[] results;

    @Test
    public void beatsWallsWithBulletDamage() {
        RobocodeEngine engine = new RobocodeEngine(new File(System.getProperty("WORKINGDIRECTORY")));
        engine.addBattleListener(new BattleAdaptor() {
            public void onBattleCompleted(BattleCompletedEvent e) {
                results = e.getSortedResults();
            }
        });
        // The true flag makes runBattle wait until the battle is over, so results is filled before
        // close and the assertions.
        engine.runBattle(new BattleSpecification(10, new BattlefieldSpecification(800, 600),
                engine.getLocalRepository("rsim.ThunderPussy,sample.Walls")), true);
        engine.close();
        assertEquals("rsim.ThunderPussy", results[0].getTeamLeaderName());
        assertTrue(results[0].getBulletDamage() > 0);
    }
}
