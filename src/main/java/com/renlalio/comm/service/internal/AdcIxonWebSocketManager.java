package com.renlalio.comm.service.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renlalio.comm.event.internal.AdcIxonStatusContainer;
import com.renlalio.comm.event.internal.AdcIxonStatusContainerDeserializer;
import com.renlalio.comm.event.internal.WebSocketMessageListener;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;

import unnamed.AppLog;
import unnamed.Defaults;

/**
 * The web socket on which the VPN client service pushes its status: the service's address
 * (Defaults.getVpnClientUrl()) with the ws scheme. Each text message is a status as
 * AdcIxonStatusContainerDeserializer reads it; the service sends the current one when the socket
 * opens and a new one on every change. The listeners belong to one connection: disconnect drops
 * them.
 */
public class AdcIxonWebSocketManager
{
    private static final AdcIxonWebSocketManager instance = new AdcIxonWebSocketManager();

    private final Gson gson = new GsonBuilder().registerTypeAdapter(AdcIxonStatusContainer.class, new AdcIxonStatusContainerDeserializer()).create();
    private final List<WebSocketMessageListener> listeners = new CopyOnWriteArrayList<>();
    private WebSocketClient client;
    private Session session;

    public static AdcIxonWebSocketManager getInstance()
    {
        return instance;
    }

    public void addMessageListener(WebSocketMessageListener listener)
    {
        listeners.add(listener);
    }

    /** Opens the socket unless it is open. A failure goes to the listeners' errorReceived. */
    public synchronized void connect()
    {
        if (session != null && session.isOpen())
            return;
        try
        {
            if (client == null)
            {
                client = new WebSocketClient(new HttpClient(new SslContextFactory.Client(true)));
                client.start();
            }
            URI uri = URI.create(Defaults.getVpnClientUrl().replaceFirst("^http", "ws"));
            session = client.connect(new StatusSocket(), uri).get(10, TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
            AppLog.logException(e);
            listeners.forEach(l -> l.errorReceived(e));
        }
    }

    /** Closes the socket and forgets the listeners. */
    public synchronized void disconnect()
    {
        listeners.clear();
        if (client != null)
        {
            try
            {
                client.stop();
            }
            catch (Exception e)
            {
                AppLog.logException(e);
            }
        }
        client = null;
        session = null;
    }

    private class StatusSocket extends WebSocketAdapter
    {
        @Override
        public void onWebSocketText(String message)
        {
            AdcIxonStatusContainer status = gson.fromJson(message, AdcIxonStatusContainer.class);
            listeners.forEach(l -> l.messageReceived(status));
        }

        @Override
        public void onWebSocketError(Throwable cause)
        {
            listeners.forEach(l -> l.errorReceived(cause));
        }
    }
}
