/*
 * Static calls to a local VPN client's HTTP API, using links found by discovery. discoverLinks
 * fetches the link list from the configured client URL and fills a shared rel-to-href map.
 * connect, disconnect and fetchStatus each look up their link by rel and throw
 * MissingLinkException when it is absent, so discovery has to succeed first. In discoverLinks,
 * disconnect and fetchStatus, a failure whose cause message starts with "Connection refused"
 * becomes ConnectionRefusedException; other errors go to the base class handlers.
 */
package unnamed;

import com.renlalio.comm.data.AdcAgent;
import com.renlalio.comm.data.AdcCompany;
import com.renlalio.comm.data.AdcUserToken;
import com.renlalio.comm.data.support.AdcDiscoveryLink;
import com.renlalio.comm.data.support.AdcDiscoveryLinkArray;
import com.renlalio.comm.data.support.AdcSector;
import com.renlalio.comm.event.internal.AdcIxonStatusContainer;
import com.renlalio.comm.event.internal.AdcIxonStatusContainerDeserializer;
import com.renlalio.comm.event.internal.AdcVpnConnectRequest;
import com.renlalio.comm.service.internal.ApiClientBase;
import com.renlalio.comm.service.internal.AuthorizationException;
import com.renlalio.comm.service.internal.CloudApiClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpMethod;

class VpnApiClient extends ApiClientBase {
    /**
     * Maps rel name to href; it stays filled for the life of the class, so later HTTP clients
     * reuse it.
     */
    private static final Map<String, String> links = new HashMap<>();
    private static Gson gson;

    @SneakyThrows
    static void discoverLinks(HttpClient httpClient) {
        // Discovery is skipped once any link is stored; if parsing fails, nothing is stored and
        // the next call tries again.
        if (links.isEmpty()) {
            ContentResponse resp = null;

            try {
                resp = httpClient.newRequest(Defaults.getVpnClientUrl()).accept("application/json").send();
                AdcDiscoveryLinkArray arr = gson.fromJson(resp.getContentAsString(), AdcDiscoveryLinkArray.class);

                for (AdcDiscoveryLink l : arr.getLinks()) {
                    // A repeated rel keeps the last href.
                    links.put(l.getRel(), l.getHref());
                }
            } catch (ExecutionException e) {
                // String.valueOf turns a null message into "null", which fails the prefix test
                // instead of throwing.
                if (String.valueOf(e.getCause().getMessage()).startsWith("Connection refused")) {
                    throw new ConnectionRefusedException();
                }

                handleExecutionError(gson, e);
            } catch (InterruptedException e) {
                handleError(e);
            } catch (TimeoutException e) {
                handleError(e);
            }
        }

    }

    static void connect(HttpClient httpClient, AdcUserToken userToken, AdcCompany company, AdcAgent agent) throws UnsupportedVersionException {
        // The version check comes first, so an unsupported agent never reaches the network.
        if (!isSupportedVersion(agent.getSourceVersion())) {
            throw new UnsupportedVersionException(agent.getSourceVersion());
        } else {
            // Only version 2 sends a request; another supported version would return without
            // sending.
            if (agent.getSourceVersion() == 2) {
                sendConnect(httpClient, userToken, company, agent);
            }

        }
    }

    @SneakyThrows
    private static void sendConnect(HttpClient httpClient, AdcUserToken userToken, AdcCompany company, AdcAgent agent) {
        // Both the link and an unexpired token are checked before any request is built.
        if (!links.containsKey("Connect")) {
            throw new CloudApiClient.MissingLinkException("Connect");
        } else if (userToken.isProbablyExpired()) {
            throw new AuthorizationException();
        } else {
            AdcVpnConnectRequest req = new AdcVpnConnectRequest(company, agent);
            String json = gson.toJson(req);
            // Its public id fills the Api-Sector header; the credentials manager fetches the
            // sector once and caches it.
            AdcSector sector = VpnCredentialsManager.getInstance().getSector();

            try {
                httpClient.newRequest(links.get("Connect")).method(HttpMethod.POST).accept("application/json").header("Api-Version", "2").header("Api-Access-Token", userToken.getToken()).header("VPN-Client-Controller-Identifier", userToken.getUid()).header("Api-Sector", sector.getPublicId()).content(new StringContentProvider(json), "application/json").send();
            } catch (ExecutionException e) {
                handleExecutionError(gson, e);
            } catch (InterruptedException e) {
                handleError(e);
            } catch (TimeoutException e) {
                handleError(e);
            }

        }
    }

    static void disconnect(HttpClient httpClient) {
        if (!links.containsKey("Disconnect")) {
            throw new CloudApiClient.MissingLinkException("Disconnect");
        } else {
            try {
                httpClient.newRequest(links.get("Disconnect")).method(HttpMethod.POST).accept("application/json").send();
            } catch (ExecutionException e) {
                if (String.valueOf(e.getCause().getMessage()).startsWith("Connection refused")) {
                    throw new ConnectionRefusedException();
                }

                handleExecutionError(gson, e);
            } catch (InterruptedException e) {
                handleError(e);
            } catch (TimeoutException e) {
                handleError(e);
            }

        }
    }

    @SneakyThrows
    static AdcIxonStatusContainer fetchStatus(HttpClient httpClient) {
        if (!links.containsKey("Status")) {
            throw new CloudApiClient.MissingLinkException("Status");
        } else {
            // Stays null if an error handler returns without throwing.
            AdcIxonStatusContainer ret = null;

            try {
                ContentResponse resp = httpClient.newRequest(links.get("Status")).accept("application/json").send();
                ret = gson.fromJson(resp.getContentAsString(), AdcIxonStatusContainer.class);
            } catch (ExecutionException e) {
                if (String.valueOf(e.getCause().getMessage()).startsWith("Connection refused")) {
                    throw new ConnectionRefusedException();
                } else {
                    handleExecutionError(gson, e);
                }
            } catch (InterruptedException e) {
                handleError(e);
            } catch (TimeoutException e) {
                handleError(e);
            }

            return ret;
        }
    }

    private static boolean isSupportedVersion(int version) {
        // binarySearch needs SUPPORTED_VERSIONS sorted ascending; a non-negative index means the
        // version was found.
        return Arrays.binarySearch(VpnManager.SUPPORTED_VERSIONS, version) >= 0;
    }

    static {
        // Static initializers run in textual order, so gson is set before any static method can
        // use it.
        gson = new GsonBuilder().registerTypeAdapter(AdcIxonStatusContainer.class, new AdcIxonStatusContainerDeserializer()).create();
    }
}
