package com.intel.ile;

import java.util.UnknownFormatConversionException;

/**
 * Java face of the cloudwave native library. Apart from message formatting and the two factories,
 * all work is done in native code.
 */
public class CloudWave
{
    static
    {
        // Runs once when the class is first initialized, and every native method below depends on
        // it. If the library is not on java.library.path, an UnsatisfiedLinkError is thrown here
        // and later uses of the class fail with NoClassDefFoundError.
        System.loadLibrary("cloudwave");
    }

    // Source Type
    public final static int CW_SOURCE_APPLICATION  = 1;
    public final static int CW_SOURCE_VM           = 2;
    public final static int CW_SOURCE_LOGSERVER    = 3;
    public final static int CW_SOURCE_ESPER        = 4;
    
    // Metric (measurement) types
    public final static int CW_METRIC_GAUGE = 1;
    public final static int CW_METRIC_DELTA = 2;
    public final static int CW_METRIC_CUMULATIVE = 3;
    
    // Event types
    public final static int CW_METRICEVENTTYPE_GAUGE = 1;
    public final static int CW_METRICEVENTTYPE_DELTA = 2;
    public final static int CW_METRICEVENTTYPE_CUMULATIVE = 3;
        
    // Adaption message target type
    public final static int CW_TARGET_MERLIN = 1;
    public final static int CW_TARGET_MESSINA = 2;
    public final static int CW_TARGET_CEILOMETER = 3;
    
    // Adaption message or event severity
    public final static int CW_SEVERITY_LOW = 1;
    public final static int CW_SEVERITY_MEDIUM = 2;
    public final static int CW_SEVERITY_HIGH = 3;
    
    // Data type
    public final static int CW_DATA_TYPE_INTEGER = 1;
    public final static int CW_DATA_TYPE_LONG = 2;
    public final static int CW_DATA_TYPE_LONGLONG = 3;
    public final static int CW_DATA_TYPE_REAL = 4;
    public final static int CW_DATA_TYPE_DOUBLE = 5;
    public final static int CW_DATA_TYPE_STRING = 6;
    
    // Logging levels
    public final static int CW_EMERGENCY     = 0;
    public final static int CW_ALERT         = 1;
    public final static int CW_CRITICAL      = 2;
    public final static int CW_ERROR         = 3;
    public final static int CW_WARNING       = 4;
    public final static int CW_NOTICE        = 5;
    public final static int CW_INFO          = 6;
    public final static int CW_DEBUG         = 7;

    /**
     * Local structure for encapsulating metric substantial data points to aid
     * the storage between collection points and when events are posted to
     * CloudWave
     */
    public class EnactmentPoint
    {
        public int         source;
        public String      name;
        public int         severity;
        public long        lvalue;
        public double      dvalue;
        public String      svalue;
        public String      data;
    };

    /**
     * Local structure for encapsulating adaption requests
     */
    public class AdaptionRequest
    {
        public String              name;
        public int                 type;
        public long                lvalue;
        public double              dvalue;
        public String              svalue;
        public String              data;
    };

    /**
     * Creates a new, empty enactment point.
     * @return a new {@link EnactmentPoint}
     */
    public EnactmentPoint CreateEnactmentPoint()
    {
        // EnactmentPoint is a non-static inner class, so each instance keeps a reference to this
        // CloudWave object. Outside code must use this factory or the form cw.new
        // EnactmentPoint().
        return new EnactmentPoint();
    }

    /**
     * Creates a new, empty adaption request.
     * @return a new {@link AdaptionRequest}
     */
    public AdaptionRequest CreateAdaptionRequest()
    {
        // AdaptionRequest is also an inner class tied to this instance, so the same factory rule
        // applies.
        return new AdaptionRequest();
    }

    /**
     * 
     * @return version
     */
    public native String version();
    
    /**
     * Return the current timestamp.
     * @param precision
     * @return long integer timestamp
     */
    public native long current_timestamp(int precision);

    /**
     * RecordMetric allows for the accumulation of metric event points and is non-blocking.
     * The depth parameter allows for the number of events points to be kept in local
     * system memory. The name, category and detail (description) must be specified and
     * may not be NULL references.
     * 
     * @param source the CloudWave source type
     * @param name the metric name
     * @param category the metric category
     * @param detail the metric description
     * @param depth the maximum number of metric points
     * @param value to be posted
     */
    public native void record_metric(int source, String name, String category, String detail, int depth, long value);
    /**
     * The overload is picked from the static type of value. An int argument widens to the long
     * form, a float to the double form, and a null literal resolves to the String form.
     */
    public native void record_metric(int source, String name, String category, String detail, int depth, double value);
    public native void record_metric(int source, String name, String category, String detail, int depth, String value);

    /**
     * RecordEvent allows for the accumulation of metric event points and is non-blocking.
     * The depth parameter allows for the number of events points to be kept in local
     * system memory. The name, category and detail (description) must be specified and
     * may not be NULL references.
     * 
     * @param source
     * @param name
     * @param category
     * @param detail
     * @param depth
     * @param value to be posted
     */
    public native void record_event(int source, String name, String category, String detail, int depth, long value);
    /**
     * Overload choice works as for record_metric: int widens to long, float to double.
     */
    public native void record_event(int source, String name, String category, String detail, int depth, double value);
    public native void record_event(int source, String name, String category, String detail, int depth, String value);

    /**
     * ProxyMetric allows for the immediate posting of a metric to CloudWave.
     * 
     * @param source
     * @param name
     * @param category
     * @param detail
     * @param interval
     * @param value to be posted
     * @param timestamp associated with value
     * @param data value to be posted
     */
    public native void record_proxy_metric(int source, String name, String category, String detail, int interval, long value, long timestamp, String data);
    /**
     * Overload choice works as for record_metric: int widens to long, float to double.
     */
    public native void record_proxy_metric(int source, String name, String category, String detail, int interval, double value, long timestamp, String data);
    public native void record_proxy_metric(int source, String name, String category, String detail, int interval, String value, long timestamp, String data);

    /**
     * ProxyEvent allows for the immediate posting of an event to CloudWave.
     * 
     * @param source
     * @param name
     * @param category
     * @param detail
     * @param interval
     * @param value to be posted
     * @param timestamp associated with value
     * @param data value to be posted
     */
    public native void record_proxy_event(int source, String name, String category, String detail, int interval, long value, long timestamp, String data);
    /**
     * Overload choice works as for record_metric: int widens to long, float to double.
     */
    public native void record_proxy_event(int source, String name, String category, String detail, int interval, double value, long timestamp, String data);
    public native void record_proxy_event(int source, String name, String category, String detail, int interval, String value, long timestamp, String data);

    /**
     * Set the CloudWave log id
     * @param id the log id
     * @return 0 on success
     */
    public native int set_logId(String id);
    
    /**
     * Get the current CloudWave log id
     * @return log ID
     */
    public native String get_logId();
    
    /**
     * Log a formatted message to CloudWave
     * @param levl severity
     * @param format printf style
     * @param args - var-args format parameters
     */
    public void record(int levl, String format, Object ...args) throws UnknownFormatConversionException
    {
        // Formatting is done in Java before the native call. A bad format (any
        // IllegalFormatException, not only the declared one) or a null format throws here and
        // nothing is logged. Example: record(CW_INFO, "%d%%", 50) sends "50%".
        record_native(levl, String.format(format, args));
    }
    /**
     * The message is passed as is, so a '%' in it is never read as a format specifier. Calling
     * this directly avoids formatting text that is not a template.
     */
    public native void record_native(int level, String message);

    /**
     * Post a metric (substantial data point) into CloudWave for analysis
     * @param event
     */
    public native void PostEnactment_long(EnactmentPoint event);
    public native void PostEnactment_double(EnactmentPoint event);
    public native void PostEnactment_string(EnactmentPoint event);

    /**
     * Subscribe the adaption message stream
     * @param esper
     * @param handler
     */
    public native int SubscribeToAdaption(String esper, AdaptionHandler handler);
    
    /**
     * Unsubscribe from the adaption message stream
     * @param token
     */
    public native int UnSubscribeToAdaption(int token);
    
}
