/*
 * Chooses the CSS arrow class for a row from its position among its siblings, so that the arrow
 * cells drawn by MappingGraph join into one tree.
 */
package com.raltarel.q.system.client.service.widget;

public class GraphArrowStyle {

	private static final String NODE_STYLE="simple-border gwt-Button";
	private static final String LEAF_STYLE="simple-no-border";
	private MappingGraphResourceBundle.Css css;


	public GraphArrowStyle(MappingGraphResourceBundle.Css css)
	{
		this.css=css;
	}


	/**
	 * With collectionSize 3, index 0 gives right-down, 1 gives right-up-down and 2 gives right-up;
	 * with size 1 the single right arrow is used.
	 */
	public String getDirectionPath(int index, int collectionSize) {
		String arrowClass="";
		boolean singleItem = (collectionSize==1);
		boolean isLast = (index==collectionSize-1);
		if (singleItem) {
			arrowClass=css.arrowRight();
		} else if(index == 0 && !isLast) {
			arrowClass=css.arrowRightDown();
		} else if(isLast) {
			arrowClass=css.arrowRightUp();
		} else {
			arrowClass=css.arrowRightUpDown();
		}
		return arrowClass;
	}


	/**
	 * These are continuation arrows for outcomes placed directly under the service; with 2 items,
	 * index 0 gives right-down and index 1 gives up-right.
	 */
	public String getContinuePath(int itemIndex, int numberOfItems)
	{
		String arrowClass="";
		if (itemIndex==0 && numberOfItems==1)
			arrowClass=css.arrowContinueHorizontal();
		else if(itemIndex==0)
			arrowClass=css.arrowContinueRightDown();
		else if(itemIndex==(numberOfItems-1))
			arrowClass=css.arrowContinueUpRight();
		else
			arrowClass=css.arrowContinueUpDown();
		return arrowClass;
	}


	/**
	 * A plain vertical segment that passes a row through with no branch.
	 */
	public String getContinuePath()
	{
		return css.arrowUpDown();
	}

	public String getNodeStyle() {
		return NODE_STYLE;
	}

	public String getLeafStyle() {
		return LEAF_STYLE;
	}
	
	public String getAddNodeStyle() {
		return css.newNodeButton();
	}

	public String getAddLeafStyle() {
		return css.addChildButton();
	}
}
