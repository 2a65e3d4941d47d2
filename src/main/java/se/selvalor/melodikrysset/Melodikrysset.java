/*
 * Shows a list of crossword games and opens one in SolverActivity when tapped. On create it starts
 * a background task that downloads the game list as name=value pairs, then each game's layout XML,
 * then a podcast RSS feed whose items are matched to games by publication date to attach an audio
 * link. On success the games are saved to numbered preference slots and shown. On failure the
 * cached games are shown after a dialog, or the activity finishes if there is no cache. showInfo
 * fills the shared list m_list with one image row, the games newest first and four fixed rows, and
 * both the adapter and the click handler rely on that layout.
 */
package se.selvalor.melodikrysset;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Melodikrysset extends ListActivity implements View.OnCreateContextMenuListener {

	private static final int RELOAD = -42; // Menu id of the reload item
	
	
	/**
	 * Backing list shared with mxa. It starts empty, and showInfo clears and refills it in place,
	 * so the adapter keeps the same list object and only needs notifyDataSetChanged.
	 */
	List<Map<String,String>> m_list;
	
	MXAdapter mxa;
	ListView recent;

	/**
	 * Set in onCreate before the first fetch starts; loadCache and saveCache read and write the
	 * cache slots here.
	 */
	private SharedPreferences mPreferences;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        setTitle("Melodikrysset");
        setContentView(R.layout.start);
        
        // Starts the download and returns an empty list at once; rows appear only when the task
        // finishes and calls showInfo.
        m_list = lookupDataset();
        int layout = R.layout.listcellmac;
    	// MXAdapter.getView builds its own rows and uses only the first column name, to label game
    	// rows in text1.
    	String [] columns = { "prettydate"};
    	int [] views = { R.id.text2};
    	
        recent = (ListView) findViewById(android.R.id.list);
        mxa = new MXAdapter(Melodikrysset.this.getApplication(), m_list, layout, columns, views);
        recent.setAdapter(mxa); 
        getListView().setOnCreateContextMenuListener(this);

        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        Tracker tracker = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));
        // Records one app view for the start screen.
        tracker.send(MapBuilder.createAppView().set("&cd", "startsida").build());

        // Point the user to the new app
        new AlertDialog.Builder(this)
        		.setTitle(getString(R.string.update_dialog_title))
        		.setMessage(getString(R.string.update_dialog_message))
        		.setPositiveButton(getString(R.string.update_dialog_download), new DialogInterface.OnClickListener() {
        			// When no app handles the market scheme, ActivityNotFoundException is caught
        			// and a toast is shown instead of the activity crashing.
        			public void onClick(DialogInterface dialogInterface, int which) {
        				Intent intent = new Intent(Intent.ACTION_VIEW);
        				intent.setData(Uri.parse("market://details?id=se.sr.melodikrysset"));
        				try {
        					startActivity(intent);
        				} catch (ActivityNotFoundException e) {
        					Toast.makeText(Melodikrysset.this, "Din mobil verkar sakna Market??", Toast.LENGTH_LONG).show();
        				}
        			}
        		})
        		.setNegativeButton(getString(R.string.update_dialog_later), null)
        		.show();
    }
    
    
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
       super.onStop();
    }

  
    /**
     * Rows are routed by their distance from the list end, because the game count varies. For
     * example, with three games the count is 8: positions 1 to 3 are games, 4 is the divider, 5
     * instructions, 6 the support forum and 7 the logo.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
    	// The games follow the image row, and four fixed rows end the list: divider, instructions,
    	// support forum and logo. A fetch yields at most four games, and may yield fewer.
    	if (position > 0 && position < l.getCount() - 4) {
    		// Row maps hold only strings. An extra may be null when the game lacks that attribute,
    		// for example mp3link when no feed item matched its date.
    		Map<String, Object> item = (Map<String, Object>) l.getItemAtPosition(position);

    		  Intent cross = new Intent(this, SolverActivity.class);
    		  cross.putExtra("id", (String)item.get("id"));
    		  cross.putExtra("time", (String)item.get("prettydate"));
    		  cross.putExtra("puretime", (String)item.get("time"));
    		  cross.putExtra("layout", (String)item.get("layout"));
    		  cross.putExtra("mp3link", (String)item.get("mp3link"));
    		  
              // facit and active are added only when present, so a missing value shows up as an
              // absent extra rather than null or empty.
              String facit = (String)item.get("facit"); 
	            if (facit != null && facit.length() > 0) {
	    		  cross.putExtra("facit", facit);
	            }

	            // Check if active
	            String active = (String)item.get("active"); 
	            if (active != null) {
	    		  cross.putExtra("active", active); 
	            }
	            	
	            
    		startActivity(cross);
    	} else if (position == l.getCount() - 3) {
    		// The instructions row opens the article in a browser.
    		Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://sverigesradio.se/sida/artikel.aspx?FormatId=1&ProgramId=2370&Artikel=5803644"));
            startActivity(i);
    	} else if (position == l.getCount() - 2) {
    		Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://kundo.se/org/sverigesradio"));
            startActivity(i);
    	}
    }
    

   
	/**
	 * Each call creates a new ActionTask and replaces mytask; every task's dismiss listener
	 * cancels whichever task is in mytask at that moment.
	 */
	private List<Map<String,String>> lookupDataset() {
	       mytask = new ActionTask("Hämtar korsord...");
	       mytask.execute();
			return new ArrayList<Map<String,String>>();
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// RELOAD keeps the reload item apart from the two InfoActivity items, whose ids are passed
    	// on as the filter extra.
    	MenuItem reload =  menu.add(0, RELOAD, 0, "Hämta igen");
		reload.setIcon(R.drawable.reload_btn);
		ZapApp.compat.prepActionMenu(reload);
		menu.add(0, InfoActivity.NODE_INFO, 0, "Instruktioner");
		menu.add(0, InfoActivity.NODE_LINK, 0, "Länkar");
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home returns false after the toast, so the event is not consumed here.
		if (item.getItemId() == android.R.id.home) {
			Toast.makeText(this, "Kryssa lugnt! \u266c \u041c\u0438\u0440\u0430\u270d\u008d", Toast.LENGTH_SHORT).show();
			return false;
		} else 
		if (item.getItemId() == RELOAD) { 
			   // Reload runs a new fetch, and the list stays as it is until that task finishes.
			   mytask = new ActionTask("Hämtar korsord...");
			   mytask.execute();
		} else {
			// Any other item is treated as an InfoActivity node, and its id is passed as the
			// filter extra.
			Intent i = new Intent(this, InfoActivity.class);
			i.putExtra("filter", item.getItemId());
			startActivity(i);
		}
		return false;
	}

	//
	//Helpers for dataset handling
	//

	/**
	 * With the "server" setting (a base such as http://127.0.0.1:8123), its scheme and host
	 * replace the url's, path and query kept. Unset, the url stays as written.
	 */
	static String onServer(Context context, String url) {
		// The regex matches a lowercase scheme, "://" and everything up to the first slash, so a
		// url with an uppercase scheme or no scheme stays as written.
		String server = PreferenceManager.getDefaultSharedPreferences(context).getString("server", null);
		return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
	}
	
	public static String convertStreamToString(InputStream is) {
	    // Each line gets a trailing newline, so non-empty input always ends with "\n". An
	    // IOException, such as a download cut off midway, is rethrown unchecked so the text read so
	    // far never passes as whole. The stream is closed in every case.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        throw new RuntimeException(e);
	    } finally {
	        try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    return sb.toString();
	}
	
	
	
	/**
	 * The latest fetch task. It is replaced on every fetch and read by the dismiss listener to
	 * cancel it.
	 */
	private ActionTask mytask; 
	
	/**
	 * loadCache fills cacheList before the dialog is built, so the message, the OK button and the
	 * cancel path all agree on whether a cache exists. With no cache, closing the dialog in any
	 * way ends the activity.
	 */
	private void Abort(String msg) {
		final Map<String, Map<String, String>> cacheList = new HashMap<String, Map<String, String>>();
		final Boolean gotCache = loadCache(cacheList);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Problem");
		if (gotCache) {
			builder.setMessage("På grund av nätverksproblem visas nu tidigare sparade data.");
		} else {
			builder.setMessage("Tyvärr kunde inte den nödvändiga grundinformation hämtas. Kanske är det nätverksproblem - pröva igen om en stund.\n\nDetaljer: "+msg);
		}
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (gotCache) {
							showInfo(cacheList);
						} else {
							Melodikrysset.this.finish();
						}
					}
				});
		Dialog d = builder.create();
		// Touching outside cancels the dialog, which goes through the cancel listener and so takes
		// the same path as OK.
		d.setCanceledOnTouchOutside(true);
		d.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				if (gotCache) {
					showInfo(cacheList);
				} else {
					Melodikrysset.this.finish();
				}
			}
		});
		// If the dialog cannot be shown, the activity is finished, whether or not a cache was
		// found.
		try {
			d.show();
		} catch (Exception e) {
			android.util.Log.d("Melodikrysset", "Failed to show abort dialog: " + e.getMessage());
			Melodikrysset.this.finish();
		}
	}

	/**
	 * Rebuilds m_list as one null image row, the games sorted by map key in reverse, then four
	 * null rows. Game keys are yyyy-MM-dd dates, so reverse string order puts the newest first,
	 * e.g. 2014-03-02 before 2014-02-23.
	 */
	public void showInfo(Map<String, Map<String, String>> topList) {
		 
		m_list.clear();
		
		// The image at first
	 		Map<String,Map<String,String>> cellTop = new TreeMap<String,Map<String,String>>();
			// Fixed rows are null entries. The adapter picks their layout by position alone and
			// never reads them.
			cellTop.put("Image", null);
			m_list.addAll(cellTop.values());
		
		// The crosswords, newest first
	    Map<String, Map<String, String>> map = new TreeMap<String, Map<String,String>>(Collections.reverseOrder());
		map.putAll(topList);

		m_list.addAll(map.values());

	 	// All values here are null, so only the count of four matters; the TreeMap's key order has
	 	// no effect.
	 	Map<String,Map<String, String>> cellBottom = new TreeMap<String, Map<String, String>>();
	 		cellBottom.put("Divider", null);
	 		cellBottom.put("Instructions", null);
			cellBottom.put("Weblink", null);
			cellBottom.put("Logo", null);
			m_list.addAll(cellBottom.values());
			
		mxa.notifyDataSetChanged();
		
	}
	
	/**
	 * These are the only attributes saved per game, so the date attribute is not restored from the
	 * cache.
	 */
	String [] cachedAttributes = { "id", "time", "name", "facit", "layout", "prettydate", "active", "mp3link" };
	
	/**
	 * Reads slots 0 to 9 and keys each game by its time. A slot counts only if time is present and
	 * it has at least four attributes; one holding just id, time and name is dropped. Two slots
	 * with the same time keep only the later one. Any exception shows a toast and returns false.
	 */
	private Boolean loadCache(Map<String, Map<String, String>> list) {
		try {
			// The caller's map is emptied first so leftover entries never mix with the cache.
			list.clear();
			int added = 0;
        	for (int i = 0; i < 10; i++) {
        		Map<String, String> item = new HashMap<String, String>();
        		String key = null;
        		for (String name : cachedAttributes) {
        			String cacheName = "cache." + i + "." + name; 
        			String value = mPreferences.getString(cacheName, null);
        			if (value != null) {
        				item.put(name, value);
        			}
        			if ("time".equals(name)) {
        				key = value;
        			}
        				
        		}
        		if (key != null && item.size() > 3) {
        			// make sure the item has more than three attributes, like e.g. time, id and layout ...
        			list.put(key, item);
        			added++;
        		}
        	}
        	return added > 0;
		} catch (Exception e) {
			Toast.makeText(Melodikrysset.this, "Misslyckades att läsa cache: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		return false;
	}

	/**
	 * Writes each game to the next numbered slot in map iteration order and clears the slots after
	 * them. A null attribute value removes that key rather than storing it.
	 */
	private Boolean saveCache(Map<String, Map<String, String>> list) {
		try {
		    SharedPreferences.Editor e = mPreferences.edit();
        	// Slots follow HashMap iteration order, not date order; showInfo sorts the games again
        	// by time after loading.
        	int i = 0;
        	for (Map<String, String> item : list.values()) {
        		for (String name : cachedAttributes) {
        			String cacheName = "cache." + i + "." + name; 
        			String value = item.get(name);
        			e.putString(cacheName, value);
        		}
        		i++;
        	}
        	// Slots left from an earlier, longer list are cleared, so the fallback shows this list only.
        	for (; i < 10; i++) {
        		for (String name : cachedAttributes) {
        			e.remove("cache." + i + "." + name);
        		}
        	}
    		// commit writes synchronously, here on the UI thread, since saveCache runs from
    		// onPostExecute.
    		e.commit();
    		return true;
		} catch (Exception e) {
			Toast.makeText(Melodikrysset.this, "Misslyckades att spara cache:" + e.getMessage(), Toast.LENGTH_LONG).show();
			return false;
		}
	}
		
	 /**
	  * Does all network and parsing work in doInBackground, filling topList keyed by date.
	  * onPostExecute runs on the UI thread and either caches and shows topList or passes the error
	  * text to Abort. done marks a normal finish so the dismiss listener can tell it from the user
	  * dismissing the spinner.
	  */
	 private class ActionTask extends AsyncTask<Void, Void, String> {

		 /**
		  * The spinner is created with the task, which is built on the UI thread in onCreate or in
		  * the menu handler.
		  */
		 private final ProgressDialog dialog = new ProgressDialog(Melodikrysset.this);
		 private String msg = null;
		 Document dom;
		 Boolean done = false;
		 /**
		  * Keys are yyyy-MM-dd dates; if two games share a date, only the one parsed last is kept.
		  */
		 Map<String, Map<String, String>> topList = new HashMap<String, Map<String, String>>();
		 
		 public ActionTask(String msg) {
			 this.msg = msg;
		 }
		 
	     @Override
	     protected void onPreExecute() {
	         this.dialog.setMessage(msg);
	         this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	         
	         // Dismissing the spinner before the task finishes cancels the current task and calls
	         // Abort. cancel(true) also means onPostExecute does not run for that task.
	         this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {
		 			mytask.cancel(true);
		 			if (!done) {
		 				Abort("Avbruten");
		 			}
				}

	         });

	         this.dialog.show();
	     }
	     
		 /**
		  * Applies the server override and asks for gzip, wrapping the body only when the
		  * response's Content-Encoding is gzip. Any status but 200, or a 200 with no body, throws.
		  * The caller must close the returned stream.
		  */
		 private InputStream getStreamFromUrl(String url) throws Exception {
				url = onServer(Melodikrysset.this, url);
				Log.d("Kryss", "Fetching:" + url);
				InputStream instream = null;
			    HttpClient httpclient = new DefaultHttpClient();
		        HttpUriRequest request = new HttpGet(url);
		        request.addHeader("Accept-Encoding", "gzip");
		        HttpResponse response = httpclient.execute(request);
		        
		        switch(response.getStatusLine().getStatusCode()) {
			        case 200:
			        	HttpEntity entity = response.getEntity();
			        	
			        	if(entity != null) {
			        		instream = response.getEntity().getContent();
			        		
			                Header contentEncoding = response.getFirstHeader("Content-Encoding");
			                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			                        instream = new GZIPInputStream(instream);
			                }
			        	} else throw new Exception("Empty response - abort");
			        	break;
			        case 401:
			        	throw new Exception("Incorrect authentication from server. Application may need upgrade.");
			        default:
			        	throw new Exception("Unexpected server response. Try upgrading, wait a bit or read Help & Tips.\n" + response.getStatusLine().toString());
		        }			        
		        return instream;
		 }


		 /**
		  * Splits the body on "&" and each pair at its first "=", so a value may contain "=".
		  * Pairs without "=" or without a name are dropped, a repeated name keeps its last value,
		  * and the last value keeps the trailing newline added by convertStreamToString. Then it
		  * reads the current game (i = -1, with active) and previous games 0 to 2 (with facit), so
		  * at most four games.
		  */
		 private void parseCurrent(InputStream stream) {
			SimpleDateFormat df = new SimpleDateFormat("d MMMM", Locale.getDefault());

			Map<String,String> bundle = new HashMap<String,String> ();
			String result = convertStreamToString(stream);
			String [] namevals = result.split("&");
			for (String nameval : namevals) {
				if (nameval.contains("=")) {
					String [] part = nameval.split("=", 2);
					if (part[0].length() > 0) { // Skip parameters without a name
						bundle.put(part[0], part[1]);
					}
				}
			}
			String solution = null;
			
			for (int i = -1; i < 3; i++) {
				
				String gameID, day, month, year, gamename, active;
				
				if (i == -1) {
					gameID = bundle.get("gameid");
					day = bundle.get("gameday");
					month = bundle.get("gamemonth");
					year = bundle.get("gameyear");
					gamename = bundle.get("gamename");
					active = bundle.get("active");
				} else {
					// Previous games
					gameID = bundle.get("prev_gameid"+i);
					day = bundle.get("prev_day"+i);
					month = bundle.get("prev_month"+i);
					year = bundle.get("prev_year"+i);
					gamename = bundle.get("prev_name"+i);
					// solution is set only for previous games; the current game is handled first,
					// while it is still null.
					solution = bundle.get("prev_facit"+i);
					active = null;
				}
				
				if(gameID != null) {
					
					// Zero-pads the date key, e.g. year 2014, month 3, day 2 gives 2014-03-02. A
					// missing or non-numeric part throws, and the whole fetch fails.
					final String date = String.format("%04d-%02d-%02d", Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
					// This deprecated constructor counts years from 1900; only day and month reach
					// prettyDate through the "d MMMM" pattern.
					Date pub = new Date(Integer.parseInt(year), Integer.parseInt(month)-1, Integer.parseInt(day)); // Jan=0!
					String prettyDate = df.format(pub);
					
					Map<String,String> cross = new HashMap<String,String>();
						cross.put("id", gameID);
						cross.put("time", date);
						cross.put("name", "Kryss "+gamename);
						cross.put("prettydate", prettyDate);
						if (solution != null) { 
							cross.put("facit", solution);
						}
						// Current
						if (active != null) {
							cross.put("active", active);
						}
						cross.put("date", date); 

					topList.put(date, cross);
				}
			}
		 }
		 
		 /**
		  * Returns null on success or an error message. An exception at any step, even in a single
		  * layout download, fails the whole fetch.
		  */
		 protected String doInBackground(Void... args) {
			 String result;
			 
			 try {
					String topUrl = "http://sr.korsord.se/game/getlist"; 
					String mp3Url = "http://api.sr.se/api/rssfeed/rssfeed.aspx?Poddfeed=15447";


					InputStream topStream = getStreamFromUrl(topUrl);
					parseCurrent(topStream);


					// Download all layouts, since they are each quite small.
					for (Map<String, String> cross : topList.values()) {
						
						String id = cross.get("id");
						// Pads the id to eight digits, e.g. id 1234 becomes 00001234. An id longer
						// than eight characters makes substring throw.
						String crossid = "000000000".substring(0,8-id.length()) + id; 
						cross.put("layout", convertStreamToString(getStreamFromUrl("http://sr.korsord.se/gamedata/"+crossid+"/"+crossid+
								".xml")));
					}
					

					// The feed is fetched after all layouts, and its items only add audio links to
					// games already in topList.
					InputStream mp3Stream = getStreamFromUrl(mp3Url);
					
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
					// Do not resolve external entities from the downloaded feed
					dbf.setExpandEntityReferences(false);
					try {
						dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (ParserConfigurationException e) {
						// Not supported by every parser
					}
					DocumentBuilder db = dbf.newDocumentBuilder(); 
					dom= db.parse(mp3Stream); 
		
					mp3Stream.close();
					Element root = dom.getDocumentElement();

					// For each item, the enclosure url and the pubDate are read. DateUtils formats
					// the date in GMT as yyyy-MM-dd, and it is matched against the topList keys. A
					// matched game gets mp3link and a music-note mark appended to its name.
					NodeList items = root.getElementsByTagName("item"); 
					if (items.getLength() < 1) {
						// An empty feed counts as a failure, so Abort runs even though games were
						// parsed.
						result = "Kunde inte hitta några ljudreferenser";
					} else {

						for (int i=0; i<items.getLength();i++) {
							String mp3link = null;
							String pubDate = null;
							Node item = items.item(i); 

							NodeList kids = item.getChildNodes();

							for (int j=0; j<kids.getLength(); j++) {
								Node attr = kids.item(j);
								if (attr.getNodeName().equals("enclosure")) {
									// If an item has several enclosures, the last one wins.
									mp3link = attr.getAttributes().getNamedItem("url").getTextContent();
								}
								if (attr.getNodeName().equals("pubDate")) {

									String pubDateUgly = attr.getChildNodes().item(0).getNodeValue();
									Date pub = DateUtils.parseDate(pubDateUgly);
									pubDate = DateUtils.formatDate(pub, "yyyy-MM-dd");
								}
							}
							
							if (pubDate != null && mp3link != null && topList.containsKey(pubDate)) {
								topList.get(pubDate).put("mp3link", mp3link);
								String name = topList.get(pubDate).get("name");
								topList.get(pubDate).put("name", name+" ♬");
							}
						}
						result = null;
					}
			 } catch (Exception e) {
				 result = "Exception: " + e.getMessage();
			 }
			 return result;
		 }
		 
	     /**
	      * done is set before dismissing, so the dismiss listener does not call Abort. On success
	      * the results are cached before they are shown.
	      */
	     protected void onPostExecute(String errMsg) {
	         if (this.dialog.isShowing()) 
	        	 try {
	        		done = true;
	        		this.dialog.dismiss();
	        	 } catch (Exception e) {};
	         if (errMsg == null) {
	        	saveCache(topList);
	        	showInfo(topList);
	        } else {
	        	Abort(errMsg);
	        }
	     }
	 }
	
	/**
	 * Builds every row itself instead of using SimpleAdapter's binding, choosing a layout from the
	 * row's position relative to the end of the list.
	 */
	class MXAdapter extends SimpleAdapter
	{
		int [] ids;
		String [] dataMap;
		List<Map<String,String>> list;
		int layout;
		Context context;
		
		MXAdapter (Context context, List<Map<String, String>> list, int layout, String[] dataMap, int[] ids) {
			super(context, list, layout, dataMap, ids);
			this.context = context;
			this.layout = layout;
			this.dataMap = dataMap;
			this.ids = ids;
			this.list = list;
			
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			
			Log.w("SPFilter", list.size()+" "+position);
			
			// Same game range as onListItemClick: with a list size of 8, positions 1 to 3.
			boolean isGameRow = position > 0 && position < list.size() - 4;
			
			// Positions of the fixed rows around the games
			int imagePos = 0;
			// With three games (size 8): lastGamePos 3, divider 4, instructions 5, web link 6,
			// logo 7. With no games (size 5), lastGamePos is 0, the image position, and no row is
			// a game row.
			int lastGamePos = list.size()-5;
			int dividerPos = lastGamePos + 1;
			int instructionsPos = lastGamePos + 2;
			int webLinkPos = lastGamePos + 3;
			int logoPos = lastGamePos + 4;

			// A recycled view is reused only if its holder type matches. Divider, logo and image
			// use their own position as type, and all text rows share 999.
			int chkType = position;
			if (!(position == dividerPos || position == logoPos || position == imagePos)) {
				chkType =999; // All rows with a text view share one type
			}
				
			ViewHolder item;

			// A convertView of a different type is discarded and a new view is inflated.
			boolean build = convertView == null;	
			if (!build)
				build = ((ViewHolder) convertView.getTag()).type != chkType;
			
			
			
			//Inflate main
			if (!build)
				item =  (ViewHolder) convertView.getTag();
			else
			{
				LayoutInflater inf = getLayoutInflater();
				// && binds tighter than ||, so the web-link test stands alone and that row also
				// gets the listcelllast layout.
				if(isGameRow && position == lastGamePos || position == webLinkPos)
					convertView = inf.inflate(R.layout.listcelllast, parent, false);
				else if (position == dividerPos)
					convertView = inf.inflate(R.layout.listcelldivider, parent, false);
				// Logo
				else if (position == logoPos)
					convertView = inf.inflate(R.layout.listcelllogo, parent, false);
				else if (position == imagePos)
					convertView = inf.inflate(R.layout.listcellimage, parent, false);
				else
					convertView = inf.inflate(R.layout.listcellmac, parent, false);
				item = new ViewHolder();
				
		           if (position == dividerPos || position == logoPos || position == imagePos)
		        	   item.type = position;
		           else
		           {
		        	   // Only text rows get text1; image, divider and logo holders leave it null,
		        	   // and nothing writes to it for them.
		        	   item.text1 = (TextView) convertView.findViewById(R.id.text1);
		        	   item.type =999;
		           }	
			}
				
			// Game rows show their date
			if (isGameRow) {
				// Reads prettydate from the row map, so a row shows e.g. "Melodikrysset 2 mars" in
				// a Swedish locale.
				String val = list.get(position).get(dataMap[0]);
				item.text1.setText("Melodikrysset "+val);
			} else if (position == instructionsPos) {	
				item.text1.setText("Instruktioner"); 
			} else if (position == webLinkPos) {	
				item.text1.setText("Supportforum");
			}
			
			
			
			// Push back again
			convertView.setTag(item);
			
			return convertView;
			
		}
		
       public class ViewHolder {
        	public TextView text1;
    		public int type; // mac, image etc.
       }
		
	}
	
	/**
	 * Wraps a base view, looks up TextViews by id with findViewById and records each lookup as a
	 * one-entry map in tvl.
	 */
	class ViewWrapper {

		List<Map<Integer, TextView>> tvl = new ArrayList<Map<Integer, TextView>>();
		
		View base;

		ViewWrapper(View base) {
			this.base = base;
		}

		TextView getTV(Integer id) {
			TextView tv;
			int offset = tvl.indexOf(id);
			if (offset >= 0) {
				tv = tvl.get(offset).get(id);
			} else {
				tv = (TextView)base.findViewById(id);
				Map <Integer, TextView> m = new HashMap <Integer, TextView>();
				m.put(id, tv);
				tvl.add(m);
			}
			return tv;
		}
	}

}
