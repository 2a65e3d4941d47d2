/*
 * Downloads an XML document of items on a background task and builds this screen from it, turning
 * each item element into either a bold title with body text or a link button. onCreate starts
 * ActionTask, which shows a cancellable spinner, fetches and parses the document in
 * doInBackground, then in onPostExecute either hands the DOM to showInfo or shows the error and
 * finishes the activity. The "filter" intent extra limits which item type is shown; it is read
 * after the task starts, but onPostExecute runs on the UI thread after onCreate returns, so
 * showInfo always sees it. Link buttons carry their target URI in the view tag and open it through
 * an intent, with a separate path for "srplay:" URIs.
 */
package se.selvalor.melodikrysset;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InfoActivity extends Activity {
    /**
     * Container that showInfo appends views to; views are only ever added, never removed.
     */
    private LinearLayout parent;
    /**
     * Kept as a field so the dialog's dismiss listener can cancel the running task.
     */
    private ActionTask mytask;
    
    private static final int NODE_UNKNOWN = 0;
    /**
     * NODE_INFO and NODE_LINK double as the values of the "filter" extra, while NODE_UNKNOWN marks
     * items with a missing or unrecognised type.
     */
    public static final int NODE_INFO = 1;
    public static final int NODE_LINK = 2;

    /**
     * Only 1 or 2 hides anything: NODE_INFO hides links and NODE_LINK hides info, while 0 or any
     * other value, such as 5, shows both kinds.
     */
    private int filter = 0;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);

        parent = (LinearLayout)findViewById(R.id.infoparent);
        
        // Skapa en async task för att hämta info (detta är ju ett nätverksanrop)
        // Vi måste hitta ett (subjektivt) trevligt sätt att visa att vi jobbar
        mytask = new ActionTask("Hämtar...");
        // Runs doInBackground off the UI thread; its result comes back through onPostExecute.
        mytask.execute();

        // Filter for if only certain types of nodes should be shown
        filter = this.getIntent().getIntExtra("filter", 0);
        // The title changes only for the two filter values; any other value keeps the default
        // title.
        switch (filter) {
        case NODE_INFO:
            setTitle("Instruktioner");
            break;
        case NODE_LINK:
            setTitle("Länkar");
            break;
        case 0:
        default:
            break;
        }
    }
    
    /**
     * A null result means success, in which case the parsed document is left in dom for
     * onPostExecute to read; a non-null result is an error message for the user.
     */
    private class ActionTask extends AsyncTask<Void, Void, String> {
        Document dom;

        private final ProgressDialog dialog = new ProgressDialog(InfoActivity.this);
        private String msg = null;
        /**
         * Tells a dismissal caused by the user apart from the one onPostExecute makes after
         * finishing.
         */
        Boolean completed = false;

        /**
         * Initialize and set what initial message to display when fetching
         * data.
         * 
         * @param msg Text to display in dialog
         */
        public ActionTask(String msg) {
            super();
            this.msg = msg;
        }
        
        @Override
         protected void onPreExecute() {
            dialog.setMessage(msg);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // A dismissal while completed is still false, for example from the back key, is
            // treated as a cancel: the task is stopped and the activity closed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    if (!completed) {
                        Toast.makeText(InfoActivity.this, "Avbruten", Toast.LENGTH_SHORT).show();
                        // After cancel, AsyncTask does not call onPostExecute, so showInfo and the
                        // error toast are skipped.
                        mytask.cancel(true);
                        
                        // Man har avbrutit. Avsluta aktiviteten.
                        finish();
                    }
                }
             });
            dialog.show();
          }

        /**
         * Download the info XML and parse it into a DOM.
         * @return null on success, otherwise an error message
         */
         protected String doInBackground(Void... a) {
            String str = null;
            String url = "https://sverigesradio.se/nyamedier/diverse/appdata/mobilapp/melodikryssinfo_v1.xml";
                
             Log.d("Fetch info", "Url: " + url);
            
            // Skapa en HTTPClient
             try {
                 HttpClient httpclient = new DefaultHttpClient();
                 
                 // Make the request GZIP encoded
                 HttpUriRequest request = new HttpGet(Melodikrysset.onServer(InfoActivity.this, url));
                 // Asking for gzip does not force it; the response header is checked below before
                 // decompressing.
                 request.addHeader("Accept-Encoding", "gzip");
                 HttpResponse response = httpclient.execute(request);
            
                 // Only 200 proceeds to parsing; 401 and every other status set an error message
                 // and leave dom null.
                 switch (response.getStatusLine().getStatusCode()) {
                 case HttpStatus.SC_OK:
                     // Bra, hämta server-svaret
                     HttpEntity entity = response.getEntity();
                     if (entity != null) {
                         // Parsa XML
                         InputStream instream = response.getEntity().getContent();

                         // KAN VARA GZIP HÄR
                         Header contentEncoding = response.getFirstHeader("Content-Encoding");
                         // Only a gzip encoding is unwrapped; any other value reaches the parser
                         // unchanged.
                         if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                             instream = new GZIPInputStream(instream);
                         }

                         // Försök parsa en DOM
                         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                         // Entity references are kept as reference nodes instead of being replaced
                         // by their text.
                         dbf.setExpandEntityReferences(false);
                         DocumentBuilder db = dbf.newDocumentBuilder();
                         // Malformed XML throws here and ends up in the catch below as an error
                         // message.
                         dom = db.parse(instream);
                     } else {
                         // Något gick snett med HTTP
                        str = "Empty response - abort";
                     }
                     break;
                 case HttpStatus.SC_UNAUTHORIZED:
                     str = "Incorrect authentication from server. Application may need upgrade.";
                     break;
                 default:
                     // The status line is appended, giving for example a second line such as
                     // "HTTP/1.1 500 Internal Server Error".
                     str = "Unexpected server response. Try upgrading, wait a bit or read Help & Tips." +
                             "\n" +
                             response.getStatusLine().toString();
                    break;
                 }
             }
             catch (Exception e) {
                 // Catches network, decompression and parse failures alike; an exception without a
                 // message yields "Exception: null".
                 str = "Exception: " + e.getMessage();
             }
            return str;
         }

        protected void onPostExecute(String str) {
            // Must be set before dismiss, otherwise the dismiss listener would treat this normal
            // finish as a cancel and finish the activity.
            completed = true;
            
            if (dialog.isShowing()) {
                // Failures from dismiss are ignored so that the result handling below still runs.
                try { dialog.dismiss(); } catch (Exception e) { }
            }
            
            if (str == null) {
                showInfo(dom);
            } else {
                Toast.makeText(InfoActivity.this, str, Toast.LENGTH_LONG).show();
                
                // There was an error (that is also shown to user). Cancel this activity.
                finish();
            }
        }        
     }
    
    /**
     * Items are found at any depth below the root, but their fields are read only from direct
     * child elements.
     */
    private void showInfo(Document dom) {
        Element docEle = dom.getDocumentElement();
        
        NodeList nl = docEle.getElementsByTagName("item");
        // A document with no item elements shows a toast and closes the screen.
        if (nl.getLength() >= 1) {
            final int margin_left = 10;
            for (int i = 0; i < nl.getLength(); i++) {
                int type = NODE_UNKNOWN;
                String title = null;
                // A link without a body gets an empty address, which no app opens.
                String body = "";
                
                // Hämta en info/länk
                Node item = nl.item(i);
                // Child nodes include whitespace text nodes; their name is "#text", so they match
                // none of the branches below.
                NodeList attrs = item.getChildNodes();
                for (int j = 0; j < attrs.getLength(); j++) {
                    Node attr = attrs.item(j);
                    // If a field element repeats, later ones overwrite title and body, while a
                    // later unrecognised type leaves an earlier match in place: "info" then "foo"
                    // stays NODE_INFO.
                    if (attr.getNodeName().equals("type")) {
                        // An empty element gives "", which matches no type.
                        String strtype = attr.getTextContent();
                        
                        // The comparison is exact and case-sensitive, and getTextContent keeps
                        // surrounding whitespace, so " link" or "Link" leaves the item unknown.
                        if ("link".equals(strtype)) {
                            type = NODE_LINK;
                        } else if ("info".equals(strtype)) {
                            type = NODE_INFO;
                        }
                    } else if (attr.getNodeName().equals("title")) {
                        title = attr.getTextContent();
                    } else if (attr.getNodeName().equals("body")) {
                        body = attr.getTextContent();
                    }
                }
                
                // Visa den info/länk vi hittade
                switch (type) {
                // Items of unknown type add no views at all.
                case NODE_UNKNOWN:
                    // Trasig info - do nothing
                    break;
                case NODE_INFO:
                    if (filter != NODE_LINK) {
                        // Visa en Titel
                        TextView tv = new TextView(this);
                        tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
                        tv.setText(title);
                        tv.setTextColor(Color.WHITE);
                        // The large top padding separates each info entry from the one above it.
                        tv.setPadding(margin_left, 40, 10, 0);
                        tv.setTextSize(20);
                        parent.addView(tv);
        
                        // Visa en Body (info)
                        tv = new TextView(this);
                        tv.setText(body);
                        tv.setTextColor(Color.WHITE);
                        tv.setTextSize(18);
                        tv.setPadding(margin_left, 10, margin_left, 10);
                        parent.addView(tv);
                    }
                    break;
                case NODE_LINK:
                    if (filter != NODE_INFO) {
                        // Skapa en länk-knapp
                        Button button = new Button(this);
                        button.setText(title);
                        // The body is stored on the button and read back from the clicked view, so
                        // each listener gets its own URI.
                        button.setTag(body);
                        
                        // Rounded corners from drawable shape
                        button.setBackgroundResource(R.drawable.roundedbox);
                        
                        // Arrow to the right of text
                        Drawable image = getResources().getDrawable(R.drawable.arrow);
                        // setCompoundDrawables draws using the drawable's current bounds, so they
                        // are set to its intrinsic size first.
                        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                        button.setCompoundDrawables(null, null, image, null);
                        
                        button.setPadding(margin_left, 10, margin_left, 10);
                        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View button) {
                                // Uri-adress finns i "tag" på knappen
                                String uri = (String) button.getTag();
                                Intent i;
                                
                                // Hämta ett SRPlay-case
                                if (uri.startsWith("srplay:")) {
                                    // Försöker först starta SR Player
                                    i = new Intent(Intent.ACTION_MAIN);
                                    // For "srplay:" URIs a launch intent for a fixed package is
                                    // looked up; when one exists, the whole URI is passed to it as
                                    // the "srplay" extra.
                                    PackageManager pm = getPackageManager();
                                    ComponentName cn = i.resolveActivity(pm);
                                    i = pm.getLaunchIntentForPackage("sveriges.radio.play");
                                    
                                    // The app is launched only when both lookups return something;
                                    // otherwise the store path below runs.
                                    if ((cn != null) && (i != null)) {
                                        // Found SR Play
                                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                                        i.putExtra("srplay", uri);
                                    } else {
                                        // SR Play is not installed, install it from the Market
                                        try {
                                            // A market: details URI opens the store page for the
                                            // same package.
                                            Intent mint = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=sveriges.radio.play"));
                                            // A null result means no installed app handles market:
                                            // URIs, so only a toast is shown.
                                            if (mint.resolveActivity(pm) == null) {
                                                // No Google Market
                                                Toast.makeText(InfoActivity.this, "Din mobil verkar sakna Market??", Toast.LENGTH_LONG).show();
                                            } else {
                                                // Launch the Google Market and install SR Play
                                                startActivity(mint);
                                                Toast.makeText(InfoActivity.this, "Installera SR Player först", Toast.LENGTH_LONG).show();
                                            }
                                        } catch (NullPointerException e) {
                                            // Escape, could not find Market
                                            Toast.makeText(InfoActivity.this, "Problem att hitta market, installera SR Player manuellt", Toast.LENGTH_LONG).show();
                                        }
                                        // The store branch ends here and never reaches the
                                        // startActivity call below.
                                        return;
                                    }
                                } else {
                                    // Annan uri
                                    i = new Intent(Intent.ACTION_VIEW);
                                    // Uri.parse does not validate, so a malformed or empty body
                                    // only fails when the activity is started.
                                    i.setData(Uri.parse(uri));
                                }

                                // Starta SR Player eller annan app för uri:n
                                try {
                                    // When no app handles the intent, a toast reports it instead
                                    // of the activity crashing.
                                    startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(InfoActivity.this, "Hittar ingen app som kan öppna länken", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
        
                        // Views are appended in document order, so the screen follows the order of
                        // the items.
                        parent.addView(button);
                    }
                    break;
                }
            }
        } else {
            // Finns inget att visa. Vi skulle ha kunnat ha en generisk "ingen webbcontent"
            // men det tror ej jag blir. 
            Toast.makeText(InfoActivity.this, "Hittar ingen info...", Toast.LENGTH_SHORT).show(); 
            // With nothing to show, the activity closes itself.
            finish();
        }
     }
}
