package com.bellatec.radio;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class used to retrieve and parse metadata information from an http radio
 * stream, i.e. 'Artist' and 'Title'.  Set the stream with
 * <code>setStreamUrl</code>, then read e.g. <code>getTitle()</code>.
 */
public class IcyStreamMeta
{
	protected URL streamUrl;
	private Map<String, String> metadata;
	private boolean isError = false;
	/**
	 * Holds the map last read by getStreamTitle.
	 */
	private Map<String,String> data;
	/**
	 * Retrieve the 'Artist' of the song playing on the stream.
	 * @return the 'Artist'
	 * @throws IOException if there is a problem retrieving the data
	 */
	public String getArtist() throws IOException {
		String streamtitle = getStreamTitle();
		// Text before the first " - ", e.g. "A - B" gives "A". A separator at index 0 or no
		// separator gives the whole title.
		return (streamtitle.indexOf(" - ") > 0 ?
				streamtitle.substring(0, streamtitle.indexOf(" - ")) :
				streamtitle).trim() ;
	}

	/**
	 * Retrieve the 'StreamTitle' metadata from the stream.
	 * @return the 'StreamTitle', or an empty string if there is none
	 * @throws IOException if there is a problem retrieving the data
	 */
	public String getStreamTitle() throws IOException {
		data = getMetadata();
		// Only "&apos;" is decoded, to a right single quotation mark.
		return (data != null) && data.containsKey("StreamTitle") ?
				data.get("StreamTitle").replace("&apos;", "\u2019") :
					"" ;
	}

	/**
	 * Retrieve the 'Title' of the song playing on the stream.
	 * @return the 'Title'
	 * @throws IOException if there is a problem retrieving the data
	 */
	public String getTitle() throws IOException {
		String streamtitle = getStreamTitle();
		// With "A - B", the separator is at 1, so the title starts at 3 and gives "B". Without a
		// separator the whole title is given.
		return (streamtitle.contains(" - ") ? streamtitle.substring(streamtitle.indexOf(" - ")+2) :
			streamtitle).trim();
	}

	/**
	 * Retrieve the metadata from the cache or the stream.  The
	 * <code>metadata</code> instance variable acts as a cache.  <code>null</code>
	 * is set when a new <code>streamUrl</code> is set so that the metadata
	 * is refetched.
	 * @return the <code>metadata</code> <code>Map</code>
	 * @throws IOException if there is a problem retrieving the data
	 */
	public Map<String, String> getMetadata() throws IOException {		
		// Fetch only if nothing is cached yet
		if  (metadata == null) {
			refreshMeta();
		}

		return metadata;
	} // getMetadata

	/**
	 * Retrieve the metadata again from the server.
	 * @throws IOException if there is a problem retrieving the data
	 */
	public synchronized void refreshMeta() throws IOException {
		retreiveMetadata();
	} // refreshMeta

	/**
	 * Retrieve the metadata.  The data is fetched by first trying to access a
	 * '7.html' file located on the server.  If unsuccessful then an Icy stream
	 * is assumed and the Icy metadata is read from the stream itself.
	 * @throws IOException if there is a problem retrieving the data
	 */
	private synchronized void retreiveMetadata() throws IOException {
		InputStream stream = null;
		try
		{
			// Always requested over http at the stream's host and port, whatever the stream's
			// scheme.
			URLConnection metacon = new URL("http://" + streamUrl.getAuthority()  + "/7.html").openConnection();
			metacon.setRequestProperty("User-Agent","Mozilla/5.0");		
			Map<String, List<String>> headers = metacon.getHeaderFields() ;		
			// The header map stores the status line under the null key.
			if(headers.size() > 0) {		
				if (headers.containsKey(null) &&
						(headers.get(null).get(0).startsWith("HTTP/1.0 200") || headers.get(null).get(0).startsWith("HTTP/1.1 200")))		 {
					InputStream metain = metacon.getInputStream();
					StringBuilder stringBuffer = new StringBuilder();
					int ch = 0;
					while ((ch = metain.read()) >= 0) {
						stringBuffer.append((char) ch);
					}
					metain.close();
					String html = stringBuffer.toString();
					Log.d("HTML" , "7.html:" + html);
					// Non-Icy MetaData
					// Extract just the Metadata out of the returned html:
					Pattern p = Pattern.compile("^.*<body>(.*)</body>.*$");
					// Without DOTALL, "." does not cross line breaks, so the body must be on a
					// single line to match.
					Matcher m = p.matcher(html);
					if (m.find()) {
						String bodyContent = m.group(1).trim();
						// <unknown>,0,0,99,128,Studio Rai 02,Studio Rai National Radio %2612
						// Split with max=7
						String[] tokens = bodyContent.split(",", 7);
						// With fewer than seven fields, the last field is taken.
						String title = tokens[tokens.length-1];
						// Create the metadata Map
						metadata = new HashMap<String, String>();
						metadata.put("StreamTitle", title);
						return;
					}
				}

				// No usable 7.html: read the Icy metadata from the stream
				URLConnection con = streamUrl.openConnection();
				con.setRequestProperty("Icy-MetaData", "1");
				con.setRequestProperty("Connection", "close");
				con.setRequestProperty("User-Agent", "Winamp 2.81");
				con.setRequestProperty("Accept", null);
				con.connect();

				int metaDataOffset = 0;
				Map<String, List<String>> headers2 = con.getHeaderFields();
				stream = con.getInputStream();

				// icy-metaint is the number of audio bytes between metadata blocks.
				if (headers2.containsKey("icy-metaint")) {
					// Headers are sent via HTTP
					metaDataOffset = Integer.parseInt(headers2.get("icy-metaint").get(0));
				} else {
					// Headers are sent within a stream
					StringBuilder strHeaders = new StringBuilder();
					int read;
					while ( (read = stream.read()) != -1) {
						char c = (char) read;
						strHeaders.append(c);
						// Headers end at the first blank line, "\r\n\r\n".
						if (strHeaders.length() > 5 && (strHeaders.substring((strHeaders.length() - 4),strHeaders.length()).equals("\r\n\r\n"))) {
							// end of headers
							break;
						}
					}

					// Match headers to get metadata offset within a stream
					Pattern p = Pattern.compile("\\r\\n(icy-metaint):\\s*(.*)\\r\\n");
					Matcher m = p.matcher(strHeaders.toString());
					if (m.find()) {
						metaDataOffset = Integer.parseInt(m.group(2));
					}
				}

				if (metaDataOffset != 0) {
					// Read metadata
					int b;
					int count = 0;
					// The length byte times 16 gives at most 255 * 16 = 4080.
					int metaDataLength = 4080; // 4080 is the max length

					// A 'counting(ish)' BufferedInputStream
					StringBuilder metaData = new StringBuilder();
					// Stream position should be either at the beginning or right after headers
					while ((b = stream.read()) != -1) {
						count++;
						// Length of the metadata
						if (count == metaDataOffset + 1) {
							metaDataLength = b * 16;
						}

						// The block is the metaDataLength bytes after the length byte.
						boolean inData = count > metaDataOffset + 1 && count <= (metaDataOffset + 1 + metaDataLength);
						if (inData) {
							// Zero bytes pad the block and are dropped.
							if (b != 0) {
								metaData.append((char)b);
							}
						}

						// Metadata does end with "StreamTitle='...';" but there are some
						// metadata strings that do not.
						if (count > (metaDataOffset + metaDataLength)) {
							break;
						}
					}
					// Create the metadata Map, inserting an ending meta ';' as well
					metadata = parseMetadata(metaData.toString() + ";");
					return;
				}

				// In case no data was sent
				isError = true;
			}
		} catch (Exception e) {
			// The cached metadata stays as it is
			isError = true;
		} finally {
			// A stream may have no end, so it is closed on every way out.
			if (stream != null) {
				stream.close();
			}
		}
	}

	public boolean isError() {
		return isError;
	}

	public URL getStreamUrl() {
		return streamUrl;
	}

	public void setStreamUrl(URL streamUrl) {
		// Clearing the cache makes the next getMetadata fetch from the new URL.
		metadata = null;
		this.streamUrl = streamUrl;
		isError = false;
	}

	public static Map<String, String> parseMetadata(String metaString) {
		Map<String, String> metadata = new HashMap<String, String>();

		// The lazy match stops at the first "';", so a title containing "';" is cut there.
		Pattern p = Pattern.compile("StreamTitle=\\'(.*?)\\';");
		if (metaString.contains("StreamTitle=")) {
			Matcher m = p.matcher(metaString);
			if (m.find()) {
				metadata.put("StreamTitle", m.group(1));
			}
		}

		return metadata;
	}

	/** METHOD SUITABLE FOR ONLY Strings such as: StreamTitle='Sabrina - Boys (Abc)'; **/

	public static Map<String, String> parseMetadata_or(String metaString) {
		Map<String, String> metadata = new HashMap<String, String>();
		String[] metaParts = metaString.split(";");
		// Each ';'-separated part must be exactly key='value'. Values containing ';' or a quote do
		// not match.
		Pattern p = Pattern.compile("^([a-zA-Z]+)=\\'([^\\']*)\\'$");
		Matcher m;
		for (int i = 0; i < metaParts.length; i++) {
			m = p.matcher(metaParts[i]);
			if (m.find()) {
				metadata.put(m.group(1), m.group(2));
			}
		}

		return metadata;
	}
}
