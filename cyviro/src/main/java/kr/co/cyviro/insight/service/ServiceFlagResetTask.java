package kr.co.cyviro.insight.service;

/**
 * Runnable that clears the service's sending flag
 */
class ServiceFlagResetTask implements Runnable {
    /**
     * Service object
     */
    final InsightService service;
    
    /**
     * Default Constructor
     *
     * @param service Service object
     */
    ServiceFlagResetTask(InsightService service) {
        this.service = service;
    }
    
    /**
     * Only clears isSending; nothing else on the service is touched.
     */
    @Override
    public void run() {
        service.isSending = false;
    }
}
