/*
 * Runs the StopWatch and Histogram programs through ProgramsTest.run and matches their printed
 * output, which ends with the exit status. The histogram reads the first column of a CSV file, or
 * lines of input passed as run's first argument when no file is given.
 */
package com.renletro.utils.monitor;

import static com.renletro.utils.ProgramsTest.run;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProgramsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void stopWatchTimesItsLoops() throws Exception {
    String out = run(null, StopWatch.class.getName(), "startStop=1000");
    // After the warm up, four timing lines of 1000 start-stop pairs each must appear, followed by
    // Done and exit 0.
    assertTrue(out, out.matches("(?s)warm up.*Running start\\(\\)-stop\\(\\) \\[1000\\] times.*"
        + "(Elapsed time for \\[1000\\] = [\\d.,]+ sec average elapsed time for 1 = [\\d.,]+ µs.*){4}Done.*exit=0"));
  }

  @Test
  public void histogramDrawsTheFirstColumnFromFileOrStdin() throws Exception {
    File csv = tmp.newFile("values.csv");
    // The first column holds 1 to 10, and b=5 yields five buckets of two values each.
    Files.write(csv.toPath(), "1,0\n2,0\n3,0\n4,0\n5,0\n6,0\n7,0\n8,0\n9,0\n10,0\n".getBytes());
    String out = run(null, Histogram.class.getName(), "f=" + csv, "b=5");
    // every bucket holds two values, the maximum included
    assertTrue(out, out.matches("(?s)\n(\\s*\\[[\\d.]+-[\\d.]+\\]\\|#+ 2\n){5}-{80}\n"
        + "\\[count=10, sum=55.0, min=1.0, max=10.0, mean=5.5, median=5.5, 95%=9.5\\]\n\nexit=0"));
    // With two values the median printed is 1.5, the lower of the pair, whereas the ten file
    // values gave 5.5.
    out = run("1.5\n2.5\n", Histogram.class.getName(), "b=2");
    assertTrue(out, out.matches("(?s)\n(\\[[\\d.]+-[\\d.]+\\]\\|#+ 1\n){2}-{80}\n"
        + "\\[count=2, sum=4.0, min=1.5, max=2.5, mean=2.0, median=1.5, 95%=2.5\\]\n\nexit=0"));
    // A missing file makes the program exit with status 1.
    assertTrue(run(null, Histogram.class.getName(), "f=" + csv + ".missing").endsWith("exit=1"));
  }
}
