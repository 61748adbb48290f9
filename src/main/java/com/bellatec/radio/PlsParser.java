package com.bellatec.radio;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads a playlist and lists its stream URLs in order: the FileN= entries of .pls, the lines
 * that are not comments of .m3u and .m3u8, the <location> of .xspf and the URL lines of .txt.
 * A playlist that can't be read gives an empty list.
 */
public class PlsParser {

    private static final Pattern PLS_FILE = Pattern.compile("^File\\d+\\s*=\\s*(.+)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern XSPF_LOCATION = Pattern.compile("<location>\\s*(.*?)\\s*</location>");

    private final String url;

    public PlsParser(String url) {
        this.url = url;
    }

    public ArrayList<String> getUrls() {
        ArrayList<String> urls = new ArrayList<String>();
        // The format is chosen by substring of the lowercased URL, so ".pls" anywhere in it
        // counts, even in a query. ".m3u" also catches ".m3u8". The .pls test runs first.
        String type = url.toLowerCase();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Trimming lets indented or space-padded lines match. Blank lines become empty
                    // and are skipped by every branch.
                    line = line.trim();
                    if (type.contains(".pls")) {
                        Matcher m = PLS_FILE.matcher(line);
                        // Only FileN= lines match, so TitleN= and NumberOfEntries= are ignored.
                        // The URL is the rest of the line after "=".
                        if (m.find()) {
                            urls.add(m.group(1));
                        }
                    } else if (type.contains(".xspf")) {
                        Matcher m = XSPF_LOCATION.matcher(line);
                        // Matching is per line: every location on one line is taken, but a
                        // location split across lines is not.
                        while (m.find()) {
                            urls.add(m.group(1));
                        }
                    } else if (type.contains(".m3u")) {
                        if (!line.isEmpty() && !line.startsWith("#")) {
                            urls.add(line);
                        }
                    } else if (line.startsWith("http://") || line.startsWith("https://")) {
                        urls.add(line);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.w("PlsParser", "Can't read playlist " + url + ": " + e.getMessage());
        }
        return urls;
    }
}
