/*
 * Shows the selected car's chapter tree as a two-level expandable list and highlights the page
 * named by the CONTENT_FILE argument. onCreate takes the car's content manager and that argument.
 * onCreateView builds the tree through loadContentTree and finds the current node with findNode.
 * After the first layout it expands that node's group, and the expand listener collapses the
 * previously expanded group. onActivityCreated either wires the activity's tips button or hides
 * it; the button opens a package view through ContentAreaActivity and finishes the activity. If
 * building the view throws, an error TextView is returned instead.
 */
package de.garvatia.gtk;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.core.App;
import app.carmodel.TabFragment;
import adapter.connect.NavTreeAdapter;
import app.carmodel.download.ContentManager;
import app.carmodel.download.ContentPackage;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.download.model2.ContentNode;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.gui.view.GTKCardView;

import java.util.List;

public class ContentListFragment extends TabFragment {
	
	/**
	 * Built once per fragment instance and kept across view recreations. Its children become the
	 * list's groups.
	 */
	public ContentNode contentTree=null;
	public ContentManager packageInfo=null;
	
	public String contentFile=null;

	public GTKCardView contentTipsButton;
	
	
	
	/**
	 * Only top-level nodes from buildPhoneMenu("phone") are filtered, by substring, so any path
	 * containing "/pc", "dyk" or "index" anywhere is dropped. The single-chapter collapse runs on
	 * every call, not only the first. For example, a root with one chapter A makes A the root, and
	 * A's children become the groups.
	 */
	public void loadContentTree() {
		if (contentTree==null) {
			
			List<ContentNode> treeRoot = packageInfo.buildPhoneMenu("phone");
			contentTree=new ContentNode();
			for (ContentNode child : treeRoot) {
				//Exclude automatically embedded content trees
				if (child.path.contains("/pc") || child.path.contains("dyk") || child.path.contains("index")) {
					continue;
				}
				contentTree.addChild(child);
			}
		}
			
		//If there is only one chapter, skip this node.
		if (contentTree.children.size()==1) {
			contentTree=contentTree.children.get(0);
		}
	}
	
	
	/**
	 * Walks the tree depth-first in pre-order and compares paths ignoring case; the first match
	 * wins. A null or empty path returns null without visiting anything. Any throwable during the
	 * walk is printed and also yields null.
	 */
	public final ContentNode findNode(String path,ContentNode startNode) {
		try {
			if (path!=null && !path.isEmpty()) {
				
				if (path.toUpperCase().equals(startNode.path.toUpperCase()))
					return startNode;
						
				for (ContentNode n : startNode.children) {
					ContentNode node = this.findNode(path,n);
					if (node!=null) {
						return node;
					}
				}
			}
		} catch (Throwable ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The selected car's content manager
		this.packageInfo=((GTKApp)App.appContext).getSelectedCar();

		
		if (getArguments()!=null) {
			
			if (getArguments().containsKey("CONTENT_FILE")) {
				this.contentFile=getArguments().getString("CONTENT_FILE");
			}
			
		}
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		
		super.onResume();
		try {
			// The title is set again on every resume from the package's "main" component.
			this.getNavigation().setTitle(packageInfo.componentTitleByName("main"));
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	
	@Override
	public void onStart() {

		super.onStart();
	
	}

	
	@Override
	public void onStop() {
		
		super.onStop();
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		try {
			
			super.onActivityCreated(savedInstanceState);
			// The button is wired only when the package exists and has a connect URL; otherwise it
			// is hidden. This runs here because the button belongs to the activity's layout, not
			// the fragment's.
			ContentPackage p = ((GTKApp)App.appContext).getCarStore().getPackage(packageInfo.contentId);
			
			if (p!=null && p.hasConnectUrl()) { //Check if we have to show the "DYK" button
				contentTipsButton = (GTKCardView) getActivity().findViewById(R.id.contentTipsBtn);
				if (contentTipsButton!=null) {
					contentTipsButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								
								TrackingManager tm = TrackingManager.getInstance();
								tm.trackEvent(EventCategory.Click, UserAction.Select,ScreenType.Connect, ContentSource.DYK,"'\"packageid\":\"" + packageInfo.contentId + "\"'");

			        			Bundle bundle = new Bundle();
			        			bundle.putString("type", "DYK");
			        			bundle.putString("packageid", packageInfo.contentId);

			        			// The bundle receives the first top-level path containing "dyk",
			        			// with every "/" removed; for example "/x/dyk/" becomes "xdyk". If
			        			// no path matches, the key is absent.
			        			List<ContentNode> treeRoot = packageInfo.buildPhoneMenu("phone");
			        			for (ContentNode child : treeRoot) {
			        				if (child.path.contains("dyk")) {
			        					bundle.putString("DYK", child.path.replaceAll("/",""));
			        					break;
			        				}
			        			}

			        			((ContentAreaActivity)ContentListFragment.this.getActivity()).openPackageView(bundle);
			        			ContentListFragment.this.getActivity().finish();
								
							} catch (Throwable ex) {
								ex.printStackTrace();
							}
						}
					});
				}
			}
			else {
				try {
					View buttonBar=getActivity().findViewById(R.id.contentTipsBtn);
					if (buttonBar!=null)
						buttonBar.setVisibility(View.GONE);
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
				
			}
			
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		try {
			View v = super.onCreateView(inflater, container, savedInstanceState);
			
			loadContentTree();
			
			ContentNode curPage=null;

			ExpandableListView eclView = (ExpandableListView) v.findViewById(R.id.eclView);
			
			String searchFile=null;
			// Any anchor is cut off before the search, so "a/b.html#s2" searches for "a/b.html".
			if (this.contentFile!=null) {
				if (this.contentFile.contains("#")) {
					searchFile=this.contentFile.substring(0, this.contentFile.indexOf("#"));
				}
				else {
					searchFile=this.contentFile;
				}
			}
			curPage=findNode(searchFile,contentTree);
			
			if (curPage!=null) {
				// The flag is set on the node inside the kept tree, so it persists while this
				// fragment instance lives.
				curPage.selected = true;
			}
			
			final NavTreeAdapter treeAdapter = new NavTreeAdapter(this.getActivity(),contentTree.children,curPage);
			eclView.setAdapter(treeAdapter);
			eclView.setGroupIndicator(null);
			eclView.setDivider(null);
			eclView.setDividerHeight(0);
			eclView.setFocusableInTouchMode(false);

			
			if (curPage!=null) {
				int groupPos=0, childPos=0;
				boolean isFound=false;

				// groupPos ends at the first group containing the page, and childPos at that
				// group's first child containing it. For example, a page under group 2, child 3
				// gives groupPos 2 and childPos 3. The later scroll target is then 2+3+1=6, the
				// flat row of that child when only group 2 is expanded.
				while (groupPos < contentTree.children.size() && !isFound) {
					ContentNode parent = contentTree.children.get(groupPos);

					if (parent.containsNode(curPage)) {
						eclView.smoothScrollToPositionFromTop(15, 0);
						childPos = 0;
						while (childPos < parent.children.size() && !isFound) {
							
							ContentNode child = parent.children.get(childPos);

							if (child.containsNode(curPage)) {
								isFound=true;
							}
							if (!isFound) {
								childPos++;
							}
						}
					}
					
					if (!isFound) {
						groupPos++;
					}
				}
				
				final int lGroupPos=groupPos;
				final int lChildPos=childPos;
				
				// Once laid out, expand the current chapter and scroll to the current page
				eclView.getViewTreeObserver().addOnGlobalLayoutListener(
				 new ViewTreeObserver.OnGlobalLayoutListener() {
				 @Override
				 public void onGlobalLayout() {
				  // The listener removes itself first so the expand and scroll happen once, not on
				  // every later layout pass.
				  eclView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				  eclView.expandGroup(lGroupPos);
				  eclView.smoothScrollToPositionFromTop(lGroupPos+lChildPos+1, 0);
				 }
				 });
			}
			
			final ExpandableListView lEclView=eclView; 

			eclView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				// Starts at -1, so the first expansion collapses nothing real. Expanding any other
				// group collapses the previous one, while re-expanding the same group leaves it
				// open.
				int lastExpanded = -1;

				@Override
				public void onGroupExpand(int newExpanded) {
					try {
						if (newExpanded != lastExpanded) {
							lEclView.collapseGroup(lastExpanded);
						}
						
						lastExpanded = newExpanded;
					} catch (Throwable ex) {
						ex.printStackTrace();
					}

				}
			});
			eclView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

				@Override
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					try {
						
						TrackingManager tm = TrackingManager.getInstance();
						tm.trackEvent(EventCategory.Click, UserAction.Select,ScreenType.None, 
								ContentSource.DM,"'\"packageid\":\"" + 
								((GTKApp)App.appContext).getSelectedCar().contentId + "\",\"navigation\":" +
								"\"" + treeAdapter.groups.get(groupPosition).title +"\"'");

						
						
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
					// Returning false keeps the list's default expand and collapse; the event only
					// records the group's title.
					return false;
				}
				
			});

			return v;
		}
		catch (Throwable ex) {
			// The fallback first tries the localized techErrorOnViewCreate text. If that also
			// throws, it shows the raw exception message.
			System.gc();
			ex.printStackTrace();
			try {
				Context tmpctx = this.getContext();
				TextView tv = new TextView(tmpctx);
				tv.setText(tmpctx.getText(R.string.techErrorOnViewCreate));
				return tv;
			} catch (Throwable ex2) {
				ex2.printStackTrace();
			}
			
			TextView errorView=new TextView(this.getContext());
			errorView.setText(ex.getMessage());
			return errorView;
		}
	}
}
