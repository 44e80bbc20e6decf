/*
 * Checks that progress and best scores written to MicroEmulator's file record stores are read by a
 * second start of the MIDlet in a separate JVM. The test points user.home at a new temporary
 * directory and saves through the running game. It then launches Restart with the same home and
 * class path and compares the one line that Restart prints.
 */
package meltarex;

import static meltarex.Game.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/** Job 14: unlocked courses and best scores, in MicroEmulator's file record stores, survive a restart. */
public class PersistenceTest {

    static final String[] FILE_RMS = { "--rms", "file" };

    /** The next start of the MIDlet, in a fresh JVM: prints what the game loaded. */
    public static class Restart {
        public static void main(String[] args) {
            start(FILE_RMS);
            System.out.println("loaded: " + canvas.unlockedLevels + " " + MeltarexMidlet.instance.scores[0] + " "
                    + MeltarexMidlet.instance.scores[1] + " " + MeltarexMidlet.instance.scores[2]);
            System.exit(0);
        }
    }

    @Test
    public void progressAndBestScoresAreReadByTheNextStart() throws Exception {
        File home = Files.createTempDirectory("meltarex-home").toFile();
        // A fresh home keeps stores from other runs out; the child JVM gets the same home so that
        // it opens these files.
        System.setProperty("user.home", home.getAbsolutePath());
        start(FILE_RMS);
        canvas.unlockedLevels = 3;
        canvas.saveProgress();
        MeltarexMidlet.instance.saveScore(1, "ACE", 4000);
        MeltarexMidlet.instance.saveScore(3, "DAN", 7000); // saved before course 2's
        MeltarexMidlet.instance.saveScore(2, "BOB", 6000);
        // CAT's 4500 beats ACE's 4000 as course 1's best.
        MeltarexMidlet.instance.saveScore(1, "CAT", 4500);

        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), Restart.class.getName())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream(), "UTF-8"));
        String line, loaded = null;
        // Reads the child's merged output to its end before waiting, so a full pipe cannot block
        // the child; only the last loaded line is kept.
        while ((line = out.readLine()) != null) {
            if (line.startsWith("loaded: ")) {
                loaded = line;
            }
        }
        restart.waitFor();
        // Each course prints as score, name and a third value that follows the order of each
        // course's first save: 1, 2, 3.
        assertEquals("loaded: 3 [4500, CAT, 1] [6000, BOB, 3] [7000, DAN, 2]", loaded);
    }
}
