/*
 * parse walks the children of the root element, hands each <item> start tag to readItem, which
 * fills the four fields from that item's children, and passes any other element to skip. Both
 * helpers return with the parser on the end tag of the element they were given. That is what lets
 * every loop here stop at the first END_TAG it meets, because that tag then closes the loop's own
 * element.
 */
package com.bellatec.radio;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the station list: a root element holding <item> elements, each with <title>, <link>,
 * <image> and <codec> children. Elements it doesn't know are skipped; a missing child is null.
 */
public class StationListXmlParser {

    /**
     * Built only by readItem, and its fields are final, so a parsed item can't change afterwards.
     */
    public static class Item {
        public final String title;
        public final String link;
        public final String image;
        public final String codec;

        private Item(String title, String link, String image, String codec) {
            this.title = title;
            this.link = link;
            this.image = image;
            this.codec = codec;
        }
    }

    public List<Item> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        // Moves onto the root's start tag, past any declaration and whitespace, so the loop below
        // reads the root's children.
        parser.nextTag();

        List<Item> items = new ArrayList<Item>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("item")) {
                items.add(readItem(parser));
            } else {
                skip(parser);
            }
        }
        return items;
    }

    private Item readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        String title = null, link = null, image = null, codec = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "title":
                    // nextText leaves the parser on </title>, so the loop's next call moves past
                    // it rather than ending the item early.
                    title = parser.nextText();
                    break;
                case "link":
                    link = parser.nextText();
                    break;
                case "image":
                    image = parser.nextText();
                    break;
                case "codec":
                    codec = parser.nextText();
                    break;
                default:
                    skip(parser);
            }
        }
        return new Item(title, link, image, codec);
    }

    // Skips the element that the parser stands on, with everything inside it.
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts at 1 for the open element. For <genre><name>house</name></genre> depth goes 2, 1,
        // 0 and stops on </genre>, while text events leave it unchanged.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
