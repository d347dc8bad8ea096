package com.intel.ile;

/**
 * Used to receive CloudWave adaption messages. 
 * 
 * Just implement this interface and call CloudWave#SubscribeToAdaption(name, this)
 * to start receiving messages.
 */
public interface AdaptionHandler
{
    /**
     * Receives adaption messages.
     * 
     * @param obj a {@link CloudWave.AdaptionRequest}
     * @return 0 on success
     */
    public int adaption_received(CloudWave.AdaptionRequest obj);
}
