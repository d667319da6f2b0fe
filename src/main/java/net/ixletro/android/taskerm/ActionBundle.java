package net.ixletro.android.taskerm;

import android.os.Bundle;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The saved form of an item: string keys holding ints, strings, booleans and nested bundles, plus
 * the item's type name and format version. An absent key reads as null from getBundle, getString
 * and getBooleanValue, and as the default from the other getters. toXml gives the text form that
 * the String constructor reads back; toBundle gives an android Bundle for intents.
 */
public class ActionBundle {

    /**
     * Missing or unreadable data: a required key, a version newer than the reader knows, bad text.
     */
    public static class UnpackException extends RuntimeException {
        public UnpackException(String msg) {
            super(msg);
        }
    }

    /**
     * Data of the wrong kind: a bundle of another type, or a value of another type under a key.
     */
    public static class UnpackTypeException extends RuntimeException {
        public UnpackTypeException(String msg) {
            super(msg);
        }
    }

    // keys of the type name and version in the android Bundle form
    private static final String TYPE_KEY = "_type";
    private static final String VERSION_KEY = "_ver";

    private final String typeName;
    private final int version;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public ActionBundle(String typeName, int version) {
        this.typeName = typeName;
        this.version = version;
    }

    /**
     * Reads the text form written by toXml.
     */
    public ActionBundle(String xml) {
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(xml));
            p.nextTag();
            ActionBundle b = readXml(p);
            typeName = b.typeName;
            version = b.version;
            values.putAll(b.values);
        } catch (UnpackTypeException e) {
            throw e;
        } catch (Exception e) {
            throw new UnpackException("bad text form: " + e.getMessage());
        }
    }

    /**
     * Reads the form written by toBundle. Values of other types than int, String, boolean and
     * Bundle are refused.
     */
    public ActionBundle(Bundle b) {
        typeName = b.getString(TYPE_KEY);
        version = b.getInt(VERSION_KEY);
        for (String key : b.keySet()) {
            if (key.equals(TYPE_KEY) || key.equals(VERSION_KEY))
                continue;
            Object v = b.get(key);
            if (v instanceof Bundle)
                v = new ActionBundle((Bundle) v);
            else if (!(v instanceof Integer || v instanceof String || v instanceof Boolean))
                throw new UnpackTypeException(key + ": unsupported value " + v);
            values.put(key, v);
        }
    }

    public static String indexedKey(String prefix, int index) {
        return prefix + index;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * Throws UnpackTypeException when the bundle holds another type, and UnpackException when its
     * version is newer than maxVersion.
     */
    public void checkVersion(String expectedType, int maxVersion) {
        if (!expectedType.equals(typeName))
            throw new UnpackTypeException("expected " + expectedType + ", found " + typeName);
        if (version > maxVersion)
            throw new UnpackException(typeName + ": version " + version + " is newer than " + maxVersion);
    }

    /**
     * The stored version, after checkVersion.
     */
    public int getVersion(String expectedType, int maxVersion) {
        checkVersion(expectedType, maxVersion);
        return version;
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    private <T> T get(String key, Class<T> type) {
        Object v = values.get(key);
        if (v != null && !type.isInstance(v))
            throw new UnpackTypeException(key + ": expected " + type.getSimpleName() + ", found " + v);
        return type.cast(v);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Integer v = get(key, Integer.class);
        return v == null ? defaultValue : v;
    }

    public int getRequiredInt(String key) {
        if (!containsKey(key))
            throw new UnpackException(typeName + ": missing " + key);
        return getInt(key);
    }

    public String getString(String key) {
        return get(key, String.class);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean v = get(key, Boolean.class);
        return v == null ? defaultValue : v;
    }

    public Boolean getBooleanValue(String key) {
        return get(key, Boolean.class);
    }

    public ActionBundle getBundle(String key) {
        return get(key, ActionBundle.class);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putBundle(String key, ActionBundle value) {
        values.put(key, value);
    }

    /**
     * Each item goes under indexedKey(prefix, i); a reader stops at the first missing index.
     */
    public void putList(String prefix, List<? extends TaskerItem> items, int version) {
        for (int i = 0; i < items.size(); i++)
            putBundle(indexedKey(prefix, i), items.get(i).serialize(version));
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        // a plain bundle (null type, version 0) gets no marker keys
        if (typeName != null)
            b.putString(TYPE_KEY, typeName);
        if (version != 0)
            b.putInt(VERSION_KEY, version);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Integer)
                b.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Boolean)
                b.putBoolean(e.getKey(), (Boolean) v);
            else if (v instanceof ActionBundle)
                b.putBundle(e.getKey(), ((ActionBundle) v).toBundle());
            else if (v != null) // left out, as in toXml: the reader takes no null values
                b.putString(e.getKey(), (String) v);
        }
        return b;
    }

    /**
     * Elements bundle (attributes k key, t type, v version), int, bool and str; a null string is
     * left out.
     */
    public String toXml() {
        StringBuilder sb = new StringBuilder();
        writeXml(sb, null);
        return sb.toString();
    }

    private void writeXml(StringBuilder sb, String key) {
        sb.append("<bundle");
        if (key != null)
            sb.append(" k=\"").append(escape(key)).append('"');
        if (typeName != null)
            sb.append(" t=\"").append(escape(typeName)).append('"');
        sb.append(" v=\"").append(version).append("\">");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof ActionBundle) {
                ((ActionBundle) v).writeXml(sb, e.getKey());
                continue;
            }
            if (v == null)
                continue;
            String tag = v instanceof Integer ? "int" : v instanceof Boolean ? "bool" : "str";
            sb.append('<').append(tag).append(" k=\"").append(escape(e.getKey())).append("\">")
                    .append(escape(v.toString())).append("</").append(tag).append('>');
        }
        sb.append("</bundle>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\r", "&#13;");
    }

    private static ActionBundle readXml(XmlPullParser p) throws Exception {
        if (!"bundle".equals(p.getName()))
            throw new UnpackTypeException("expected bundle, found " + p.getName());
        ActionBundle b = new ActionBundle(p.getAttributeValue(null, "t"),
                Integer.parseInt(p.getAttributeValue(null, "v")));
        while (p.nextTag() == XmlPullParser.START_TAG) {
            String key = p.getAttributeValue(null, "k");
            switch (p.getName()) {
                case "bundle":
                    b.values.put(key, readXml(p));
                    break;
                case "int":
                    b.values.put(key, Integer.valueOf(p.nextText()));
                    break;
                case "bool":
                    b.values.put(key, Boolean.valueOf(p.nextText()));
                    break;
                case "str":
                    b.values.put(key, p.nextText());
                    break;
                default:
                    throw new UnpackTypeException("unknown element " + p.getName());
            }
        }
        return b;
    }
}
