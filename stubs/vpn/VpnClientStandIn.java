/*
 * Keeps one connection state, status and activeRequest, under the instance lock, and reports it
 * both on /status and by pushing statusJson to every open web socket. The constructor deletes the
 * empty temporary file, has keytool write a PKCS12 key store there, and serves TLS from it. The
 * WebSocketHandler takes socket upgrades and passes other requests to handle. A connect checks the
 * three headers before the API version, so a missing header answers 401 ahead of a 400. It then
 * sets connecting and schedules the switch to connected on a daemon timer thread, which does
 * nothing if a disconnect or newer connect has replaced the request object meanwhile.
 */
package vpn;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Stand-in for the VPN client service on this machine that VpnApiClient, VpnManager and
 * AdcIxonWebSocketManager call (setting vpn.client.url): HTTPS on 127.0.0.1 with a self-signed
 * certificate made at start by the JDK's keytool. Its root answers with the links "Connect",
 * "Disconnect" and "Status"; a web socket opened on the root gets the status now and on every
 * change. It keeps one VPN connection in memory: a connect (which needs the Api-Version 2,
 * Api-Access-Token, VPN-Client-Controller-Identifier and Api-Sector headers and a body
 * {"companyId", "agentId"}) makes it "connecting", and "connected" a moment later; a disconnect
 * makes it "idle". No tunnel is opened: the device behind the agent is reached on loopback.
 *
 * Start: vpn.VpnClientStandIn [PORT]
 */
public class VpnClientStandIn extends AbstractHandler
{
    private final Server server;
    private final Set<Session> sockets = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "VPN stand-in");
        t.setDaemon(true);
        return t;
    });
    private String status = "idle";
    private JsonObject activeRequest;

    public VpnClientStandIn(int port) throws Exception
    {
        File keys = File.createTempFile("vpn-standin", ".p12");
        keys.delete();
        keys.deleteOnExit();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=localhost",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "standin").inheritIO().start();
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed");
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keys.getPath());
        ssl.setKeyStorePassword("standin");
        server = new Server();
        ServerConnector connector = new ServerConnector(server, ssl);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        WebSocketHandler sockets = new WebSocketHandler()
        {
            @Override
            public void configure(WebSocketServletFactory factory)
            {
                factory.setCreator((req, resp) -> new StatusSocket());
            }
        };
        sockets.setHandler(this);
        server.setHandler(sockets);
    }

    /** Starts the server and returns its port. */
    public int open() throws Exception
    {
        server.start();
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void close() throws Exception
    {
        server.stop();
    }

    /** "idle", "connecting" or "connected". */
    public synchronized String getStatus()
    {
        return status;
    }

    /** The agent of the connection, or null when idle. */
    public synchronized String getAgentId()
    {
        return activeRequest == null ? null : activeRequest.get("agentId").getAsString();
    }

    @Override
    public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        base.setHandled(true);
        String root = request.getScheme() + "://" + request.getHeader("Host") + "/";
        boolean post = request.getMethod().equals("POST");
        if (target.equals("/"))
        {
            CloudStandIn.send(response, 200, CloudStandIn.links(root, "Connect", "Disconnect", "Status"));
        }
        else if (target.equals("/status"))
        {
            CloudStandIn.send(response, 200, statusJson());
        }
        else if (target.equals("/connect") && post)
        {
            for (String header : new String[] { "Api-Access-Token", "VPN-Client-Controller-Identifier", "Api-Sector" })
            {
                if (request.getHeader(header) == null || request.getHeader(header).isEmpty())
                {
                    CloudStandIn.fail(response, 401, "Missing " + header);
                    return;
                }
            }
            if (!"2".equals(request.getHeader("Api-Version")))
            {
                CloudStandIn.fail(response, 400, "Unsupported API version");
                return;
            }
            JsonObject body = JsonParser.parseReader(request.getReader()).getAsJsonObject();
            connect(body.get("companyId").getAsString(), body.get("agentId").getAsString());
            CloudStandIn.send(response, 202, new JsonObject());
        }
        else if (target.equals("/disconnect") && post)
        {
            synchronized (this)
            {
                status = "idle";
                activeRequest = null;
            }
            push();
            CloudStandIn.send(response, 200, new JsonObject());
        }
        else
        {
            CloudStandIn.fail(response, 404, "No such service: " + request.getMethod() + " " + target);
        }
    }

    /** Starts a connection in two steps; the second completes 200 ms later. */
    private void connect(String companyId, String agentId)
    {
        JsonObject req = new JsonObject();
        req.addProperty("companyId", companyId);
        req.addProperty("agentId", agentId);
        JsonArray steps = new JsonArray();
        steps.add(step("Request access to the agent", "success"));
        steps.add(step("Open the VPN tunnel", "running"));
        req.add("steps", steps);
        synchronized (this)
        {
            status = "connecting";
            activeRequest = req;
        }
        push();
        timer.schedule(() -> {
            synchronized (this)
            {
                if (activeRequest != req)
                    return;
                steps.set(1, step("Open the VPN tunnel", "success"));
                status = "connected";
            }
            push();
        }, 200, TimeUnit.MILLISECONDS);
    }

    private static JsonObject step(String description, String result)
    {
        JsonObject s = new JsonObject();
        s.addProperty("description", description);
        s.addProperty("result", result);
        return s;
    }

    private synchronized JsonObject statusJson()
    {
        JsonObject s = new JsonObject();
        s.addProperty("status", status);
        s.add("activeRequest", activeRequest == null ? null : activeRequest.deepCopy());
        return s;
    }

    private synchronized void push()
    {
        String message = statusJson().toString();
        for (Session s : sockets)
            s.getRemote().sendStringByFuture(message);
    }

    private class StatusSocket extends WebSocketAdapter
    {
        @Override
        public void onWebSocketConnect(Session session)
        {
            super.onWebSocketConnect(session);
            synchronized (VpnClientStandIn.this)
            {
                sockets.add(session);
                session.getRemote().sendStringByFuture(statusJson().toString());
            }
        }

        @Override
        public void onWebSocketClose(int code, String reason)
        {
            sockets.remove(getSession());
            super.onWebSocketClose(code, reason);
        }
    }

    public static void main(String[] args) throws Exception
    {
        VpnClientStandIn service = new VpnClientStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9250);
        System.out.println("VPN client stand-in on https://localhost:" + service.open() + "/");
        service.server.join();
    }
}
