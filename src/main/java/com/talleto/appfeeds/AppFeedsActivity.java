/*
 * Shows a list of app records loaded from a remote XML feed, together with an ad banner, a button
 * that starts GameActivity and a contest dialog. onCreate sets up the views and starts a worker
 * thread. That thread downloads the feed, parses it into records, calls getBitmap on each record
 * and fills the shared adapter. The worker then posts a message to updateListHandler, which
 * attaches the adapter to the list on the main thread, so the list stays empty until the whole
 * feed has loaded. Tapping a row opens that record's URL in whatever app handles ACTION_VIEW.
 */
package com.talleto.appfeeds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;
import com.talleto.bubblewrapgame.GameActivity;
import com.talleto.bubblewrapgame.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class AppFeedsActivity extends Activity
{
    /**
     * These values feed the AdSenseSpec builder calls of the same names in onCreate.
     */
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String COMPANY_NAME = "Example Studio";
    public static final String APP_NAME = "Bubble Wrap Game";
    public static final String KEYWORDS = "games free fun android apps";
    public static final String CHANNEL_ID = "YOUR_CHANNEL_ID";

    /**
     * The worker thread in onCreate fills this adapter, and the item click listener reads it. It
     * is handed to listView only once the feed has loaded.
     */
    AppFeedsAdapter appFeedsAdapter;
    ListView listView;

    @Override
    public void onCreate (Bundle icicle)
    {
        super.onCreate (icicle);

        setTitle ("Our games");
        setContentView (R.layout.app_feeds);

        GoogleAdView adView = (GoogleAdView) findViewById (R.id.ad);

        // Text and image ads are requested with the constants above, and showAds starts the
        // request for the banner view from the layout.
        AdSenseSpec adSenseSpec = new AdSenseSpec (CLIENT_ID)
            .setCompanyName (COMPANY_NAME)
            .setAppName (APP_NAME)
            .setKeywords (KEYWORDS)
            .setChannel (CHANNEL_ID)
            .setAdType (AdSenseSpec.AdType.TEXT_IMAGE);
        adView.showAds (adSenseSpec);

        listView = (ListView) findViewById (R.id.app_feeds_list);

        appFeedsAdapter = new AppFeedsAdapter (this);

        Toast.makeText (AppFeedsActivity.this, "Loading...", Toast.LENGTH_SHORT).show ();

        Button button = (Button) findViewById (R.id.start_game);

        button.setOnClickListener (new View.OnClickListener ()
        {
            public void onClick (View v)
            {
                startActivity (new Intent (AppFeedsActivity.this, GameActivity.class));
            }
        });

        // Network access and parsing run on this unnamed worker so the main thread is not blocked;
        // the thread object is not kept anywhere.
        new Thread ()
        {
            public void run ()
            {
                try
                {
                    URL url = new URL ("http://feeds.example/apps/appsFeed/androidFeed.php");

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection ();
                    connection.setRequestMethod ("GET");
                    connection.setDoInput (true);
                    connection.setUseCaches (false);
                    connection.setAllowUserInteraction (false);
                    connection.setRequestProperty ("User-Agent", "Mozilla/4.0 (compatible) Java JME/0.0.0.0");
                    // Both timeouts are 25 seconds, and a timeout surfaces as an IOException in
                    // the catch below. A stalled server can therefore hold the worker for up to
                    // about 25 s to connect plus 25 s for each blocked read.
                    connection.setConnectTimeout (25000);
                    connection.setReadTimeout (25000);
                    connection.connect ();

                    // Without a charset argument, InputStreamReader decodes with the platform
                    // default rather than any charset the server declares.
                    BufferedReader reader = new BufferedReader (new InputStreamReader (connection.getInputStream ()));

                    SAXParserFactory spf = SAXParserFactory.newInstance ();

                    SAXParser sp = spf.newSAXParser();

                    XMLReader xr = sp.getXMLReader();

                    // never fetch external entities referenced by the feed
                    xr.setEntityResolver(new EntityResolver ()
                    {
                        public InputSource resolveEntity (String publicId, String systemId)
                        {
                            // Returning an empty source rather than null keeps the parser from
                            // opening the entity's own location; the reference simply expands to
                            // nothing.
                            return new InputSource (new StringReader (""));
                        }
                    });

                    // The parser collects records as SAX events arrive; getRecords is read only
                    // after parse returns, when the whole document has been seen.
                    AppFeedsParser appFeedsParser = new AppFeedsParser();

                    xr.setContentHandler(appFeedsParser);

                    xr.parse(new InputSource (reader));

                    List<AppFeedsRecord> records = appFeedsParser.getRecords ();

                    for (AppFeedsRecord rec: records)
                    {
                        // This is called for every record while still on the worker thread, before
                        // any of them reach the adapter; the return value is discarded.
                        rec.getBitmap ();
                    }

                    // Clearing before adding replaces any earlier contents, so a repeated load
                    // would not duplicate rows.
                    appFeedsAdapter.clear ();
                    appFeedsAdapter.addAll (records);
                    // The empty message only signals completion; updateListHandler ignores its
                    // contents.
                    Message.obtain (updateListHandler).sendToTarget ();
                }

                catch (MalformedURLException e)
                {
                    // In each catch the failure is only printed. The handler message is then never
                    // sent, so the list never gets an adapter and shows nothing.
                    e.printStackTrace ();
                }

                catch (IOException e)
                {
                    e.printStackTrace ();
                }

                catch (ParserConfigurationException e)
                {
                    e.printStackTrace ();
                }

                catch (SAXException e)
                {
                    e.printStackTrace ();
                }
            }

        }.start ();

        listView.setOnItemClickListener (new AdapterView.OnItemClickListener ()
        {
            public void onItemClick (AdapterView<?> adapter, View view, int position, long id)
            {
                try
                {
                    // Any exception from here on is ignored by the empty catch below, for instance
                    // when no installed app handles the link, and the tap then does nothing.
                    AppFeedsRecord record = appFeedsAdapter.getItem (position);

                    String url = record.getUrl ();

                    startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse (url)));
                }

                catch (Exception e) { }
            }
        });

        // The dialog is built and shown on every onCreate, independent of whether the feed loads.
        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setTitle ("Win $100.00!")
          .setMessage
          (
            "We will be awarding 1 lucky player of Bubble Wrap with $100.00 for the best idea on how to improve the Bubble Wrap Game." +
            "This contest is open to anyone, anywhere in the world age 18 and over. Not valid where restricted by law." +
            " To enter simply send an email to contest@game-contest.example and include your name, country and your idea." +
            " We will post the best ideas in February online for you to vote on so visit game-contest.example!")

            .setPositiveButton ("Send Idea Now!", new DialogInterface.OnClickListener ()
            {
               public void onClick (DialogInterface dlg, int which)
               {
                  Intent emailIntent = new Intent (Intent.ACTION_SEND);
                  // An ACTION_SEND plain-text intent lets the user pick a mail app; EXTRA_EMAIL
                  // takes an array even for a single recipient.
                  emailIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                  emailIntent.setType ("text/plain");
                  emailIntent.putExtra (Intent.EXTRA_EMAIL, new String[] { "contest@game-contest.example" });
                  emailIntent.putExtra (Intent.EXTRA_SUBJECT, "Enter Bubble Wrap contest");
                  emailIntent.putExtra (Intent.EXTRA_TEXT, "");
                  startActivity (emailIntent);

               }
            }).setNegativeButton ("Close", null).show ();
    }

    /**
     * The handler is created during construction on the main thread, so handleMessage runs there.
     * That is why the worker hands off through it instead of touching listView itself.
     */
    private Handler updateListHandler = new Handler ()
    {
        @Override
        public void handleMessage (Message msg)
        {
            // The adapter is set only now, so the list first draws with the loaded records already
            // in it.
            listView.setAdapter (appFeedsAdapter);
        }
    };
}
