package jp.gartador.copro.rewards;

import jp.gartador.copro.StartSupport;
import jp.gartador.copro.server.LocalServer;

import org.junit.After;

/** The end the rewards tests share: the app started by the test closed, the local server stopped. */
public abstract class RewardsSupport {

    @After
    public void stop() throws Exception {
        try {
            StartSupport.close();
        } finally {
            LocalServer.stopRunning();
        }
    }
}
