/*
 * Turns the JSON status that the VPN client service pushes into an AdcIxonStatusContainer. It
 * builds the active request and its steps only when "activeRequest" is a JSON object. Every text
 * field goes through text, so a missing or null field becomes Java null.
 */
package com.renlalio.comm.event.internal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renlalio.comm.data.support.AdcIxonStep;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the status of the VPN client service. A step result this program does not know becomes
 * UNKNOWN, so every step has a result.
 */
public class AdcIxonStatusContainerDeserializer implements JsonDeserializer<AdcIxonStatusContainer>
{
    @Override
    public AdcIxonStatusContainer deserialize(JsonElement json, Type type, JsonDeserializationContext context)
    {
        JsonObject root = json.getAsJsonObject();
        JsonElement active = root.get("activeRequest");
        AdcIxonActiveRequest request = null;
        // A missing, JSON-null or non-object "activeRequest" leaves request null.
        if (active != null && active.isJsonObject())
        {
            JsonObject a = active.getAsJsonObject();
            List<AdcIxonStep> steps = new ArrayList<>();
            // Without a "steps" field the request still gets an empty list, never null.
            if (a.has("steps"))
            {
                for (JsonElement s : a.getAsJsonArray("steps"))
                {
                    JsonObject step = s.getAsJsonObject();
                    steps.add(new AdcIxonStep(text(step, "description"), AdcIxonStep.Result.parse(text(step, "result"))));
                }
            }
            request = new AdcIxonActiveRequest(text(a, "companyId"), text(a, "agentId"), steps);
        }
        return new AdcIxonStatusContainer(text(root, "status"), request);
    }

    private static String text(JsonObject o, String name)
    {
        JsonElement e = o.get(name);
        // An absent field and an explicit JSON null both give null, so callers cannot tell them
        // apart.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
