/*
 * Lists argument categories as expandable groups, with each category's arguments as children, both
 * read through cursor loaders. When the launch intent is not a search, onCreateView builds the
 * adapter and onActivityCreated starts the category loader. Each category that loader adds starts
 * a child loader keyed by the category id, and expanding a group reloads it. onLoadFinished routes
 * each cursor by loader id into the adapter, which merges rows into id-sorted lists. A header and
 * a blurb row come before the categories, so each position-based adapter method first subtracts
 * two.
 */
package com.teltator.skepticalscience;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.teltator.skepticalscience.data.table.ArgumentCategoryTable;
import com.teltator.skepticalscience.data.table.ArgumentTable;
import com.teltator.skepticalscience.util.SearchUtil;

import java.util.ArrayList;

/**
 * Displays a list of all the climate change topics handled by Skeptical Science.
 * Groups are the categories of topics with the children being the detailed arguments for each topic
 */
public final class BrowseArgumentsFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Child loaders use a category id as their loader id, so this value must differ from every
     * category id. onCreateLoader and onLoadFinished tell the two kinds of loader apart only by
     * comparing against it.
     */
    private static final int GROUP_LOADER = -1;
    private ExpandableListView listView;
    /**
     * Stays null when the launch intent was handled as a search; onActivityCreated checks this
     * before loading anything.
     */
    protected ArgumentsTreeAdapter treeAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SherlockFragmentActivity activity = getSherlockActivity();
        // Set the content view.
        listView = (ExpandableListView) inflater.inflate(R.layout.browse_arguments, null);

        // Check for incoming search
        if (!SearchUtil.handleSearchIntent(activity, activity.getIntent())) {

            treeAdapter = new ArgumentsTreeAdapter(activity);

            // Add in the children/arguments and handle displaying the search results
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                            long id) {
                    // Setup the URI for the argument that was clicked
                    Uri uri = ContentUris.withAppendedId(ArgumentTable.CONTENT_URI, id);

                    // Pass the uri to the results activity with an optional title for the subheading
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // groupPosition is the raw list position, including the two leading rows;
                    // getGroup removes that offset itself.
                    intent.putExtra("TITLE", treeAdapter.getGroup(groupPosition).heading);

                    startActivity(intent);
                    return true;
                }
            });

            listView.setAdapter(treeAdapter);
        }
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize the loader with the activity. This will call onCreateLoader once the activity is ready.
        // A search launch builds no adapter, so nothing is loaded then.
        if (treeAdapter != null) {
            // restartLoader starts a fresh category query even when a loader with this id already
            // exists, for example after the view is recreated.
            getLoaderManager().restartLoader(GROUP_LOADER, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both queries project _id then heading, matching the getLong(0) and getString(1) reads in
        // the adapter. A child loader with id 3, for example, selects rows where
        // argument_category_id=3.
        return id == GROUP_LOADER ?
                new CursorLoader(getSherlockActivity(), ArgumentCategoryTable.CONTENT_URI,
                        new String[]{"_id", "heading"}, null, null, null) :
                new CursorLoader(getSherlockActivity(), ArgumentTable.CONTENT_URI,  // Load up the arguments
                        new String[]{"_id", "heading"},
                        "argument_category_id" + "=" + id, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        // Category cursors go to updateGroups, which checks for a closed cursor itself. Child
        // cursors are skipped when closed, and any other id is treated as a category id.
        if (id == GROUP_LOADER) {
            // load child query after group has been initialized
            treeAdapter.updateGroups(cursor);
        } else if (!cursor.isClosed()) {
            treeAdapter.updateChildren(id, cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing to do here.
    }

    /**
     * One category row, holding its id, its heading and its arguments as (argument id, heading)
     * pairs kept in ascending id order.
     */
    private static class ArgumentCategory {
        public final Long id;
        public final String heading;
        public final ArrayList<Pair<Long, String>> children;

        public ArgumentCategory(Long id, String heading) {
            this.id = id;
            this.heading = heading;
            this.children = new ArrayList<Pair<Long, String>>();
        }
    }

    /**
     * Expandable List Adapter for the "Browse Arguments" tree.
     */
    private final class ArgumentsTreeAdapter extends BaseExpandableListAdapter {

        // The first views in the group are the header and blurb views
        private static final int LEADING_VIEWS = 2;
        /**
         * Kept in ascending id order by updateGroups. The 5 is only the initial capacity.
         */
        private final ArrayList<ArgumentCategory> groups = new ArrayList<ArgumentCategory>(5);
        private final LayoutInflater inflater;

        public ArgumentsTreeAdapter(Context ctx) {
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            // getGroup returns null for the header and blurb positions, so expanding them loads
            // nothing.
            ArgumentCategory group = getGroup(groupPosition);
            if (group != null) {
                loadChildren(group.id);
            }
            super.onGroupExpanded(groupPosition);
        }

        private void loadChildren(Long groupId) {
            // Child loaders live in the activity's support loader manager, keyed by the category
            // id narrowed to int, while their callbacks still go to this fragment.
            LoaderManager loaderManager = getSherlockActivity().getSupportLoaderManager();
            Loader<Cursor> childLoader = loaderManager.getLoader(groupId.intValue());
            // A missing or reset loader is initialised. An existing one is restarted, so each
            // expansion queries the arguments again.
            if (childLoader == null || childLoader.isReset()) {
                loaderManager.initLoader(groupId.intValue(), null, BrowseArgumentsFragment.this);
            } else {
                loaderManager.restartLoader(groupId.intValue(), null, BrowseArgumentsFragment.this);
            }
        }

        /**
         * Rows are merged, not replaced. A category already in the list keeps its old heading,
         * categories missing from the cursor stay, and each new one is inserted in id order.
         */
        public void updateGroups(Cursor groupCursor) {
            boolean dataSetModified = false;
            while (!groupCursor.isClosed() && groupCursor.moveToNext()) {
                Long id = groupCursor.getLong(0);
                String heading = groupCursor.getString(1);

                boolean notFound = true;
                // Because the list is sorted, the first larger id marks the insertion point. With
                // ids [2, 5, 9], id 6 stops at index 2 and gives [2, 5, 6, 9]. Id 12 finds no
                // larger id, so insertIndex stays -1 and it is appended. Id 5 sets notFound false
                // and is skipped.
                int insertIndex = -1; // Set position that doesn't exist in the list to make sure we add it in the right
                // place

                for (int i = 0; i < groups.size(); i++) {
                    ArgumentCategory currentGroup = groups.get(i);
                    if (currentGroup.id.equals(id)) {
                        notFound = false;
                        break;
                    }
                    if (id < currentGroup.id) {
                        insertIndex = i;
                        break;
                    }
                }

                // Check to see if we found the category/group alread in the arraylist
                if (notFound) {
                    dataSetModified = true;
                    if (insertIndex == -1) {
                        groups.add(new ArgumentCategory(id, heading));
                        // Each newly added category starts its child loader at once, so its
                        // arguments are usually loaded before the user expands it.
                        loadChildren(id);
                    } else {
                        groups.add(insertIndex, new ArgumentCategory(id, heading));
                        loadChildren(id);
                    }
                }
            }

            // The list view is notified only when at least one category was added, avoiding a
            // redraw when nothing changed.
            if (dataSetModified) {
                notifyDataSetChanged();
            }
        }

        /**
         * Compares the int value of each category id, because loader ids, which carry the category
         * id here, are ints. Returns null when no category matches.
         */
        private ArgumentCategory getGroupById(int groupId) {
            ArgumentCategory argumentCategory = null;
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).id.intValue() == groupId) {
                    argumentCategory = groups.get(i);
                    break;
                }
            }
            return argumentCategory;
        }

        public void updateChildren(int groupId, Cursor childCursor) {
            boolean dataSetModified = false;
            // A cursor for a category that is not in the list changes nothing.
            ArgumentCategory group = getGroupById(groupId);

            if (group != null) {
                while (!childCursor.isClosed() && childCursor.moveToNext()) {
                    Long id = childCursor.getLong(0);
                    String heading = childCursor.getString(1);

                    boolean notFound = true;
                    // Same sorted merge as in updateGroups. Existing arguments keep their heading,
                    // and new ones go before the first larger id or at the end.
                    int insertIndex = -1; // Set position that doesn't exist in the list to make sure we add it in the
                    // right place

                    ArrayList<Pair<Long, String>> children = group.children;
                    for (int i = 0; i < children.size(); i++) {
                        Pair<Long, String> currentChild = children.get(i);
                        if (currentChild.first.equals(id)) {
                            notFound = false;
                            break;
                        }
                        if (id < currentChild.first) {
                            insertIndex = i;
                            break;
                        }
                    }

                    // Check to see if we found the category/group alread in the arraylist
                    if (notFound) {
                        dataSetModified = true;
                        if (insertIndex == -1) {
                            children.add(new Pair<Long, String>(id, heading));
                        } else {
                            children.add(insertIndex, new Pair<Long, String>(id, heading));
                        }
                    }
                }
            }

            if (dataSetModified) {
                notifyDataSetChanged();
            }
        }

        @Override
        public Pair<Long, String> getChild(int groupPosition, int childPosition) {
            // List positions 0 and 1 are the header and blurb, so they map to -2 and -1 and return
            // null. Position 2 maps to the first category.
            groupPosition -= LEADING_VIEWS;
            if (groupPosition < 0 || groupPosition >= groups.size()) {
                return null;
            }

            ArrayList<Pair<Long, String>> children = groups.get(groupPosition).children;
            if (childPosition < children.size()) {
                return children.get(childPosition);
            }

            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            groupPosition -= LEADING_VIEWS;
            if (groupPosition >= 0 && groupPosition < groups.size()) {
                ArrayList<Pair<Long, String>> children = groups.get(groupPosition).children;
                if (childPosition < children.size()) {
                    return children.get(childPosition).first;
                }
            }

            // The fallback joins the reduced group position and the child position as decimal
            // text. For example, the blurb (-1) with child 3 gives "-13", which becomes -13, and
            // category index 2 with an out-of-range child 7 gives 27.
            return Long.valueOf("" + groupPosition + childPosition);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            // convertView is a recycled row when not null, so every field set below is set in both
            // branches.
            if (convertView == null) {
                convertView = getSherlockActivity().getLayoutInflater().inflate(R.layout.child_layout, null);
            }

            // Grab the item that should be used/bound to this view
            Pair<Long, String> child = getChild(groupPosition, childPosition);
            // When getChild returns null, the view is returned without being bound.
            if (child != null) {
                TextView title = (TextView) convertView.findViewById(R.id.title);
                if (isLastChild) {
                    // Set extra padding on the bottom of the child when it's the last child of the group.
                    convertView.setBackgroundResource(R.drawable.child_bottom);
                    // Converts 15 dp to pixels for the screen density, for example 30 px at
                    // density 2.0. The result is truncated by the int cast.
                    float padding = TypedValue
                            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                    convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView
                            .getPaddingRight(), (int) padding);
                } else {
                    convertView.setBackgroundResource(R.drawable.child_middle);
                    // A recycled last-child row gets back the layout's bottom padding, equal to its top.
                    convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView
                            .getPaddingRight(), convertView.getPaddingTop());
                }
                // Headings may contain HTML markup, so they are rendered through Html.fromHtml.
                title.setText(Html.fromHtml(child.second));
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The header and blurb rows have no children, so they report 0 and cannot expand into
            // anything.
            groupPosition -= LEADING_VIEWS;
            if (groupPosition >= 0 && groupPosition < groups.size()) {
                return groups.get(groupPosition).children.size();
            }

            return 0;
        }

        @Override
        public final ArgumentCategory getGroup(int groupPosition) {
            groupPosition -= LEADING_VIEWS;
            if (groupPosition >= 0 && groupPosition < groups.size()) {
                return groups.get(groupPosition);
            }

            return null;
        }

        @Override
        public int getGroupCount() {
            // Adds the two leading rows, so 4 categories give 6 groups.
            return groups.size() + LEADING_VIEWS;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Real categories return their row id. The header and blurb return their reduced
            // positions, -2 and -1.
            groupPosition -= LEADING_VIEWS;
            if (groupPosition >= 0 && groupPosition < groups.size()) {
                return groups.get(groupPosition).id;
            }

            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Position 0 is the header and position 1 the blurb; from position 2 on, rows are
            // categories.
            if (groupPosition == 0) {
                if (convertView == null || convertView.getId() != R.layout.skeptical_science_header) {
                    convertView = inflater.inflate(R.layout.skeptical_science_header, null);
                }
            } else if (groupPosition == 1) {
                if (convertView == null || convertView.getId() != R.layout.browse_blurb) {
                    convertView = inflater.inflate(R.layout.browse_blurb, null);
                }
            } else {
                if (convertView == null || convertView.getId() != R.layout.group_layout) {
                    convertView = inflater.inflate(R.layout.group_layout, null);
                }

                // Find the group that should be bound to this view and set it up
                ArgumentCategory group = getGroup(groupPosition);

                if (group != null) {
                    TextView title = (TextView) convertView.findViewById(R.id.title);

                    ImageView imageView = (ImageView) convertView.findViewById(R.id.group_indicator);
                    // Expanded rows are 38 dp tall and collapsed rows 50 dp, for example 57 px and
                    // 75 px at density 1.5. Both branches set background, arrow and height,
                    // because a recycled row may carry the other state.
                    if (isExpanded) {
                        convertView.setBackgroundResource(R.drawable.group_expanded);
                        imageView.setImageResource(R.drawable.arrow_up);
                        float height = TypedValue
                                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38, getResources().getDisplayMetrics());
                        convertView.setLayoutParams(new AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, (int) height));
                    } else {
                        convertView.setBackgroundResource(R.drawable.argument_group);
                        imageView.setImageResource(R.drawable.arrow_down);
                        float height = TypedValue
                                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                        convertView.setLayoutParams(new AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, (int) height));
                    }

                    title.setText(Html.fromHtml(group.heading));
                }
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // The ids come from getGroupId and getChildId, which are category and argument row ids
            // for real rows.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable, so each tap reaches the OnChildClickListener set in
            // onCreateView.
            return true;
        }
    }
}
