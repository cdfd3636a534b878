/*
 * Wraps Gson with a new instance for each call; serialization failures return "{}" silently, while
 * parse failures print the stack trace and return null, so callers must check for null.
 */
package com.sytetec.nuzad.resolve;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class Json {

    public static String ObjectToJson(Object ent) {
        Gson gson = new GsonBuilder().create();
        String syncjson = "{}";
        try {
            syncjson = gson.toJson(ent);
        } catch (Exception e) {
        }
        return syncjson;
    }

    public static Object JsonToObject(String string, Type type) {
        Gson gson = new GsonBuilder().create();
        Object ent = null;
        try {
            ent = gson.fromJson(string, type);
        } catch (Exception e) { 
             e.printStackTrace();
        }
        return ent;
    }

}
