/*
 * Subscribes a printing handler to adaption messages read from the file named by the first
 * argument, then records metrics, an event and a log message and posts an enactment point. Finally
 * it waits, unsubscribes with the returned token and prints the version.
 */
import com.intel.ile.CloudWave;

/** Prints the adaption messages of the stream file args[0] while posting a few points. */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        CloudWave cw = new CloudWave();
        int token = cw.SubscribeToAdaption(args[0], r ->
        {
            System.out.println("adaption " + r.name + " " + r.type + " " + r.lvalue + " " + r.svalue);
            // The handler returns 0 after printing each message.
            return 0;
        });
        for (long i = 1; i <= 3; i++)
        {
            // The loop records 100, 200 and 300 under the same name.
            cw.record_metric(CloudWave.CW_SOURCE_APPLICATION, "requests", "web", "requests a second", 2, 100 * i);
        }
        cw.record_event(CloudWave.CW_SOURCE_APPLICATION, "restart", "web", "server restarted", 1, "ok");
        cw.set_logId("example");
        cw.record(CloudWave.CW_INFO, "started at %d ms", cw.current_timestamp(3));
        CloudWave.EnactmentPoint point = cw.CreateEnactmentPoint();
        point.name = "scale-out";
        point.lvalue = 2;
        cw.PostEnactment_long(point);
        // The half-second pause gives the handler time to receive messages before the subscription
        // is released.
        Thread.sleep(500);
        cw.UnSubscribeToAdaption(token);
        System.out.println(cw.version());
    }
}
