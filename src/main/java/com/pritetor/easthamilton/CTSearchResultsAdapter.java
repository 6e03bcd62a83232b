/*
 * Turns each CTSearchResult into a list row that shows its title, material, author and publisher,
 * and loads its cover image from a URL into a FetchableImageView. The default cover is shown when
 * the URL is invalid, when the fetch fails or throws, or when the image is too narrow. Rows are
 * reused through convertView.
 */
package com.pritetor.easthamilton;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.pritetor.ctsearchmanager.CTSearchResult;

import java.util.List;

public class CTSearchResultsAdapter extends ArrayAdapter<CTSearchResult> {

    Context context;
    String response;
    int resource;

    /**
     * Only the row layout id is kept, for inflating new rows in getView.
     */
    public CTSearchResultsAdapter(Context context, int resource, List<CTSearchResult> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CTSearchResult searchResult = getItem(position);

        LinearLayout cellView;

        // check to see if view is available
        if (convertView == null) {
            // A new row wraps the inflated layout in a LinearLayout, which is why a recycled
            // convertView can be cast back to LinearLayout.
            cellView = new LinearLayout(getContext());

            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(resource, cellView, true);

        } else {
            cellView = (LinearLayout) convertView;
        }

        // get TextViews
        TextView lblTitle = (TextView)cellView.findViewById(R.id.lblTitle);
        TextView lblMaterial = (TextView)cellView.findViewById(R.id.lblMaterial);
        TextView lblAuthor = (TextView)cellView.findViewById(R.id.lblAuthor);
        TextView lblPublisher = (TextView)cellView.findViewById(R.id.lblPublisher);

        lblTitle.setText(searchResult.title);
        lblMaterial.setText(searchResult.material);
        lblAuthor.setText(searchResult.author);
        lblPublisher.setText(searchResult.publisher);
        
        final FetchableImageView image = (FetchableImageView) cellView.findViewById(R.id.coverImage);
        // A malformed or missing cover URL skips the fetch and shows the default cover at once.
        if (URLUtil.isValidUrl(searchResult.coverImage))
        {
	        try {
		        // The listener is set before setImage so that the fetch result reaches it.
		        image.setListener(new FetchableImageView.FetchableImageViewListener() {
					@Override
					public void onImageFetched(Bitmap bitmap, String url) {
						
						// A bitmap under 5 pixels wide counts as no cover; a 1×1 image, for
						// example, is replaced with the default cover.
						if (bitmap.getWidth() < 5) {
							image.setImageResource(R.drawable.defaultcover);
						}
						
					}
	
					@Override
					public void onImageFailure(String message) {
						image.setImageResource(R.drawable.defaultcover);						
					}
			    });
		        
		        //-- load asynchronous placeholder
		        image.setImage(searchResult.coverImage, R.drawable.defaultcover);
		     
	        } catch (Exception e) {
	        	image.setImageResource(R.drawable.defaultcover);
	        }
	         
        } else {
        	image.setImageResource(R.drawable.defaultcover);
        }
		
        return cellView;
	}
}
