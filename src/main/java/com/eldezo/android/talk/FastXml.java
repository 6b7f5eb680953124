package com.eldezo.android.talk;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.CharArrayReader;

/** Pull parser over a char buffer; subclasses fill the buffer and read through {@code parser}. */
public class FastXml {
    protected XmlPullParser parser;

    protected void init() {
        parser = Xml.newPullParser();
    }

    protected void setInput(char[] buf, int offset, int len) {
        try {
            parser.setInput(new CharArrayReader(buf, offset, len));
        } catch (XmlPullParserException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
