/*
 * Tests CloudWave by reading back the file named by CLOUDWAVE_OUT, where each posted record shows
 * up as one tab-separated line. All tests share that file, so each test uses its own name field
 * (cpu, disk, mem, err, run-1, scale) and filters its lines with posted. Exact list assertions
 * depend on the file being emptied once before the class runs.
 */
package com.intel.ile;

import static org.junit.Assert.*;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;
import org.junit.BeforeClass;
import org.junit.Test;

public class CloudWaveTest
{
    /**
     * Path.of throws NullPointerException on a null string, so the class cannot initialise unless
     * CLOUDWAVE_OUT is set.
     */
    private static final Path POSTED = Path.of(System.getenv("CLOUDWAVE_OUT"));
    /**
     * JUnit makes a new test object per test method, so each test gets its own CloudWave instance.
     */
    private final CloudWave cw = new CloudWave();

    @BeforeClass
    public static void clean() throws Exception
    {
        Files.deleteIfExists(POSTED);
    }

    /** The lines posted so far that hold the field key. */
    private static List<String> posted(String key) throws Exception
    {
        // A missing file gives an empty list rather than an exception. The key must be a whole
        // field with a tab on each side, so "cpu" matches "metric\t1\tcpu\tc\td\t7" but no field
        // in last position.
        return (Files.exists(POSTED) ? Files.readAllLines(POSTED) : List.<String>of()).stream()
            .filter(l -> l.contains("\t" + key + "\t")).collect(Collectors.toList());
    }

    @Test
    public void versionAndTimestamp()
    {
        assertFalse(cw.version().isEmpty());
        long ms = System.currentTimeMillis();
        // The argument selects the unit: 0 gives seconds and 9 gives nanoseconds. Both deltas
        // allow one second.
        assertEquals(ms / 1000, cw.current_timestamp(0), 1);
        assertEquals(ms * 1000000, cw.current_timestamp(9), 1e9);
    }

    @Test
    public void metricsAreHeldUntilDepth() throws Exception
    {
        cw.record_metric(1, "cpu", "c", "d", 3, 7L);
        cw.record_metric(2, "cpu", "c", "d", 3, 0.5);
        // With depth 3, the first two records are held and nothing is written yet.
        assertEquals(0, posted("cpu").size());
        cw.record_metric(2, "cpu", "c", "d", 3, (String) null);
        // The third record releases all three in order, and a null string value becomes an empty
        // last field.
        assertEquals(List.of("metric\t1\tcpu\tc\td\t7", "metric\t2\tcpu\tc\td\t0.5", "metric\t2\tcpu\tc\td\t"),
            posted("cpu"));
        cw.record_metric(2, "cpu", "c", "d", 3, "busy");
        // The fourth record starts a new batch, so it stays held and the count remains 3.
        assertEquals(3, posted("cpu").size());
    }

    @Test
    public void eventsAreHeldApartFromMetrics() throws Exception
    {
        cw.record_metric(2, "disk", "c", "d", 2, 1L);
        cw.record_event(2, "disk", "c", "d", 2, 2.5);
        assertEquals(0, posted("disk").size());
        cw.record_event(2, "disk", "c", "d", 2, "full");
        assertThrows(NullPointerException.class, () -> cw.record_event(1, "disk", null, "d", 1, 1.0));
        // Events are counted apart from the metric of the same name. The metric with depth 2 is
        // still held, while the second event releases both events. The call that threw adds no
        // line.
        assertEquals(List.of("event\t2\tdisk\tc\td\t2.5", "event\t2\tdisk\tc\td\tfull"), posted("disk"));
    }

    @Test
    public void proxyMetricIsPostedAtOnce() throws Exception
    {
        cw.record_proxy_metric(4, "mem", "c", "d", 10, 0.25, 1001L, null);
        // Proxy records are written without holding, and a null last argument becomes an empty
        // field.
        assertEquals(List.of("proxy_metric\t4\tmem\tc\td\t10\t0.25\t1001\t"), posted("mem"));
    }

    @Test
    public void proxyEventIsPostedAtOnce() throws Exception
    {
        cw.record_proxy_event(3, "err", "c", "d", 5, 7L, 9L, "x");
        assertEquals(List.of("proxy_event\t3\terr\tc\td\t5\t7\t9\tx"), posted("err"));
    }

    @Test
    public void logIdAndMessages() throws Exception
    {
        assertEquals(-1, cw.set_logId(null));
        assertEquals(0, cw.set_logId("run-1"));
        assertEquals("run-1", cw.get_logId());
        cw.record(CloudWave.CW_INFO, "%d%% of %s", 50, "disk");
        cw.record_native(CloudWave.CW_ERROR, "%s%n");
        // record formats its arguments as String.format does, while record_native writes its text
        // unchanged. CW_INFO appears as 6 and CW_ERROR as 3.
        assertEquals(List.of("log\t6\trun-1\t50% of disk", "log\t3\trun-1\t%s%n"), posted("run-1"));
    }

    @Test
    public void enactmentPointsArePosted() throws Exception
    {
        CloudWave.EnactmentPoint p = cw.CreateEnactmentPoint();
        p.source = 2;
        p.name = "scale";
        p.severity = 3;
        p.lvalue = 4;
        p.dvalue = 0.75;
        p.svalue = "up";
        p.data = "web";
        cw.PostEnactment_long(p);
        cw.PostEnactment_double(p);
        cw.PostEnactment_string(p);
        assertThrows(NullPointerException.class, () -> cw.PostEnactment_long(null));
        // Each post method writes the value field it names (lvalue, dvalue or svalue) and ignores
        // the others.
        assertEquals(List.of("enactment\t2\tscale\t3\t4\tweb", "enactment\t2\tscale\t3\t0.75\tweb",
            "enactment\t2\tscale\t3\tup\tweb"), posted("scale"));
    }

    @Test
    public void adaptionMessagesReachTheHandlerUntilUnsubscribed() throws Exception
    {
        Path stream = POSTED.resolveSibling("stream.txt");
        // The fields are name, type, lvalue, dvalue, svalue and data. Missing fields reach the
        // handler as 0, 0.0 or null.
        Files.writeString(stream, "scale\t2\t4\t0.5\tup\tweb\nstop\t1\n");
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        int token = cw.SubscribeToAdaption(stream.toString(),
            r -> got.add(Arrays.asList(r.name, r.type, r.lvalue, r.dvalue, r.svalue, r.data).toString()) ? 0 : 1);
        assertTrue(token > 0);
        assertEquals("[scale, 2, 4, 0.5, up, web]", got.poll(5, TimeUnit.SECONDS));
        assertEquals("[stop, 1, 0, 0.0, null, null]", got.poll(5, TimeUnit.SECONDS));
        Files.writeString(stream, "late\n", StandardOpenOption.APPEND);
        // A line appended after subscribing is still delivered, so the reader follows the file as
        // it grows.
        assertEquals("[late, 0, 0, 0.0, null, null]", got.poll(5, TimeUnit.SECONDS));
        assertEquals(0, cw.UnSubscribeToAdaption(token));
        Files.writeString(stream, "after\n", StandardOpenOption.APPEND);
        // The short sleep gives a still-running reader a chance to deliver before the queue is
        // checked.
        Thread.sleep(100);
        assertTrue(got.isEmpty());
        // An already released token, a missing file and a null handler each return -1.
        assertEquals(-1, cw.UnSubscribeToAdaption(token));
        assertEquals(-1, cw.SubscribeToAdaption(stream + ".missing", r2 -> 0));
        assertEquals(-1, cw.SubscribeToAdaption(stream.toString(), null));
    }
}
