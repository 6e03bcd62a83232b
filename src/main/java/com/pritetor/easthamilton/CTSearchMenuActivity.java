/*
 * Shows the search menu, and when one of its views is tapped it opens the catalog search screen,
 * passing the material type stored in that view's tag.
 */
package com.pritetor.easthamilton;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import com.google.android.gms.analytics.HitBuilders;

public class CTSearchMenuActivity extends CTBaseActivity {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_main);

		screenName = "SEARCH CATALOG";
		ViewStub stub = (ViewStub) findViewById(R.id.includeLayout);
		stub.setLayoutResource(R.layout.layout_searchmenu);
		stub.inflate();

		super.onCreate(savedInstanceState);

		gaTracker.setScreenName("SEARCH MENU");
		gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

	}


	public void onStartSearch(View view)
	{
		String searchMaterial = "";

		try {
			// A view without a tag returns null here, the resulting NullPointerException is
			// swallowed, and the search starts with an empty material string.
			searchMaterial = view.getTag().toString();
		} catch (NullPointerException e) {

		}

		// Log event to Firebase
		Bundle bundle = new Bundle();
		bundle.putString("name", "Start Search");
		bundle.putString("search_type", searchMaterial);

		mFirebaseAnalytics.logEvent("user_interaction", bundle);

		Intent searchCatalog = new Intent(this, CTSearchCatalogActivity.class);
		// CTSearchCatalogActivity reads the chosen material from the "MATERIAL" extra.
		searchCatalog.putExtra("MATERIAL", searchMaterial);
		startActivity(searchCatalog);
	}


}
