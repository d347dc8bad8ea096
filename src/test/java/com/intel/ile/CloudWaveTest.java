package com.intel.ile;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.BeforeClass;
import org.junit.Test;

public class CloudWaveTest
{
    private static final Path POSTED = Path.of(System.getenv("CLOUDWAVE_OUT"));
    private final CloudWave cw = new CloudWave();

    @BeforeClass
    public static void clean() throws Exception
    {
        Files.deleteIfExists(POSTED);
    }

    /** The lines posted so far that hold the field key. */
    private static List<String> posted(String key) throws Exception
    {
        return (Files.exists(POSTED) ? Files.readAllLines(POSTED) : List.<String>of()).stream()
            .filter(l -> l.contains("\t" + key + "\t")).collect(Collectors.toList());
    }

    @Test
    public void versionAndTimestamp()
    {
        assertFalse(cw.version().isEmpty());
        long ms = System.currentTimeMillis();
        assertEquals(ms / 1000, cw.current_timestamp(0), 1);
        assertEquals(ms, cw.current_timestamp(3), 1000);
        assertEquals(ms * 1000000, cw.current_timestamp(9), 1e9);
    }

    @Test
    public void metricsAreHeldUntilDepth() throws Exception
    {
        cw.record_metric(1, "cpu", "host", "load", 3, 7L);
        cw.record_metric(2, "cpu", "host", "load", 3, 0.5);
        assertEquals(0, posted("cpu").size());
        cw.record_metric(2, "cpu", "host", "load", 3, (String) null);
        assertEquals(List.of("metric\t1\tcpu\thost\tload\t7", "metric\t2\tcpu\thost\tload\t0.5",
            "metric\t2\tcpu\thost\tload\t"), posted("cpu"));
        cw.record_metric(2, "cpu", "host", "load", 3, "busy");
        assertEquals(3, posted("cpu").size());
    }

    @Test
    public void eventsAreHeldApartFromMetrics() throws Exception
    {
        cw.record_metric(2, "disk", "io", "wait", 2, 1L);
        cw.record_event(2, "disk", "io", "full", 2, 2.5);
        assertEquals(0, posted("disk").size());
        cw.record_event(2, "disk", "io", "full", 2, "yes");
        assertEquals(List.of("event\t2\tdisk\tio\tfull\t2.5", "event\t2\tdisk\tio\tfull\tyes"), posted("disk"));
        assertThrows(NullPointerException.class, () -> cw.record_event(1, "disk", null, "d", 1, 1.0));
        assertThrows(NullPointerException.class, () -> cw.record_metric(1, "disk", "io", null, 1, 1L));
        assertEquals(2, posted("disk").size());
    }

    @Test
    public void proxyMetricIsPostedAtOnce() throws Exception
    {
        cw.record_proxy_metric(4, "mem", "vm", "free", 10, 512L, 1000L, "d");
        cw.record_proxy_metric(4, "mem", "vm", "free", 10, 0.25, 1001L, null);
        cw.record_proxy_metric(4, "mem", "vm", "free", 10, "low", 1002L, "d");
        assertThrows(NullPointerException.class, () -> cw.record_proxy_metric(4, null, "vm", "f", 1, 1L, 2L, "d"));
        assertEquals(List.of("proxy_metric\t4\tmem\tvm\tfree\t10\t512\t1000\td",
            "proxy_metric\t4\tmem\tvm\tfree\t10\t0.25\t1001\t",
            "proxy_metric\t4\tmem\tvm\tfree\t10\tlow\t1002\td"), posted("mem"));
    }

    @Test
    public void proxyEventIsPostedAtOnce() throws Exception
    {
        cw.record_proxy_event(3, "err", "app", "rate", 5, (String) null, 9L, "x");
        assertEquals(List.of("proxy_event\t3\terr\tapp\trate\t5\t\t9\tx"), posted("err"));
    }

    @Test
    public void logIdAndMessages() throws Exception
    {
        assertEquals(-1, cw.set_logId(null));
        assertEquals(0, cw.set_logId("run-1"));
        assertEquals("run-1", cw.get_logId());
        cw.record(CloudWave.CW_INFO, "%d%% of %s", 50, "disk");
        cw.record_native(CloudWave.CW_ERROR, "%s%n");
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
        assertEquals(List.of("enactment\t2\tscale\t3\t4\tweb", "enactment\t2\tscale\t3\t0.75\tweb",
            "enactment\t2\tscale\t3\tup\tweb"), posted("scale"));
    }
}
