/*
 * Lists research databases loaded from JSON and filters them live as the user types. onCreate
 * inflates the database layout into the shared stub and reads an optional "QUERY" subject from the
 * launching intent. It then fills databases from getDatabases, keeping only entries whose subject
 * equals that query when the intent carries extras. filteredDatabases is the list the adapter
 * actually shows: it starts as a copy of databases, and the text watcher rebuilds it in place on
 * every keystroke. Tapping a row opens that database's link in a browser, using the row's position
 * in filteredDatabases.
 */
package com.pritetor.easthamilton;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseActivity extends CTBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Specify the layout from the res folder
        setContentView(R.layout.activity_main);

        screenName = "RESEARCH";
        // The research layout has to be inflated into the stub before the findViewById calls
        // below, because those views live in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_database);
        stub.inflate();

        super.onCreate(savedInstanceState);

        //Init any views that we may want to access further
        listView = (ListView)findViewById(R.id.listView);
        btnSearch = (Button)findViewById(R.id.btnSearch);
        txtSearchTerms = (EditText)findViewById(R.id.txtSearchTerms);
        // Both lists exist before any listener is attached. The adapter later wraps
        // filteredDatabases, not databases.
        databases = new ArrayList<CTDatabase>();
        filteredDatabases = new ArrayList<CTDatabase>();

        // Whether the intent has extras, not whether it has QUERY, decides the subject filter
        // below. With extras but no QUERY, query stays null, no subject equals null, and the list
        // comes out empty.
        if(this.getIntent().getExtras() != null) {
            this.query = this.getIntent().getExtras().getString("QUERY");
        }
        //When the done key is pressed on the keyboard
        txtSearchTerms.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed, to close the keyboard. Other actions return
                // false so their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(DatabaseActivity.this);
                    return true;
                }

                return false;
            }
        });

        txtSearchTerms.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s,int start, int before, int count) {
                // The list is cleared and refilled in place rather than replaced, because the
                // ArrayAdapter holds this same list object; notifyDataSetChanged then redraws from
                // it.
                filteredDatabases.clear();
                if (s.length() == 0){
                    filteredDatabases.addAll(databases);
                    databaseAdapter.notifyDataSetChanged();
                } else {
                    for (int i = 0; i < databases.size(); i++) {
                        CTDatabase currentDatabase = databases.get(i);
                        // Matching is a case-insensitive substring test on description, subject
                        // and name. For example, typing "HIS" keeps an entry whose subject is
                        // "History", since "history" contains "his".
                        if (currentDatabase.databaseDescription.toLowerCase().contains(s.toString().toLowerCase())
                                || currentDatabase.databaseSubject.toLowerCase().contains(s.toString().toLowerCase())
                                || currentDatabase.databaseName.toLowerCase().contains(s.toString().toLowerCase())) {
                            filteredDatabases.add(currentDatabase);
                            Log.e("stext", s.toString().toLowerCase());
                            Log.e("subject", currentDatabase.databaseSubject.toLowerCase());
                        }
                        databaseAdapter.notifyDataSetChanged();
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // position indexes the adapter's list, which is filteredDatabases, so this picks
                // the row as currently filtered rather than an entry from databases.
                CTDatabase database = filteredDatabases.get(position);
                Intent browseIntent = new Intent(Intent.ACTION_VIEW , Uri.parse(database.databaseLink));
                startActivity(browseIntent);
            }
        });
        listView.requestFocus();

        try {
            Resources res = getResources();

            databaseArray = getDatabases();

            InputStream in_s = res.openRawResource(R.raw.databases);
            byte[] b = new byte[in_s.available()];
            in_s.read(b);
            in_s.close();

            Bundle extras = getIntent().getExtras();
            if (databaseArray != null) {
                for (int i = 0; i < databaseArray.length(); i++) {
                    // Each entry needs "title", "subjects", "description" and "link". getString
                    // throws on a missing key, and the catch sits outside the loop, so entries
                    // before the bad one are kept and the rest are dropped.
                    JSONObject databaseObj = databaseArray.getJSONObject(i);

                    CTDatabase db = new CTDatabase();
                    db.databaseName = databaseObj.getString("title");
                    db.databaseSubject = databaseObj.getString("subjects");
                    db.databaseDescription = databaseObj.getString("description");
                    db.databaseLink = databaseObj.getString("link");

                    if (extras == null) {
                        databases.add(db);
                    } else if (db.databaseSubject.equals(query)) {
                        databases.add(db);
                    }
                }
            }
        } catch (IOException e) {
            Log.e("IOException", e.toString());
        } catch (JSONException e) {
            Log.e("JSONException", e.toString());
        }

        // Runs after the try, so any entries loaded before an error are still shown. The adapter
        // is created only now, once the list is filled.
        filteredDatabases.addAll(databases);
        databaseAdapter = new DatabaseResultsAdapter(this, R.layout.cell_database, filteredDatabases);
        listView.setAdapter(databaseAdapter);

    }

    EditText txtSearchTerms;
    ListView listView;
    Button btnSearch;
    ArrayList<CTDatabase> databases = null;
    ArrayList<CTDatabase> filteredDatabases = null;
    DatabaseResultsAdapter databaseAdapter;

    JSONArray databaseArray;
    protected String query;


    /**
     * Prefers a saved databases.json in the app's private files and falls back to the bundled raw
     * resource when that file is missing or unreadable. The result is never null: if both sources
     * fail it is the empty JSONArray created at the start.
     */
    protected JSONArray getDatabases() {
        JSONArray json = new JSONArray();
        try {
            InputStream inputStream = openFileInput("databases.json");

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // Lines are joined with no separator. This keeps the JSON valid, since a line
                // break in JSON can only be whitespace between tokens.
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                json = new JSONArray(stringBuilder.toString());
            }
        }
        catch (Exception ex) {
            // Any failure lands here and triggers the fallback, including unparseable JSON in a
            // saved file, not only a file that does not exist yet.
            Log.e("Error", ex.toString());
            /*If file hasn't been saved yet, grab data from raw resources directory*/
            try {
                Resources res = getResources();
                InputStream in_s = res.openRawResource(R.raw.databases);

                byte[] b = new byte[in_s.available()];
                in_s.read(b);
                in_s.close();

                json = new JSONArray(new String(b));
            }catch (Exception e){

            }
        }

        // If the raw resource also fails to read or parse, the empty catch leaves json as the
        // empty array from the start.
        return json;
    }
}
