/*
 * Parses ad-server JSON into the model classes by reflection: read creates an object and fills its
 * fields, and convert turns each value into the field's generic type, calling read again for
 * nested model classes or itself for list and map items. Type mismatches, unknown enum names,
 * missing required keys and reflection failures all end as a JSONException.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The JSON parser of the ad server's answers. Keys are the model's field names, nested types are
 * nested objects, lists are arrays and enums are their constant names. An absent or null key
 * leaves the field's initial value: null for objects and boxed values, 0 or false for primitives,
 * and an empty list where the model starts with one. A field named json gets the object's own
 * JSON text.
 */
final class TaskQueue {

    /**
     * Values the code switches on or dereferences with no null check: without them the response
     * is rejected.
     */
    private static final Set<String> REQUIRED = new HashSet<>(Arrays.asList(
            "AdData.key", "AdData.size", "AdData.durationMs", "AdData.delivery",
            "AdLayout.width", "AdLayout.height", "AdEvent.type", "ResourceContent.type",
            "TextResource.gravity", "DisplayCondition.type",
            "ElementCondition.soundCondition", "ElementCondition.playCondition", "ReplaySetting.mode",
            "Config.endAction", "EndActionConfig.type", "Config.buttonConfig", "ButtonConfig.type",
            "Config.sound", "SoundSetting.mode", "Config.settings", "BehaviorSettings.sound",
            "Config.portrait", "Config.landscape",
            "BasicSpec.orientation", "BasicSpec.tapAction", "PlayerSpec.orientation", "PlayerSpec.tapAction",
            "ExtendedSpec.orientation", "ExtendedSpec.tapAction", "VastSpec.orientation", "VastSpec.tapAction",
            "CloseBanner.visibility", "HelpBanner.visibility", "SkipButton.visibility",
            "SoundToggle.visibility"));

    AdResponse parseAdResponse(String text) throws JSONException {
        return read(AdResponse.class, new JSONObject(text));
    }

    /**
     * Returns null for null text (no config saved yet).
     */
    @Nullable
    MediaConfig parseMediaConfig(@Nullable String text) throws JSONException {
        if (text == null) return null;
        return read(MediaConfig.class, new JSONObject(text));
    }

    /**
     * Builds the object and fills each declared instance field from the key of the same name;
     * inherited fields are not visited, so they keep their initial values.
     */
    static <T> T read(Class<T> type, JSONObject obj) throws JSONException {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            // Lets private and package-private no-argument constructors be used; a model with no
            // such constructor fails here and surfaces as a JSONException.
            constructor.setAccessible(true);
            T value = constructor.newInstance();
            for (Field field : type.getDeclaredFields()) {
                // Static constants and synthetic fields do not correspond to JSON keys.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                field.setAccessible(true);
                String name = field.getName();
                // The json field always takes the whole object's re-serialized text, which may
                // differ in spacing from the input, even if a key named json exists.
                if (name.equals("json")) {
                    field.set(value, obj.toString());
                } else if (!obj.isNull(name)) {
                    field.set(value, convert(field.getGenericType(), obj.get(name)));
                } else if (REQUIRED.contains(type.getSimpleName() + "." + name)) {
                    throw new JSONException(type.getSimpleName() + "." + name + " is missing");
                }
            }
            return value;
        } catch (ReflectiveOperationException e) {
            throw new JSONException(e.toString());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Type type, Object json) throws JSONException {
        if (type instanceof ParameterizedType) {
            Type raw = ((ParameterizedType) type).getRawType();
            // A map's values take type argument 1, since JSON keys are always strings; any other
            // parameterized type, such as Collection<String>, is filled as an ArrayList from
            // argument 0.
            Type item = ((ParameterizedType) type).getActualTypeArguments()[raw == Map.class ? 1 : 0];
            if (raw == Map.class) {
                JSONObject obj = cast(JSONObject.class, json);
                Map<String, Object> map = new HashMap<>();
                for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, convert(item, obj.get(key)));
                }
                return map;
            }
            JSONArray array = cast(JSONArray.class, json);
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(item, array.get(i)));
            }
            return list;
        }
        Class<?> c = (Class<?>) type;
        // Object fields receive the raw org.json value unchanged.
        if (c == Object.class) return json;
        if (c == String.class) return cast(String.class, json);
        // A quoted "true" is a String and is rejected here; only JSON booleans pass.
        if (c == boolean.class || c == Boolean.class) return cast(Boolean.class, json);
        // Any JSON number is accepted and narrowed: 2.9 in an int field becomes 2.
        if (c == int.class || c == Integer.class) return cast(Number.class, json).intValue();
        if (c == long.class || c == Long.class) return cast(Number.class, json).longValue();
        if (c == double.class || c == Double.class) return cast(Number.class, json).doubleValue();
        if (c.isEnum()) {
            try {
                // Matches the constant name exactly, including case.
                return Enum.valueOf((Class<Enum>) c, cast(String.class, json));
            } catch (IllegalArgumentException e) {
                throw new JSONException("no " + c.getSimpleName() + " named " + json);
            }
        }
        // Every other class is a nested model object, read by the same rules, including its own
        // required keys and json field.
        return read(c, cast(JSONObject.class, json));
    }

    private static <T> T cast(Class<T> type, Object json) throws JSONException {
        if (!type.isInstance(json)) {
            // For example, an array where an object is expected gives "[1,2] is not a JSONObject".
            throw new JSONException(json + " is not a " + type.getSimpleName());
        }
        return type.cast(json);
    }
}
