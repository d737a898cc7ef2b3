/*
 * Gson adapter that reads and writes install conditions, choosing the concrete class from the
 * "type" field. Reading turns the type name into the enum and builds the matching subclass from
 * its own fields. It then fills the fields every condition shares: not, error title and error
 * text. Writing maps the condition's type back to its class and lets the shared Gson instance
 * write the object. Only fileContains is handled, and any other type throws
 * FeatureNotSupportedException in both directions.
 */
package com.company.product.installer.services.config.adapter;

import com.company.product.installer.services.config.dto.conditions.FileContainsCondition;
import com.company.product.installer.services.config.dto.conditions.InstallCondition;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson adapter that picks the concrete install condition class from the "type" field, both when
 * reading and when writing JSON.
 */
public class InstallConditionAdapter implements JsonDeserializer<InstallCondition>, JsonSerializer<InstallCondition> {

    @Override
    public InstallCondition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        // A type name that is not in the enum makes valueOf throw IllegalArgumentException before
        // the switch is reached.
        InstallCondition.TYPE type = InstallCondition.TYPE.valueOf(object.get(InstallCondition.TYPE_FIELD).getAsString());

        InstallCondition condition;
        switch (type) {
            case fileContains: condition = createFileContainsCondition(object); break;
            default: throw new FeatureNotSupportedException("install condition is not supported: " + type);
        }

        // An absent not field counts as false, and an absent title or text leaves that error field
        // null.
        JsonElement not = object.get(InstallCondition.NOT_FIELD);
        JsonElement title = object.get(InstallCondition.TITLE_FIELD);
        JsonElement text = object.get(InstallCondition.TEXT_FIELD);
        return condition.setType(type)
                .setNot(not != null && not.getAsBoolean())
                .setErrorTitle(title == null ? null : title.getAsString())
                .setErrorText(text == null ? null : text.getAsString());
    }

    @Override
    public JsonElement serialize(InstallCondition src, Type typeOfSrc, JsonSerializationContext context) {
        Class<? extends InstallCondition> clazz;
        switch (src.getType()) {
            case fileContains: clazz = FileContainsCondition.class; break;
            default: throw new FeatureNotSupportedException("install condition is not supported: " + src.getType());
        }
        // The concrete class is passed so that Gson writes the object as a FileContainsCondition
        // rather than as the declared base type.
        return SerializationUtils.getSharedGsonInstance().toJsonTree(src, clazz);
    }

    /**
     * Both path and token must be present, because get returns null for a missing field and
     * calling getAsString on null throws NullPointerException.
     */
    private InstallCondition createFileContainsCondition(JsonObject object) {
        return new FileContainsCondition()
                .setPath(object.get(FileContainsCondition.PATH).getAsString())
                .setToken(object.get(FileContainsCondition.TOKEN).getAsString());
    }
}
