/*
 * Base class for GWT RPC objects, giving them a deletable flag that stays false until setDeletable
 * is called.
 */
package com.raltarel.qp.common.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

public abstract class IsDeletableUI implements IsSerializable {

    private boolean deletable;

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }
}
