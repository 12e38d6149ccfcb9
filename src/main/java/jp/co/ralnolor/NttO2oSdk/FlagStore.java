/*
 * Holds one process-wide boolean behind a lazily created singleton; getInstance and both accessors
 * are synchronized, so a write from one thread is seen by reads on others.
 */
package jp.co.ralnolor.NttO2oSdk;

class FlagStore {
    private static FlagStore instance = null;
    private boolean flag = false;
    static synchronized FlagStore getInstance() {
        if (instance == null) {
            instance = new FlagStore();
        }
        return instance;
    }
    public synchronized void setFlag(boolean flag){
        this.flag = flag;
    }       
    public synchronized boolean getFlag(){
    	return flag;
    }
}
