/*
 * Shows a list of playlist entries kept in a local database and keeps that database filled from a
 * downloaded XML feed. onCreate loads the banner and interstitial ads, records whether the YouTube
 * app is present and always starts DownloadFileAsync, which writes the feed to playlist.xml in the
 * app's external files directory behind a progress dialog. When rows already exist,
 * updateAfterDownload makes onPostExecute call update, which clears the table, runs parseContent
 * and then loadContent. When the table is empty, checkItemExist asks the user first and waits on
 * DOWNLOAD_COMPLETE. The static flag and updateAfterDownload are the shared state that keeps
 * parsing behind a finished download.
 */
package com.valrobex.gratisparaninos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TopActivity extends Activity {

    static final String ARG_POSITION = "position";
    int mCurrentPosition = -1;

    private Bundle extras;

    /**
     * Written only from DownloadFileAsync.doInBackground, which opens, flushes and closes it on
     * each download.
     */
    private OutputStream output;

    private InterstitialAd interstitial;
    /**
     * True when the YouTube package was found in onCreate; loadContent uses it to choose between
     * PlayerView and a plain view intent.
     */
    boolean installed;

    private ProgressDialog mProgressDialog;
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    /**
     * Static, so shared by every instance: onPreExecute sets it to 0, and doInBackground sets it
     * to 1 when the copy finishes or throws. checkItemExist reads it to decide whether the file
     * can be parsed yet.
     */
    public static int DOWNLOAD_COMPLETE = 0;
    /**
     * Set when parsing must wait for the running download; onPostExecute clears it and calls
     * update once.
     */
    boolean updateAfterDownload;

    /**
     * Base for the row index passed to InsertItem: with the value 1, the first parsed entry
     * becomes row 1, the second row 2, and so on.
     */
    int number = 1;
    /**
     * Address requested by DownloadFileAsync; its response body is saved unchanged as playlist.xml
     * and read back by parseContent.
     */
    private String feedurl = "http://query.yahooapis.com/v1/public/yql?q=select%20title,link%20from%20feed%20where%20url=%22https://gdata.youtube.com/feeds/api/playlists/PL2KQv6-I8MwAaMoZkVQQrRfkNAMp4WBDZ?max-results=50%50start-index=1%22%20and%20link.rel=%22alternate%22";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listactivity_main);


        AdView adView = this.findViewById(R.id.ad);
        adView.loadAd(new AdRequest.Builder().build());

        // Prepare the Interstitial Ad Activity
        interstitial = new InterstitialAd(this);

        // Insert the Ad Unit ID
        interstitial.setAdUnitId(getResources().getString(R.string.ad_interstitial));

        // Request for Ads
        AdRequest adRequest = new AdRequest.Builder().build();

        // Load ads into Interstitial Ads
        interstitial.loadAd(adRequest);

        // Set only here, so an app installed or removed while the activity lives is not seen until
        // it is created again.
        installed = appInstalledOrNot("com.google.android.youtube");

        // check for existing episode list DB
        DatabaseHandler db = new DatabaseHandler(this);

        db.getWritableDatabase();
        // The download starts on every launch, before the row count is known, so the file is
        // refreshed even when the list could already be shown.
        startDownload();

        int count = db.getTotalRow();
        // Setting the flag after execute still takes effect, because onPostExecute runs on the
        // main thread and cannot run before onCreate returns. Existing rows are then replaced
        // after the download instead of being shown straight away.
        if (count > 0){
            updateAfterDownload = true;
        }else{
            checkItemExist();
        }
        db.close();
    }

    /**
     * Deletes every row before parsing, so that parsing the file again does not add the entries a
     * second time; parseContent restarts its indexes at number.
     */
    private void update(){
        DatabaseHandler db = new DatabaseHandler(this);
        db.deleteTableData();
        parseContent();
        loadContent();
        db.close();
    }

    private void showAlert(String head, String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(head)
            .setMessage(msg)
            .setPositiveButton("Ok", null);
        builder.show();
    }

    /**
     * With rows present, shows them at once. With no rows, asks the user before parsing anything.
     */
    private void checkItemExist(){

        DatabaseHandler db = new DatabaseHandler(this);

        if (db.getTotalRow() <= 0){
            Log.d("DB", "no episode data, should update from internet");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Update");
            builder.setMessage("Update data, please connect to Internet.");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(
                        DialogInterface arg0,
                        int arg1)
                {
                    Log.d("DB", "update episode data from internet");
                    // While the download is still running, parsing would read a partial or missing
                    // file. The flag hands the work to onPostExecute, which calls update once the
                    // file is written.
                    if(DOWNLOAD_COMPLETE != 1){
                        Log.d("DOWNLOAD","Waiting download file");
                        updateAfterDownload = true;
                        return;
                    }
                    // Reached only when DOWNLOAD_COMPLETE is 1, meaning doInBackground has
                    // returned, whether or not the copy succeeded.
                    parseContent();
                    loadContent();
                }
            });

            builder.show();
        }else{
            loadContent();
        }
        db.close();
    }

    private void startDownload() {
        new DownloadFileAsync().execute(feedurl);
    }
    
    /**
     * Called by the framework when onPreExecute calls showDialog with id 0. The dialog is not
     * cancelable, so it stays up until onPostExecute dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Downloading...");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            // onProgressUpdate uses mProgressDialog, which is created here by showDialog in
            // onPreExecute before any progress can be published.
            return mProgressDialog;
        default:
            return null;
        }
    }

    /**
     * Copies the feed to playlist.xml on a background thread and reports percent progress to the
     * dialog. Through DOWNLOAD_COMPLETE and updateAfterDownload, it also triggers the parse
     * afterwards.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... aurl) {
            Log.d("DOWNLOAD",feedurl);

            try{
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = conexion.getContentLength();
                Log.d("DOWNLOAD", "Lenght of file: " + lenghtOfFile);

                // The length comes from the header of the first connection, while the bytes are
                // read through a second stream opened by url.openStream.
                InputStream input = new BufferedInputStream(url.openStream());

                //Creates a new file
                output = new FileOutputStream(getExternalFilesDir(null).getAbsolutePath() + "/playlist.xml");
                Log.d("FILE",Environment.getExternalStorageDirectory().getPath()+"/playlist.xml");

                byte data[] = new byte[1024];

                long total = 0;
                int count;
                // Each pass adds the bytes just read to total and reports total as a percentage of
                // the header length; for example, 512 of 2048 bytes gives (512*100)/2048 = 25.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress(""+(int)((total*100)/lenghtOfFile));
                    // writing data to file
                    output.write(data,0,count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();

                input.close();
                // Set only after both streams are closed, so a reader that sees 1 finds the
                // written file complete.
                DOWNLOAD_COMPLETE = 1;

            }catch(Exception e){
                Log.d("DOWNLOAD", "Error download file");
                // Also set on failure, so that checkItemExist stops deferring; parseContent then
                // handles whatever file is present and logs its own errors.
                DOWNLOAD_COMPLETE = 1;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // The percentage arrives as a string from publishProgress and is parsed back to an int
            // for the bar.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            // dismissDialog hides the dialog and removeDialog drops the cached instance, so the
            // next showDialog builds a fresh one through onCreateDialog.
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
            removeDialog(DIALOG_DOWNLOAD_PROGRESS);
            // Runs on the main thread, so update can rebuild the list view here.
            if (updateAfterDownload){
                updateAfterDownload = false;
                update();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset before showDialog so that a Yes in checkItemExist during this download waits
            // for it instead of parsing an earlier file.
            DOWNLOAD_COMPLETE = 0;
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }
    }

    //Parse the xml file
    private void parseContent(){
        // check for existing episode list DB
        DatabaseHandler db = new DatabaseHandler(this);
        // Reads every entry element of playlist.xml and inserts one row per entry. Any exception
        // stops the loop, keeps the rows already inserted and is only logged.
        try {
            File fXmlFile = new File(getExternalFilesDir(null).getAbsolutePath()+"/playlist.xml");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fXmlFile);
            doc.getDocumentElement().normalize();

            Log.d("XML",doc.getDocumentElement().getNodeName());
            //Parse information about episode in the XML
            NodeList listepisodes = doc.getElementsByTagName("entry");
            Log.d("XML",String.valueOf(listepisodes.getLength()));

            for (int i = 0; i < listepisodes.getLength(); i++){
                Node entry = listepisodes.item(i);

                // The child positions assume that each entry's first child holds the title text
                // and its second child carries the link as its first attribute, with no whitespace
                // nodes between them.
                Log.d("XML",entry.getChildNodes().item(1).getAttributes().item(0).getNodeValue());
                String name = entry.getChildNodes().item(0).getTextContent();
                String link = entry.getChildNodes().item(1).getAttributes().item(0).getNodeValue();

                // The id is the value after '=' in the part before the first '&'; for the link
                // "page?v=abc&f=1" this gives ["page?v", "abc"], so id[1] is "abc".
                String[] id = link.split("&")[0].split("=");

                // With number 1 and three entries, the rows get the indexes 1, 2 and 3.
                db.InsertItem(number+i,name,id[1],link);
            }
            db.close();
        } catch (Exception e) {
            Log.d("XML",String.valueOf(e.getMessage()));
            db.close();
        }
    }
    
    //Check Network status and return value
    public boolean checkNetworkStatus(){
        // Returns true whenever the system reports an active network, without checking whether
        // that network reaches the feed.
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo != null){

            return true;
        }else{

            return false;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_main, menu);
        return true;
    }


    /**
     * Always returns false, including for the two items it handles.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
        case R.id.menu_share:
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SamplePublisher"));
            startActivity(marketIntent);
            break;
        case R.id.menu_update:
            Log.d("MENU","select menu update");
            // Instance of Episode's Database Handler
            final DatabaseHandler db = new DatabaseHandler(this);

            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle("Update");
            builder1.setMessage("Do you want to update data?");
            builder1.setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(
                        DialogInterface arg0,
                        int arg1)
                {

                    // Rows are deleted only after a network is seen, so answering Yes while
                    // offline leaves the current list intact.
                    if (checkNetworkStatus()){
                        Log.d("Network","Has network connection");
                        DatabaseHandler db = new DatabaseHandler(TopActivity.this);
                        db.deleteTableData();
                        db.close();
                        Log.d("DB", "update data from internet");
                        startDownload();
                        // As in onCreate, the flag is set after startDownload but before
                        // onPostExecute can run on the main thread, so update follows this
                        // download.
                        updateAfterDownload = true;
                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(TopActivity.this);
                        builder.setTitle("Error");
                        builder.setMessage("No internet connection, please connect to internet before update.");
                        builder.setNegativeButton("OK", null);
                        builder.show();
                        Log.d("Network","No network connection");
                    }
                }
            });
            builder1.setNegativeButton("No", null);
            builder1.show();

            db.close();
            break;
        default:
            break;
        }

        return false;

    }


    /**
     * Fills the list view from SelectAllData, using column 1 as the shown text, column 2 as the
     * video id and column 3 as the link.
     */
    private void loadContent(){
        DatabaseHandler db = new DatabaseHandler(this);

        // Reading all entries
        final String[][] myData = db.SelectAllData();

        // Listview Data
        ListView listitem = findViewById(R.id.listItem);
        List<String> names = new ArrayList<String>();
        // Names are added in row order, so a click position indexes the same row of the captured
        // myData.
        for (String[] row : myData) {
            names.add(row[1]);
        }
        listitem.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));

        listitem.setOnItemClickListener
        (new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // With the app present, the id goes to PlayerView under the key "Value"; without
                // it, the stored link is opened by any app that handles view intents. In both
                // cases the interstitial is shown after the new activity is started.
                if(installed){
                    String videoId = myData[position][2];
                    Intent intent = new Intent(getApplicationContext(), PlayerView.class);
                    intent.putExtra("Value", videoId);
                    startActivity(intent);
                    interstitial.show();

                }else{
                    String url = myData[position][3];
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    interstitial.show();
                }

            }
        });

        db.close();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is turned into false.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
    
}
