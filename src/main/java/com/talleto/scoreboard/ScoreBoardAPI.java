/*
 * Talks to a score server over HTTP GET and converts score lists to and from XML. postScore and
 * the network getScores build a query URL from the fixed fields plus their arguments, add a
 * SHA-256 hash of a constant key and the hex uid, and parse the reply with an APIRespondHandler
 * through SAX. getXml renders APIRecord arrays as the same response XML, and the static getScores
 * overloads parse that XML back from a file stream or a string. Every parser first passes through
 * disableExternalEntities.
 */
package com.talleto.scoreboard;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * All four instance fields are final and set only in the constructor, so every request method
 * reads the same values on each call.
 */
public class ScoreBoardAPI {
    /**
     * Joined with a comma and the hex uid before hashing; the digest is sent as the hash
     * parameter.
     */
    private static final String UIDKEY = "UID_KEY_PLACEHOLDER";

    /**
     * Holds the hex form built in the constructor, not the text passed in. This form is both sent
     * as the uid parameter and hashed.
     */
    private final String uid;
    private final String appId;
    private final String model;
    /**
     * Parameters are appended straight onto this string, so it should end with '?' for the first
     * one to follow without an '&'. It must not be empty, because addParam reads its last
     * character.
     */
    private final String apiURL;

    public ScoreBoardAPI(String apiUrl, String uid, String appId, String model) {
        final StringBuilder stringbuffer = new StringBuilder(40);

        // getBytes uses the platform default charset, so for non-ASCII input the hex uid depends
        // on the platform.
        final byte[] UIDbytes = uid.getBytes();
        for (byte UIDbyte : UIDbytes) {
            // Masking gives an int from 0 to 255, so the byte -23 prints as "e9" and the uid "ab"
            // becomes "6162".
            stringbuffer.append(String.format("%02x",UIDbyte & 0xff));
        }

        this.uid = stringbuffer.toString();
        this.appId = appId;
        this.model = model;
        this.apiURL = apiUrl;
    }

    /**
     * Sends one score with up to three attempts. The reply is parsed only to confirm it is
     * readable XML, and its records are discarded. Throws IOException once all three attempts
     * fail.
     */
    public void postScore(String displayName, String country, String level, String score, String scoreType, String createdTime) throws IOException {
        HttpURLConnection connection = null;
        BufferedReader reader = null;

        // Calculate hash value so the server can check that the request is valid.

        // making a SHA256 hash.
        SHA256Digest digester = new SHA256Digest();
        StringBuilder post = new StringBuilder(this.apiURL);

        // The digest covers only the constant key and the hex uid, so every request from one
        // instance carries the same hash.
        final byte[] inbytes = UIDKEY.concat(",").concat(uid).getBytes();
        byte[] outbytes = new byte[digester.getDigestSize()];

        digester.update(inbytes, 0, inbytes.length);
        digester.doFinal(outbytes, 0);

        StringBuilder stringbuffer = new StringBuilder(64);
        for (byte outbyte : outbytes) {
            stringbuffer.append(String.format("%02x",outbyte & 0xff));
        }

        try {
            // addParam drops null or empty values, so optional fields can be left empty. The call
            // order sets the parameter order in the URL.
            addParam(post, "command", "post");
            addParam(post, "apps_id", appId);
            addParam(post, "display_name", displayName);
            addParam(post, "score", score);
            addParam(post, "score_type", scoreType);
            addParam(post, "created_time", createdTime);
            addParam(post, "model", model);
            addParam(post, "level", level);
            addParam(post, "country", country);
            addParam(post, "uid", uid);

            addParam(post, "hash", stringbuffer.toString());

            final int MAX_RETRY = 3;

            // Attempts are numbered 0 to 2. On success i jumps past MAX_RETRY so the loop ends.
            for (int i = 0; i < MAX_RETRY; i++) {
                try {
                    connection = (HttpURLConnection)(new URL(post.toString())).openConnection();

                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setAllowUserInteraction(false);
                    connection.setRequestProperty("User-Agent",
                        "Mozilla/4.0 (compatible) Java JME/0.0.0.0");
                    connection.setConnectTimeout(25000);
                    connection.setReadTimeout(25000);

                    connection.connect();

                    reader =
                            new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    // A new parser is built for each attempt. A parse error lands in the catch
                    // below and counts as a failed attempt, just like a network error.
                    XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                    disableExternalEntities(xr);
                    APIRespondHandler apiRespondHandler = new APIRespondHandler();
                    xr.setContentHandler(apiRespondHandler);
                    xr.parse(new InputSource(reader));

                    // success, no more retries.
                    i = MAX_RETRY + 1;
                }catch (Exception e){
                    // including ParserConfigurationException and SAXException. The last failed
                    // attempt is reported to the caller.
                    if (i == MAX_RETRY - 1) {
                        // Only the failure on attempt 2 escapes, with its cause attached. Earlier
                        // failures are swallowed and the next attempt starts at once, with no
                        // delay.
                        throw new IOException("score not posted after " + MAX_RETRY + " attempts", e);
                    }
                }finally{
                    // Runs after every attempt, so each retry opens a fresh connection. Errors
                    // while closing are only printed.
                    try{
                        reader.close();
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    try{
                    connection.disconnect();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        } catch(UnsupportedEncodingException e) {
            // URLEncoder throws this only for an unknown charset name, and Java always provides
            // UTF-8.
            e.printStackTrace();
        }finally{
            try{
                reader.close();
            } catch (Exception e){
                e.printStackTrace();
            }

            try{
                connection.disconnect();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a response document with success="1" and one self-closing score element per record. A
     * null array gives null. An empty array gives an empty scores element.
     */
    public String getXml(APIRecord[] scores) {
        if (scores == null) {
            return null;
        }

        final StringBuilder sb = new StringBuilder(900);

        sb.append("<?xml version=\"1.0\"?>\n");
        sb.append("<response>\n");
        sb.append("\t<result success=\"");
        sb.append("1");
        sb.append("\">\n");
        sb.append("\t\t<scores>\n");
        for (APIRecord score : scores) {
            sb.append("\t\t\t<score");
            sb.append(" scores_id=\"");
            sb.append(score.scoresId);
            sb.append("\" created_time=\"");
            sb.append(score.createdTime);
            sb.append("\" modified_time=\"");
            sb.append(score.modifiedTime);
            sb.append("\" uid=\"");
            sb.append(score.uId);
            sb.append("\" app_id=\"");
            // app_id and model come from this instance, not from the record.
            sb.append(appId);
            sb.append("\" display_name=\"");
            // Only the two free-text fields are escaped. The other values are appended as they
            // are.
            sb.append(escape(score.displayName));
            sb.append("\" country=\"");
            sb.append(escape(score.country));
            sb.append("\" model=\"");
            sb.append(model);
            sb.append("\" level=\"");
            sb.append(score.level);
            sb.append("\" score=\"");
            sb.append(score.score);
            sb.append("\"/>\n");
        }
        sb.append("\t\t</scores>\n");
        sb.append("\t</result>\n");
        sb.append("</response>");

        return sb.toString();
    }

    /**
     * Parses a stored response from a stream decoded with the default charset. Both the reader and
     * the stream are closed on every path.
     */
    public static APIRecord[] getScores(FileInputStream xmlResource) {
        final BufferedReader reader =
                new BufferedReader(new InputStreamReader(xmlResource));


        final SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            final SAXParser sp = spf.newSAXParser();
            final XMLReader xr = sp.getXMLReader();
            disableExternalEntities(xr);
            final APIRespondHandler apiRespondHandler = new APIRespondHandler();
            xr.setContentHandler(apiRespondHandler);
            xr.parse(new InputSource(reader));

            return apiRespondHandler.getRecords();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            try{
                reader.close();
            } catch (Exception e){
                e.printStackTrace();
            }

            try{
                xmlResource.close();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        // Reached only after a parse failure, with the stream already closed.
        return null;
    }

    /**
     * Parses response XML held in memory. Returns null when the input is null or malformed.
     */
    public static APIRecord[] getScores(String xml) {
        if (xml == null) {
            return null;
        }

        final SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            final SAXParser sp = spf.newSAXParser();
            final XMLReader xr = sp.getXMLReader();
            disableExternalEntities(xr);
            final APIRespondHandler apiRespondHandler = new APIRespondHandler();
            xr.setContentHandler(apiRespondHandler);
            xr.parse(new InputSource(new StringReader(xml)));

            return apiRespondHandler.getRecords();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
             //Does not apply to StringReader
             e.printStackTrace();
        }

        return null;
    }

    /**
     * Fetches a score list in a single attempt, with no retry. Empty arguments are left out of the
     * URL.
     */
    public APIRecord[] getScores(String limit, String level, String scoreType, String mode) throws IOException {
        final StringBuilder post = new StringBuilder(apiURL);
        HttpURLConnection connection = null;
        BufferedReader reader = null;

        try {
            // Calculate hash value so the server can check that the request is valid.

            // making a SHA256 hash.
            final SHA256Digest digester = new SHA256Digest();
            final byte[] inbytes = UIDKEY.concat(",").concat(uid).getBytes();
            final byte[] outbytes = new byte[digester.getDigestSize()];

            digester.update(inbytes, 0, inbytes.length);
            digester.doFinal(outbytes, 0);

            final StringBuilder stringbuffer = new StringBuilder(64);
            for (byte outbyte : outbytes) {
                stringbuffer.append(String.format("%02x", outbyte & 0xff));
            }

            // The command differs from postScore, but the key, uid and hash are built the same
            // way.
            addParam(post, "command", "get_scores");
            addParam(post, "apps_id", appId);
            addParam(post, "limit", limit);
            addParam(post, "score_type", scoreType);
            addParam(post, "level", level);
            addParam(post, "uid", uid);
            addParam(post, "mode", mode);

            addParam(post, "hash", stringbuffer.toString());

            connection = (HttpURLConnection)(new URL(post.toString())).openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible) Java JME/0.0.0.0");
            connection.setConnectTimeout(25000);
            connection.setReadTimeout(25000);

            connection.connect();

            // The reply is decoded with the platform default charset, whatever the server
            // declares.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            final SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
            final XMLReader xr = sp.getXMLReader();
            disableExternalEntities(xr);
            final APIRespondHandler apiRespondHandler = new APIRespondHandler();
            xr.setContentHandler(apiRespondHandler);
            xr.parse(new InputSource(reader));

            return apiRespondHandler.getRecords();
        }  catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }finally{
            try{
                reader.close();
            } catch ( Exception e){
                e.printStackTrace();
            }

            try{
                connection.disconnect();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // Reached when the URL could not be encoded or the reply could not be parsed.
        return null;
    }

    // Writes text as an attribute value that the parser reads back unchanged.
    private static String escape(String text) {
        // "&" is replaced first so the ampersands in the entities added afterwards are not escaped
        // again. A null input becomes the text "null".
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // Turns off external entity resolution where the parser supports it.
    private static void disableExternalEntities(XMLReader xr) {
        // The setting belongs to this reader, so each reader needs the call before parse.
        try {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // feature not supported by this parser
        }
    }

    /**
     * Appends key=value to the URL only when the value is non-empty, encoding both parts as UTF-8.
     * For example, a base ending in '?' gets "command=post" directly, then "&apps_id=" and the app
     * id.
     */
    private static void addParam(StringBuilder param, String key, String val) throws UnsupportedEncodingException {
        if ((val != null) && (val.length() > 0)) {
            // Only a trailing '?' suppresses the separator. A base URL ending in any other
            // character gets an '&' even before the first parameter.
            if (param.charAt(param.length()-1) != '?') {
                param.append("&");
            }

            // URLEncoder turns spaces into '+' and reserved characters such as '&' into percent
            // escapes, so values cannot break the query string.
            param.append(URLEncoder.encode(key, "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(val,"UTF-8"));
        }
    }
}
