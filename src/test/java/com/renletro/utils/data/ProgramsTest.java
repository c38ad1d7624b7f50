/*
 * Runs the DateDimension and DateTimeDimension programs through the run helper and checks the CSV
 * files they write. The helper's result is compared with the program's printed message followed by
 * "exit=" and the status. Correct arguments give one row per day or per minute, and an unreadable
 * start date gives an error, exit status 1 and no file.
 */
package com.renletro.utils.data;

import static com.renletro.utils.ProgramsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProgramsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void dateDimensionWritesOneRowPerDayOfTheYears() throws Exception {
    File csv = new File(tmp.getRoot(), "dates.csv");
    assertEquals("exit=0", run(null, DateDimension.class.getName(),
        "output=" + csv, "start-date=2024-01-01", "years=1"));
    List<String> lines = Files.readAllLines(csv.toPath());
    // The year has 366 days, so the file has 366 rows plus the header.
    assertEquals(367, lines.size());
    assertEquals("id,day_of_week,day_of_month,day_of_year,day_of_calendar_quarter,week_of_month,week_of_year,"
        + "month_of_year,month_of_calendar_quarter,calendar_quarter,year", lines.get(0));
    assertEquals("20240101,1,1,1,1,1,1,1,1,1,2024", lines.get(1));
    // The last row falls on day 366 of the year and day 92 of the fourth quarter.
    assertEquals("20241231,2,31,366,92,5,1,12,3,4,2024", lines.get(366));
  }

  @Test
  public void dimensionsRefuseAStartDateTheyCannotRead() throws Exception {
    for (String program : new String[] {DateDimension.class.getName(), DateTimeDimension.class.getName()}) {
      File csv = new File(tmp.getRoot(), "bad.csv");
      // Month 13 cannot be read, so each program prints the same error, exits with 1 and creates
      // no output file.
      assertEquals(program, "Unrecognised Date format for start-date: 2024-13-45 try: yyyy-mm-dd\nexit=1",
          run(null, program, "output=" + csv, "start-date=2024-13-45"));
      assertFalse(program, csv.exists());
    }
  }

  @Test
  public void dateTimeDimensionWritesOneRowPerMinuteOfTheMonths() throws Exception {
    File csv = new File(tmp.getRoot(), "datetimes.csv");
    assertEquals("exit=0", run(null, DateTimeDimension.class.getName(),
        "output=" + csv, "start-date=2024-02-01", "months=1"));
    List<String> lines = Files.readAllLines(csv.toPath());
    // The month has 29 days of 1440 minutes each, plus one header line.
    assertEquals(1 + 29 * 1440, lines.size());
    assertEquals(DateDimension.HEADER + ",minute_of_hour,minute_of_day,hour_of_day,date_id", lines.get(0));
    // Each minute row holds the date columns for its day, then minute of hour, minute of day, hour
    // of day and the yyyyMMdd date id.
    assertEquals("202402010000,4,1,32,32,1,5,2,2,1,2024,0,0,0,20240201", lines.get(1));
    assertEquals("202402292359,4,29,60,60,5,9,2,2,1,2024,59,1439,23,20240229", lines.get(29 * 1440));
  }
}
