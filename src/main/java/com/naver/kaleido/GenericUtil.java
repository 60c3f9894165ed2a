/*
 * Checks and converts the loosely typed values that data objects hold. checkPermitableClass and
 * checkPermitableKeyClass limit which Java types may be values or hash keys. forStore makes the
 * copy kept inside, forReturn makes the copy handed back, and forPrint makes a readable form for
 * display. getSizeInByte estimates a value's size, and encode/decode write and read a value as a
 * one-byte type code followed by its payload, through the Serializer and Deserializer interfaces.
 * The methods dispatch on the kind that PrivGenericType.FullGenericType.fromClass or fromCode
 * reports.
 */
package com.naver.kaleido;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

/**
 * Common utilities for generic types like JsonObject.
 */
class GenericUtil {
    
    /**
     * These boxed types are rejected both as values and as keys; Boolean is refused for keys only,
     * in checkPermitableKeyClass.
     */
    private static final HashSet<Class<?>> inhibit = new HashSet<Class<?>>(Arrays.asList(
            Short.class, Character.class, Float.class, Byte.class
    ));
    static Gson gson = new Gson();
    static JsonParser parser = new JsonParser();
    
    /**
     * Stricter than checkPermitableClass: every array type, including byte[], is refused, as are
     * Boolean and any class that maps to the JSON kind. obj only adds detail to the message and
     * may be null.
     */
    public static void checkPermitableKeyClass(Object obj, Class<?> key) {
        if(key.isArray()) {
            throw new KaleidoRuntimeException("no array type class is allowed : " + key + (obj != null ? " (" + obj + ")" : ""));
        }else if(inhibit.contains(key) || Boolean.class == key || PrivGenericType.FullGenericType.fromClass(key) == PrivGenericType.FullGenericType.JSON) {
            throw new KaleidoRuntimeException("Integer, Long, Double, String, Byte[], Date class types are only allowed for the hash key : " + key + (obj != null ? "(" + obj + ")" : ""));
        }
    }
    
    public static void checkPermitableClass(Object obj, Class<?> type) {
        // byte[] is the only array type accepted as a value.
        if(type.isArray()) {
            if(type != byte[].class) {
                throw new KaleidoRuntimeException("Except byte[], no array type class is allowed : " + type + (obj != null ? " (" + obj + ")" : ""));
            }
        }else if(inhibit.contains(type)) {
            throw new KaleidoRuntimeException("Short, Character, Float, and Byte class types are not allowed : " + type + (obj != null ? "(" + obj + ")" : ""));
        }
    }    
        
    
    static Object forStore(Object obj) {
        if(obj == null) {
            return null;
        }            
        
        // The type is validated before it is classified, so a forbidden type throws instead of
        // being stored.
        checkPermitableClass(obj, obj.getClass());
        PrivGenericType.FullGenericType type = PrivGenericType.FullGenericType.fromClass(obj.getClass());
        
        switch(type) {
        case BYTES:
            // byte[] and Date are mutable, so a clone is stored, and later changes the caller
            // makes to its own object do not reach the stored value.
            return ((byte[]) obj).clone();
						
        case DATE:
            return ((Date) obj).clone();
            
        case JSON:
        case OBJECT:
            // Both kinds go through Gson's text form and back, so the stored value is a JsonObject
            // tree detached from the caller's object.
            return parser.parse(gson.toJson(obj)).getAsJsonObject();
            
        case DOUBLE:
        case BOOLEAN:
        case INTEGER:
        case LONG:
        case STRING:
            return obj;
        }
        
        return null;
    }
    
    static Object forPrint(Object obj, Class<?> fieldType) {
        if(obj == null) { 
            return null;
        }
        
        PrivGenericType.FullGenericType type = PrivGenericType.FullGenericType.fromClass(obj.getClass());
        if(type==PrivGenericType.FullGenericType.BYTES) {            
            byte[] byteArray = (byte[])obj;
            
            String str = new String(byteArray, Config.UTF_8);
            // Any character other than a Hangul syllable, an ASCII letter or a digit is shown as
            // '?'.
            str = str.replaceAll("[^가-힣xfe0-9a-zA-Z]", "?");
            // Text over 129 characters keeps only its first and last 64; for example, 200
            // characters become 64 + 5 + 64 = 133.
            if(str.length() > 129) {
                str = str.substring(0, 64) + " ... " + str.substring(str.length()-64, str.length());
            }
            
            // The prefix gives the array's byte count in human-readable form, not the length of
            // the shortened text.
            str = PrivTransform.Transform.humanReadableByteCount(byteArray.length, false) + " binary[" + str + "]";
            
            return str;
        }else if(type==PrivGenericType.FullGenericType.LONG) {
            // The L suffix sets longs apart from ints in printed output.
            return obj + "L";
        }else if(type==PrivGenericType.FullGenericType.JSON && obj instanceof JsonObject) {
            JsonObject json = (JsonObject)obj;
            
            for(Map.Entry<String, JsonElement> ee : json.entrySet()) {
                if(ee.getValue() instanceof JsonArray) {
                    JsonArray value = (JsonArray)ee.getValue();
                    // An array longer than 64 elements is replaced by a short size label so that
                    // large JSON stays readable; the label is written into json itself.
                    if(value.size() > 64) {
                        json.addProperty(ee.getKey(), PrivTransform.Transform.humanReadableByteCount(value.size(), false) + " array");
                    }
                }
            }
            
            // Converting to a Map lets forPrint format each field again, recursively.
            Map<String, Object> jsonInMap = gson.fromJson(json, new TypeToken<Map<String, Object>>(){}.getType());
            for(String key : jsonInMap.keySet()) {
                Object value = jsonInMap.get(key);
                if(value != null) {
                    jsonInMap.put(key, forPrint(value, value.getClass()));
                }else {
                    jsonInMap.put(key, null);
                }
            }
            
            return jsonInMap;
        }
        
        // Any other kind is printed as the copy forReturn makes.
        return forReturn(obj, fieldType);
    }
    
    @SuppressWarnings("unchecked")
    static <V> V forReturn(Object obj, Class<V> fieldType) {
        if(obj == null) {
            return null;
        }
        
        PrivGenericType.FullGenericType type = PrivGenericType.FullGenericType.fromClass(obj.getClass());
        
        switch(type) {
        case BYTES:
            return (V)(((byte[]) obj).clone());
            
        case DATE:
            return (V)((Date) obj).clone();
            
        case JSON:
            try {
                // For a concrete field type, Gson binds the JSON text to that class; a field
                // declared as Object gets a fresh JsonObject instead. A Gson failure becomes a
                // KaleidoRuntimeException.
                if(fieldType != Object.class) {
                    return gson.fromJson(obj.toString(), fieldType);
                }else {
                    return (V) gson.fromJson(obj.toString(), JsonObject.class);
                }                
            } catch (Exception e) {
                throw new KaleidoRuntimeException("Not compatible class");
            }
            
        case DOUBLE:
        case LONG:
        case STRING:
        case BOOLEAN:
        case INTEGER:
            // Immutable boxed values and strings are returned as they are.
            return (V)obj;
        }
        
        // Kinds with no case, such as OBJECT, yield null.
        return null;
    }
    
    static int getSizeInByte(Object o) {
        if(o == null) return 0;
        checkPermitableClass(o, o.getClass());
        PrivGenericType.FullGenericType type = PrivGenericType.FullGenericType.fromClass(o.getClass());
        
        switch (type) {
        case BOOLEAN:
            return 1;
        case INTEGER:
            return 4;
        case LONG:
        case DOUBLE:
        case DATE:
            return 8;
        case STRING:
            // Strings count UTF-8 bytes, not characters; for example, "가" counts as 3 bytes.
            return ((String) o).getBytes(Config.UTF_8).length;
        case BYTES:
            return ((byte[]) o).length;
        case OBJECT:
            // An object is measured by the length of its Gson JSON text.
            return gson.toJson(o).getBytes(Config.UTF_8).length;
        case JSON:
            return o.toString().getBytes(Config.UTF_8).length;
        }
        
        return 0;
    }

    
    public static void encode(PrivSerializer.Serializer s, Object o) {
        if(o == null) {
            // A null value is written as a lone type code with no payload after it.
            s.write(PrivGenericType.FullGenericType.NULL.code);
            return;
        }
        
        PrivGenericType.FullGenericType type = PrivGenericType.FullGenericType.fromClass(o.getClass());
        // For a non-null value the type code is written before the payload, so decode can pick the
        // matching read. A kind without a case below, such as OBJECT, gets only its code.
        s.write(type.code);
        
        switch(type) {
        case BYTES:
            s.write((byte[]) o);
            break;
            
        case STRING:
            s.write((String) o);
            break;
            
        case BOOLEAN:
            s.write((Boolean) o);
            break;
            
        case INTEGER:
            s.write(((Integer) o).intValue());
            break;
        case LONG:
            s.write(((Long) o).longValue());
            break;

        case JSON:
            s.write((JsonObject) o);
            break;
            
        case DOUBLE:
            s.write(((Double) o).doubleValue());
            break;
            
        case DATE:
            s.write((Date) o);
            break;
            
        }
    }
    
    public static Object decode(PrivDeserializer.Deserializer d) {
        // The first byte selects which read follows; the reads must mirror encode's writes
        // exactly, or every later value is misread.
        PrivGenericType.FullGenericType type = PrivGenericType.FullGenericType.fromCode(d.readByte());
        
        switch(type) {
        case BOOLEAN:
            return d.readBoolean();
            
        case INTEGER:
            return d.readInt();
            
        case LONG:
            return d.readLong();
            
        case DOUBLE:
            return d.readDouble();
            
        case STRING:
            return d.readString();
            
        case BYTES:
            return d.readByteArray();
            
        case DATE:
            return d.readDate();
            
        case JSON:
            return d.readJsonObject();
            
        case OBJECT:
            // encode writes no payload for OBJECT, so nothing more is read and the value comes
            // back as null.
            break;
        }
        
        return null;
    }
}
