/*
 * Builds the launch list entirely in code: a RecyclerView with one row per SCREENS entry becomes
 * the whole content view. Each row shows the title string named after its entry and, when tapped,
 * opens the activity of that name in this app's package. No layout file is used.
 */
package com.EvleVex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start: lists the playlist screens by their titles and opens the tapped one.
 */
public class Activity000 extends AppCompatActivity {

	/**
	 * Simple class names of the screen activities, in list order. Each name also prefixes its
	 * title string resource, "<name>_activity_title". A new screen needs its name here, a class of
	 * that name and a matching string.
	 */
	static final String[] SCREENS = {
		"Audio398829",
		"Audio408079",
		"Audio408157",
		"Audio408167",
		"Audio408177",
		"Audio408183",
		"Audio408196",
		"Audio408413",
		"Audio409585",
		"Audio409589",
		"Audio409592",
		"Audio409595",
		"Audio409597",
		"Audio409679",
		"Audio521078",
		"Audio521080",
		"Audio521082",
		"Audio521083",
		"Audio521084",
		"Audio521085",
		"Audio521086",
		"Audio521087",
		"Audio521088",
		"Audio521089",
		"Audio521090",
		"Audio521092",
		"Audio521111",
		"Audio521403",
		"Audio535698",
		"Audio550309",
		"Audio550315",
		"Audio550331",
		"Audio550335",
		"Audio589019",
		"Audio589023",
		"Audio589061",
		"Audio620138",
		"Audio620139",
		"Audio620142",
		"Audioplayer_1582235612_1c0733b172",
		"Audioplayer_1582287479_55d3f797f2",
		"Audioplayer_1589320559_3a321ac8c9",
		"Audioplayer_1589322712_e7de14c2f2",
		"Audioplayer_1589326262_ed5c080986",
		"Audioplayer_1589331544_085e7ab3df",
		"Audioplayer_1610795478_43706ee32b",
		"Audioplayer_1610880512_71af386f73",
		"Audioplayer_1610980408_790503d3d8",
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView list = new RecyclerView(this);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				// Rows are bare TextViews built in code, so onBindViewHolder can cast itemView
				// straight back to TextView.
				TextView row = new TextView(parent.getContext());
				row.setPadding(32, 32, 32, 32);
				// An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
				return new RecyclerView.ViewHolder(row) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				// The title is looked up by name at bind time. For example, "Audio408167" reads
				// R.string.Audio408167_activity_title.
				final String screen = SCREENS[position];
				((TextView) holder.itemView).setText(getResources().getIdentifier(screen + "_activity_title", "string", getPackageName()));
				// The listener is set again on every bind because a recycled row may have shown
				// another screen. screen is final so the inner class can capture it.
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The target is given by class name, not by class literal. For example,
						// "Audio408167" resolves to getPackageName() + ".Audio408167".
						startActivity(new Intent().setClassName(Activity000.this, getPackageName() + "." + screen));
					}
				});
			}

			@Override
			public int getItemCount() {
				return SCREENS.length;
			}
		});
		// The RecyclerView is the only view: it replaces any layout as the content view.
		setContentView(list);
	}
}
