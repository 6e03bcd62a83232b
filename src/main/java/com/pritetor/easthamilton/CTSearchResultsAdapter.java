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

    public CTSearchResultsAdapter(Context context, int resource, List<CTSearchResult> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CTSearchResult i = getItem(position);

        LinearLayout todoView;

        // check to see if view is available
        if (convertView == null) {
            todoView = new LinearLayout(getContext());

            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(resource, todoView, true);

        } else {
            todoView = (LinearLayout) convertView;
        }

        // get TextViews
        TextView lblTitle = (TextView)todoView.findViewById(R.id.lblTitle);
        TextView lblMaterial = (TextView)todoView.findViewById(R.id.lblMaterial);
        TextView lblAuthor = (TextView)todoView.findViewById(R.id.lblAuthor);
        TextView lblPublisher = (TextView)todoView.findViewById(R.id.lblPublisher);

        lblTitle.setText(i.title);
        lblMaterial.setText(i.material);
        lblAuthor.setText(i.author);
        lblPublisher.setText(i.publisher);
        
        final FetchableImageView image = (FetchableImageView) todoView.findViewById(R.id.coverImage);
        if (URLUtil.isValidUrl(i.coverImage))
        {
	        try {
		        image.setListener(new FetchableImageView.FetchableImageViewListener() {
					@Override
					public void onImageFetched(Bitmap bitmap, String url) {
						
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
		        image.setImage(i.coverImage, R.drawable.defaultcover);
		     
	        } catch (Exception e) {
	        	image.setImageResource(R.drawable.defaultcover);
	        }
	         
        } else {
        	image.setImageResource(R.drawable.defaultcover);
        }
		
        return todoView;
	}
}
