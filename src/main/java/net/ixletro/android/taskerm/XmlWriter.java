package net.ixletro.android.taskerm;

import com.fenvolia.taskerm.event.EventManager;
import com.fenvolia.taskerm.event.TaskerEvent;

import java.util.List;

/**
 * Pieces of the XML listing of states; the caller closes each element start.
 */
public class XmlWriter {
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // attributes, when given, are appended as written
    public static void appendElementStart(StringBuilder sb, String tag, int id, String name, int argCount, String attributes) {
        appendShortElementStart(sb, tag, id, name);
        sb.append(" args=\"").append(argCount).append('"');
        if (attributes != null)
            sb.append(' ').append(attributes);
    }

    public static void appendShortElementStart(StringBuilder sb, String tag, int id, String name) {
        sb.append('<').append(tag).append(" id=\"").append(id).append('"');
        if (name != null)
            sb.append(" name=\"").append(escape(name)).append('"');
    }

    /**
     * An arg element, holding its options in order when it has some.
     */
    public static void appendArg(StringBuilder sb, int index, String name, String typeName, String kind, String[] options, boolean optional, AccessBase.ParamSourceType access) {
        sb.append("\n<arg index=\"").append(index).append("\" name=\"").append(escape(name))
                .append("\" type=\"").append(typeName).append("\" kind=\"").append(kind)
                .append("\" optional=\"").append(optional).append("\" access=\"").append(access).append('"');
        if (options == null) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (String option : options)
            sb.append("<option>").append(escape(option)).append("</option>");
        sb.append("</arg>");
    }

    // Argument editors: the event picker, by the events' names and their positions in EventManager

    public static String[] getLabels() {
        List<TaskerEvent<?, ?>> events = EventManager.instance().events();
        String[] labels = new String[events.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = events.get(i).getClass().getSimpleName().replaceFirst("^Event", "");
        return labels;
    }

    // -1 for a name no event has
    public static int getCode(String label) {
        return CollectionUtil.indexOf(label, getLabels());
    }
}
