package com.renlalio.comm.service.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlalio.comm.data.AdcAgent;
import com.renlalio.comm.data.AdcCompany;
import com.renlalio.comm.data.AdcUserToken;
import com.renlalio.comm.data.support.AdcDiscoveryLink;
import com.renlalio.comm.data.support.AdcDiscoveryLinkArray;
import com.renlalio.comm.data.support.AdcSector;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpMethod;

import unnamed.Defaults;

/**
 * Client of the cloud API at Defaults.getCloudUrl(). Its root answers with the links to its
 * services: "Login" (POST {"email", "password", "otp"}), "Companies", "Agents" (?company=id) and
 * "Sector". Every answer holds its result under "data"; a failed call answers with a list of
 * errors there, and 401 to a call with a token that the cloud no longer accepts.
 */
public class CloudApiClient extends ApiClientBase
{
    private static final Map<String, String> links = new HashMap<>();
    private static final Gson gson = new Gson();

    /** The cloud or the VPN client service did not offer a link this program needs. */
    public static class MissingLinkException extends RuntimeException
    {
        public MissingLinkException(String linkName)
        {
            super("Missing link: " + linkName);
        }
    }

    /** Reads the links of the cloud's services, once. */
    public static void discover(HttpClient client)
    {
        if (links.isEmpty())
        {
            AdcDiscoveryLinkArray answer = gson.fromJson(send(client.newRequest(Defaults.getCloudUrl())), AdcDiscoveryLinkArray.class);
            for (AdcDiscoveryLink link : answer.getLinks())
                links.put(link.getRel(), link.getHref());
        }
    }

    /** Signs in; oneTimePassword may be null. A refused sign-in throws IxonErrorException. */
    public static AdcUserToken login(HttpClient client, String username, String password, String oneTimePassword)
    {
        JsonObject body = new JsonObject();
        body.addProperty("email", username);
        body.addProperty("password", password);
        body.addProperty("otp", oneTimePassword);
        Request request = request(client, "Login").method(HttpMethod.POST)
                .content(new StringContentProvider(body.toString()), "application/json");
        return gson.fromJson(data(send(request)), AdcUserToken.class);
    }

    public static AdcCompany[] getCompanies(HttpClient client, AdcUserToken token) throws AuthorizationException
    {
        return gson.fromJson(data(send(authorized(client, "Companies", token))), AdcCompany[].class);
    }

    public static AdcAgent[] getAgents(HttpClient client, AdcUserToken token, AdcCompany company) throws AuthorizationException
    {
        Request request = authorized(client, "Agents", token).param("company", company.getPublicId());
        return gson.fromJson(data(send(request)), AdcAgent[].class);
    }

    public static AdcSector getSector(HttpClient client)
    {
        return gson.fromJson(data(send(request(client, "Sector"))), AdcSector.class);
    }

    private static Request request(HttpClient client, String rel)
    {
        if (!links.containsKey(rel))
            throw new MissingLinkException(rel);
        return client.newRequest(links.get(rel));
    }

    private static Request authorized(HttpClient client, String rel, AdcUserToken token)
    {
        return request(client, rel).header("Api-Access-Token", token.getToken());
    }

    private static String data(String answer)
    {
        return JsonParser.parseString(answer).getAsJsonObject().get("data").toString();
    }

    /**
     * Sends the request and returns the answer. A 401 answer to a call with a token throws
     * AuthorizationException; any other failed call throws IxonErrorException with its errors.
     */
    @SneakyThrows
    private static String send(Request request)
    {
        ContentResponse response = null;
        try
        {
            response = request.accept("application/json").send();
        }
        catch (ExecutionException e)
        {
            handleExecutionError(gson, e);
        }
        catch (InterruptedException | TimeoutException e)
        {
            handleError(e);
        }
        if (response.getStatus() == 401 && request.getHeaders().containsKey("Api-Access-Token"))
            throw new AuthorizationException();
        if (response.getStatus() >= 400)
            throw new IxonErrorException(gson.fromJson(response.getContentAsString(), IxonErrorException.Response.class));
        return response.getContentAsString();
    }
}
