package com.renletro.utils;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs the command-line programs in a child JVM on this class path, as their README commands do.
 */
public class ProgramsTest {

  /** Starts {@code java -cp <this class path> args...}; stderr is dropped. */
  public static Process start(String... args) throws IOException {
    List<String> cmd = new ArrayList<>(Arrays.asList(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path")));
    cmd.addAll(Arrays.asList(args));
    return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
  }

  /** Runs a program to its end with the given stdin (none if null): its stdout, then "exit=N". */
  public static String run(String stdin, String... args) throws Exception {
    Process p = start(args);
    try (OutputStream in = p.getOutputStream()) {
      if (null != stdin) in.write(stdin.getBytes(StandardCharsets.UTF_8));
    }
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return out + "exit=" + p.waitFor();
  }

  @Test
  public void environmentPrintsVariablesPropertiesLocalesAndZones() throws Exception {
    String out = run(null, "com.renletro.utils.Environment");
    for (String expected : new String[] {"Environment Properties\n", "\nPATH=" + System.getenv("PATH") + "\n",
        "System Properties\n", "\njava.home=" + System.getProperty("java.home") + "\n",
        "\nline.separator=\\U000A\n", "Locales Available\n", " <--- locale\n",
        "Time Zones Available\n", "\nAfrica/Abidjan", " <--- current system zone\n", "exit=0"}) {
      assertTrue(expected, out.contains(expected));
    }
  }
}
