package com.raltarel.qp.common.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Simple class to use as return value when more than one item to be returned
 */
public class TupleUI<A, B> implements IsSerializable {

    /**
     * Both items start as null; there is no constructor taking values, so set each one.
     */
    private A firstItem;
    private B secondItem;

    public A getFirstItem() {
	return firstItem;
    }

    public void setFirstItem(A firstItem) {
	this.firstItem = firstItem;
    }

    public B getSecondItem() {
	return secondItem;
    }

    public void setSecondItem(B secondItem) {
	this.secondItem = secondItem;
    }

}
