/*
 * Collects a player's name, address and e-mail for a finished crossword and posts them, with the
 * puzzle id and entry from the starting intent, to a server. The fields are kept in default shared
 * preferences: restored in onResume, saved in onPause and before each submit attempt. A click
 * proceeds only when the e-mail contains "@". It then logs an analytics event and starts
 * ActionTask, which shows a spinner, posts the form off the UI thread and reports success or a
 * reason in a dialog. Dismissing the spinner before the reply arrives cancels the task and closes
 * the screen.
 */
package se.selvalor.melodikrysset;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SubmitActivity extends Activity implements View.OnClickListener{

	private EditText city;
	private EditText address;
	private EditText email;
	private EditText firstname;
	private EditText surname;
	private EditText country;
	private EditText zipcode;

	private SharedPreferences mPreferences;
	private Button submit;

	/**
	 * The "puretime" intent extra, used only as the analytics event label; null if the extra is
	 * absent.
	 */
	private String puretime;
	
	@Override
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Restore preferences
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The layout must be set before the findViewById lookups below, which would otherwise
		// return null.
		setContentView(R.layout.submit);

		firstname = (EditText) findViewById(R.id.firstName);
		surname = (EditText) findViewById(R.id.surname);
		address = (EditText) findViewById(R.id.address);
		zipcode = (EditText) findViewById(R.id.zipcode);
		city = (EditText) findViewById(R.id.city);
		email = (EditText) findViewById(R.id.email);
		country = (EditText) findViewById(R.id.country);
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);

		puretime = getIntent().getStringExtra("puretime");

		// Google analytics
		GoogleAnalytics.getInstance(this).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		// Records a screen view with the given screen name.
		Tracker mTracker = GoogleAnalytics.getInstance(this).getTracker(
				getString(R.string.ga_trackingId));
		mTracker.send(MapBuilder
				.createAppView()
				.set("&cd", "skickakontaktuppgifter")
				.build());
	}

	public void onStart() {
		super.onStart();

	}

	public void onStop() {
		super.onStop();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, and onPause saves the fields, so typed text survives leaving and
		// returning to the screen.
		loadPrefs();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		savePrefs();
	}

	/**
	 * Missing keys give empty fields, except country, which defaults to "Sverige".
	 */
	private void loadPrefs() {
		firstname.setText(
				mPreferences.getString("userinfo.firstname", ""));
		surname.setText(
				mPreferences.getString("userinfo.surname", ""));
		address.setText(
				mPreferences.getString("userinfo.address", ""));
		zipcode.setText(
				mPreferences.getString("userinfo.zipcode", ""));
		city.setText(
				mPreferences.getString("userinfo.city", ""));
		email.setText(
				mPreferences.getString("userinfo.email", ""));
		country.setText(
				mPreferences.getString("userinfo.country", "Sverige"));
	}
	
	/**
	 * Key names must match those read in loadPrefs; commit writes synchronously on the calling
	 * thread.
	 */
	private void savePrefs() {
		SharedPreferences.Editor e = mPreferences.edit();
		
		e.putString("userinfo.firstname", firstname.getText().toString());
		e.putString("userinfo.surname", surname.getText().toString());
		e.putString("userinfo.address", address.getText().toString());
		e.putString("userinfo.zipcode", zipcode.getText().toString());
		e.putString("userinfo.city", city.getText().toString());
		e.putString("userinfo.email", email.getText().toString());
		e.putString("userinfo.country", country.getText().toString());
	
		e.commit();
	}
	
	private void showInfo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Krysset inskickat");
		builder.setMessage("Tack för ditt bidrag!");
		builder.setPositiveButton("Ok",
				new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Pressing Ok also closes the submit screen.
						SubmitActivity.this.finish();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Appends "\n" to each line, so CRLF becomes LF and non-empty output ends with a newline. A
	 * read error is rethrown unchecked, so a reply cut off midway never passes as whole. The result
	 * is never null and the stream is always closed.
	 */
	public static String convertStreamToString(InputStream is) {
		/*
		 * To convert the InputStream to String we use the
		 * BufferedReader.readLine() method. We iterate until the
		 * BufferedReader return null which means there's no more data to
		 * read. Each line will appended to a StringBuilder and returned
		 * as String.
		 */
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				is));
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
	 * The current submission; the dismiss listener cancels it through this field.
	 */
	private ActionTask mytask;

	@Override
	public void onClick(View v) {
		 
		// Saved first so the fields persist even when validation fails.
		savePrefs();
		
		// This is the only check: any text containing "@" passes, and the other fields may be
		// empty.
		if (!email.getText().toString().contains("@")) {
			Toast.makeText(SubmitActivity.this,
					"E-post måste innehålla ett @-tecken!",
					Toast.LENGTH_LONG).show();
		} else {
			// Google analytics
			GoogleAnalytics.getInstance(this).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
			Tracker mTracker = GoogleAnalytics.getInstance(this).getTracker(
			        getString(R.string.ga_trackingId));
			// The event label is the puretime extra, with no value.
			mTracker.send(MapBuilder.createEvent(
					"melodikryssetip4", 
					"skicka2_formulär", 
					puretime, 
					null).build());

			// A new task on each valid click, since an AsyncTask instance can run only once.
			mytask = new ActionTask("Skickar in...");
			mytask.execute();
		}
	}
		  
	/**
	 * Asynchronous submission, will display a waiting
	 * message until the operation completes.
	 **/
	private class ActionTask extends AsyncTask<Void, Void, String> {
	    private final ProgressDialog dialog = new ProgressDialog(SubmitActivity.this);
	    private String msg = null;
	    /**
	     * Set on the UI thread in onPostExecute before the dialog is dismissed, so the dismiss
	     * listener can tell a normal close from a user cancel.
	     */
	    Boolean completed = false;
	    
	    public ActionTask(String msg) {
			this.msg = msg;
		}
	    
	    protected void onPreExecute(){
	    	dialog.setMessage(msg);
	    	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	// Any dismissal while completed is false, such as pressing back, counts as a cancel:
	    	// the task is interrupted and the screen finished, and a cancelled AsyncTask does not
	    	// reach onPostExecute.
	    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					if(!completed){
						Toast.makeText(SubmitActivity.this, "Avbruten", Toast.LENGTH_SHORT).show();
						mytask.cancel(true);
						SubmitActivity.this.finish();
					}
				}
			});
	        dialog.show();
	    }
		
	    /**
	     * Returns null on success and an error text otherwise; onPostExecute relies on that. Runs
	     * on a worker thread and reads the EditText fields directly.
	     */
	    protected String doInBackground(Void... Params){
	    	String returnstr = null;
	    	String url = 
	    		"https://submit.example/game/savegame";
            try {
            	// Post the form to the server
            	HttpClient httpclient = new DefaultHttpClient();
            	HttpPost request = new HttpPost(Melodikrysset.onServer(SubmitActivity.this, url));
            	List<NameValuePair> nameValuePairs = 
            		new ArrayList<NameValuePair>(14+30);
            	             
            	nameValuePairs.add(new BasicNameValuePair("fn", 
            		firstname.getText().toString()));

            	nameValuePairs.add(new BasicNameValuePair("en", 
                		surname.getText().toString()));

            	nameValuePairs.add(new BasicNameValuePair("ga", 
                		address.getText().toString()));

            	nameValuePairs.add(new BasicNameValuePair("pn", 
                		zipcode.getText().toString()));

            	nameValuePairs.add(new BasicNameValuePair("ort", 
                		city.getText().toString()));

            	nameValuePairs.add(new BasicNameValuePair("ep", 
                		email.getText().toString()));

            	nameValuePairs.add(new BasicNameValuePair("ld", 
                		country.getText().toString()));

            	nameValuePairs.add(new BasicNameValuePair("ort", 
                		city.getText().toString()));
            	
            	nameValuePairs.add(new BasicNameValuePair("id", 
                		SubmitActivity.this.getIntent().getStringExtra("id")));

            	// Spaces in the entry become underscores, e.g. "AB C" is sent as "AB_C".
            	nameValuePairs.add(new BasicNameValuePair("da", 
            			SubmitActivity.this.getIntent().getStringExtra("entry").replace(' ', '_')));
            				
            	// The pairs are sent as a URL-encoded form body, and gzip is offered for the
            	// reply.
            	request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            	request.addHeader("Accept-Encoding", "gzip");
            	
            	HttpResponse response = httpclient.execute(request);

                // Check if server response is valid
                StatusLine status = response.getStatusLine();
                
                // Only 200 can succeed; 401 and every other code return a message.
                switch (status.getStatusCode()) {
                case 200:
                	// Pull content stream from response
                	HttpEntity entity = response.getEntity();
            		InputStream inputStream;
            		
            		// A 200 with no body is reported as a failure.
            		if (entity == null) {
            			returnstr = "Empty response - abort";
            			break;
            		}
            		
            		inputStream = response.getEntity().getContent();
            		
                    // Check for gzip encoding.
                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    // Unwrapped only when the server declares gzip, since Accept-Encoding is a
                    // request, not a guarantee.
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                      inputStream = new GZIPInputStream(inputStream);
                    }
                    
                    String rv =  
					    convertStreamToString(inputStream);
                    
                    // Any reply containing the character "2" is reported as the submission limit
                    // being reached. Any other reply leaves returnstr null, meaning success, and
                    // is only logged.
                    if(rv!=null && rv.contains("2"))
                    	returnstr = "Du har redan skickat in tillåtet antal lösningar för detta kryss.";
                    else
                    	Log.d("Kryss", "Server response: '"+rv+"'");
                    
                	break;

                case 401:
                    // Authentication rejected by the server.
                	returnstr = "Incorrect authentication from server. Application may need upgrade.";
                    break;
                    
                default:
                	// The status line is appended for the user to see.
                	returnstr = "Unexpected server response. Try upgrading, wait a bit or read Help & Tips.\n"+status.toString();
                }
            } catch (Exception e) {
            	// The "Exception: " prefix is what onPostExecute checks to show a no-connection
            	// text instead of this message.
            	returnstr = "Exception: "+e.getMessage();
            }
            
            return returnstr;
        }
		
	    /**
	     * Runs on the UI thread. A null errMsg shows the success dialog. A failure shows the reason,
	     * or for an exception, such as a network error, that there seems to be no connection.
	     */
	    protected void onPostExecute(final String errMsg){
	    	// Set before the dismiss so the dismiss listener does not treat this close as a
	    	// cancel.
	    	completed = true;
	    	// Errors from dismissing are ignored, for instance when the window is already gone.
	    	if(dialog.isShowing())
	    		try { dialog.dismiss(); } catch(Exception e){};
	    	                
            if(errMsg==null) {
            	SubmitActivity.this.showInfo();
            } else {
        		AlertDialog.Builder builder = 
        			new AlertDialog.Builder(SubmitActivity.this);
        		builder.setTitle("Misslyckades skicka lösningen");
        		builder.setMessage(errMsg.startsWith("Exception: ")
        				? "Du verkar inte ha någon uppkoppling mot internet." : errMsg);
        		builder.setPositiveButton("Ok",
        				new AlertDialog.OnClickListener() {
        					// Ok only closes the dialog, leaving the form open for another try.
        					public void onClick(DialogInterface dialog, int id) {
        					}
        				});
        		AlertDialog alertDialog = builder.create();
        		alertDialog.show();
            }
	    }
		
	}	

}
