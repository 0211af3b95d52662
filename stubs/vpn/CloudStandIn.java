package vpn;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Stand-in for the cloud API that VpnCredentialsManager calls through CloudApiClient (setting
 * cloud.url): plain HTTP on 127.0.0.1. It signs in the one user and password it is started with,
 * hands out access tokens valid for an hour, and lists the companies and agents it is given and
 * its sector. Answers are {"data": ...}; a failed call answers {"data": [{"message": ...}]}.
 *
 * Start: vpn.CloudStandIn PORT USER PASSWORD [COMPANY_ID,COMPANY_NAME,AGENT_ID,AGENT_NAME,VERSION ...]
 */
public class CloudStandIn extends AbstractHandler
{
    private final Server server;
    private final String user;
    private final String password;
    /** Access token to its expiry, in seconds since 1970. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final JsonArray companies = new JsonArray();
    /** Company id to its agents. */
    private final Map<String, JsonArray> agents = new ConcurrentHashMap<>();

    public CloudStandIn(int port, String user, String password)
    {
        this.user = user;
        this.password = password;
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(this);
    }

    /** Adds an agent, and its company unless known; version is the agent's platform version. */
    public synchronized void addAgent(String companyId, String companyName, String agentId, String agentName, int version)
    {
        if (!agents.containsKey(companyId))
        {
            companies.add(entry(companyId, companyName, 1));
            agents.put(companyId, new JsonArray());
        }
        agents.get(companyId).add(entry(agentId, agentName, version));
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

    @Override
    public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        base.setHandled(true);
        String root = request.getScheme() + "://" + request.getHeader("Host") + "/";
        JsonElement data;
        if (target.equals("/"))
        {
            send(response, 200, links(root, "Login", "Companies", "Agents", "Sector"));
            return;
        }
        else if (target.equals("/login") && request.getMethod().equals("POST"))
        {
            JsonObject body = JsonParser.parseReader(request.getReader()).getAsJsonObject();
            if (!user.equals(text(body, "email")) || !password.equals(text(body, "password")))
            {
                response.setHeader("WWW-Authenticate", "Bearer");
                fail(response, 401, "Invalid e-mail address or password");
                return;
            }
            String token = UUID.randomUUID().toString();
            long expiresOn = System.currentTimeMillis() / 1000 + 3600;
            tokens.put(token, expiresOn);
            JsonObject t = new JsonObject();
            t.addProperty("token", token);
            t.addProperty("uid", "user-" + Integer.toHexString(user.hashCode()));
            t.addProperty("expiresOn", expiresOn);
            data = t;
        }
        else if (target.equals("/sector"))
        {
            JsonObject sector = new JsonObject();
            sector.addProperty("publicId", "local");
            data = sector;
        }
        else if (target.equals("/companies") || target.equals("/agents"))
        {
            Long expiresOn = tokens.get(String.valueOf(request.getHeader("Api-Access-Token")));
            if (expiresOn == null || expiresOn <= System.currentTimeMillis() / 1000)
            {
                response.setHeader("WWW-Authenticate", "Bearer");
                fail(response, 401, "Access token not valid");
                return;
            }
            synchronized (this)
            {
                data = target.equals("/companies") ? companies : agents.get(String.valueOf(request.getParameter("company")));
            }
            if (data == null)
            {
                fail(response, 404, "Unknown company");
                return;
            }
        }
        else
        {
            fail(response, 404, "No such service: " + request.getMethod() + " " + target);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        send(response, 200, answer);
    }

    private static JsonObject entry(String publicId, String name, int version)
    {
        JsonObject o = new JsonObject();
        o.addProperty("publicId", publicId);
        o.addProperty("name", name);
        o.addProperty("sourceVersion", version);
        return o;
    }

    private static String text(JsonObject o, String name)
    {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static void fail(HttpServletResponse response, int status, String message) throws IOException
    {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject answer = new JsonObject();
        answer.add("data", errors);
        send(response, status, answer);
    }

    /** The root answer of a service: one link per relation, at root plus its lower-case name. */
    static JsonObject links(String root, String... rels)
    {
        JsonArray links = new JsonArray();
        for (String rel : rels)
        {
            JsonObject link = new JsonObject();
            link.addProperty("rel", rel);
            link.addProperty("href", root + rel.toLowerCase());
            links.add(link);
        }
        JsonObject answer = new JsonObject();
        answer.add("links", links);
        return answer;
    }

    static void send(HttpServletResponse response, int status, JsonElement answer) throws IOException
    {
        response.setStatus(status);
        response.setContentType("application/json");
        response.getWriter().write(answer.toString());
    }

    public static void main(String[] args) throws Exception
    {
        CloudStandIn cloud = new CloudStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        for (int i = 3; i < args.length; i++)
        {
            String[] f = args[i].split(",");
            cloud.addAgent(f[0], f[1], f[2], f[3], Integer.parseInt(f[4]));
        }
        System.out.println("Cloud stand-in on http://127.0.0.1:" + cloud.open() + "/");
        cloud.server.join();
    }
}
