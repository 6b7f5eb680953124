package other.melody.ejabberd.packet;

import java.util.LinkedHashMap;
import java.util.Map;

import other.melody.ejabberd.util.StringUtils;

// A message stanza. A file message names its uploaded file and its type ("img", "audio")
// in packet properties, which the stock parser keeps.
public class Message extends Packet {

    private static final String FILE = "file";
    private static final String FILE_TYPE = "fileType";

    private Type type = Type.normal;
    private String thread;
    private String language;
    /**
     * Subjects and bodies are kept one per resolved language, so a second text in a language
     * replaces the first; Smack's Message keeps them in sets, where differing texts in one
     * language all stay.
     */
    private final Map<String, Subject> subjects = new LinkedHashMap<String, Subject>();
    private final Map<String, Body> bodies = new LinkedHashMap<String, Body>();

    public Message() {
    }

    public Message(String to) {
        setTo(to);
    }

    public Message(String to, Type type) {
        setTo(to);
        setType(type);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type == null ? Type.normal : type;
    }

    public String getSubject() {
        return getSubject(null);
    }

    public String getSubject(String language) {
        Subject subject = pick(subjects, language);
        return subject == null ? null : subject.subject;
    }

    public void setSubject(String subject) {
        if (subject == null) {
            subjects.remove(determineLanguage(null));
        } else {
            addSubject(null, subject);
        }
    }

    public Subject addSubject(String language, String subject) {
        Subject added = new Subject(determineLanguage(language), subject);
        subjects.put(added.language, added);
        return added;
    }

    public String getBody() {
        return getBody(null);
    }

    public String getBody(String language) {
        Body body = pick(bodies, language);
        return body == null ? null : body.message;
    }

    public void setBody(String body) {
        if (body == null) {
            bodies.remove(determineLanguage(null));
        } else {
            addBody(null, body);
        }
    }

    public Body addBody(String language, String body) {
        Body added = new Body(determineLanguage(language), body);
        bodies.put(added.language, added);
        return added;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getFile() {
        Object file = getProperty(FILE);
        return file == null ? null : file.toString();
    }

    public void setFile(String file) {
        setText(FILE, file);
    }

    public String getFileType() {
        Object fileType = getProperty(FILE_TYPE);
        return fileType == null ? null : fileType.toString();
    }

    public void setFileType(String fileType) {
        setText(FILE_TYPE, fileType);
    }

    private void setText(String name, String value) {
        if (value == null) {
            deleteProperty(name);
        } else {
            setProperty(name, value);
        }
    }

    // With no language asked for, a text in another language is better than none.
    private <T> T pick(Map<String, T> texts, String language) {
        // Smack's getSubject and getBody give null here instead. Example: the only body is in "de"
        // and the message language is "en"; getBody() gives the German text, while getBody("en")
        // gives null.
        T text = texts.get(determineLanguage(language));
        if (text == null && language == null && !texts.isEmpty()) {
            text = texts.values().iterator().next();
        }
        return text;
    }

    private String determineLanguage(String language) {
        if (language != null && language.length() > 0) {
            return language;
        }
        return this.language != null ? this.language : getDefaultLanguage();
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<message");
        attribute(buf, "xmlns", getXmlns());
        attribute(buf, "xml:lang", language);
        attribute(buf, "id", getPacketID());
        attribute(buf, "to", getTo());
        attribute(buf, "from", getFrom());
        if (type != Type.normal) {
            attribute(buf, "type", type.name());
        }
        buf.append('>');
        String ownLanguage = determineLanguage(null);
        for (Subject subject : subjects.values()) {
            element(buf, "subject", subject.language.equals(ownLanguage) ? null : subject.language, subject.subject);
        }
        for (Body body : bodies.values()) {
            element(buf, "body", body.language.equals(ownLanguage) ? null : body.language, body.message);
        }
        if (thread != null) {
            element(buf, "thread", null, thread);
        }
        if (type == Type.error && getError() != null) {
            buf.append(getError().toXML());
        }
        return buf.append(getExtensionsXML()).append("</message>").toString();
    }

    private static void attribute(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
        }
    }

    private static void element(StringBuilder buf, String name, String language, String text) {
        buf.append('<').append(name);
        attribute(buf, "xml:lang", language);
        buf.append('>').append(StringUtils.escapeForXML(text)).append("</").append(name).append('>');
    }

    public static class Subject {

        private final String language;
        private final String subject;

        private Subject(String language, String subject) {
            this.language = language;
            this.subject = subject;
        }
    }

    public static class Body {

        private final String language;
        private final String message;

        private Body(String language, String message) {
            this.language = language;
            this.message = message;
        }
    }

    public enum Type {
        normal, chat, groupchat, headline, error;

        public static Type fromString(String name) {
            try {
                return name == null ? normal : valueOf(name);
            } catch (IllegalArgumentException e) {
                return normal;
            }
        }
    }
}
