package kr.co.cyviro.insight.service;

import android.os.Binder;

/**
 * Binder for InsightService
 *
 */
public class ServiceBinder extends Binder {
    /**
     * Service object
     */
    final InsightService service;
    
    /**
     * Default Constructor
     * @param service Service object
     */
    public ServiceBinder(InsightService service) {
        // Keeps the service this binder was created for; the field is final.
        this.service = service;
    }
}
