/*
 * Drives the local VPN client through VpnApiClient and reports connection changes to
 * VpnStatusMonitor. One lazily created instance starts an HTTP client on demand and runs link
 * discovery when it starts it. Each request method calls ensureClient before using the client.
 * connect, disconnect and waitUntilIdle notify the status monitor only after their requests return
 * without an exception.
 */
package unnamed;

import com.renlalio.comm.data.AdcAgent;
import com.renlalio.comm.data.AdcCompany;
import com.renlalio.comm.data.AdcUserToken;
import com.renlalio.comm.event.internal.AdcIxonStatusContainer;
import com.renlalio.comm.service.internal.VpnStatusMonitor;

import lombok.SneakyThrows;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class VpnManager {
    public static final int[] SUPPORTED_VERSIONS = {2};
    public static final int CURRENT_VERSION;
    private static VpnManager instance;
    private static VpnStatusMonitor statusHub;
    private static HttpClient httpClient;

    private VpnManager() {
    }

    public static VpnManager getInstance() {
        if (instance == null) {
            instance = new VpnManager();
            statusHub = VpnStatusMonitor.getInstance();
        }

        return instance;
    }

    @SneakyThrows
    private void ensureClient() {
        if (httpClient == null) {
            SslContextFactory.Client ssl = new SslContextFactory.Client(true);
            httpClient = new HttpClient(ssl);

            try {
                httpClient.start();
                VpnApiClient.discoverLinks(httpClient);
            } catch (Exception e) {
                try {
                    httpClient.stop();
                } catch (Exception stopError) {
                    AppLog.logException(stopError);
                }

                httpClient = null;
                // A refused connection is rethrown without logging; other failures are logged
                // first.
                if (e instanceof ConnectionRefusedException) {
                    throw e;
                }

                AppLog.logException(e);
                throw e;
            }
        }

    }

    public void stopClient() {
        if (httpClient != null) {
            try {
                httpClient.stop();
            } catch (Exception e) {
                AppLog.logException(e);
            }

            httpClient = null;
        }

    }

    public void connect(AdcUserToken userToken, AdcCompany company, AdcAgent agent) throws UnsupportedVersionException {
        this.ensureClient();
        VpnApiClient.connect(httpClient, userToken, company, agent);
        statusHub.onConnected();
    }

    public void disconnect() {
        this.ensureClient();
        VpnApiClient.disconnect(httpClient);
        statusHub.onDisconnected();
        // The client is stopped after each disconnect. The next call starts a new one, and
        // discovery is skipped because the links are already stored.
        this.stopClient();
    }

    public void waitUntilIdle() {
        this.ensureClient();
        VpnApiClient.disconnect(httpClient);

        // Polls the status every 500 ms until the client reports "idle".
        for(AdcIxonStatusContainer status = VpnApiClient.fetchStatus(httpClient); !status.getStatus().equals("idle"); status = VpnApiClient.fetchStatus(httpClient)) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns without notifying the monitor.
                Thread.currentThread().interrupt();
                return;
            }
        }

        statusHub.onDisconnected();
    }

    public AdcIxonStatusContainer getConnectedStatus() {
        this.ensureClient();
        AdcIxonStatusContainer ret = VpnApiClient.fetchStatus(httpClient);
        // Any status other than "connected" yields null.
        if (!ret.getStatus().equals("connected")) {
            ret = null;
        }

        return ret;
    }

    static {
        // The last entry of SUPPORTED_VERSIONS, which is 2 here.
        CURRENT_VERSION = SUPPORTED_VERSIONS[SUPPORTED_VERSIONS.length - 1];
    }
}
