/*
 * Writes and reads settings profiles. generatePreferencesXML serialises the allowed preferences,
 * the column table and the value lists, which it reads through the content provider. loadXMLFile
 * parses a profile with DOM and stages every change in an editor and in ContentValues lists. It
 * applies them only after the whole file has been read. settingKeys, read from the settings screen
 * resources, decides which keys may be written or loaded. typeOf names the type that export writes
 * and import checks, and children rejects unexpected elements while walking the tree.
 */
package com.zalnerio.xscanpet;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.zalnerio.tools.wizard.WizardTools;
import com.zalnerio.xscanpet.database.DatabaseHelper;
import com.zalnerio.xscanpet.database.MyProvider;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Settings profiles: an XML file with the user settings of the default SharedPreferences (the
 * keys of the settings screens only, so licence and device state never travel) and the column
 * definitions with their value lists:
 * <pre>
 * &lt;scanpet_settings version="1"&gt;
 *   &lt;preferences&gt;&lt;pref key="fila_inicio" type="string"&gt;2&lt;/pref&gt;...&lt;/preferences&gt;
 *   &lt;columns&gt;&lt;column order_column="0" name_column="Code" excel_col="A" .../&gt;...&lt;/columns&gt;
 *   &lt;lists&gt;&lt;list id_list="1" name_list="Colours"&gt;&lt;value order_value="0"&gt;Red&lt;/value&gt;&lt;/list&gt;&lt;/lists&gt;
 * &lt;/scanpet_settings&gt;
 * </pre>
 * A broken file, an unknown key or a value of the wrong type is reported by an exception before
 * anything is changed.
 */
public class PreferencesSaveSettingsTool {

    /**
     * These are action values for loadXMLFile. Any value other than LOAD_COLUMNS and
     * LOAD_NOT_COLUMNS loads everything, the same as LOAD_ALL.
     */
    public static final int LOAD_ALL = 1;
    public static final int LOAD_COLUMNS = 2;
    public static final int LOAD_NOT_COLUMNS = 3;

    private static final String ROOT = "scanpet_settings";
    /**
     * This is the namespace of the android:key attributes in the preference screen resources.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** The settings screens whose keys make up a profile. */
    private static final int[] SETTINGS_XML = {R.xml.basic_preferences, R.xml.email_preferences,
            R.xml.wifi_preferences, R.xml.scanner_preferences, R.xml.users_preferences,
            R.xml.zxing30_preferences, R.xml.calculator_preferences, R.xml.projects_preferences};

    /**
     * These are the attributes written on a column element, in this order. They are also the only
     * attribute names a column may carry on load.
     */
    private static final String[] COLUMN_FIELDS = {DatabaseHelper.COLUMNS_ORDER, DatabaseHelper.COLUMNS_NAME,
            DatabaseHelper.COLUMNS_EXCEL_COL, DatabaseHelper.COLUMNS_DATA_TYPE, DatabaseHelper.COLUMNS_DEFAULT_VALUE,
            DatabaseHelper.COLUMNS_ID_LIST, DatabaseHelper.COLUMNS_VISIBLE, DatabaseHelper.COLUMNS_NEEDED,
            DatabaseHelper.COLUMNS_EDITABLE};

    public static String generatePreferencesXML(Context ctx) throws Exception {
        StringWriter out = new StringWriter();
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(out);
        xml.startDocument("UTF-8", true);
        xml.startTag(null, ROOT).attribute(null, "version", "1");

        xml.startTag(null, "preferences");
        Map<String, ?> all = PreferenceManager.getDefaultSharedPreferences(ctx).getAll();
        // A TreeSet writes the keys in sorted order, and keys without a stored value are skipped.
        for (String key : new TreeSet<String>(settingKeys(ctx))) {
            Object value = all.get(key);
            if (value == null) {
                continue;
            }
            xml.startTag(null, "pref").attribute(null, "key", key).attribute(null, "type", typeOf(value));
            // A string set is written as item children. Any other value is written as its
            // String.valueOf text, for example true or 1.5, which the loader parses back by the
            // type attribute.
            if (value instanceof Set) {
                for (Object item : (Set<?>) value) {
                    xml.startTag(null, "item").text(String.valueOf(item)).endTag(null, "item");
                }
            } else {
                xml.text(String.valueOf(value));
            }
            xml.endTag(null, "pref");
        }
        xml.endTag(null, "preferences");

        ContentResolver cr = ctx.getContentResolver();
        xml.startTag(null, "columns");
        Cursor c = cr.query(MyProvider.CONTENT_URI_COLUMNS, DatabaseHelper.COLUMNS_ALL_PROJECTION, null, null,
                DatabaseHelper.COLUMNS_ORDER);
        try {
            while (c.moveToNext()) {
                xml.startTag(null, "column");
                for (String field : COLUMN_FIELDS) {
                    String v = c.getString(c.getColumnIndexOrThrow(field));
                    // A null database value leaves the attribute out, and on load an absent
                    // attribute is simply not put.
                    if (v != null) {
                        xml.attribute(null, field, v);
                    }
                }
                xml.endTag(null, "column");
            }
        } finally {
            c.close();
        }
        xml.endTag(null, "columns");

        xml.startTag(null, "lists");
        c = cr.query(MyProvider.CONTENT_URI_LISTS, DatabaseHelper.LISTS_ALL_PROJECTION, null, null, "_id");
        try {
            while (c.moveToNext()) {
                // The cursors are read by position in the projections: 0 is the list id and 1 its
                // name, and for values 2 is the text and 3 the order.
                String id = c.getString(0);
                xml.startTag(null, "list").attribute(null, DatabaseHelper.LISTS_ID, id)
                        .attribute(null, DatabaseHelper.LISTS_NAME, nonNull(c.getString(1)));
                Cursor v = cr.query(MyProvider.CONTENT_URI_LISTVALUES, DatabaseHelper.LISTVALUES_ALL_PROJECTION,
                        DatabaseHelper.LISTVALUES_LIST + "=?", new String[]{id}, DatabaseHelper.LISTVALUES_ORDER);
                try {
                    while (v.moveToNext()) {
                        xml.startTag(null, "value").attribute(null, DatabaseHelper.LISTVALUES_ORDER, String.valueOf(v.getInt(3)))
                                .text(nonNull(v.getString(2))).endTag(null, "value");
                    }
                } finally {
                    v.close();
                }
                xml.endTag(null, "list");
            }
        } finally {
            c.close();
        }
        xml.endTag(null, "lists");

        xml.endTag(null, ROOT);
        xml.endDocument();
        return out.toString();
    }

    /**
     * action: LOAD_ALL, LOAD_COLUMNS (columns and lists only) or LOAD_NOT_COLUMNS (settings only).
     * The file is checked whole first; then the settings are written, the columns and lists
     * replaced, and AppConfig.excelCols rebuilt.
     */
    public static void loadXMLFile(InputStream in, int action, Context ctx) throws Exception {
        // The whole stream is parsed before anything is checked, so malformed XML fails here and
        // changes nothing.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        if (!ROOT.equals(root.getTagName())) {
            throw new Exception("not a settings file: <" + root.getTagName() + ">");
        }
        Element prefs = null;
        Element columns = null;
        Element lists = null;
        // Each section may be missing, and if a section appears twice the last one wins.
        for (Element e : children(root, null)) {
            if ("preferences".equals(e.getTagName())) {
                prefs = e;
            } else if ("columns".equals(e.getTagName())) {
                columns = e;
            } else if ("lists".equals(e.getTagName())) {
                lists = e;
            } else {
                throw new Exception("unknown element: <" + e.getTagName() + ">");
            }
        }

        boolean loadPrefs = action != LOAD_COLUMNS;
        boolean loadColumns = action != LOAD_NOT_COLUMNS;
        // With LOAD_ALL, a file without columns leaves the columns and lists untouched, but
        // LOAD_COLUMNS requires them.
        if (action == LOAD_COLUMNS && columns == null) {
            throw new Exception("no columns in the file");
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Changes wait in the editor until commit, so an exception thrown before that leaves the
        // preferences as they were.
        SharedPreferences.Editor editor = sp.edit();
        if (loadPrefs && prefs != null) {
            Set<String> known = settingKeys(ctx);
            Map<String, ?> current = sp.getAll();
            for (Element p : children(prefs, "pref")) {
                String key = p.getAttribute("key");
                String type = p.getAttribute("type");
                if (!known.contains(key)) {
                    throw new Exception("unknown key: " + key);
                }
                // The type is checked only against a value that is already stored, so an unset key
                // takes any known type.
                if (current.get(key) != null && !typeOf(current.get(key)).equals(type)) {
                    throw new Exception("wrong type for " + key + ": " + type);
                }
                // Numbers and booleans are parsed from the trimmed text, while strings keep the
                // text exactly as written.
                String text = p.getTextContent().trim();
                try {
                    if ("string".equals(type)) {
                        editor.putString(key, p.getTextContent());
                    } else if ("boolean".equals(type)) {
                        // Only exact true or false are accepted, because parseBoolean would
                        // silently turn anything else into false.
                        if (!text.equals("true") && !text.equals("false")) {
                            throw new IllegalArgumentException(text);
                        }
                        editor.putBoolean(key, Boolean.parseBoolean(text));
                    } else if ("int".equals(type)) {
                        editor.putInt(key, Integer.parseInt(text));
                    } else if ("long".equals(type)) {
                        editor.putLong(key, Long.parseLong(text));
                    } else if ("float".equals(type)) {
                        editor.putFloat(key, Float.parseFloat(text));
                    } else if ("set".equals(type)) {
                        Set<String> set = new HashSet<String>();
                        for (Element item : children(p, "item")) {
                            set.add(item.getTextContent());
                        }
                        editor.putStringSet(key, set);
                    } else {
                        throw new Exception("unknown type for " + key + ": " + type);
                    }
                } catch (IllegalArgumentException e) {
                    throw new Exception("bad value for " + key + ": " + text);
                }
            }
        }

        ArrayList<ContentValues> newLists = new ArrayList<ContentValues>();
        ArrayList<ContentValues> newValues = new ArrayList<ContentValues>();
        ArrayList<ContentValues> newColumns = new ArrayList<ContentValues>();
        if (loadColumns && columns != null) {
            for (Element col : children(columns, "column")) {
                ContentValues v = new ContentValues();
                NamedNodeMap attrs = col.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    String name = attrs.item(i).getNodeName();
                    if (!java.util.Arrays.asList(COLUMN_FIELDS).contains(name)) {
                        throw new Exception("unknown key: " + name);
                    }
                    v.put(name, attrs.item(i).getNodeValue());
                }
                // Each column needs a data type, and its excel_col must give a non-negative index
                // from WizardTools.colIndex.
                if (WizardTools.colIndex(v.getAsString(DatabaseHelper.COLUMNS_EXCEL_COL)) < 0
                        || v.getAsString(DatabaseHelper.COLUMNS_DATA_TYPE) == null) {
                    throw new Exception("bad column: " + v);
                }
                newColumns.add(v);
            }
            // Lists are read only together with a columns section, because they are replaced along
            // with the columns.
            if (lists != null) {
                for (Element list : children(lists, "list")) {
                    ContentValues v = new ContentValues();
                    // The id goes through an int, which normalises it: " 07 " becomes "7", the
                    // same string the values refer to. A missing id or one that is not a number
                    // throws before anything is applied.
                    String id = String.valueOf(Integer.parseInt(list.getAttribute(DatabaseHelper.LISTS_ID).trim()));
                    v.put(DatabaseHelper.LISTS_ID, id);
                    v.put(DatabaseHelper.LISTS_NAME, list.getAttribute(DatabaseHelper.LISTS_NAME));
                    newLists.add(v);
                    int n = 0;
                    for (Element value : children(list, "value")) {
                        ContentValues vv = new ContentValues();
                        vv.put(DatabaseHelper.LISTVALUES_LIST, id);
                        vv.put(DatabaseHelper.LISTVALUES_VALUE, value.getTextContent());
                        String order = value.getAttribute(DatabaseHelper.LISTVALUES_ORDER).trim();
                        // A value without an order takes its position within the list. For
                        // example, a second value with no order gets 1, counting values that have
                        // an order too.
                        vv.put(DatabaseHelper.LISTVALUES_ORDER, order.length() == 0 ? n : Integer.parseInt(order));
                        newValues.add(vv);
                        n++;
                    }
                }
            }
        }

        // Everything was read without error: apply.
        if (loadPrefs && prefs != null) {
            editor.commit();
        }
        if (loadColumns && columns != null) {
            ContentResolver cr = ctx.getContentResolver();
            // Import replaces rather than merges. If the file has columns but no lists section,
            // every list is deleted and none is inserted.
            cr.delete(MyProvider.CONTENT_URI_LISTVALUES, null, null);
            cr.delete(MyProvider.CONTENT_URI_LISTS, null, null);
            cr.delete(MyProvider.CONTENT_URI_COLUMNS, null, null);
            for (ContentValues v : newLists) {
                cr.insert(MyProvider.CONTENT_URI_LISTS, v);
            }
            for (ContentValues v : newValues) {
                cr.insert(MyProvider.CONTENT_URI_LISTVALUES, v);
            }
            for (ContentValues v : newColumns) {
                cr.insert(MyProvider.CONTENT_URI_COLUMNS, v);
            }
        }
        // excelCols is rebuilt even when only settings were loaded.
        AppConfig.createExcelCols(ctx);
    }

    /** The keys declared by the settings screens. */
    private static Set<String> settingKeys(Context ctx) throws Exception {
        Set<String> keys = new HashSet<String>();
        for (int id : SETTINGS_XML) {
            XmlResourceParser p = ctx.getResources().getXml(id);
            try {
                // Every start tag in the screen is visited. A key given as a resource reference is
                // resolved to its string, and tags without a key are skipped.
                for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                    if (ev == XmlPullParser.START_TAG) {
                        int res = p.getAttributeResourceValue(ANDROID_NS, "key", 0);
                        String key = (res != 0) ? ctx.getString(res) : p.getAttributeValue(ANDROID_NS, "key");
                        if (key != null) {
                            keys.add(key);
                        }
                    }
                }
            } finally {
                p.close();
            }
        }
        return keys;
    }

    /**
     * Anything other than these boxed types, a String included, is reported as string.
     */
    private static String typeOf(Object value) {
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Integer) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Float) return "float";
        if (value instanceof Set) return "set";
        return "string";
    }

    /**
     * A null name or value is written as empty text.
     */
    private static String nonNull(String s) {
        return (s == null) ? "" : s;
    }

    /** The child elements of parent; with a name, any other child element is an error. */
    private static ArrayList<Element> children(Element parent, String name) throws Exception {
        ArrayList<Element> out = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Only element nodes count, so whitespace, text and comments between elements are
            // ignored.
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (name != null && !name.equals(((Element) n).getTagName())) {
                    throw new Exception("unknown element: <" + ((Element) n).getTagName() + ">");
                }
                out.add((Element) n);
            }
        }
        return out;
    }
}
