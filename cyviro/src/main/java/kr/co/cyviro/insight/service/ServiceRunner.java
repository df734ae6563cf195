package kr.co.cyviro.insight.service;

/**
 * Runnable that executes the service's pending task
 */
class ServiceRunner implements Runnable {
    /**
     * Service object
     */
    final InsightService service;
    
    /**
     * Default Constructor
     *
     * @param service Service object
     */
    ServiceRunner(InsightService service) {
        this.service = service;
    }
    
    /**
     * Runs whatever task is held in the service's pendingTask at the moment this executes.
     */
    @Override
    public void run() {
        service.pendingTask.execute();
    }
}
