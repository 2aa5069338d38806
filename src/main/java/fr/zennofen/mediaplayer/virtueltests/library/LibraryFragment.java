/*
 * Shows the activity's series groups as a carousel of up to five covers around a central one, and
 * opens a detail screen for the central group. The selected index is held by the hosting
 * VirtuelTestsActivity through get/setSeriesManagerPosition, not by the fragment, so a fragment
 * rebuilt from the back stack finds it unchanged. initializeContent picks a starting index and
 * draws the covers. Each side-cover click goes through rotateJacket, which moves that index by the
 * cover's offset with wrap-around and redraws through displayContentCovers. An empty group list
 * instead shows a dialog that finishes the activity.
 */
package fr.zennofen.mediaplayer.virtueltests.library;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.SeriesGroup;
import fr.zennofen.mediaplayer.SeriesManager;
import fr.zennofen.mediaplayer.constants.Constants;
import fr.zennofen.mediaplayer.virtueltests.VirtuelTestsActivity;
import fr.zennofen.mediaplayer.virtueltests.listseries.ListSeriesFragment;
import fr.zennofen.mediaplayer.virtueltests.reglementaire.ReglementaireFragment;
import fr.zennofen.mediaplayer.virtueltests.series.SeriesFragment;

import java.util.List;

public class LibraryFragment extends Fragment {


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_library, container, false);

		initializeContent(rootView);
		// The listeners capture rootView, so later clicks redraw the covers of this same view
		// hierarchy.
		setupOnClickListeners(rootView);

		return rootView;
	}


	private void initializeContent (View rootView) {

		// If no content has been detected

		FragmentActivity activity = getActivity();
		// instanceof is also false for null, so a fragment with no VirtuelTestsActivity host draws
		// nothing and leaves the covers as the layout defines them.
		if (activity instanceof VirtuelTestsActivity) {

			VirtuelTestsActivity mainActivity = (VirtuelTestsActivity) activity;

			List<SeriesGroup> seriesGroupList = mainActivity.getSeriesGroups();

			if (seriesGroupList.size() == 0) {
				// Display dialog "missing content"
				displayNoContentDialog();
			}
			else {
				// -1 marks that no group has been chosen yet; an index already set, for example
				// when this view is rebuilt after a detail screen, is kept.
				if (mainActivity.getSeriesManagerPosition() == -1) {
					// Starts three from the end, clamped at 0: 10 groups give index 7, so the last
					// two groups fill the +1 and +2 slots, while 2 groups give 0.
					mainActivity.setSeriesManagerPosition(Math.max(seriesGroupList.size() - 1 - 2, 0));
				}

				// Initialize Covers
				displayContentCovers(rootView, Constants.DIR_LEFT);

				// Give focus to central cover
				rootView.findViewById(R.id.cover_central_image).requestFocus();
			}
		}
	}


	/**
	 * direction is DIR_LEFT on first display and after a move to the left, and DIR_RIGHT after a
	 * move to the right. It only decides which duplicate slot is hidden when there are too few
	 * groups to fill five distinct slots.
	 */
	private void displayContentCovers (View rootView, int direction) {

		FragmentActivity activity = getActivity();
		if (activity instanceof VirtuelTestsActivity) {

			VirtuelTestsActivity mainActivity = (VirtuelTestsActivity) activity;
			SeriesManager seriesManager = mainActivity.getSeriesManager();

			// Get series group list and position
			List<SeriesGroup> seriesGroupList = mainActivity.getSeriesGroups();
			// The index must already be in [0, size): each slot below corrects a negative or
			// overflowing neighbour by adding or subtracting the size only once.
			int seriesManagerPosition = mainActivity.getSeriesManagerPosition();
			int seriesGroupListSize = seriesGroupList.size();

			SeriesGroup seriesGroup;
			int nextPosition;

			// If there are more than 3 SeriesGroup to display
			if (seriesGroupListSize > 3) {
				// Display left cover -2

				// Get Series Group
				if (seriesGroupListSize == 4 && direction == Constants.DIR_LEFT) {
					// With four groups, -2 and +2 wrap to the same group (from index 0 both give
					// 2), so one copy is hidden: this one after a left move, +2 after a right
					// move.
					seriesGroup = null;
				}
				else {
					// A single correction suffices because size is at least 4 here: from index 1
					// this gives -1, corrected to size - 1.
					nextPosition = seriesManagerPosition - 2;
					if (nextPosition < 0) nextPosition += seriesGroupListSize;
					seriesGroup = seriesGroupList.get(nextPosition);
				}

				// Set jacket and theme
				setCover(rootView, seriesManager, seriesGroup, R.id.cover_minus_two_title, R.id.cover_minus_two_image);
				rootView.findViewById(R.id.cover_minus_two).setVisibility ((seriesGroup == null) ? View.GONE : View.VISIBLE);

			}
			else {
				// With three or fewer groups an outer slot would only repeat a group already shown
				// in a ±1 slot or the central one.
				rootView.findViewById(R.id.cover_minus_two).setVisibility(View.GONE);
			}

			// If there are more than 1 SeriesGroup to display
			if (seriesGroupListSize > 1) {
				// Display left cover -1

				// Get Series Group
				if (seriesGroupListSize == 2 && direction == Constants.DIR_LEFT) {
					// With two groups, -1 and +1 both point to the other group, so after a left
					// move the copy on the left is hidden.
					seriesGroup = null;
				}
				else {
					nextPosition = seriesManagerPosition - 1;
					if (nextPosition < 0) nextPosition += seriesGroupListSize;
					seriesGroup = seriesGroupList.get(nextPosition);
				}

				// Set jacket and theme
				setCover(rootView, seriesManager, seriesGroup, R.id.cover_minus_one_title, R.id.cover_minus_one_image);
				rootView.findViewById(R.id.cover_minus_one).setVisibility ((seriesGroup == null) ? View.GONE : View.VISIBLE);

			}
			else {
				rootView.findViewById(R.id.cover_minus_one).setVisibility(View.GONE);
			}

			// Display central cover
			seriesGroup = seriesGroupList.get(seriesManagerPosition);

			// The central slot is always filled and never hidden; with a single group it is the
			// only cover shown.
			setCover(rootView, seriesManager, seriesGroup, R.id.cover_central_title, R.id.cover_central_image);


			// If there are more than 1 SeriesGroup to display
			if (seriesGroupListSize > 1) {
				// Display right cover +1

				// Get Series Group
				if (seriesGroupListSize == 2 && direction == Constants.DIR_RIGHT) {
					seriesGroup = null;
				} else {
					nextPosition = seriesManagerPosition + 1;
					if (nextPosition >= seriesGroupListSize) nextPosition -= seriesGroupListSize;
					seriesGroup = seriesGroupList.get(nextPosition);
				}

				// Set jacket and theme
				setCover(rootView, seriesManager, seriesGroup, R.id.cover_plus_one_title, R.id.cover_plus_one_image);
				rootView.findViewById(R.id.cover_plus_one).setVisibility ((seriesGroup == null) ? View.GONE : View.VISIBLE);

			}
			else {
				rootView.findViewById(R.id.cover_plus_one).setVisibility(View.GONE);
			}


			// If there are more than 3 SeriesGroup to display
			if (seriesGroupListSize > 3) {
				// Display right cover +2

				// Get Series Group
				if (seriesGroupListSize == 4 && direction == Constants.DIR_RIGHT) {
					seriesGroup = null;
				}
				else {
					nextPosition = seriesManagerPosition + 2;
					if (nextPosition >= seriesGroupListSize) nextPosition -= seriesGroupListSize;
					seriesGroup = seriesGroupList.get(nextPosition);
				}

				// Set jacket and theme
				setCover(rootView, seriesManager, seriesGroup, R.id.cover_plus_two_title, R.id.cover_plus_two_image);
				rootView.findViewById(R.id.cover_plus_two).setVisibility ((seriesGroup == null) ? View.GONE : View.VISIBLE);

			}
			else {
				rootView.findViewById(R.id.cover_plus_two).setVisibility(View.GONE);
			}

		}
	}


	/**
	 * Fills one cover's title and image; a null group clears both, and the caller then hides that
	 * slot.
	 */
	private void setCover(View rootView, SeriesManager seriesManager, SeriesGroup seriesGroup, int titleId, int imageViewId) {

		String title = "";
		Drawable jacket = null;

		if (seriesGroup != null) {
			jacket = seriesManager.getJacket(getResources(), seriesGroup);
			// replaceFirst treats its first argument as a regular expression and removes only the
			// first match, so a title such as "DVD Code" is shown as "Code".
			title = seriesGroup.getTitle().replaceFirst("DVD ", "");
		}

		((TextView) rootView.findViewById(titleId)).setText(title);
		((ImageView) rootView.findViewById(imageViewId)).setImageDrawable(jacket);
	}


	/**
	 * Clicking a side cover brings it to the centre. step is its offset, and direction is DIR_LEFT
	 * for left covers and DIR_RIGHT for right ones.
	 */
	private void setupOnClickListeners(final View rootView) {

		rootView.findViewById(R.id.cover_minus_two_image).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				rotateJacket(rootView, Constants.DIR_LEFT, -2);
			}
		});

		rootView.findViewById(R.id.cover_minus_one_image).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				rotateJacket(rootView, Constants.DIR_LEFT, -1);
			}
		});

		rootView.findViewById(R.id.cover_central_image).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				FragmentActivity activity = getActivity();
				if (activity instanceof VirtuelTestsActivity) {
					VirtuelTestsActivity mainActivity = (VirtuelTestsActivity) activity;

					// The opened screen gets the group from the activity itself; this transaction
					// passes nothing to the new fragment.
					SeriesGroup seriesGroup = mainActivity.getSeriesGroup();
					// The 15-theme-series test comes first, so such groups open the réglementaire
					// view even when their publisher is ENPC or MOTO.
					if (seriesGroup.getThemeSeriesList().size() == 15) {
						// replace swaps this fragment out of R.id.container, and addToBackStack
						// lets Back bring the library back with the index still held by the
						// activity.
						getActivity()
								.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.container, new ReglementaireFragment(), "REGLEMENTAIRE_FRAGMENT")
								.addToBackStack("reglementaire")
								.commit();
					}
					else if ("ENPC".equals(seriesGroup.getPublisher())) {
						getActivity()
								.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.container, new SeriesFragment(), "SERIES_FRAGMENT")
								.addToBackStack("series")
								.commit();
					} else if ("MOTO".equals(seriesGroup.getPublisher())) {
						// MOTO groups open the same SeriesFragment as ENPC ones.
						getActivity()
								.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.container, new SeriesFragment(), "SERIES_FRAGMENT")
								.addToBackStack("series")
								.commit();
					}
					else {
						// Any other publisher gets the grid of the group's series from
						// ListSeriesFragment.
						getActivity()
								.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.container, new ListSeriesFragment(), "LIST_SERIES_FRAGMENT")
								.addToBackStack("list_series")
								.commit();
					}
				}
			}
		});

		rootView.findViewById(R.id.cover_plus_one_image).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				rotateJacket(rootView, Constants.DIR_RIGHT, 1);
			}
		});

		rootView.findViewById(R.id.cover_plus_two_image).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				rotateJacket(rootView, Constants.DIR_RIGHT, 2);
			}
		});

	}


	/**
	 * Moves the shared index by step, wraps it around the group list, then redraws every cover.
	 * The check size > |step| skips moves that would land on the same group, such as step 2 with
	 * two groups. It also means one correction keeps the result in [0, size). For example, index 1
	 * of 5 with step -2 gives -1, which wraps to 4.
	 */
	public void rotateJacket (View rootView, int direction, int step) {

		FragmentActivity activity = getActivity();
		if (activity instanceof VirtuelTestsActivity) {
			VirtuelTestsActivity mainActivity = (VirtuelTestsActivity) activity;

			List<SeriesGroup> seriesGroupList = mainActivity.getSeriesGroups();
			int seriesManagerPosition = mainActivity.getSeriesManagerPosition();
			int seriesGroupListSize = seriesGroupList.size();

			if (seriesGroupListSize > Math.abs(step)) {

				int nextPosition = seriesManagerPosition + step;

				// Manage cyclic
				if (nextPosition >= seriesGroupListSize) nextPosition -= seriesGroupListSize;
				else if (nextPosition < 0) nextPosition += seriesGroupListSize;

				// set new value
				mainActivity.setSeriesManagerPosition(nextPosition);

				// update covers
				displayContentCovers(rootView, direction);

			}
		}
	}


	/**
	 * The dialog's only button finishes the whole activity, because the library has nothing to
	 * show.
	 */
	private void displayNoContentDialog () {

		new AlertDialog.Builder(getActivity())

				.setTitle(R.string.dialog_no_content_title)
				.setMessage(R.string.dialog_no_content_message)

				.setPositiveButton(R.string.dialog_no_content_positive_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Finish Activity
						getActivity().finish();
					}
				})

				.show();
	}
}
